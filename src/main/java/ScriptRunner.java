/*
 * Runs a scene's event script. loadScript reads a text table and a table of byte-array
 * instructions whose first byte is the opcode, and the trigger methods choose a starting row and
 * put the scene in state 6. Each frame the scene calls flushQueue, which runs instructions one
 * after another while running is true and then moves at most one waiting instruction forward
 * through executeStep. An instruction that takes several frames keeps its counters in stepParams
 * and calls suspendStep, and executeStep calls nextInstruction once it is done. Parallel blocks
 * copy their waiting instructions into queuedSteps, and flushQueue steps each copy with busy set
 * so that none of them moves pc.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 解释 e*.hy 事件脚本：每条指令是指令流中的一个 byte[]
public final class ScriptRunner {
    /**
     * Read by two-byte index fields, such as bytes 5 and 6 of a dialog, bytes 4 and 5 of an option
     * menu and bytes 1 and 2 of a soft-key label.
     */
    private String[] textTable; // 本场景文本表，由 d*.hy 加载
    /**
     * Byte 0 of each row is the opcode and the remaining bytes are its operands; two-byte values
     * are joined with Utils.combineBytes. Labels, branches and switches are found by scanning
     * these rows, so the ids of opening and closing markers must match.
     */
    private byte[][] commands; // 当前事件的指令流，由 e*.hy 加载

    /**
     * Set to -1 by loadScript so that a plain nextInstruction lands on row 0. Jumps set pc to the
     * row of the target marker and then call nextInstruction, so execution continues on the row
     * after that marker.
     */
    private int pc; // 程序计数器
    /**
     * Scratch registers for the instruction at pc, with a meaning that depends on the opcode. For
     * timed steps slot 0 is the remaining frame count. Parallel blocks copy all eleven slots into
     * queuedSteps, so this length must match that copy loop and the queue rows.
     */
    private int[] stepParams = new int[11]; // 当前指令执行所需的参数
    /**
     * True while the instruction at pc waits for executeStep. suspendStep sets it; nextInstruction
     * and stampTime clear it.
     */
    private boolean needsStep = false; // 指令需要帧循环推进
    /**
     * flushQueue keeps executing instructions while this is true. suspendStep, stampTime and a
     * waiting block end clear it.
     */
    private boolean running = true; // 程序计数器是否在运行
    /**
     * While this is true, nextInstruction, stampTime and suspendStep do nothing, so stepping the
     * queued copies of a block cannot move pc or change running through those calls.
     */
    private boolean busy = false; // 正在逐帧推进并行指令，期间不改变执行状态
    /**
     * Set by the block end instruction and cleared once no queued step remains. blockType then
     * decides how the script goes on: 0 waits for every queued step before running resumes, and 1
     * keeps running while the queued steps advance.
     */
    private boolean inBlock = false; // 是否有并行代码块在执行
    private boolean blockOpen = false; // 并行代码块的结束指令是否已执行

    // 并行代码块：同时执行的指令列表
    private byte blockType = 0;
    /**
     * Holds up to 20 copies of stepParams. Slot 0 of each copy is its remaining frame count, and a
     * copy whose count is 0 counts both as finished and as a free slot for the next queued
     * instruction.
     */
    private int[][] queuedSteps; // 同时执行的每条指令的运行时参数
    private byte[] queuedTypes; // 同时执行的每条指令类型
    /**
     * One past the highest slot in use when the block was built, so flushQueue skips unused slots
     * at the tail.
     */
    private int queuedCount; // queuedSteps 中有效条目数

    private static ScriptRunner instance;
    public static boolean interruptFlag = false; // 执行 13 号指令时置位

    private GameLoader gameData = GameLoader.getInstance();
    /**
     * Index 0 is the left label, drawn near x 4 and fired by key flag 4096. Index 1 is the right
     * label, drawn near x 170 and fired by key flag 8192.
     */
    private String[] softKeyText = new String[2]; // 当前显示的提示文本
    private boolean[] softKeyVisible = new boolean[2]; // 提示文本是否显示
    private byte[] softKeyLabel = new byte[2]; // 按键时跳转到的标签

    /**
     * Up to five groups of actor indices. A timed move of several actors takes the first null slot
     * and stores the slot number in stepParams[2]. When any object move finishes, every slot is
     * cleared.
     */
    private int[][] groupIndices = new int[5][]; // 命令组（对一组对象同时下移动命令）
    /**
     * Set by system subtype 5. The next call to nextInstruction turns it into
     * PlayerState.animating = true and clears it.
     */
    private boolean deferredFlag; // 延迟置位的标志
    /**
     * Rows of {kind, value}. Kind 0 is an experience change and kind 1 a level reached.
     * addExperience builds the log, executeStep reads one row per dialog, and the log is dropped
     * after the last row.
     */
    private int[][] rewardLog; // 经验与升级记录（为弹出提示用）

    private ScriptRunner() {}

    /**
     * Creates the shared runner on first use and returns the same object after that.
     */
    public static ScriptRunner getInstance() {
        if (instance == null) {
            instance = new ScriptRunner();
        }
        return instance;
    }

    // 释放当前文本表和指令流
    public final void clearScript() {
        // Only the script data and the deferred flag are reset. pc, stepParams and the block
        // fields keep their values until the next loadScript or trigger sets them.
        textTable = null;
        commands = null;
        deferredFlag = false;
    }

    // 推进程序计数器到下一条指令
    public final void nextInstruction() {
        // The busy guard matters because queued block steps call this method when they finish.
        // Without it they would advance the real pc while the block is being stepped.
        if (!this.busy) {
            this.needsStep = false;
            this.running = true;
            this.pc++;
            // The deferred flag is used up on the first advance after it is set, which is when the
            // instruction after system subtype 5 finishes.
            if (this.deferredFlag) {
                PlayerState.getInstance().animating = true;
                this.deferredFlag = false;
            }
        }
    }

    // 暂停程序计数器并记录时间
    private void stampTime() {
        // Stops the script without marking a step, so executeStep does nothing until a trigger
        // restarts it. The current time is also written to Game.lastEventTime.
        if (!this.busy) {
            this.running = false;
            this.needsStep = false;
            Game.getInstance().lastEventTime = System.currentTimeMillis();
        }
    }

    // 暂停程序计数器并标记指令仍需要帧循环推进
    private void suspendStep() {
        // Leaves pc on the current instruction, so executeStep handles it on this frame and on
        // later frames.
        if (!this.busy) {
            this.needsStep = true;
            this.running = false;
        }
    }

    // 执行一帧：推进 pc，逐条执行指令直到需要等待
    public final void flushQueue() {
        // Each instruction either advances pc and leaves running true, or ends this loop through
        // suspendStep, stampTime or a waiting block end.
        while (this.running) {
            this.executeInstruction();
        }

        if (this.inBlock) { // 逐帧推进并行指令
            // With busy set, nextInstruction and suspendStep do nothing, so executing the copies
            // below cannot change pc, running or needsStep through those calls.
            this.busy = true;
            int nothingRan = 1;
            boolean savedNeedsStep = this.needsStep;
            // executeStep dispatches on commands[pc][0]. The opcode at pc is therefore overwritten
            // with each queued step's type, and stepParams is pointed at that step's array. Both
            // are restored after the loop.
            byte savedOp = this.commands[this.pc][0];
            int[] savedParams = this.stepParams;

            for (int k = 0; k < this.queuedCount; k++) {
                // A queued step is live while its frame count is above 0. Because stepParams now
                // refers to the queued array, the decrement inside executeStep changes the copy
                // itself. For example, a queued wait of 3 runs on three frames (3 to 2, 2 to 1, 1
                // to 0) and is skipped after that.
                if (this.queuedSteps[k][0] > 0) {
                    this.commands[this.pc][0] = this.queuedTypes[k];
                    this.stepParams = this.queuedSteps[k];
                    this.needsStep = true;
                    this.executeStep();
                    nothingRan = 0;
                }
            }
            this.commands[this.pc][0] = savedOp;
            this.stepParams = savedParams;
            this.needsStep = false;
            this.busy = false;
            // When no queued step ran, the block is over: the queue arrays are dropped and the
            // block flags cleared. For a waiting block (type 0) running is set again, so the
            // instructions after the block end start on the next frame.
            if (nothingRan != 0) {
                this.queuedSteps = null;
                this.queuedTypes = null;
                this.inBlock = false;
                this.blockOpen = false;
                switch (this.blockType) {
                    case 0:
                        this.running = true;
                        break;
                    default:
                        break;
                }
            }
            // In a non-waiting block the main script can itself be suspended on a timed
            // instruction. Its needsStep, saved before the queue loop, is put back, because
            // otherwise the executeStep call below would skip it.
            if (this.blockType == 1) {
                this.needsStep = savedNeedsStep;
            }
        }
        // Moves the main instruction at pc forward by one frame if it is waiting. When needsStep
        // is false it does nothing.
        this.executeStep();
    }

    // 逐帧推进当前需要等待的指令
    private void executeStep() {
        // Each case either keeps waiting by leaving pc where it is, or calls nextInstruction; the
        // next frame's flushQueue then runs the rows that follow.
        if (this.needsStep) {
            switch (this.commands[this.pc][0]) {
                case 1: // 镜头移动
                    // Mode 3 hands the scroll to AlchemyScene.setDragMargins, so this step only
                    // moves on to the next instruction.
                    if (this.stepParams[1] == 3) {
                        this.nextInstruction();
                    } else {
                        // Modes 0 and 2 work out the per-frame delta again each frame, as the
                        // distance left divided by the frames left, so the last frame makes up for
                        // integer truncation. For example, moving from 0 to 100 in 3 frames gives
                        // steps of 33, then 67 / 2 = 33, then 34 / 1 = 34, ending exactly at 100.
                        // Mode 1 keeps the fixed delta set by executeInstruction.
                        switch (this.stepParams[1]) {
                            case 0:
                                this.stepParams[5] = (this.stepParams[2] - AlchemyScene.cameraX) / this.stepParams[0];
                                this.stepParams[6] = (this.stepParams[3] - AlchemyScene.cameraY) / this.stepParams[0];
                                break;
                            case 2:
                                // Mode 2 chases the actor picked in executeInstruction and keeps
                                // it centred. 88 and 104 are half of the 176 by 208 view that the
                                // clamp below uses.
                                this.stepParams[5] = (AlchemyScene.actors[this.stepParams[4]].x - 88 - AlchemyScene.cameraX) / this.stepParams[0];
                                this.stepParams[6] = (AlchemyScene.actors[this.stepParams[4]].y - 104 - AlchemyScene.cameraY) / this.stepParams[0];
                                break;
                        }
                        AlchemyScene.cameraX += this.stepParams[5];
                        AlchemyScene.cameraY += this.stepParams[6];
                        // Clamps the camera into [0, pixelWidth-176]. If the map is narrower than
                        // the view, the upper bound becomes 0.
                        AlchemyScene.cameraX = AlchemyScene.cameraX < 0 ? 0 : (AlchemyScene.cameraX > PlayerState.getInstance().pixelWidth - 176 ? (PlayerState.getInstance().pixelWidth - 176 > 0 ? PlayerState.getInstance().pixelWidth - 176 : 0) : AlchemyScene.cameraX);
                        AlchemyScene.cameraY = AlchemyScene.cameraY < 0 ? 0 : (AlchemyScene.cameraY > PlayerState.getInstance().pixelHeight - 208 ? (PlayerState.getInstance().pixelHeight - 208 > 0 ? PlayerState.getInstance().pixelHeight - 208 : 0) : AlchemyScene.cameraY);
                        // Counts frames down. At 0 or below the camera move is complete and the
                        // script continues.
                        --this.stepParams[0];
                        if (this.stepParams[0] <= 0) {
                            this.nextInstruction();
                        }
                    }
                    break;
                case 2: // 对象移动
                    // Per-frame delta for the object. Mode 0 aims at fixed map coordinates, mode 1
                    // uses a fixed offset each frame, mode 2 aims at the actor whose index is in
                    // stepParams[8], and modes 3 and 4 aim at the screen point in stepParams[8]
                    // and [9], made absolute by adding the camera.
                    switch (this.stepParams[1]) {
                        case 0:
                            if (this.stepParams[10] == 7) {
                                // For type 7, stepParams[2] is a group slot, so the first actor in
                                // that group supplies the current position.
                                this.stepParams[6] = (this.stepParams[3] - AlchemyScene.actors[this.groupIndices[this.stepParams[2]][0]].x) / this.stepParams[0];
                                this.stepParams[7] = (this.stepParams[4] - AlchemyScene.actors[this.groupIndices[this.stepParams[2]][0]].y) / this.stepParams[0];
                            } else {
                                this.stepParams[6] = (this.stepParams[3] - AlchemyScene.actors[this.stepParams[2]].x) / this.stepParams[0];
                                this.stepParams[7] = (this.stepParams[4] - AlchemyScene.actors[this.stepParams[2]].y) / this.stepParams[0];
                            }
                            break;
                        case 1:
                            this.stepParams[6] = this.stepParams[3];
                            this.stepParams[7] = this.stepParams[4];
                            break;
                        case 2:
                            if (this.stepParams[10] == 7) {
                                this.stepParams[6] = (AlchemyScene.actors[this.stepParams[8]].x - AlchemyScene.actors[this.groupIndices[this.stepParams[2]][0]].x) / this.stepParams[0];
                                this.stepParams[7] = (AlchemyScene.actors[this.stepParams[8]].y - AlchemyScene.actors[this.groupIndices[this.stepParams[2]][0]].y) / this.stepParams[0];
                            } else {
                                this.stepParams[6] = (AlchemyScene.actors[this.stepParams[8]].x - AlchemyScene.actors[this.stepParams[2]].x) / this.stepParams[0];
                                this.stepParams[7] = (AlchemyScene.actors[this.stepParams[8]].y - AlchemyScene.actors[this.stepParams[2]].y) / this.stepParams[0];
                            }
                            break;
                        case 3:
                        case 4:
                            if (this.stepParams[10] == 7) {
                                this.stepParams[6] = (AlchemyScene.cameraX + this.stepParams[8] - AlchemyScene.actors[this.groupIndices[this.stepParams[2]][0]].x) / this.stepParams[0];
                                this.stepParams[7] = (AlchemyScene.cameraY + this.stepParams[9] - AlchemyScene.actors[this.groupIndices[this.stepParams[2]][0]].y) / this.stepParams[0];
                            } else {
                                this.stepParams[6] = (AlchemyScene.cameraX + this.stepParams[8] - AlchemyScene.actors[this.stepParams[2]].x) / this.stepParams[0];
                                this.stepParams[7] = (AlchemyScene.cameraY + this.stepParams[9] - AlchemyScene.actors[this.stepParams[2]].y) / this.stepParams[0];
                            }
                            break;
                    }

                    // Types 3, 5, 6 and 8 always address one actor, so here stepParams[2] is an
                    // actor index. For the other types a timed move stores a group slot there
                    // instead. Every member then moves by the same delta, and the camera follows
                    // only a group with one member.
                    switch (this.stepParams[10]) {
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                            AlchemyScene.actors[this.stepParams[2]].translate(this.stepParams[6], this.stepParams[7]);
                            // The camera follows the moved actor unless the target was a
                            // screen-grid cell (mode 3) or the extra byte kept in stepParams[5] is
                            // non-zero.
                            if (this.stepParams[1] != 3 && this.stepParams[5] == 0) {
                                AlchemyScene.followTarget(AlchemyScene.actors[this.stepParams[2]].x, AlchemyScene.actors[this.stepParams[2]].y);
                            }
                            break;
                        default:
                            if (this.stepParams[0] == 0) {
                                AlchemyScene.actors[this.stepParams[2]].translate(this.stepParams[6], this.stepParams[7]);
                                if (this.stepParams[1] != 3 && this.stepParams[5] == 0) {
                                    AlchemyScene.followTarget(AlchemyScene.actors[this.stepParams[2]].x, AlchemyScene.actors[this.stepParams[2]].y);
                                }
                            } else if (this.groupIndices[this.stepParams[2]] != null) {
                                for (int i = 0; i < this.groupIndices[this.stepParams[2]].length; ++i) {
                                    AlchemyScene.actors[this.groupIndices[this.stepParams[2]][i]].translate(this.stepParams[6], this.stepParams[7]);
                                }
                                if (this.groupIndices[this.stepParams[2]].length == 1 && this.stepParams[1] != 3 && this.stepParams[5] == 0) {
                                    AlchemyScene.followTarget(AlchemyScene.actors[this.groupIndices[this.stepParams[2]][0]].x, AlchemyScene.actors[this.groupIndices[this.stepParams[2]][0]].y);
                                }
                            }
                    }

                    // After the last frame every group slot is released, not only the one this
                    // move used, and then the script continues.
                    --this.stepParams[0];
                    if (this.stepParams[0] <= 0) {
                        for (int i = 0; i < this.groupIndices.length; ++i) {
                            this.groupIndices[i] = null;
                        }
                        this.nextInstruction();
                    }
                    break;
                case 3: // ACTION
                case 11: // WAIT
                    // ACTION uses slot 0 as the bubble animation length set by applyObjectAction.
                    // WAIT uses it as the frame count read from its operand bytes. Both end when
                    // the count reaches 0.
                    --this.stepParams[0];
                    if (this.stepParams[0] <= 0) {
                        this.nextInstruction();
                    }
                    break;
                case 4:
                    switch (this.stepParams[1]) {
                        case 1:
                            // Subtype 1 stays on this instruction and calls Game.resumeAfterPause
                            // on every frame. Nothing in this case advances pc.
                            Game.getInstance().resumeAfterPause();
                            return;
                        case 2: // 逐条弹出经验与升级提示
                            // Shows one reward row per dialog, and a new row starts only after the
                            // player has closed the previous one. stepParams[0] is the next row
                            // and stepParams[2] the row count from addExperience. A negative
                            // experience value is shown without its sign, under a different
                            // caption.
                            if (!AlchemyScene.awaitingInput) {
                                if (this.stepParams[0] < this.stepParams[2]) {
                                    switch (this.rewardLog[this.stepParams[0]][0]) {
                                        case 0:
                                            TextDialog.getInstance().startWithSubtitle(GameLoader.heroNames[Game.modeData[0]].toCharArray(),
                                                this.rewardLog[this.stepParams[0]][1] < 0
                                                    ? ("Mất đi kinh nghiệm:" + -this.rewardLog[this.stepParams[0]][1]).toCharArray()
                                                    : ("Đạt được kinh nghiệm:" + this.rewardLog[this.stepParams[0]][1]).toCharArray()
                                            );
                                            break;
                                        case 1:
                                            TextDialog.getInstance().startWithSubtitle(GameLoader.heroNames[Game.modeData[0]].toCharArray(),
                                                ("Thăng cấp đến:" + this.rewardLog[this.stepParams[0]][1] + "Cấp!").toCharArray()
                                            );
                                            break;
                                    }
                                    this.stepParams[0]++;
                                } else {
                                    // After the last row the log is released and the script
                                    // continues.
                                    this.rewardLog = null;
                                    this.nextInstruction();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5: // 等待提示框关闭
                    switch (this.stepParams[1]) {
                        case 0:
                            // Used by GAIN subtype 0 and by level instructions that wait. The
                            // script continues as soon as no dialog is waiting for input.
                            if (!AlchemyScene.awaitingInput) {
                                this.nextInstruction();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6: // SYSTEM
                    switch (this.stepParams[1]) {
                        case 0:
                            // Waits for GameView to finish the screen transition.
                            if (!GameView.getInstance().transitionActive) {
                                this.nextInstruction();
                                return;
                            }
                            break;
                        // Map shake: slot 0 counts down the same number of frames that was given
                        // to AlchemyScene.shakeTicks.
                        case 1:
                            --this.stepParams[0];
                            if (this.stepParams[0] <= 0) {
                                this.nextInstruction();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8: // SHOW 等待显示结束
                    // stepParams[1] holds the SHOW subtype that executeInstruction stored. Cases
                    // that break reach the nextInstruction at the end of this switch; cases that
                    // return either keep waiting or have already advanced.
                    switch (this.stepParams[1]) {
                        case 0: {
                            int choice;
                            if ((choice = AlchemyScene.getInstance().pollOptionInput()) >= 0) {
                                // The chosen option index is written to the flag named by bytes 2
                                // and 3 of the SHOW instruction.
                                GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3])] = choice;
                                break;
                            }
                            return;
                        }
                        case 1:
                            // update returns false once the SMS shop is finished, and the popup is
                            // then hidden.
                            if (!SmsShop.getInstance().update()) {
                                AlchemyScene.showingPopup = false;
                                break;
                            }
                            return;
                        case 2:
                            if (AlchemyScene.showingShop) {
                                GameScreen.getInstance().updateShop();
                                return;
                            }
                            break;
                        case 3:
                            if (GameScreen.storyRunning) {
                                AlchemyScene.requestRedraw();
                                GameScreen.getInstance().updateStory();
                                return;
                            }
                            // Unlike the cases that break, these subtypes call flushQueue again
                            // after advancing. The instructions after the story, map, menu or
                            // countdown therefore start in the same frame.
                            this.nextInstruction();
                            this.flushQueue();
                            return;
                        case 4:
                            if (AlchemyScene.showingMap) {
                                // While the map is open, a result other than -1 switches the scene
                                // back to state 0. In both branches the instruction keeps waiting
                                // until the map is closed.
                                if (GameScreen.getInstance().updateMap() != -1) {
                                    AlchemyScene.getInstance().setState(0);
                                    return;
                                }
                                return;
                            }
                            this.nextInstruction();
                            this.flushQueue();
                            return;
                        case 5:
                            // If the menu icon was just toggled on (menuChoice 1), the instruction
                            // ends at once. Otherwise the script waits until GameScreen is back in
                            // screen state 0 and then hides the menu.
                            if (AlchemyScene.menuChoice == 1) {
                                this.nextInstruction();
                                this.flushQueue();
                                return;
                            }
                            if (GameScreen.getInstance().screenState == 0) {
                                this.nextInstruction();
                                this.flushQueue();
                                AlchemyScene.showingMenu = false;
                                return;
                            }
                            GameScreen.getInstance().update();
                            return;
                        case 6:
                            if (!GameScreen.getInstance().updateCountdown()) {
                                this.nextInstruction();
                                this.flushQueue();
                                AlchemyScene.showingCountdown = false;
                                return;
                            }
                            return;
                        case 7: {
                            int selected;
                            // pollScrollInput returns -1 until the player has picked something.
                            if ((selected = AlchemyScene.getInstance().pollScrollInput()) != -1) {
                                GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3])] = selected;
                                GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][4], this.commands[this.pc][5])] = Utils.combineBytes(0, 4);
                                break;
                            }
                            return;
                        }
                        // Subtype 8 (timer) ends on its first step. Any subtype not listed here
                        // keeps the script waiting.
                        case 8:
                            break;
                        default:
                            return;
                    }
                    this.nextInstruction();
                    return;
                case 16: // 等待转场结束后回到场景
                    // Once the battle transition has ended, input is unblocked, the scene returns
                    // to state 0, pc goes back to 0 and the script stops until the next trigger.
                    if (!GameView.getInstance().transitionActive) {
                        Game.getInstance().inputBlocked = false;
                        AlchemyScene.getInstance().setState(0);
                        GameView.getInstance().fadingOut = false;
                        this.pc = 0;
                        this.stampTime();
                        return;
                    }
                    break;
                case 20: // 等待对话结束
                    // A dialog instruction ends when the player dismisses the text, and the
                    // talking flag is cleared before the script moves on.
                    if (!AlchemyScene.awaitingInput) {
                        AlchemyScene.talking = false;
                        this.nextInstruction();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 绘制左右两侧的提示文本
    public final void paintSoftKeys(Graphics graphics) {
        // Each label is drawn twice, first one pixel right and down in one colour, then at its own
        // position in another colour, which gives a shadowed look.
        if (this.softKeyVisible[0]) {
            UiDrawer.drawColoredText(graphics, this.softKeyText[0], 5, 203, 68, 16777215);
            UiDrawer.drawColoredText(graphics, this.softKeyText[0], 4, 202, 68, 12649224);
        }
        if (this.softKeyVisible[1]) {
            UiDrawer.drawColoredText(graphics, this.softKeyText[1], 171, 203, 72, 16777215);
            UiDrawer.drawColoredText(graphics, this.softKeyText[1], 170, 202, 72, 12649224);
        }
    }

    // 按下对应按键时跳转到提示文本绑定的标签
    public final void handleSoftKeys() {
        // A key only counts while its label is shown. Because of the short-circuit, consumeKeyFlag
        // is called only in that case, so a press made while the label is hidden stays in the key
        // flags.
        if (this.softKeyVisible[0] && GameView.consumeKeyFlag(4096)) {
            this.jumpToLabel(this.softKeyLabel[0]);
        }
        if (this.softKeyVisible[1] && GameView.consumeKeyFlag(8192)) {
            this.jumpToLabel(this.softKeyLabel[1]);
        }
    }

    // 加载指定编号的文本表和指令流
    public final void loadScript(int index) {
        // Both files come from the /s/ resource folder, named d<index>.hy and e<index>.hy. An
        // IOException is swallowed, and the previous text table or instruction stream then stays
        // in place.
        String textName = "d" + (index);
        try {
            DataInputStream stream = new DataInputStream(
                    this.getClass().getResourceAsStream("/s/" + textName + ".hy"));
            this.textTable = Utils.readStrings(stream);
            stream.close();
        } catch (IOException ex) {
            // 忽略错误
        }
        String eventName = "e" + (index);
        // Set to -1 so that a plain nextInstruction starts at row 0.
        this.pc = -1;
        try {
            DataInputStream stream = new DataInputStream(
                    this.getClass().getResourceAsStream("/s/" + eventName + ".hy"));
            this.commands = Utils.readByteTable(stream);
            stream.close();
        } catch (IOException ex) {
            // 忽略错误
        }
    }

    // 查找条件满足的 19 号事件并开始执行
    public final void triggerFlagEvent(int flag) {
        // Opcode 19 headers are laid out as [19, flag, n, then n triples of variable index high
        // byte, low byte and required value]. The first header whose flag matches and whose
        // conditions all hold wins. For example, with n = 2, bytes 3 and 4 are checked against
        // byte 5, and bytes 6 and 7 against byte 8.
        for (int i = 0; i < this.commands.length; i++) {
            if (this.commands[i][0] == 19 && this.commands[i][1] == flag) {
                boolean conditionsMet = true;
                for (int k = 0; k < this.commands[i][2]; k++) {
                    if (GameLoader.flagValues[Utils.combineBytes(this.commands[i][k * 3 + 3], this.commands[i][k * 3 + 4])]
                            != this.commands[i][k * 3 + 5]) {
                        conditionsMet = false;
                        break;
                    }
                }
                if (conditionsMet) {
                    // pc is set to the header and then advanced, so execution starts on the row
                    // after it. If no header matches, nothing changes, including the scene state.
                    this.pc = i;
                    AlchemyScene.getInstance().setState(6);
                    this.nextInstruction();
                    return;
                }
            }
        }
    }

    // 查找标签与条件都满足的 18 号事件并开始执行，找不到则结束
    public final void triggerTaggedEvent(int tag, int condition) {
        // Opcode 18 headers hold the tag in byte 1, a condition byte in byte 2, the condition
        // count in byte 3 and the triples from byte 4 on. If no header matches, endStep sets scene
        // state 1 and stops the script.
        for (int i = 0; i < this.commands.length; i++) {
            if (this.commands[i][0] == 18 && this.commands[i][1] == tag
                    && this.commands[i][2] == condition) {
                boolean conditionsMet = true;
                for (int k = 0; k < this.commands[i][3]; k++) {
                    if (GameLoader.flagValues[Utils.combineBytes(this.commands[i][k * 3 + 4], this.commands[i][k * 3 + 5])]
                            != this.commands[i][k * 3 + 6]) {
                        conditionsMet = false;
                        break;
                    }
                }
                if (conditionsMet) {
                    this.pc = i;
                    AlchemyScene.getInstance().setState(6);
                    this.nextInstruction();
                    return;
                }
            }
        }
        this.endStep();
    }

    // 从指定类型的 16 号指令开始执行
    public final void triggerMapEvent(byte type) {
        for (int i = 0; i < this.commands.length; i++) {
            if (this.commands[i][0] == 16 && this.commands[i][1] == type) {
                // pc is set one row before the header, so nextInstruction lands on the opcode 16
                // instruction itself and its battle check runs first. Game state 1 is set and
                // pending key flags are cleared before the scene enters state 6.
                this.pc = i - 1;
                Game.getInstance().setState((byte) 1);
                GameView.keyFlags = 0;
                AlchemyScene.getInstance().setState(6);
                this.nextInstruction();
                return;
            }
        }
    }

    // 执行 pc 处的指令
    private void executeInstruction() {
        // Executes one instruction. Most cases end by calling nextInstruction or suspendStep
        // themselves. The cases that break reach the nextInstruction at the end of this method.
        switch (this.commands[this.pc][0]) {
            case 1: // 镜头移动
                {
                byte mode = this.commands[this.pc][1];
                int targetX = Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3]);
                int targetY = Utils.combineBytes(this.commands[this.pc][4], this.commands[this.pc][5]);
                // The coordinates and the duration are two-byte values joined by
                // Utils.combineBytes. A duration of 0 moves the camera at once.
                int duration = Utils.combineBytes(this.commands[this.pc][6], this.commands[this.pc][7]);

                switch (mode) {
                    case 0: // 到指定坐标
                        break;
                    case 2: // 到指定对象位置
                        // In this mode the two coordinate fields name an actor by kind and data
                        // id. findObjectIndex falls back to actor 0 when nothing matches.
                        this.stepParams[4] = findObjectIndex(targetX, targetY);
                        targetX = AlchemyScene.actors[this.stepParams[4]].x;
                        targetY = AlchemyScene.actors[this.stepParams[4]].y;
                        break;
                    case 1: // 按固定偏移逐帧移动
                        // Mode 1 keeps targetX and targetY as per-frame offsets in slots 5 and 6.
                        // Even with a duration of 0 the offset is applied on one frame, because
                        // executeStep only checks the count after decrementing it to -1.
                        this.stepParams[1] = mode;
                        this.stepParams[5] = targetX;
                        this.stepParams[6] = targetY;
                        this.stepParams[0] = duration;
                        this.suspendStep();
                        return;
                    case 3:
                        this.stepParams[1] = mode;
                        // Mode 3 passes the coordinates to setDragMargins, with a duration of 0
                        // turned into the boolean argument. executeStep then only advances.
                        AlchemyScene.setDragMargins(targetX, targetY, duration == 0);
                        this.suspendStep();
                    default:
                        return;
                }
                if (duration == 0) { // 立即移动，无动画
                    // Puts the target at the centre of the 176 by 208 view. For example, target
                    // (300, 200) gives camera (212, 96) before clamping.
                    AlchemyScene.cameraX = targetX - 88;
                    AlchemyScene.cameraY = targetY - 104;
                    AlchemyScene.cameraX = AlchemyScene.cameraX < 0 ? 0 : (AlchemyScene.cameraX > PlayerState.getInstance().pixelWidth - 176 && PlayerState.getInstance().pixelWidth - 176 >= 0 ? PlayerState.getInstance().pixelWidth - 176 : AlchemyScene.cameraX);
                    AlchemyScene.cameraY = AlchemyScene.cameraY < 0 ? 0 : (AlchemyScene.cameraY > PlayerState.getInstance().pixelHeight - 208 && PlayerState.getInstance().pixelHeight - 208 >= 0 ? PlayerState.getInstance().pixelHeight - 208 : AlchemyScene.cameraY);
                    this.nextInstruction();
                } else { // 准备移动动画
                    this.stepParams[1] = mode;
                    // Stores the camera corner to reach rather than the target itself, so
                    // executeStep can divide the remaining distance directly.
                    this.stepParams[2] = targetX - 88;
                    this.stepParams[3] = targetY - 104;
                    this.stepParams[0] = duration;
                    this.suspendStep();
                }
                return;
                }

            case 2: // 对象移动
                {
                byte mode = this.commands[this.pc][1];
                // Operand bytes: 1 is the mode, 2 the actor kind, 3 the data id, 4 to 7 the
                // target, 8 and 9 the duration, 10 the animation (-1 keeps the current one) and 11
                // the extra value. In mode 3 the extra value picks a grid cell, and when it is
                // non-zero the camera does not follow.
                byte type = this.commands[this.pc][2];
                byte group = this.commands[this.pc][3];
                int tx = Utils.combineBytes(this.commands[this.pc][4], this.commands[this.pc][5]);
                int ty = Utils.combineBytes(this.commands[this.pc][6], this.commands[this.pc][7]);
                int duration = Utils.combineBytes(this.commands[this.pc][8], this.commands[this.pc][9]);
                byte animation = this.commands[this.pc][10];
                byte extra = this.commands[this.pc][11];

                this.stepParams[10] = type;
                // Kinds 3, 5, 6 and 8 always move the first single actor that matches. Other kinds
                // move one actor when placed at once, but a timed move gathers every actor with
                // that kind and data id into a group.
                switch (type) {
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                        this.stepParams[2] = findObjectIndex(type, group);
                        AlchemyScene.actors[this.stepParams[2]].setCollidable(true);
                        if (animation != -1) {
                            AlchemyScene.actors[this.stepParams[2]].setAnimation(animation);
                        }
                        break;
                    default:
                        if (duration == 0) {
                            // 单个对象
                            this.stepParams[2] = findObjectIndex(type, group);
                            AlchemyScene.actors[this.stepParams[2]].setCollidable(true);
                            if (animation != -1) {
                                AlchemyScene.actors[this.stepParams[2]].setAnimation(animation);
                            }
                        } else { // 同类型同编号的所有对象组成一组
                            // The first free group slot is filled with the indices of all matching
                            // actors in two passes: one counts them, the other fills the array and
                            // makes each match collidable with the given animation. Only the first
                            // free slot is used; the break ends the slot search.
                            for (int slot = 0; slot < this.groupIndices.length; slot++) {
                                if (this.groupIndices[slot] == null) {
                                    {
                                    int count = 0;
                                    for (int n = 0; n < AlchemyScene.actorTotal; n++) {
                                        if (AlchemyScene.actors[n].kind == type
                                                && AlchemyScene.actors[n].dataId == group) {
                                            count++;
                                        }
                                    }
                                    System.out.println(" index : " + count);
                                    int[] indices = new int[count];
                                    int filled = 0;
                                    for (int m = 0; m < AlchemyScene.actorTotal; m++) {
                                        if (AlchemyScene.actors[m].kind == type
                                                && AlchemyScene.actors[m].dataId == group) {
                                            indices[filled] = m;
                                            filled++;
                                            AlchemyScene.actors[m].setCollidable(true);
                                            if (animation != -1) {
                                                AlchemyScene.actors[m].setAnimation(animation);
                                            }
                                            if (filled == indices.length) {
                                                break;
                                            }
                                        }
                                    }
                                    this.groupIndices[slot] = indices;
                                    this.stepParams[2] = slot;
                                    break;
                                    }
                                }
                            }
                        }
                        break;
                }

                // Placement without a move: mode 4 is relative to the view centre, mode 3 to one
                // of nine 88 by 104 cells picked by extra, mode 2 onto another actor and mode 0 at
                // map coordinates.
                if (duration == 0) { // 立即放置
                    switch (mode) {
                        case 4: // 相对镜头中心
                            AlchemyScene.actors[this.stepParams[2]].setPosition(tx + 88 + AlchemyScene.cameraX, ty + 104 + AlchemyScene.cameraY);
                            break;
                        case 3: // 相对屏幕宫格
                            // extra picks a cell row by row. Extra 5 gives column 5 % 3 = 2 and
                            // row 5 / 3 = 1, so the actor goes to (176 + tx, 104 + ty) on screen,
                            // plus the camera offset.
                            AlchemyScene.actors[this.stepParams[2]].setPosition(extra % 3 * 88 + tx + AlchemyScene.cameraX, extra / 3 * 104 + ty + AlchemyScene.cameraY);
                            break;
                        case 2: // 到指定对象位置
                            this.stepParams[3] = findObjectIndex(tx, ty);
                            AlchemyScene.actors[this.stepParams[2]].setPosition(AlchemyScene.actors[this.stepParams[3]].x, AlchemyScene.actors[this.stepParams[3]].y);
                            break;
                        case 0: // 到指定坐标
                            AlchemyScene.actors[this.stepParams[2]].setPosition(tx, ty);
                            break;
                    }
                    if (mode != 3 && extra == 0) {
                        AlchemyScene.followTarget(AlchemyScene.actors[this.stepParams[2]].x, AlchemyScene.actors[this.stepParams[2]].y);
                    }
                    this.nextInstruction();
                } else { // 准备移动动画
                    // For a timed move, slots 3 and 4 keep the raw target and slot 5 the extra
                    // byte. Slots 8 and 9 keep the screen point or, in mode 2, the target actor's
                    // index, which executeStep reads on every frame.
                    this.stepParams[0] = duration;
                    this.stepParams[1] = mode;
                    this.stepParams[3] = tx;
                    this.stepParams[4] = ty;
                    this.stepParams[5] = extra;
                    switch (mode) {
                        case 4:
                            this.stepParams[8] = tx + 88;
                            this.stepParams[9] = ty + 104;
                            break;
                        case 3:
                            this.stepParams[8] = extra % 3 * 88 + tx;
                            this.stepParams[9] = extra / 3 * 104 + ty;
                            break;
                        case 2:
                            this.stepParams[8] = findObjectIndex(tx, ty);
                            break;
                    }
                    this.suspendStep();
                }
                return;
                }

            case 3: // ACTION 对象动作
                // Bytes 1 to 4 are the action, kind, data id and value. applyObjectAction advances
                // or suspends by itself.
                this.applyObjectAction(this.commands[this.pc][1], this.commands[this.pc][2], this.commands[this.pc][3], this.commands[this.pc][4]);
                return;

            case 4: // 等级与经验
                switch (this.commands[this.pc][1]) {
                    // stepParams[1] = 1 makes the waiting step pass every frame to
                    // Game.resumeAfterPause.
                    case 1:
                        this.stepParams[1] = 1;
                        Game.getInstance().enterMode(this.commands[this.pc][2]);
                        break;
                    case 2: // 增加经验值
                        // The amount is a 24-bit unsigned number with the first byte highest. For
                        // example, bytes 0, 1 and 44 give 256 + 44 = 300.
                        this.addExperience((this.commands[this.pc][2] & 255) << 16 | (this.commands[this.pc][3] & 255) << 8 | this.commands[this.pc][4] & 255);
                        break;
                    case 3:
                        Game.addLevel(0);
                        break;
                    case 0: // 设置等级并清空经验
                        Game.playerLevel = this.commands[this.pc][2];
                        Game.addLevel(0);
                        Game.progress = 0;
                        break;
                }
                // Game.awaitingConfirm decides whether this instruction waits for executeStep (for
                // example, the skill-gain animation) or moves straight on.
                if (Game.awaitingConfirm) {
                    this.suspendStep();
                } else {
                    this.nextInstruction();
                }
                return;

            case 5: // GAIN 获取物品
                switch (this.commands[this.pc][1]) {
                    case 0:
                        {
                        byte type = this.commands[this.pc][2];
                        byte arg = this.commands[this.pc][3];
                        // Gold is given in hundreds, so an amount of 5 adds 500.
                        int amount = Utils.combineBytes(this.commands[this.pc][4], this.commands[this.pc][5]);

                        // stepParams[1] = 0 makes executeStep case 5 wait until the gain dialog is
                        // closed.
                        this.stepParams[1] = 0;
                        if (type == 7) { // 金钱
                            Game.getInstance();
                            Game.addGold(amount * 100);
                            TextDialog.getInstance().startWithSubtitle("Đạt được tiền tài:".toCharArray(), ("" + (amount * 100)).toCharArray());
                        } else if (type == 8) { // 技能
                            TextDialog.getInstance().startWithItemName("Tập được kỹ năng".toCharArray(), GameLoader.skillNames[arg], 0xFF0000);
                        } else if (type == 9) {
                            // Type 9 only raises a count and shows no dialog, but the instruction
                            // still suspends. Its step ends on the first frame with no dialog
                            // waiting.
                            Game.fireFormCount++;
                        } else {
                            Game.getInstance().addItem(ItemData.createItem(type, arg, amount));
                            TextDialog.getInstance().startWithSideText("Đạt được".toCharArray(), ItemData.itemTexts[type][arg << 1],
                                ("x" + amount).toCharArray(), ItemData.getItemColor(type, arg));
                        }
                        this.suspendStep();
                        return;
                        }

                    case 1:
                        // Subtypes 1 and 2 act at once and reach the common nextInstruction after
                        // this switch.
                        Game.getInstance().consume(this.commands[this.pc][2], this.commands[this.pc][3],
                            Utils.combineBytes(this.commands[this.pc][4], this.commands[this.pc][5]));
                        break;
                    case 2:
                        switch (this.commands[this.pc][2]) {
                            case 8:
                                Game.getInstance();
                                Game.setSkillSlot(this.commands[this.pc][4], this.commands[this.pc][2], this.commands[this.pc][3]);
                                break;
                            case 10: // 设置队伍标记
                                switch (this.commands[this.pc][3]) {
                                    case 0:
                                        Game.modeData[1] = this.commands[this.pc][4];
                                        break;
                                    case 1:
                                        Game.transformLocked = this.commands[this.pc][4] == 1;
                                        break;
                                    case 2:
                                        // A value of -1 turns unlimited energy off. Any other
                                        // value turns it on and adds 1000 energy.
                                        if (this.commands[this.pc][4] == -1) {
                                            Game.unlimitedEnergy = false;
                                        } else {
                                            Game.unlimitedEnergy = true;
                                            Game.addEnergy(1000);
                                        }
                                        break;
                                    case 3: // 禁用飞行
                                        Game.flyLocked = this.commands[this.pc][4] == 1;
                                        System.out.println("  isCanNoFLY : " + Game.flyLocked);
                                        break;
                                }
                                break;
                            default: // 获得并装备
                                {
                                // Any other item type is created with a count of 1, added to the
                                // inventory and equipped straight away.
                                short[] item = ItemData.createItem(this.commands[this.pc][2], this.commands[this.pc][3], 1);
                                Game.getInstance().addItem(item);
                                Game.getInstance().equipItem(item);
                                }
                                break;
                        }
                        break;
                    default:
                        return;
                }
                this.nextInstruction();
                return;

            case 6: // SYSTEM 系统指令
                switch (this.commands[this.pc][1]) {
                    case 0: // 转场
                        this.stepParams[1] = 0;
                        GameView.getInstance().startTransition(this.commands[this.pc][2]);
                        this.suspendStep();
                        return;
                    case 1: // 地图震动
                        this.stepParams[1] = 1;
                        this.stepParams[0] = Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3]);
                        AlchemyScene.getInstance().shakeTicks = this.stepParams[0];
                        this.suspendStep();
                        return;
                    case 2:
                        AlchemyScene.getInstance().setTimer(this.commands[this.pc][2], -1);
                        break;
                    case 3:
                        // Packs the three bytes into one 24-bit value, first byte highest, keeps
                        // it in stepParams[1] and copies it to the scene.
                        this.stepParams[1] = (this.commands[this.pc][2] & 255) << 16 | (this.commands[this.pc][3] & 255) << 8 | this.commands[this.pc][4] & 255;
                        AlchemyScene.getInstance().backdropColor = this.stepParams[1];
                        break;
                    case 4:
                        this.stepParams[1] = (this.commands[this.pc][2] & 255) << 16 | (this.commands[this.pc][3] & 255) << 8 | this.commands[this.pc][4] & 255;
                        AlchemyScene.getInstance().flashColor = this.stepParams[1];
                        AlchemyScene.showingFlash = true;
                        break;
                    case 5: // 已有信号则清除，否则在下一条指令时置位
                        // Advances first so that this instruction's own advance does not use up
                        // the deferred flag; the advance after the next instruction uses it
                        // instead. If animating is already set, it is cleared at once rather than
                        // deferred.
                        this.nextInstruction();
                        if (PlayerState.getInstance().animating) {
                            PlayerState.getInstance().animating = false;
                        } else {
                            this.deferredFlag = true;
                        }
                        return;
                    case 6: // 设置当前模式
                        // Subtypes 5 and 6 advance themselves and return. The other handled
                        // subtypes reach the common nextInstruction after the switch.
                        AlchemyScene.getInstance().setMode(this.commands[this.pc][2]);
                        this.nextInstruction();
                        return;
                    case -3:
                        AlchemyScene.getInstance().backdropColor = -1;
                        break;
                    case -4:
                        AlchemyScene.showingFlash = false;
                        break;
                    default:
                        return;
                }
                this.nextInstruction();
                return;

            case 7: // IF
                switch (this.commands[this.pc][1]) {
                    case 0: // 比较两个变量
                        // Stores a three-way result in the flag at bytes 2 and 3: -1 if the first
                        // variable is smaller, 0 if it is larger and 1 if they are equal. For
                        // example, values 3 and 5 give a difference of -2, so the result is -1.
                        this.stepParams[2] = GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][4], this.commands[this.pc][5])]
                            - GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][6], this.commands[this.pc][7])];
                        this.stepParams[3] = Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3]);
                        if (this.stepParams[2] < 0) {
                            GameLoader.flagValues[this.stepParams[3]] = -1;
                        } else if (this.stepParams[2] > 0) {
                            GameLoader.flagValues[this.stepParams[3]] = 0;
                        } else {
                            GameLoader.flagValues[this.stepParams[3]] = 1;
                        }
                        break;
                    case 1: // 冷却判断
                        // A negative cooldown entry writes 1, and any other value writes 0.
                        if (SmsShop.cooldowns[this.commands[this.pc][4]] < 0) {
                            GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3])] = 1;
                        } else {
                            GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3])] = 0;
                        }
                        break;
                    case 2:
                        // Writes 1 when Game.hasEnough accepts the type, the id and the two-byte
                        // amount, and 0 otherwise.
                        if (Game.getInstance().hasEnough(this.commands[this.pc][4], this.commands[this.pc][5],
                                Utils.combineBytes(this.commands[this.pc][6], this.commands[this.pc][7]))) {
                            GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3])] = 1;
                        } else {
                            if (this.pc == 213) {
                                TextDialog.getInstance().startText(5, "Kim tiền không đủ!".toCharArray());
                            }
                            GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3])] = 0;
                        }
                        break;
                }
                this.nextInstruction();
                return;

            case 8: // SHOW 显示
                // The subtype is kept in stepParams[1] because every SHOW instruction suspends and
                // executeStep case 8 then dispatches on it.
                this.stepParams[1] = this.commands[this.pc][1];
                switch (this.stepParams[1]) {
                    case 0: // 显示选项菜单
                        this.stepParams[2] = Utils.combineBytes(this.commands[this.pc][4], this.commands[this.pc][5]);
                        this.stepParams[3] = this.commands[this.pc][6];
                        {
                        // The prompt is the text entry at the index in bytes 4 and 5, and the
                        // options are the entries that follow it. For example, index 10 with 3
                        // options uses entry 10 as the prompt and entries 11, 12 and 13 as the
                        // choices.
                        String[] options = new String[this.stepParams[3]];
                        for (int i = 0; i < this.stepParams[3]; i++) {
                            options[i] = this.textTable[this.stepParams[2] + 1 + i];
                        }
                        AlchemyScene.getInstance().wrapText(this.textTable[this.stepParams[2]], options);
                        break;
                        }
                    case 1: // 显示短信商店
                        AlchemyScene.showingPopup = true;
                        SmsShop.getInstance().startScript(new byte[]{this.commands[this.pc][2]}, 2);
                        break;
                    case 2:
                        // Subtypes 2 to 4 open the shop, story and map screens. executeStep then
                        // drives each one every frame until it closes.
                        GameScreen.getInstance().openShop(this.commands[this.pc][2], this.commands[this.pc][3]);
                        break;
                    case 3:
                        GameScreen.getInstance().startStory(this.commands[this.pc][2], this.commands[this.pc][3]);
                        break;
                    case 4:
                        GameScreen.getInstance().openMap();
                        break;
                    case 5: // 显示菜单图标
                        // Value 1 toggles the menu icon. Other values open a GameScreen page, with
                        // 2 changed to 3 so that menuIndex and the screen state both use the new
                        // value.
                        if (this.commands[this.pc][2] == 1) {
                            if (AlchemyScene.menuChoice != 1) {
                                AlchemyScene.menuChoice = 1;
                                AlchemyScene.showingMenu = true;
                            } else {
                                AlchemyScene.menuChoice = 0;
                                AlchemyScene.showingMenu = false;
                            }
                        } else {
                            GameScreen.getInstance().resetSelection();
                            byte choice = this.commands[this.pc][2];
                            if (choice == 2) {
                                choice = 3;
                            }
                            GameScreen.getInstance().menuIndex = choice;
                            GameScreen.getInstance().setScreenState(choice + 1);
                            GameScreen.getInstance().prepareState(choice + 1);
                            AlchemyScene.showingMenu = true;
                        }
                        break;
                    case 6:
                        GameScreen.getInstance().startCountdown(this.commands[this.pc][2], this.commands[this.pc][2]);
                        break;
                    case 7:
                        AlchemyScene.getInstance().resetCursor();
                        break;
                    case 8:
                        AlchemyScene.getInstance();
                        // Sets a timer from the two-byte value and byte 4. Its step ends on the
                        // first frame.
                        AlchemyScene.setTimer(Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3]), this.commands[this.pc][4]);
                        break;
                }
                this.suspendStep();
                return;

            case 9: // 并行代码块
                switch (this.commands[this.pc][1]) {
                    case 0: {
                        // 执行到结束指令为止的所有指令，并记下需要逐帧推进的指令
                        if (this.queuedSteps == null) {
                            // The queue arrays are created for the first block and reused until a
                            // block finishes or is cancelled.
                            this.queuedSteps = new int[20][11];
                            this.queuedTypes = new byte[20];
                        }
                        int i;
                        // Runs every row up to the next block end (opcode 9 with subtype 1 or 2)
                        // right away. Each row that suspends is copied, together with its opcode,
                        // into the first free queue slot. If all 20 slots are in use, that row is
                        // not queued.
                        for (i = this.pc + 1; !this.blockOpen && (this.commands[i][0] != 9 || (this.commands[i][1] != 1 && this.commands[i][1] != 2)); ++i) {
                            this.pc = i;
                            this.executeInstruction();
                            if (this.needsStep) {
                                byte k;
                                for (k = 0; k < this.queuedSteps.length; ++k) {
                                    if (this.queuedSteps[k][0] == 0) {
                                        this.queuedTypes[k] = this.commands[this.pc][0];
                                        for (byte p = 0; p < 11; ++p) {
                                            this.queuedSteps[k][p] = this.stepParams[p];
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        byte k;
                        // queuedCount becomes one past the highest slot in use. For example, with
                        // slots 0 and 2 filled it is 3.
                        for (k = (byte) (this.queuedSteps.length - 1); k >= 0; --k) {
                            if (this.queuedSteps[k][0] != 0) {
                                this.queuedCount = k + 1;
                                break;
                            }
                        }
                        // pc lands on the block end row. nextInstruction also resets the running
                        // and needsStep values left by the queued rows, so the block end runs in
                        // the same loop.
                        this.pc = i - 1;
                        this.nextInstruction();
                        break;
                    }
                    case 1:
                    case 2: {
                        // 代码块结束：1 等待全部完成后继续，2 不等待
                        this.blockType = (byte) (this.commands[this.pc][1] - 1);
                        this.inBlock = true;
                        this.pc++;
                        this.blockOpen = true;
                        switch (this.blockType) {
                            case 0:
                                this.running = false;
                                return;
                            case 1:
                                this.running = true;
                                return;
                            default:
                                break;
                        }
                        break;
                    }
                    case 3: // 取消代码块
                        // Cancelling drops every queued step, so flushQueue stops stepping them.
                        this.queuedSteps = null;
                        this.queuedTypes = null;
                        this.inBlock = false;
                        this.nextInstruction();
                        break;
                }
                return;

            case 11: // WAIT 等待
                {
                // Waits for a two-byte number of frames, which executeStep counts down.
                int amount = Utils.combineBytes(this.commands[this.pc][1], this.commands[this.pc][2]);

                this.stepParams[0] = amount;
                this.suspendStep();
                }
                return;

            case 12: // END 结束
                this.endStep();
                return;

            case 13: // 跳转到标签
                // Opcode 13 puts the scene in state 1 before jumping and raises interruptFlag.
                // Opcode 14 jumps with the scene in state 6.
                AlchemyScene.getInstance().setState(1);
                this.jumpToLabel(this.commands[this.pc][1]);
                interruptFlag = true;
                return;

            case 14: // 跳转到标签
                AlchemyScene.getInstance().setState(6);
                this.jumpToLabel(this.commands[this.pc][1]);
                return;

            case 15:
                AlchemyScene.getInstance().setState(1);
                // Calls Game.startSlotB with byte 1 after setting scene state 1, then reaches the
                // common advance.
                Game.getInstance().startSlotB(this.commands[this.pc][1]);
                break;

            case 16: // 战斗检测
                {
                // Layout: [16, ?, sceneId, n, n triples (variable index high, low, value), heroX
                // (2), heroY (2), facing]. The trailing fields start at byte n*3+4.
                short[][] checkPairs = new short[this.commands[this.pc][3]][2];
                for (int i = 0; i < this.commands[this.pc][3]; i++) {
                    checkPairs[i][0] = (short) Utils.combineBytes(this.commands[this.pc][4 + i * 3], this.commands[this.pc][5 + i * 3]);
                    checkPairs[i][1] = this.commands[this.pc][6 + i * 3];
                }
                // The trailing fields sit at offsets worked out from the triple count. For
                // example, with n = 2 the hero X is at bytes 10 and 11, Y at bytes 12 and 13, and
                // the facing at byte 14.
                this.checkAndChangeScene(this.commands[this.pc][2], checkPairs,
                    Utils.combineBytes(this.commands[this.pc][this.commands[this.pc][3] * 3 + 4], this.commands[this.pc][this.commands[this.pc][3] * 3 + 5]),
                    Utils.combineBytes(this.commands[this.pc][this.commands[this.pc][3] * 3 + 6], this.commands[this.pc][this.commands[this.pc][3] * 3 + 7]),
                    this.commands[this.pc][this.commands[this.pc][3] * 3 + 8]);
                }
                return;

            case 17: // 切换到 MainMenu
                // Sets MainMenu as the next screen and stops the script.
                GameView.getInstance().setNextScreen(MainMenu.getInstance());
                this.stampTime();
                return;

            case 20: // DIALOG 对话框
                {
                byte kind = this.commands[this.pc][1];
                byte index = this.commands[this.pc][2];
                byte portraitFrame = this.commands[this.pc][3];
                byte action = this.commands[this.pc][4];
                String text = this.textTable[Utils.combineBytes(this.commands[this.pc][5], this.commands[this.pc][6])];

                TextDialog dialog = TextDialog.getInstance();
                byte mode = TextDialog.lookupEntry(kind, index, portraitFrame);
                char[] chars = text.toCharArray();
                String prefix;
                // The name prefix comes from a global table chosen by speaker kind. Other kinds
                // get no prefix.
                switch (kind) {
                    case 5:
                        prefix = GameLoader.textTable[index];
                        break;
                    case 6:
                        prefix = GameLoader.heroNames[index];
                        break;
                    case 7:
                    case 8:
                        prefix = GameLoader.enemyNames[index];
                        break;
                    default:
                        prefix = "";
                }
                dialog.startTextWithHint(mode, chars, prefix);
                // Kinds 0 and 6 only wait for the dialog. For other kinds the speaker actor also
                // shows bubble group 8, and stepParams[0] gets a length derived from that group.
                // For example, with 3 frames it is ((3 + 1) << 1) + 1 = 9, since + binds tighter
                // than <<.
                if (kind == 6 || kind == 0) {
                    this.suspendStep();
                    return;
                }
                {
                GameLoader.loadFaceSprites();
                byte faceGroup = 8;
                this.stepParams[0] = (GameLoader.faceSprites.frameSequences[8].length + 1 << 1) + 1;
                this.stepParams[1] = findObjectIndex(kind, index);
                AlchemyScene.actors[this.stepParams[1]].showBubble(faceGroup, 0);
                this.suspendStep();
                return;
                }
            }

            case 21: { // LOOK_AT 对象朝向目标
                this.stepParams[1] = findObjectIndex(this.commands[this.pc][1], Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3]));
                this.stepParams[2] = findObjectIndex(this.commands[this.pc][4], Utils.combineBytes(this.commands[this.pc][5], this.commands[this.pc][6]));

                // Turns the first actor toward the second using the difference between their
                // positions, then refreshes its facing and plays the animation for that facing.
                AlchemyScene.actors[this.stepParams[1]].angle = Utils.angleTo(AlchemyScene.actors[this.stepParams[2]].x - AlchemyScene.actors[this.stepParams[1]].x,
                        AlchemyScene.actors[this.stepParams[2]].y - AlchemyScene.actors[this.stepParams[1]].y);
                AlchemyScene.actors[this.stepParams[1]].updateFacing();
                AlchemyScene.actors[this.stepParams[1]].setAnimation(AlchemyScene.actors[this.stepParams[1]].facing);
                }
                break;

            case 22:
                // Calls EventManager.releaseAll, then continues with the next row.
                EventManager.getInstance().releaseAll();
                break;

            case 23: { // SAVE 存档
                // The save record name depends on GameLoader.selection: 0 picks one name and any
                // other value picks the other.
                GameLoader.getInstance().saveRecord(GameLoader.selection == 0 ? "dpcq_1" : "dpcq_2");
                }
                break;

            case 24: { // LABEL 标签
                // 标签是结构性的，执行到时直接跳过
                this.nextInstruction();
                return;
            }

            case 25: { // GOTO 跳转
                switch (this.commands[this.pc][2]) {
                    case 0: // 向下查找
                        // Each direction finds the nearest label whose id equals byte 1 and stops
                        // there; nextInstruction then moves past the label. If no label matches,
                        // pc does not change and the jump only advances to the next row.
                        for (int i = this.pc + 1; i < this.commands.length; i++) {
                            if (this.commands[i][0] == 24 && this.commands[i][1] == this.commands[this.pc][1]) {
                                this.pc = i;
                                break;
                            }
                        }
                        break;
                    case 1: // 向上查找
                        if (this.pc > 0) {
                            for (int i = this.pc - 1; i >= 0; i--) {
                                if (this.commands[i][0] == 24 && this.commands[i][1] == this.commands[this.pc][1]) {
                                    this.pc = i;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2: // 从头查找
                        for (int i = 0; i < this.commands.length; i++) {
                            if (this.commands[i][0] == 24 && this.commands[i][1] == this.commands[this.pc][1]) {
                                this.pc = i;
                                break;
                            }
                        }
                        break;
                }
                this.nextInstruction();
                return;
            }

            case 26: { // SETFLAG 设置变量
                int index = Utils.combineBytes(this.commands[this.pc][1], this.commands[this.pc][2]);
                byte operation = this.commands[this.pc][3];
                // operand is a signed byte, so one instruction changes a flag by at most 127 up or
                // 128 down. An unknown operation leaves the flag unchanged.
                byte operand = this.commands[this.pc][4];

                switch (operation) {
                    case -1:
                        GameLoader.flagValues[index] -= operand;
                        break;
                    case 0:
                        GameLoader.flagValues[index] = operand;
                        break;
                    case 1:
                        GameLoader.flagValues[index] += operand;
                        break;
                }

                this.nextInstruction();
                return;
            }

            case 27: {
                this.nextInstruction();
                return;
            }

            case 28: { // FLAG 设置事件标记
                // Byte 1 indexes GameLoader.mapUnlocked. This instruction only ever sets entries
                // to true.
                GameLoader.mapUnlocked[this.commands[this.pc][1]] = true;
                break;
            }

            case 29: { // BIF 条件判断，不满足时跳到对应的 30/31 号指令
                boolean conditionsMet = true;
                // Conditions are triples starting at byte 3, and all of them must hold. On failure
                // pc moves to the first 30 (else) or 31 (end) with the same block id at or after
                // pc, so the else branch, if there is one, starts after it.
                for (int k = 0; k < this.commands[this.pc][2]; k++) {
                    if (GameLoader.flagValues[Utils.combineBytes(this.commands[this.pc][3 + k * 3], this.commands[this.pc][4 + k * 3])]
                            != this.commands[this.pc][5 + k * 3]) {
                        conditionsMet = false;
                        break;
                    }
                }
                if (!conditionsMet) {
                    for (int k = this.pc; k < this.commands.length; k++) {
                        if ((this.commands[k][0] == 30 || this.commands[k][0] == 31)
                                && this.commands[k][1] == this.commands[this.pc][1]) {
                            this.pc = k;
                            break;
                        }
                    }
                }
                this.nextInstruction();
                return;
            }

            case 30: { // BELSE 跳到对应的 31 号指令
                // Reached at the end of the true branch. It skips the else branch by moving to the
                // 31 end marker with the same id.
                for (int i = this.pc; i < this.commands.length; i++) {
                    if (this.commands[i][0] == 31 && this.commands[i][1] == this.commands[this.pc][1]) {
                        this.pc = i;
                        break;
                    }
                }
                this.nextInstruction();
                return;
            }

            case 31: { // BIEND 条件结束
                this.nextInstruction();
                return;
            }

            case 32: { // SWITCH 按变量值跳到 33 号分支，无匹配时跳到 36 号
                // stepParams[0] records whether a case matched, and stepParams[1] is the variable
                // index. Case rows are [33, switch id, value] with a one-byte signed value, so
                // only flag values from -128 to 127 can match.
                this.stepParams[0] = 0;
                this.stepParams[1] = Utils.combineBytes(this.commands[this.pc][2], this.commands[this.pc][3]);
                for (int i = this.pc + 1; i < this.commands.length; i++) {
                    if (this.commands[i][0] == 33 && this.commands[i][1] == this.commands[this.pc][1]
                            && this.commands[i][2] == GameLoader.flagValues[this.stepParams[1]]) {
                        this.stepParams[0] = 1;
                        this.pc = i;
                        break;
                    }
                }
                // Without a match, the default marker with the same id is used. If there is
                // neither a match nor a default marker, pc stays on the switch and the advance
                // moves to the next row.
                if (this.stepParams[0] == 0) {
                    for (int i = this.pc + 1; i < this.commands.length; i++) {
                        if (this.commands[i][0] == 36 && this.commands[i][1] == this.commands[this.pc][1]) {
                            this.pc = i;
                            break;
                        }
                    }
                }
                this.nextInstruction();
                return;
            }

            case 33: { // SWITCH_CASE
                this.nextInstruction();
                return;
            }

            case 34: { // 跳到对应的 35 号指令，找不到则停在原处
                // Ends a case body by jumping to the matching 35 marker, so later case bodies are
                // skipped. Any 33 or 36 markers reached inside a body are simply passed through.
                for (int i = this.pc + 1; i < this.commands.length; i++) {
                    if (this.commands[i][0] == 35 && this.commands[i][1] == this.commands[this.pc][1]) {
                        this.pc = i;
                        this.nextInstruction();
                        return;
                    }
                }
                return;
            }

            case 35: {
                this.nextInstruction();
                return;
            }

            case 36: { // SWITCH_DEF
                this.nextInstruction();
                return;
            }

            case 37: { // 显示提示文本
                // Bytes 1 and 2 are the text index, byte 3 the slot (0 left, 1 right) and byte 4
                // the label id that handleSoftKeys jumps to.
                int textIndex = Utils.combineBytes(this.commands[this.pc][1], this.commands[this.pc][2]);
                byte slot = this.commands[this.pc][3];
                String text = this.textTable[textIndex];
                byte label = this.commands[this.pc][4];
                this.softKeyVisible[slot] = true;
                this.softKeyText[slot] = text;
                this.softKeyLabel[slot] = label;
                break;
            }

            case 38: { // 关闭指定的提示文本
                // Hides the label and falls through to case 41 to advance. The stored label id is
                // kept.
                byte slot = this.commands[this.pc][1];
                this.softKeyVisible[slot] = false;
                this.softKeyText[slot] = null;
            }
            // fall through

            case 41: {
                this.nextInstruction();
                return;
            }

            case 42: { // 设置 ready / locked
                switch (this.commands[this.pc][1]) {
                    case 0:
                        // Any non-zero byte sets the flag.
                        AlchemyScene.ready = this.commands[this.pc][2] != 0;
                        this.nextInstruction();
                        return;
                    case 1:
                        AlchemyScene.locked = this.commands[this.pc][2] != 0;
                        this.nextInstruction();
                        return;
                    default:
                        this.nextInstruction();
                        return;
                }
            }

            default:
                // 未知指令类型
                return;
        }
        this.nextInstruction();
    }

    // 跳转到指定标签
    public final void jumpToLabel(int label) {
        // Searches from the first row for a label marker (opcode 24) with this id, then advances
        // past it. If no marker exists, pc stays and the advance moves to the next row.
        for (int i = 0; i < this.commands.length; i++) {
            if (this.commands[i][0] == 24
                    && this.commands[i][1] == label) {
                this.pc = i;
                break;
            }
        }
        this.nextInstruction();
    }

    // 结束事件执行
    private void endStep() {
        // Stops the script with the scene in state 1. pc is left where it is.
        AlchemyScene.getInstance().setState(1);
        this.stampTime();
    }

    // 对指定类型（和编号）的所有对象执行动作
    private void applyObjectAction(int action, int kind, int group, int value) {
        // Actions 4 and 5 act on effect objects and the other actions on actors; a group of -1
        // matches any data id. Every match is changed, except with action 2, which stops at the
        // first match.
        switch (action) {
            case 4:
            case 5:
                for (int i = 0; i < AlchemyScene.effectTotal; i++) {
                    if (AlchemyScene.effects[i].kind == kind
                            && (group == -1 || AlchemyScene.effects[i].dataId == group)) {
                        switch (action) {
                            case 5: // 转向
                                // Direction bytes 0 to 3 map to angles 270, 90, 180 and 0, staged
                                // in stepParams[1]. Any other value keeps whatever stepParams[1]
                                // already held.
                                switch (this.commands[this.pc][4]) {
                                    case 0: this.stepParams[1] = 270; break;
                                    case 1: this.stepParams[1] = 90; break;
                                    case 2: this.stepParams[1] = 180; break;
                                    case 3: this.stepParams[1] = 0; break;
                                }
                                AlchemyScene.effects[i].facing = (byte) value;
                                AlchemyScene.effects[i].angle = this.stepParams[1];
                                break;
                            case 4:
                                AlchemyScene.effects[i].team = (byte) value;
                                break;
                        }
                    }
                }
                break;
            default:
                for (int i = 0; i < AlchemyScene.actorTotal; i++) {
                    if (AlchemyScene.actors[i].kind == kind
                            && (group == -1 || AlchemyScene.actors[i].dataId == group)) {
                        switch (action) {
                            case 2: // 播放动作，等动画完成
                                GameLoader.loadFaceSprites();
                                // The wait length depends on the bubble sequence. For example, a
                                // sequence of 5 frames gives ((5 + 1) << 1) + 1 = 13 frames, which
                                // executeStep case 3 counts down.
                                this.stepParams[0] = (GameLoader.faceSprites.frameSequences[value].length + 1 << 1) + 1;
                                this.stepParams[1] = findObjectIndex(kind, AlchemyScene.actors[i].dataId);
                                AlchemyScene.actors[i].showBubble(value, 0);
                                this.suspendStep();
                                return;
                            case 3:
                                AlchemyScene.actors[i].repeatMode = (byte) value;
                                break;
                            case 0:
                                AlchemyScene.actors[i].setAnimation(value);
                                break;
                            case 1: // 显示或隐藏
                                AlchemyScene.actors[i].setCollidable(value == 1);
                                break;
                        }
                    }
                }
                break;
        }
        this.nextInstruction();
    }

    // 增加经验值，并记录每次升级供逐条提示
    private void addExperience(int amount) {
        // Each call starts a new log: row 0 is the experience change, followed by one row per
        // level gained. For example, progress 90 plus an amount of 30 with a cost of 100 gives
        // 120, then one level-up leaves 20, with two rows in the log. The log has 10 rows, which
        // is room for nine level-ups.
        this.rewardLog = new int[10][2];
        this.stepParams[1] = 2;
        this.stepParams[2] = 0;
        if ((Game.progress += amount) < 0) {
            Game.progress = 0;
        }
        this.rewardLog[this.stepParams[2]][0] = 0;
        this.rewardLog[this.stepParams[2]][1] = amount;
        this.stepParams[2]++;
        // The cost is read again after each level, since Game.getProgressCost is called on every
        // pass.
        while (true) {
            int needed = Game.getProgressCost();
            if (Game.progress < needed) {
                break;
            }
            Game.progress -= needed;
            Game.addLevel(1);
            this.rewardLog[this.stepParams[2]][0] = 1;
            this.rewardLog[this.stepParams[2]][1] = Game.playerLevel;
            this.stepParams[2]++;
        }
        // stepParams[0] = 0 starts the display at row 0, stepParams[2] holds the row count, and
        // stepParams[1] = 2 selects the reward display in executeStep case 4.
        this.stepParams[0] = 0;
        this.suspendStep();
    }

    // 检查条件并启动战斗
    private void checkAndChangeScene(byte sceneId, short[][] checks, int heroX, int heroY, byte facing) {
        // The first pair whose variable equals its value decides the result. When there is a
        // battle scene, pc skips two rows for each earlier pair: a match at i = 1 moves pc to pc +
        // 2, and the advance lands on pc + 3.
        for (int i = 0; i < checks.length; ++i) {
            if (GameLoader.flagValues[checks[i][0]] == checks[i][1]) {
                if (sceneId != -1) {
                    this.pc += i << 1; // 跳过前面的分支
                    this.nextInstruction();
                } else {
                    this.endStep();
                }
                return;
            }
        }
        // A sceneId of -1 means no battle: a match ends the event, and no match continues with the
        // next instruction.
        if (sceneId == -1) { // 无战斗
            this.nextInstruction();
            return;
        }

        // 有战斗：设置战斗参数
        GameLoader.spawnX = heroX;
        // Stores the hero's spawn point, facing and stage before the fade starts. executeStep case
        // 16 finishes once the transition has ended.
        GameLoader.spawnY = heroY;
        GameLoader.spawnFacing = facing;
        GameLoader.stageId = sceneId;
        AlchemyScene.getInstance().setTimer(-1, 0);

        GameView.getInstance().startTransition(-1);
        this.suspendStep();

        Game.getInstance().restartSlotA();
    }

    // 查找指定类型（类型 6 不看编号）的第一个对象，找不到返回 0
    private static int findObjectIndex(int kind, int group) {
        // Kind 6 matches whatever the data id is. Because 0 is returned when nothing matches,
        // callers then act on actor 0.
        switch (kind) {
            case 6: {
                for (int i = 0; i < AlchemyScene.actorTotal; ++i) {
                    if (AlchemyScene.actors[i].kind != kind) continue;
                    return i;
                }
                break;
            }
            default: {
                for (int i = 0; i < AlchemyScene.actorTotal; ++i) {
                    if (AlchemyScene.actors[i].kind != kind
                            || AlchemyScene.actors[i].dataId != group) continue;
                    return i;
                }
                break;
            }
        }
        return 0;
    }

    // 查找条件满足的 10 号指令并从其后继续执行，找不到则结束
    public final void resumeFromMarker() {
        // Opcode 10 markers hold the condition count in byte 1 and the triples from byte 2 on.
        // Unlike the other triggers, this sets pc, running and needsStep directly, so it takes
        // effect even while busy and does not touch deferredFlag or the scene state.
        for (int i = 0; i < this.commands.length; i++) {
            if (this.commands[i][0] == 10) {
                boolean conditionsMet = true;
                for (int k = 0; k < this.commands[i][1]; k++) {
                    if (GameLoader.flagValues[Utils.combineBytes(this.commands[i][k * 3 + 2], this.commands[i][k * 3 + 3])]
                            != this.commands[i][k * 3 + 4]) {
                        conditionsMet = false;
                        break;
                    }
                }
                if (conditionsMet) {
                    this.pc = i;
                    this.needsStep = false;
                    this.running = true;
                    this.pc++;
                    return;
                }
            }
        }
        this.endStep();
    }
}
