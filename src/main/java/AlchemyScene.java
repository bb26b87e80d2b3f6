/*
 * Runs one game stage as a screen: update() and paint() both branch on the static state byte, with
 * state 0 loading the stage one step per frame before handing over to scripted mode 6 and play
 * mode 1. Each frame in play, actors and events are updated, sorted by a depth key and then drawn
 * in merged depth order over the map, with weather particles, floating numbers, the HUD, the skill
 * side panel, a notice queue and popups layered on top. The camera follows the hero and is clamped
 * to the map. Prompts such as the paid chest, the defeat choice and the option popup share the
 * menuCursor and popupVisible fields, and their input is read in state 3.
 */
import javax.microedition.lcdui.Graphics;

/**
 * There is one shared instance, created lazily by getInstance; most scene data is static, so other
 * classes read it directly.
 */
public final class AlchemyScene implements Screen {

	private static AlchemyScene instance;
	
	/**
	 * Current mode: 0 loads the stage, 1 updates and draws play, 2 hands drawing and input to
	 * GameScreen, 3 handles prompts and popups, 4 waits for a key to return to MainMenu, 6 runs
	 * the script queue and soft keys, 7 runs GameScreen's SMS shop update and overlay. Only
	 * setState writes it.
	 */
	public static byte state = 0;

    /**
     * Top-left corner of the view in world pixels; world positions are drawn at x - cameraX and y
     * - cameraY, and followTarget clamps both to the map.
     */
    public static int cameraX;
    public static int cameraY;
    
    /**
     * Only the first actorTotal entries are live; removeActor compacts the array and nulls the
     * freed tail slot.
     */
    public static Sprite3[] actors;
    public static int actorTotal;

    /**
     * Indices into actors kept in ascending order of y + (repeatMode << 10) by sortActors;
     * visibleOrder holds the first visibleCount of those whose canCollide() is true, in the same
     * order.
     */
    public short[] drawOrder;
    public short[] visibleOrder;
    public static int visibleCount;

    /**
     * Fixed capacity of 300; the first effectTotal entries are live, and visibleEffects holds
     * indices into effects, not depth-sorted, rebuilt by sortActors.
     */
    public static Fighter[] effects = new Fighter[300];
    public static short[] visibleEffects = new short[300];
    public static int effectTotal;
    public static int visibleEffectCount;

    private GameLoader gameData;
    private byte subState;

    /**
     * Overlay and mode flags shared with other classes; paint and update test them in a fixed
     * order, so when several are set the earlier tested one wins.
     */
    public static boolean showingHud = false;
    public static boolean showingMenu = false;
    public static int menuChoice;
    public static boolean awaitingInput = false;
    public static boolean showingShop = false;
    public static boolean showingCountdown = false;
    public static boolean showingPopup = false;
    public static boolean pendingPopup = false;
    public static boolean showingTrade = false;
    public static boolean fading = false;
    public static boolean showingMap = false;
    public static boolean ready = false;
    public static boolean locked = false;
    public static boolean talking = false;

    /**
     * Frames of weather left; -1 means no end, 0 means off.
     */
    private int weatherTicks = 0;
    /**
     * When 0 or more, drawWorld fills the screen with this colour instead of painting the map;
     * loading step 2 resets it to -1.
     */
    public int backdropColor = -1;
    public boolean saveDisabled = false;

    public int flashColor = 0;
    public static boolean showingFlash = false;

    /**
     * Shake offset currently added to the camera, kept so the next frame can take it off again.
     */
    private int dx;
    private int dy;

    public int shakeTicks = 0;
    /**
     * A 24 by 24 pixel tile (576 values) filled by enter and blended over skill slots by drawRGB
     * in drawSidePanel.
     */
    private int[] shadeBuffer;   
    public static final char[][] tips = {"Cùng là Nhất linh Đấu Hoàng, dùng dược phẩm bất đồng thực lực khác nhau một trời một vực!".toCharArray(), "Thân là một Luyện Dược Sư, quan trọng nhất là luyện dược để tăng thực lực lên!".toCharArray(), "Tăng lên cấp bậc Luyện Dược Sư, Luyện Dược Sư cấp bậc càng cao, chế luyện dược phẩm xác xuất thành công càng cao".toCharArray(), "Tự mình chế luyện ra Đấu Hoàng đan có thể trực tiếp tăng lên cấp bậc của mình".toCharArray(), "Thiên phần luyện khí tháp tuyệt đối là thánh địa tu luyện, có thể đạt được gấp 5 lần so với kinh nghiệm bình thường".toCharArray(), "Đế phẩm Đan dược thực lực siêu cường, người nào dùng người đó biết rõ".toCharArray(), "Thường xuyên bảo đảm có đầy đủ Hồi Huyết tán là thói quen rất quan trọng".toCharArray(), "Mạnh dạn đề cử đem Hồi Huyết tán sử dụng thường xuyên, cài đặt phím tắt để dùng, có thể kịp thời tiến hành tiếp tế".toCharArray(), "Mạnh dạn đề cử sử dụng kỹ năng đặc biệt dị hỏa biến thân cường đại nhiều hơn".toCharArray(), "Dị hỏa khác nhau có thuộc tính khác nhau, Nạp Giới trong không gian Cốt Linh Lãnh Hỏa tuyệt đối là cực phẩm trong cực phẩm".toCharArray(), "Rong chơi ở khu trung gian của thế giới địa đồ thường xuyên sẽ gặp phải một ít sự kiện nhỏ thú vị".toCharArray(), "Có phải bạn cần tất cả nguyên liệu luyện dược trong bảo khố".toCharArray(), "Cửu phẩm Luyện Dược Sư có thể chế luyện Huyết Liên đan sau khi chết có thể sống lại ngay".toCharArray(), "Nhiệm vụ nhánh thường đem lại ban thưởng rất tốt, nhất định phải hoàn thành".toCharArray(), "Sau khi trở thành Dũng sĩ Xà nhân, tất cả xà nhân trong Đấu Khí Đại Lục đều thần phục ngươi.".toCharArray()};
    
    /**
     * Index into tips, picked at random every time setState(0) starts a load.
     */
    public static byte currentTip;
    /**
     * Slot 0 holds frames left on the script countdown and slot 1 the label passed to
     * ScriptRunner.jumpToLabel when it runs out.
     */
    public static int[] timers = {0, 0};

    public static AlchemyScene getInstance() {
        if (instance == null) {
            instance = new AlchemyScene();
        }
        return instance;
    }
    private AlchemyScene() {
        this.gameData = GameLoader.getInstance();
    }

    public final void enter() {
        int i = 0;
        // Must be built before any frame of state 1 or 6 draws the side panel, which reads it, and
        // stop sets it to null again.
        this.shadeBuffer = new int[576];
        while (true) {
            if (i >= this.shadeBuffer.length) {
                break;
            }
            this.shadeBuffer[i] = -1728053248;
            i++;
        }
        // Entering starts the step-by-step load from step 0.
        setState(0);
    }

    /**
     * Row 0 is the end of setMode(1)'s count and row 1 the start of setMode(2)'s, both counted in
     * fifths of animCounter.
     */
    private int limits[][] = {{12}, {100}};
	private int animStep;
	private int animCounter;
    
    // Countdown in frames (25 per second); callbackId is handed to the script runner when it expires.
    public static void setTimer(int minutes, int callbackId) {
        if (minutes == 0) {
            timers[0] = 0;
        } else {
            // Worked example: minutes 2 gives 3 * 1500 - 1 = 4499; drawWorld shows 4499 / 1500 =
            // 2, and after 3000 decrements the value is 1499, below 1500, so it is zeroed and the
            // callback fires after exactly two minutes of frames.
            timers[0] = ((minutes + 1) * 25 * 60) - 1;
        }
        timers[1] = callbackId;
    }

    public final void stop() {
        // Frees the shade tile, the loaded stage and the PlayerState map data; enter must run
        // again before the scene is drawn.
        this.shadeBuffer = null;
        GameLoader.getInstance().unloadStage();
        PlayerState.getInstance().release();
    }

    private void drawWorld(Graphics g) {
    	// A fixed backdrop replaces the map entirely; otherwise the screen is cleared to black and
    	// PlayerState paints the map at the camera position.
    	if (this.backdropColor >= 0) {
    		UiDrawer.fillColorRect(g, this.backdropColor, 0, 0, 176, 208);
    	}
    	else {
    		UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);
        
    		PlayerState.getInstance().setCamera(cameraX, cameraY);
    		PlayerState.getInstance().paint(g, 0, 0);
    	}
        
        int eventCount = EventManager.getInstance().activeCount;
        int i = 0;
        int j = 0;
        EventManager sortedEvents = EventManager.getInstance();
        // merge actors and events, both already sorted by depth
        for (; i < visibleCount && j < eventCount; ) {
            // repeatMode << 10 adds 1024 per unit, so an actor with repeatMode 1 at y 50 has key
            // 1074 and sorts after events with posY + hitCount up to 1073; ties go to the event
            // first.
            if ((actors[visibleOrder[i]].y) + (actors[visibleOrder[i]].repeatMode << 10) < sortedEvents.pool[sortedEvents.activeIndices[j]].posY + sortedEvents.pool[sortedEvents.activeIndices[j]].hitCount) {
                actors[visibleOrder[i]].draw(g);
                i++;
            } else {
                sortedEvents.pool[sortedEvents.activeIndices[j]].draw(g);
                j++;
            }
        }
        // Only one of these two tail loops can still have work, because the merge stops as soon as
        // either list runs out.
        for (; i < visibleCount; i++) {
            actors[visibleOrder[i]].draw(g);
        }
        
        for (; j < eventCount; j++) {
            sortedEvents.pool[sortedEvents.activeIndices[j]].draw(g);
        }
        // The countdown advances inside drawWorld, so it counts drawn frames, not update calls;
        // the number shown is whole minutes left.
        if (timers[0] > 0) {
            UiDrawer.drawScore(g, timers[0] / 25 / 60, 156, 104, 0, 40, 0, 0);
            timers[0]--;
            // Dropping to zero below 1500 means the display never shows 0: the callback fires as
            // soon as the last whole minute is gone.
            if (timers[0] < 1500) {
                timers[0] = 0;
            }
            // Firing switches to script mode 6 before jumping, so the label's script runs in that
            // mode.
            if (timers[0] == 0) {
                getInstance().setState(6);
                ScriptRunner.getInstance().jumpToLabel(timers[1]);
            }
        }
    }

    /**
     * Redraws, on top of an already drawn world, every visible actor with repeatMode of 100 or
     * more and then every active event, so these stay in front of the cover bands drawn by
     * animation step 2.
     */
    private void drawEffects(Graphics g) {
        for (int i = 0; i < visibleCount; i++) {
            if (actors[visibleOrder[i]].repeatMode >= 100) {
                actors[visibleOrder[i]].draw(g);
            }
        }
        for (int i = 0; i < EventManager.getInstance().activeCount; i++) {
            EventManager.getInstance().pool[EventManager.getInstance().activeIndices[i]].draw(g);
        }
    }

    /**
     * States 2, 3, 4 and 7 draw the world only once after each requestRedraw and then paint
     * overlays over the frame left in the buffer; states 1 and 6 also use it before their own full
     * redraw.
     */
    private static boolean redrawPending = false;
    public static void requestRedraw() {
        redrawPending = true;
    }

    public final void paint(Graphics g) {
        // States 0 to 7 except 5 have a branch; any other value draws only the dialog and SMS
        // overlays at the end.
        switch (state) {
            case 0:
                GameScreen.getInstance();
                GameScreen.getInstance().drawLoading(g, this.subState);
                break;
            case 1:
            case 6:
                if (redrawPending) {
                    drawWorld(g);
                    redrawPending = false;
                }
                // An open menu replaces everything else in states 1 and 6: choice 1 draws the
                // meter screen, any other the normal GameScreen.
                if (showingMenu) {
                    if (menuChoice == 1) {
                        GameScreen.getInstance().drawMeter(g);
                    } else {
                        GameScreen.getInstance().draw(g);
                    }
                    break;
                } else if (!showingMap) {
                    // The old offset is removed before the new one is added, so offsets never pile
                    // up; even frames pick a fresh random offset (x -1..1, y 3..4) and odd frames
                    // mirror it, giving a back-and-forth jolt.
                    if (this.shakeTicks > 0) {
                        cameraX -= this.dx;
                        cameraY -= this.dy;
                        if ((GameView.frameCount & 1) == 0) {
                            this.dx = Utils.random(-1, 1);
                            this.dy = Utils.random(3, 4);
                        } else {
                            this.dx = -this.dx;
                            this.dy = -this.dy;
                        }
                        cameraX += this.dx;
                        cameraY += this.dy;
                        this.shakeTicks--;
                    }

                    // Story and shop screens each take the whole frame, so play drawing, HUD and
                    // popups below are skipped while either is shown.
                    if (GameScreen.storyRunning) {
                        GameScreen.getInstance().drawStory(g);
                        break;
                    }
                    if (showingShop) {
                        GameScreen.getInstance().drawShop(g);
                        break;
                    }
                    if (showingCountdown) {
                        GameScreen.getInstance();
                    } else {
                        // Clearing to black first matters when a backdrop colour is not set and
                        // the map does not cover the whole screen.
                        UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);

                        drawWorld(g);
                        // Each floater row is [life, type, value, x, y, vx, vy, startLife]. Type 1
                        // floaters stay where they were placed. floatersActive stays true only
                        // while at least one floater is still alive.
                        if (this.floatersActive) {
                            this.floatersActive = false;
                            int i = 0;
                            while (i < this.floaters.length) {
                                if (this.floaters[i][0] > 0) {
                                    UiDrawer.drawStatusText(g, this.floaters[i][1], this.floaters[i][2], this.floaters[i][3] - cameraX, this.floaters[i][4] - cameraY);
                                    if (this.floaters[i][1] != 1) {
                                        this.floaters[i][3] += this.floaters[i][5];
                                        this.floaters[i][4] += this.floaters[i][6];
                                    }
                                    this.floaters[i][0]--;
                                    this.floatersActive = true;
                                }
                                i++;
                            }
                        }

                        // weatherTicks == -1 means the weather never ends. A positive value counts
                        // down one per drawn frame, and at zero the particle array is dropped.
                        if (this.weatherTicks > 0 || this.weatherTicks == -1) {
    						switch (this.weatherType) {
                                // Type 0 rows are [life, x, y, length]; a zero life marks a free
                                // row that is respawned on the same frame with random life 13..17
                                // and length 4..20.
                                case 0:
                                    g.setColor(16777215);
                                    byte drop = 0;
                                    int dropCount = this.particles.length;
                                    while (drop < dropCount) {
                                        if (this.particles[drop][0] == 0) {
                                            this.particles[drop][0] = (short) Utils.random(13, 17);
                                            this.particles[drop][1] = (short) Utils.random(0, 384);
                                            this.particles[drop][2] = (short) (this.particles[drop][1] - 176);
                                            this.particles[drop][2] = this.particles[drop][2] < 0 ? 0 : this.particles[drop][0];
                                            this.particles[drop][1] -= this.particles[drop][2];
                                            this.particles[drop][3] = (short) Utils.random(4, 20);
                                        } else if (this.particles[drop][2] > 208 || this.particles[drop][1] < 0) {
                                            this.particles[drop][0] = 0;
                                        } else {
                                            // In its last four frames of life a particle is drawn
                                            // as an ellipse of width (length >> life) * 2 and
                                            // height length >> life centred on its spot, so it
                                            // widens as life falls; length 16 at life 2 gives an 8
                                            // by 4 ellipse, at life 1 a 16 by 8 one.
                                            if (this.particles[drop][0] < 5) {
                                                g.drawArc(this.particles[drop][1] - (this.particles[drop][3] >> this.particles[drop][0]), this.particles[drop][2] - (this.particles[drop][3] >> this.particles[drop][0] >> 1), this.particles[drop][3] >> this.particles[drop][0] << 1, this.particles[drop][3] >> this.particles[drop][0], 0, 360);
                                            } else {
                                                g.drawLine(this.particles[drop][1], this.particles[drop][2], this.particles[drop][1] + (((this.particles[drop][3]) * this.windSpeed) >> 4), this.particles[drop][2] - this.particles[drop][3]);
                                                // Each frame it moves left by length * windSpeed / 8
                                                // and down by twice its length, so longer particles
                                                // fall faster; length 16 with windSpeed 6 moves 12
                                                // left and 32 down.
                                                this.particles[drop][1] -= ((this.particles[drop][3]) * this.windSpeed) >> 3;
                                                this.particles[drop][2] += this.particles[drop][3] << 1;
                                            }
                                            this.particles[drop][0]--;
                                        }
                                        drop++;
                                    }
                                    break;
                                case 1:
                                    // Type 1 rows are [life, size, x, y, jitter counter]; new ones
                                    // start with life 45, size 4..8 and a spot above the top edge
                                    // between y -52 and 0.
                                    byte flake = 0;
                                    int flakeCount = this.particles.length;
                                    while (true) {
                                        if (flake >= flakeCount) {
                                            break;
                                        }
                                        if (this.particles[flake][0] == 0) {
                                            this.particles[flake][0] = 45;
                                            this.particles[flake][1] = (short) Utils.random(4, 8);
                                            this.particles[flake][2] = (short) Utils.random(-22, 198);
                                            this.particles[flake][3] = (short) Utils.random(-52, 0);
                                            this.particles[flake][4] = this.particles[flake][1];
                                        } else {
                                            this.particles[flake][3] += this.particles[flake][1];
                                            // The counter runs 0, 1, 2, 3 and on reaching 3 the x
                                            // position jumps by a random amount up to twice the
                                            // size either way, so each particle sways every fourth
                                            // frame.
                                            if (this.particles[flake][4] > 2) {
                                                this.particles[flake][2] += Utils.random(-this.particles[flake][1] << 1, this.particles[flake][1] << 1);
                                                this.particles[flake][4] = 0;
                                            } else {
                                                this.particles[flake][4]++;
                                            }
                                            g.setColor(5592575);
                                            g.fillArc(this.particles[flake][2] - (this.particles[flake][1] >> 1), this.particles[flake][3] - (this.particles[flake][1] >> 1), this.particles[flake][1], this.particles[flake][1], 0, 360);
                                            g.setColor(16777215);
                                            // windSpeed is reused here as scratch for the inner
                                            // circle's size, size - 2 - size / 8 (size 8 gives 5),
                                            // so it holds the last particle's value afterwards;
                                            // setWeather sets it again for types 0 and 2.
                                            this.windSpeed = (byte) (this.particles[flake][1] - 2 - (this.particles[flake][1] >> 3));
                                            g.fillArc(this.particles[flake][2] - (this.windSpeed >> 1), this.particles[flake][3] - (this.windSpeed >> 1), this.windSpeed, this.windSpeed, 0, 360);
                                            this.particles[flake][0]--;
                                            // Leaving the screen at the bottom or either side
                                            // frees the row even if life remains.
                                            if (this.particles[flake][3] > 208 || this.particles[flake][2] < 0 || this.particles[flake][2] > 176) {
                                                this.particles[flake][0] = 0;
                                            }
                                        }
                                        flake++;
                                    }
                                    break;
                                case 2:
                                    // Type 2 rows use the same layout as type 1 but live 300..500
                                    // frames and have size 1..5.
                                    byte particle = 0;
                                    int particleCount = this.particles.length;
                                    while (particle < particleCount) {
                                        if (this.particles[particle][0] == 0) {
                                            this.particles[particle][0] = (short) Utils.random(300, 500);
                                            this.particles[particle][1] = (short) Utils.random(1, 5);
                                            this.particles[particle][2] = (short) Utils.random(0, 384);
                                            // A random value in 0..384 is split so particles start
                                            // along the top edge when below 176, or down the right
                                            // edge when above it: 250 gives x 176, y 74.
                                            this.particles[particle][3] = this.particles[particle][2] < 176 ? 0 : (short) (this.particles[particle][2] - 176);
                                            this.particles[particle][2] = this.particles[particle][2] > 176 ? 176 : this.particles[particle][2];
                                            this.particles[particle][4] = this.particles[particle][1];
                                        } else {
                                            // The counter is only reset by a respawn, so once it
                                            // passes 2 the random sway of up to size * 6 / 8
                                            // happens every frame; size 3 or more sways from the
                                            // first frame.
                                            if (this.particles[particle][4] > 2) {
                                                this.particles[particle][2] += Utils.random(-(this.particles[particle][1] * 6 >> 3), this.particles[particle][1] * 6 >> 3);
                                            } else {
                                                this.particles[particle][4]++;
                                            }
                                            this.particles[particle][2] -= this.particles[particle][1] * 3 >> 3;
                                            this.particles[particle][3] += this.particles[particle][1] >> 1;
                                            this.particles[particle][0]--;
                                            // One of three colours is picked at random per
                                            // particle per frame, so particles flicker.
                                            switch (Utils.random(0, 2)) {
                                                case 0:
                                                    g.setColor(12679365);
                                                    break;
                                                case 1:
                                                    g.setColor(7035029);
                                                    break;
                                                case 2:
                                                    g.setColor(9004471);
                                                    break;
                                            }
                                            // Two overlapping rectangles, one tall and one wide,
                                            // form a small cross of the particle's size.
                                            g.fillRect(this.particles[particle][2] + (this.particles[particle][1] >> 2), this.particles[particle][3], this.particles[particle][1] >> 1, this.particles[particle][1]);
                                            g.fillRect(this.particles[particle][2], this.particles[particle][3] + (this.particles[particle][1] >> 2), this.particles[particle][1], this.particles[particle][1] >> 1);
                                            if (this.particles[particle][2] < -20 || this.particles[particle][3] > 223) {
                                                this.particles[particle][0] = 0;
                                            }
                                        }
                                        particle++;
                                    }
                                    break;
                            }
                            if (this.weatherTicks > 0) {
                                this.weatherTicks--;
                                if (this.weatherTicks == 0) {
                                    this.particles = null;
                                }
                            }
                        }
                    }
					// In state 6 the bar, HUD and side panel are hidden while the cursor menu is
					// open, but the script soft keys are always painted.
					switch (state) {
                        case 1:
                            drawBar(g);
                            drawHud(g);
                            drawSidePanel(g);
                            break;
                        case 6:
                            if (!menuVisible) {
                                drawBar(g);
                                drawHud(g);
                                drawSidePanel(g);
                            }
                            ScriptRunner.getInstance().paintSoftKeys(g);
                            break;
                    }

                    // Slide text, flash colour, popup, menu cursor and notices are painted in this
                    // order, so later ones cover earlier ones.
                    if (showingHud) {
                        TextDialog.getInstance().paintSlide(g);
                    }
                    if (showingFlash) {
                        UiDrawer.fillColorRect(g, this.flashColor, 0, 0, 176, 208);
                    }
                    if (popupVisible) {
                        drawPopup(g);
                    }
                    if (menuVisible) {
    					// The last two drawCursor arguments place the cursor: indices 0 and 1 sit
    					// at x 11 and 120 on row 13, index 2 at (66, 74), indices 3 and 4 at x 11
    					// and 120 on row 133.
    					if (this.menuCursor <= 1) {
                            GameScreen.getInstance().drawCursor(g, 0, 45, 60, 11 + (this.menuCursor * 109), 13);
                        } else if (this.menuCursor == 2) {
                            GameScreen.getInstance().drawCursor(g, 0, 45, 60, 66, 74);
                        } else {
                            GameScreen.getInstance().drawCursor(g, 0, 45, 60, 11 + ((this.menuCursor - 3) * 109), 133);
                        }
                    }
    				// noticeQueue is a ring buffer from noticeTail (next to show) to noticeHead (next
    				// free slot). They are equal only when it is empty.
    				if (this.noticeTail != this.noticeHead) {
                        GameScreen.getInstance().drawStyledBox(g, 7, 28, 152, 120, 20);
                        // The notice's first value picks its layout and also the skillIcons row
                        // drawn as its text; types 4 and 5 add numbers from the notice's later
                        // values.
                        switch (this.noticeQueue[this.noticeTail][0]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 6:
                            case 7:
                                UiDrawer.drawShortText(g, skillIcons[this.noticeQueue[this.noticeTail][0]], 5, 88, 162, 2);
                                break;
                            case 4:
                                UiDrawer.drawShortText(g, skillIcons[4], 0, 38, 162, 1);
                                GameScreen.getInstance();
                                GameScreen.drawItemName(g, this.noticeQueue[this.noticeTail][1], this.noticeQueue[this.noticeTail][2], 74, 162, 1);
                                // The name is drawn 12 pixels per character from x 74, so a
                                // five-character name puts the digit at 134 and the count at 141.
                                UiDrawer.drawDigit(g, 3, 74 + ItemData.itemTexts[this.noticeQueue[this.noticeTail][1]][this.noticeQueue[this.noticeTail][2] << 1].length * 12, 162, 1, 6);
                                UiDrawer.drawNumber(g, this.noticeQueue[this.noticeTail][3], 81 + ItemData.itemTexts[this.noticeQueue[this.noticeTail][1]][this.noticeQueue[this.noticeTail][2] << 1].length * 12, 162, 1, 6);
                                break;
                            case 5:
                                UiDrawer.drawShortText(g, skillIcons[5], 0, 38, 162, 1);
                                UiDrawer.drawNumber(g, this.noticeQueue[this.noticeTail][1], 98, 162, 1, 6);
                                break;
                        }
                        // Backlog is the number of notices waiting, counting across the wrap; it
                        // speeds up how fast the queue drains.
                        if (this.noticeHead > this.noticeTail) {
                            this.noticeBacklog = this.noticeHead - this.noticeTail;
                        } else {
                            this.noticeBacklog = (this.noticeHead + this.noticeQueue.length) - this.noticeTail;
                        }
                        // The timer starts at 25 and is cut by the backlog up to 25 per frame,
                        // advancing when it goes negative: one waiting notice is shown for 26
                        // frames, 25 or more waiting notices for only 2 frames each.
                        this.noticeTimer -= this.noticeBacklog > 25 ? 25 : this.noticeBacklog;
                        if (this.noticeTimer < 0) {
                            this.noticeTail = ++this.noticeTail >= this.noticeQueue.length ? 0 : this.noticeTail;
                            this.noticeTimer = 25;
                        }
                    }

					// Step 1 counts up by two per frame from 0 and stops once animCounter / 5
					// reaches 12, at 60, so it lasts 30 frames before resetting the step to 0.
					if (this.animStep == 1) {
                        this.animCounter++;
                        this.animCounter++;
                        if (this.animCounter / 5 >= this.limits[0][0]) {
                            this.animCounter = (this.limits[0][0] * 5) - 1;
                            this.animStep = 0;
                        }
                        this.drawEffects(g);
                    } else if (this.animStep == 2) {
                        // Step 2 counts down by two from 499; once the count is 143 or less,
                        // eleven black bands 20 pixels apart are drawn with height 143 - count, so
                        // at 123 the bands are 20 tall and touch, covering the whole screen.
                        if (this.animCounter <= 143 || GameLoader.flagValues[253] == 1) {
                            g.setColor(0);
                            int band = 0;
                            int bandCount = 11;
                            while (band < bandCount) {
                                g.fillRect(0, band * 20, 176, 143 - this.animCounter);
                                band++;
                            }
                        }
                        this.animCounter--;
                        this.animCounter--;
                        // The count stops at 0 but step 2 is never cleared here, so the full cover
                        // keeps being drawn until setMode is called again.
                        if (this.animCounter / 5 <= 0) {
                            this.animCounter = 0;
                        }
                        this.drawEffects(g);
                    }
                } else {
                    GameScreen.getInstance().drawMap(g);
                }
                break;
            case 2:
                // States 2, 3, 4 and 7 do not clear the screen, so overlays are painted over
                // whatever was last drawn, and the world is redrawn only when requested.
                if (redrawPending) {
                    drawWorld(g);
                    redrawPending = false;
                }
                GameScreen.getInstance().draw(g);
                break;
            case 3:
                if (redrawPending) {
                    drawWorld(g);
                    drawBar(g);
                    drawHud(g);
                    redrawPending = false;
                }
                if (popupVisible) {
                    drawPopup(g);
                }
                break;
            case 4:
                if (redrawPending) {
                    drawWorld(g);
                    redrawPending = false;
                }
                break;
            case 7:
                if (redrawPending) {
                    drawWorld(g);
                    drawHud(g);
                    drawSidePanel(g);
                    redrawPending = false;
                }
                GameScreen.getInstance();
                GameScreen.drawOverlay(g);
                break;
        }
        // The text dialog and SMS popup are drawn after every state's branch, so they appear above
        // all scene content.
        if (awaitingInput) {
            TextDialog.getInstance().paint(g);
        }
        if (showingPopup) {
            SmsShop.getInstance().paint(g);
        }
    }

    /**
     * Mode 0 stops the cover animation, 1 starts the opening count from 0 and 2 starts the closing
     * count from 499; other values store a step that paint ignores.
     */
    public final void setMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
                this.animCounter = 0;
                break;
            case 2:
                this.animCounter = this.limits[1][0] * 5 - 1;
                break;
        }
        this.animStep = mode;
    }
    
    /**
     * Called once per frame before paint; the state byte chooses what advances, and setState calls
     * made here take effect on the next frame.
     */
    public final void update() {
		switch (state) {
            case 0:
                // Loading is split across frames, one step per call, so paint can show progress
                // with subState between steps; the order matters because each step uses what the
                // earlier ones loaded.
                switch (this.subState) {
                    case 0:
                        // Step 0 stops weather, sound and the previous stage, clears pending keys
                        // and stops any shake.
                        GameView.setFrameLimited(true);
                        setWeather((byte) -1, 0);
                        Audio.stop();
                        GameLoader.clearSceneLayers();
                        this.gameData.unloadStage();
                        GameView.keyFlags = 0;
                        this.shakeTicks = 0;
                        break;
                    case 1:
                        GameView.getInstance().collectGarbage();
                        break;
                    case 2:
                        // The scene id must be set before the common data is loaded for it.
                        GameLoader.setSceneId(GameLoader.stageId);
                        this.gameData.loadCommonData();
                        this.backdropColor = -1;
                        break;
                    case 3:
                        this.gameData.loadStage(GameLoader.stageId);
                        break;
                    case 4:
                        GameLoader.loadStageScript(GameLoader.stageId);
                        // The order arrays are sized to the actors array's capacity, not just the
                        // live count, and drawOrder starts as the identity order 0, 1, 2 and so
                        // on.
                        visibleCount = actorTotal;
                        this.drawOrder = new short[actors.length];
                        this.visibleOrder = new short[actors.length];
                        for (short s = 0; s < actorTotal; s = (short) (s + 1)) {
                            this.drawOrder[s] = s;
                        }
                        GameLoader.loadEffectSprites();
                        GameLoader.loadUiSprites();
                        GameLoader.loadNumberSprites();
                        break;
                    case 5:
                        // The hero must be placed before followTarget, which centres the camera on
                        // the spawn point.
                        Game.hero.setPosition(GameLoader.spawnX, GameLoader.spawnY);
                        Game.hero.setFacing((byte) GameLoader.spawnFacing);
                        Game.hero.setAnimation(Game.hero.mapDirection(0));
                        followTarget(GameLoader.spawnX, GameLoader.spawnY);
                        Game.hero.clearEffects();
                        break;
                    case 6:
                        ScriptRunner.getInstance().resumeFromMarker();
                        break;
                    case 7:
                        // PlayerState is moved to the camera only after step 5 set it.
                        PlayerState.getInstance().clearBuffer();
                        PlayerState.getInstance().moveTo(cameraX, cameraY);
                        break;
                    case 8:
                        Game.getInstance().startSlotA(Game.modeData[0]);
                        EventManager.getInstance().releaseAll();
                        break;
                    case 9: {
                        // Step 9 clears every floater and any hits not yet turned into energy from
                        // the previous stage.
                        this.floatersActive = false;
                        for (int i = 0; i < this.floaters.length; i++) {
                            this.floaters[i][0] = 0;
                        }
                        this.hitCount = 0;
                        GameView.getInstance().collectGarbage();
                        Game.state = 0;
                        break;
                    }
                    case 10:
                        // Step 10 ends the load: music and the title slide start, the scene enters
                        // script mode 6, and subState is reset to 0 for the next load; it returns
                        // early to skip the increment below.
                        GameView.setFrameLimited(false);
                        Audio.play(GameLoader.stageMusic);
                        this.subState = 0;
                        TextDialog.getInstance().startSlide(GameLoader.stageTitle, GameLoader.stageSubtitle, 40, 1);
                        setState(6);
                        ScriptRunner.getInstance().flushQueue();
                        sortActors(false);
                        this.subState = 0;
                        return;
                }
                // Steps with no work of their own still advance the counter.
                this.subState++;
                return;
            case 1: {
                // Play mode: each live actor gets both update and tick, while script mode 6 only
                // ticks them.
                for (int i = 0; i < actorTotal; i++) {
                    actors[i].update();
                    actors[i].tick();
                }
                Game.getInstance().updateTick();
                followTarget(Game.hero.x, Game.hero.y);
                if (ScriptRunner.interruptFlag) {
                    ScriptRunner.getInstance().flushQueue();
                }
                // Hits are turned into energy only after 38 frames with no new hit: with hasTurn
                // set 4 hits give 12, otherwise 4 * 2 / 3 = 2, using integer division.
                if (this.flashTicks > 0) {
                    this.flashTicks--;
                } else {
                    Game.addEnergy(this.hasTurn ? this.hitCount * 3 : (this.hitCount << 1) / 3);
                    this.hitCount = 0;
                }
                EventManager sortedEvents = EventManager.getInstance();
                // An event whose update returns false is reset and removed by shifting the later
                // indices down; i is stepped back so the index moved into its slot is checked too.
                for (int i = 0; i < sortedEvents.activeCount; i++) {
                    if (!sortedEvents.pool[sortedEvents.activeIndices[i]].update()) {
                        sortedEvents.pool[sortedEvents.activeIndices[i]].reset();
                        for (int j = i; j < sortedEvents.activeCount - 1; j++) {
                            sortedEvents.activeIndices[j] = sortedEvents.activeIndices[j + 1];
                        }
                        i--;
                        sortedEvents.activeCount--;
                    }
                }
                // insertion sort of events by depth, every other frame
                if ((GameView.frameCount & 1) != 0) {
                    for (short i = 0; i < sortedEvents.activeCount - 1; i = (short) (i + 1)) {
                        // Only pairs out of order trigger a move: the later event is pulled out
                        // and placed after the nearest earlier event whose key it matches or
                        // exceeds, or at the front, so equal keys keep their order.
                        if (sortedEvents.pool[sortedEvents.activeIndices[i]].posY + sortedEvents.pool[sortedEvents.activeIndices[i]].hitCount > sortedEvents.pool[sortedEvents.activeIndices[i + 1]].posY + sortedEvents.pool[sortedEvents.activeIndices[i + 1]].hitCount) {
                            short moved = sortedEvents.activeIndices[i + 1];
                            for (short j = i; j >= 0; j = (short) (j - 1)) {
                                if (sortedEvents.pool[moved].posY + sortedEvents.pool[moved].hitCount >= sortedEvents.pool[sortedEvents.activeIndices[j]].posY + sortedEvents.pool[sortedEvents.activeIndices[j]].hitCount) {
                                    for (int k = i + 1; k > j + 1; k--) {
                                        sortedEvents.activeIndices[k] = sortedEvents.activeIndices[k - 1];
                                    }
                                    sortedEvents.activeIndices[j + 1] = moved;
                                    break;
                                }
                                if (j == 0) {
                                    for (int k = i + 1; k > j; k--) {
                                        sortedEvents.activeIndices[k] = sortedEvents.activeIndices[k - 1];
                                    }
                                    sortedEvents.activeIndices[j] = moved;
                                }
                            }
                        }
                    }
                }
                // updateAll runs after removal and sorting, and sortActors then rebuilds the actor
                // lists paint will use.
                EventManager.getInstance().updateAll();
                sortActors(false);
                return;
            }
            case 2:
                GameScreen.getInstance().update();
                return;
            case 3:
                // The first matching branch owns the frame: the two-choice trade prompt, then a
                // dialog that leads to an SMS script, then a running SMS script, then the paid
                // chest prompt, then a plain dialog.
                if (showingTrade) {
                    int result = getInstance().pollOptionInput();
                    // Choice 0 uses up one item of type 3, id 19, refills energy and restores hp
                    // before returning to play; choice 1 returns to play and calls the hero's
                    // defeat handling.
                    if (result == 0) {
                        Game.getInstance().inputBlocked = false;
                        Game.getInstance().consume(3, 19, 1);
                        Game.hero.clearEffects();
                        Game.addEnergy(Game.maxEnergy);
                        Game.hero.applyEffect(0, 0, 125);
                        Game.hero.changeHp(99999);
                        showingTrade = false;
                        setState(1);
                        return;
                    } else if (result == 1) {
                        Game.getInstance().inputBlocked = false;
                        showingTrade = false;
                        Game.hero.clearEffects();
                        setState(1);
                        Game.hero.onDefeated();
                        return;
                    }
                    return;
                } else if (pendingPopup) {
                    TextDialog.getInstance().advance();
                    if (!awaitingInput) {
                        pendingPopup = false;
                        SmsShop.getInstance().startScript(SmsShop.smsThreadSaver, 2);
                        showingPopup = true;
                        return;
                    }
                    return;
                } else if (showingPopup) {
                    // Once the script ends, if its last opcode was 3 and the hero has no hp left,
                    // hp is refilled to stat 7 and the stage restarts from state 0.
                    if (!SmsShop.getInstance().update()) {
                        showingPopup = false;
                        SmsShop.getInstance();
                        switch (SmsShop.currentOpcode()) {
                            case 3:
                                if (Game.hero.hp <= 0) {
                                    Game.hero.hp = Game.hero.getStat((byte) 7);
                                    // A save slot whose first value is 0 starts a new game from
                                    // the config; otherwise the saved record for selection 0 or 1
                                    // is loaded, and any other selection restarts with no record
                                    // loaded.
                                    if (GameLoader.saveSlotData[GameLoader.selection][0] == 0) {
                                        GameLoader.getInstance().loadConfig();
                                        Game.getInstance().inputBlocked = false;
                                        Game.create();
                                        GameView.getInstance().setNextScreen(getInstance());
                                        getInstance().setState(0);
                                        return;
                                    }
                                    switch (GameLoader.selection) {
                                        case 0:
                                            GameLoader.getInstance().loadRecord("dpcq_1");
                                            break;
                                        case 1:
                                            GameLoader.getInstance().loadRecord("dpcq_2");
                                            break;
                                    }
                                    Game.getInstance().inputBlocked = false;
    								getInstance().setState(0);
                                    return;
                                }
                                setState(1);
                                return;
                            default:
                                setState(1);
                                return;
                        }
                    }
                    return;
                } else if (purchasePending) {
                    // While a message is open, the 12304 key flag closes it; if gold is short and
                    // the short-funds message was the one shown, the SMS script smsN starts,
                    // otherwise play resumes.
                    if (awaitingInput) {
                        if (GameView.consumeKeyFlag(12304)) {
                            this.purchasePending = false;
                            awaitingInput = false;
                            this.popupVisible = false;
                            if (Game.gold < this.price) {
                                if (this.insufficientFunds) {
                                    SmsShop.getInstance().startScript(SmsShop.smsN, 2);
                                    showingPopup = true;
                                } else {
                                    this.setState(1);
                                }
                            } else {
                                this.setState(1);
                            }
                            return;
                        }
                        return;
                    } else if (GameView.consumeKeyFlag(8192)) {
                        this.setState(1);
                        this.purchasePending = false;
                        this.popupVisible = false;
                        return;
                    } else {
    					switch (this.pollOptionInput()) {
                            case 0:
                                // Buying takes the price, drops the loot table's items, spawns the
                                // chest object in mode 6 and sets its switch flag; without enough
                                // gold a message opens instead and insufficientFunds records it
                                // for the branch above.
                                if (Game.gold >= this.price) {
                                    Game.getInstance();
                                    Game.addGold(-this.price);
                                    ItemData.dropLoot(this.pendingItem.lootId, this.pendingItem);
                                    EventManager.getInstance().spawn(this.pendingItem, 6);
                                    GameLoader.flagSwitches[this.pendingItem.dataId] = true;
                                    this.setState(1);
                                    this.purchasePending = false;
                                    return;
                                }
                                TextDialog.getInstance().startText(5, "Kim tiền không đủ!".toCharArray());
                                this.insufficientFunds = true;
                                return;
                            case 1:
                                // Choice 1 shows the loot table's options through TextDialog, and
                                // the next key closes that dialog through the branch above.
                                TextDialog.getInstance().startOptions(this.pendingItem.lootId);
                                this.insufficientFunds = false;
                                break;
                        	default:
								return;
                        }
                        return;
                    }
                } else if (awaitingInput) {
                    // A plain dialog returns to play once it closes itself.
                    TextDialog.getInstance().advance();
                    if (!awaitingInput) {
						setState(1);
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                // The 12304 key flag sends the player to MainMenu screen 1 with resumePending set
                // and a background redraw requested.
                if (awaitingInput && GameView.consumeKeyFlag(12304)) {
                    awaitingInput = false;
                    GameView.getInstance().setNextScreen(MainMenu.getInstance());
                    MainMenu.resumePending = true;
                    MainMenu.getInstance().redrawBackground = true;
                    MainMenu.getInstance().setScreen(1);
                    return;
                }
                return;
            case 6:
                // Script mode: the script queue is flushed and the dialog and soft keys get input
                // every frame, while events update and actors only tick.
                ScriptRunner.getInstance().flushQueue();
                GameScreen.getInstance();
                if (awaitingInput) {
                    TextDialog.getInstance().advance();
                }
                ScriptRunner.getInstance().handleSoftKeys();
                EventManager.getInstance().updateAll();
                sortActors(false);
                for (int i = 0; i < actorTotal; i++) {
                    actors[i].tick();
                }
                return;
            case 7:
                GameScreen.getInstance();
                GameScreen.updateSmsShop();
                return;
            default:
                return;
        }
    }

    private static int dragMargin;
    private static int dragMarginY;
    public static boolean dragCentered;
    /**
     * A margin of 120 is stored as 80; the margins only apply to followTarget when centered is
     * true.
     */
    public static void setDragMargins(int margin, int marginY, boolean centered) {
        dragCentered = centered;
        if (margin == 120) {
            dragMargin = 80;
        } else {
            dragMargin = margin;
        }
        dragMarginY = marginY;
    }
    /**
     * Moves the camera only when the target leaves a box inside the view, then clamps the camera
     * so the view stays inside the map.
     */
    public static void followTarget(int tx, int ty) {
        if (dragCentered) {
            if (tx - cameraX < dragMargin) {
                cameraX = tx - dragMargin;
            } else if (tx - cameraX > 176 - dragMargin) {
                cameraX = tx - (176 - dragMargin);
            }
            if (ty - cameraY < dragMarginY) {
                cameraY = ty - dragMarginY;
            } else if (ty - cameraY > 208 - dragMarginY) {
                cameraY = ty - (208 - dragMarginY);
            }
        } else {
            // Without drag margins, x is held between screen columns 80 and 96: tx 300 with
            // cameraX 180 gives offset 120, so cameraX becomes 204 and the target sits at 96.
            if (tx - cameraX < 80) {
                cameraX = (tx + 8) - 88;
            } else if (tx - cameraX > 96) {
                cameraX = (tx - 8) - 88;
            }
            if (ty - cameraY < 96) {
                cameraY = (ty + 8) - 104;
            } else if (ty - cameraY > 96) {
                cameraY = (ty - 8) - 104;
            }
        }

        // Clamping keeps 0 <= camera <= map size minus view size; a map smaller than the view
        // (width 150) gives a negative limit, so the camera stays at 0.
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX > PlayerState.getInstance().pixelWidth - 176 ? PlayerState.getInstance().pixelWidth - 176 > 0 ? PlayerState.getInstance().pixelWidth - 176 : 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY > PlayerState.getInstance().pixelHeight - 208 ? PlayerState.getInstance().pixelHeight - 208 > 0 ? PlayerState.getInstance().pixelHeight - 208 : 0 : cameraY;
    }

    /**
     * Every path clears pending key flags so a key pressed in one mode is not read by the next.
     */
    public final void setState(int state) {
        switch (state) {
            case 0:
                // Starting a load clears hasTurn, which lowers the hit-to-energy rate until setBar
                // runs again, restarts the load at step 0 and picks a loading tip.
                this.hasTurn = false;
                this.subState = 0;
                currentTip = (byte) Utils.random(0, tips.length - 1);
                break;

            case 2:
                // GameScreen draws over the last frame, so the world is redrawn once before it
                // takes over.
                redrawPending = true;
                GameScreen.getInstance().reset();
                break;
            case 6:
                // Entering script mode while Game.state is 1 or 3 first switches it back to
                // mode 0.
                switch (Game.state) {
                    case 1:
                    case 3:
                        Game.getInstance().setState((byte) 0);
                        GameView.keyFlags = 0;
                        AlchemyScene.state = (byte) state;
                        return;
                }
        }

        GameView.keyFlags = 0;
        AlchemyScene.state = (byte) state;
    }

    // Insertion sort of actors by depth every other frame (every call when always is set), then
    // rebuild the visible lists.
    private void sortActors(boolean always) {
        if (!always && (GameView.frameCount & 1) == 0) {
            return;
        }
        // A single insertion pass using System.arraycopy to shift the run between the insertion
        // point and i right by one; because each out-of-order item is placed fully, one pass sorts
        // the whole list.
        for (short i = 0; i < actorTotal - 1; i = (short) (i + 1)) {
            if (actors[this.drawOrder[i]].y + (actors[this.drawOrder[i]].repeatMode << 10) > actors[this.drawOrder[i + 1]].y + (actors[this.drawOrder[i + 1]].repeatMode << 10)) {
                short moved = this.drawOrder[i + 1];
                for (int j = i; j >= 0; j--) {
                    if (actors[moved].y + (actors[moved].repeatMode << 10) >= actors[this.drawOrder[j]].y + (actors[this.drawOrder[j]].repeatMode << 10)) {
                        System.arraycopy(this.drawOrder, j + 1, this.drawOrder, j + 2, i - j);
                        this.drawOrder[j + 1] = moved;
                        break;
                    }
                    if (j == 0) {
                        System.arraycopy(this.drawOrder, j, this.drawOrder, j + 1, (i - j) + 1);
                        this.drawOrder[j] = moved;
                    }
                }
            }
        }
        // The visible list is rebuilt on every sorting call, keeping depth order but only actors
        // whose canCollide() is true.
        visibleCount = 0;
        for (short i = 0; i < actorTotal; i++) {
            if (actors[this.drawOrder[i]].canCollide()) {
                this.visibleOrder[visibleCount] = this.drawOrder[i];
                visibleCount++;
            }
        }
        visibleEffectCount = 0;
        for (short i = 0; i < effectTotal; i = (short) (i + 1)) {
            if (effects[i].canCollide()) {
                visibleEffects[visibleEffectCount] = i;
                visibleEffectCount++;
            }
        }
    }

    /**
     * Each row is the text passed to drawShortText for the notice type equal to its index.
     */
    private static final short[][] skillIcons = {{179, 18, 152, 153, 165}, {4, 5, 154, 155, 156, 165}, {157, 158, 159, 160}, {66, 14}, {161, 77}, {161, 77, 162, 163}, {164, 89, 152, 153, 165}, {166, 167, 168, 152, 5, 96, 38, 4, 5}, {24, 14, 224, 225}};

    /**
     * Type -1 turns weather off; otherwise duration is frames to run (-1 for no end) and a fresh
     * 44-row particle array replaces any old one, so changing weather restarts all particles.
     */
    public final void setWeather(byte type, int duration) {
        if (type == -1) {
            this.weatherTicks = 0;
            this.particles = null;
            return;
        }
        this.weatherTicks = duration;
        this.weatherType = type;
        switch (type) {
            case 0:
                this.particles = new short[44][4];
                this.windSpeed = 6;
                return;
            case 1:
                this.particles = new short[44][5];
                return;
            case 2:
                this.particles = new short[44][5];
                this.windSpeed = 6;
                // Type 2 rows are pre-seeded with ±30 random scatter so the screen starts filled
                // instead of waiting for particles to enter from the edges.
                for (int k = 0; k < this.particles.length; k++) {
                    this.particles[k][0] = (short) Utils.random(300, 500);
                    this.particles[k][1] = (short) Utils.random(1, 5);
                    this.particles[k][2] = (short) Utils.random(0, 384);
                    this.particles[k][3] = this.particles[k][2] < 176 ? 0 : (short) (this.particles[k][2] - 176);
                    this.particles[k][2] = this.particles[k][2] > 176 ? 176 : this.particles[k][2];
                    this.particles[k][3] += Utils.random(-30, 30);
                    this.particles[k][2] += Utils.random(-30, 30);
                    this.particles[k][4] = this.particles[k][1];
                }
                break;
        }
    }

    /**
     * Starts with 10 rows and grows by 5 when all are alive; rows are never shrunk.
     */
    private int[][] floaters = new int[10][8];
    private boolean floatersActive = false;

	private byte weatherType;

	private int windSpeed;
    /**
     * Stores a floater in the first row with no life left; slot 5 is added to x and slot 6 to y
     * each drawn frame unless the type is 1.
     */
    public final void addFloater(int duration, int type, int value, int x, int y, int vy, int gravity) {
    	this.floatersActive = true;
        int index = 0;
        loop:
        while (index < this.floaters.length) {
            if (this.floaters[index][0] > 0) {
                // When every row is alive, a new array five rows longer is made with the old rows
                // copied by reference, and the first new row, at the old length, is used.
                if (index == this.floaters.length - 1) {
                    // all slots busy: grow by five and use the first new slot
                    int[][] newFloaters = new int[this.floaters.length + 5][8];
                    for (int j = 0; j < this.floaters.length; j++) {
                        newFloaters[j] = this.floaters[j];
                    }
                    this.floaters = newFloaters;
                    index++;
                    break;
                }
                index++;
            } else {
                break loop;
            }
        }
        this.floaters[index][7] = duration;
        this.floaters[index][0] = duration;
        this.floaters[index][1] = type;
        this.floaters[index][2] = value;
        this.floaters[index][3] = x;
        this.floaters[index][4] = y;
        this.floaters[index][5] = vy;
        this.floaters[index][6] = gravity;
        // Type 1 ignores duration: life is 3 frames per decimal digit plus 12, so value 250 lives
        // 21 frames; values of 0 or below count as one digit.
        if (type == 1) {
            int digits = 0;
            int temp = this.floaters[index][2];
            do {
                digits++;
            } while ((temp /= 10) > 0);
            this.floaters[index][0] = (digits * 3) + 12;
            this.floaters[index][7] = this.floaters[index][0];
        }
    }
	private boolean barDirty = false;
    private int barValue;
    private int barMax;
    /**
     * Setting the bar also turns on hasTurn, which raises hit-to-energy from two thirds to three
     * per hit.
     */
    public final void setBar(int value, int max) {
        this.barValue = value;
        this.barMax = max;
        this.barDirty = true;
        if (!this.hasTurn) {
            this.hasTurn = true;
        }
    }

    /**
     * The bar is drawn once per setBar call and then kept only by states that do not clear the
     * screen; max must not be zero.
     */
    private void drawBar(Graphics g) {
        if (!this.barDirty) {
            return;
        }
        this.barDirty = false;
        g.setColor(0);
        g.drawRect(16, 160, 143, 4);
        g.setColor(4473924);
        g.fillRect(17, 161, 142, 3);
        g.setColor(15874591);
        // Fill width is value * 142 / max, so 30 of 60 gives 71 pixels.
        g.fillRect(17, 161, (this.barValue * 142) / this.barMax, 1);
        g.setColor(10299161);
        g.fillRect(17, 162, (this.barValue * 142) / this.barMax, 2);
    }

    /**
     * The side panel's y position slides between 208 and 238, six pixels per frame.
     */
    private short panelY = 208;
    private int hitCount = 0;
    public boolean hasTurn = false;
    /**
     * Each hit counts toward energy and restarts the 38-frame wait before hits are turned into
     * energy in update.
     */
    public final void triggerFlash() {
        this.hitCount++;
        this.flashTicks = 38;
    }

    /**
     * The HUD's vertical offset slides between -48 and 0, six pixels per frame.
     */
    private short hudY = 0;
    private static byte blinkTicks = 4;


    private int flashTicks = 0;
    /**
     * Scroll position, 58 down to 1, for the energy gauge while energy is full.
     */
    private int spinTicks = 58;
    /**
     * Not drawn on stages 60 and 62; the gauges are drawn through clip rectangles whose width
     * scales with the current value.
     */
    private void drawHud(Graphics g) {
        if (GameLoader.stageId == 62 || GameLoader.stageId == 60) {
            return;
        }
        // The HUD slides up out of view while the hero is near the top of the screen (screen y
        // below 80 and screen x below 205) and back down otherwise.
        if (Game.hero.y - cameraY >= 80 || Game.hero.x - cameraX >= 205) {
            hudY = (hudY += 6) > 0 ? 0 : hudY;
        } else {
            hudY = (hudY -= 6) < -48 ? (short) -48 : hudY;
        }
        GameLoader.uiSprites.drawParts(g, 0, 0, hudY);
        UiDrawer.setClipEnabled(true);
        // Health clip width is 70 * hp / stat 7, so 50 of 200 hp shows 17 pixels.
        UiDrawer.setClipRect(37, hudY, (70 * Game.hero.hp) / Game.hero.getStat((byte) 7), 17);
        GameLoader.uiSprites.drawParts(g, 1, 0, hudY);
        // blink the warning frame while health is below 30%
        if (Game.hero.hp < (Game.hero.getStat((byte) 7) * 30) / 100) {
            // The counter runs 4, 3, 2, 1, 0 and back to 4, drawing the warning part at 0 and 4,
            // so it shows for two frames out of every five.
            if (blinkTicks % 4 == 0) {
                GameLoader.uiSprites.drawParts(g, 4, 0, hudY);
            }
            if (blinkTicks > 0) {
                blinkTicks--;
            } else if (blinkTicks <= 0) {
                blinkTicks = 4;
            }
        }
        UiDrawer.setClipEnabled(false);
        UiDrawer.setClipEnabled(true);
        // Energy clip width is 58 * energy / maxEnergy.
        UiDrawer.setClipRect(38, hudY, (58 * Game.energy) / Game.maxEnergy, 27);
        if (Game.energy >= Game.maxEnergy) {
            // At full energy the part is drawn twice, 58 pixels apart, moving one pixel per frame,
            // so the clipped gauge scrolls in a loop; spinTicks 20 draws them at 38 and -20.
            GameLoader.uiSprites.drawParts(g, 2, 58 - this.spinTicks, hudY);
            GameLoader.uiSprites.drawParts(g, 2, -this.spinTicks, hudY);
            this.spinTicks--;
            if (this.spinTicks <= 0) {
                this.spinTicks = 58;
            }
        } else {
            GameLoader.uiSprites.drawParts(g, 2, 0, hudY);
        }
        GameLoader.uiSprites.drawParts(g, 3, 0, hudY);
        UiDrawer.setClipEnabled(false);
        GameLoader.uiSprites.draw(g, 0, hudY, 0);
    }

    /**
     * Not drawn on stages 60 and 62; draws the four skill slots in a panel that drops off screen
     * while the hero is low on the screen.
     */
    private void drawSidePanel(Graphics g) {
        if (GameLoader.stageId == 62 || GameLoader.stageId == 60) {
            return;
        }
        if (Game.hero.y - cameraY > 178) {
            this.panelY = (short) ((this.panelY + 6) > 238 ? 238 : this.panelY + 6);
        } else {
            this.panelY = (short) ((this.panelY - 6) < 208 ? 208 : this.panelY - 6);
        }
        GameLoader.uiSprites.drawParts(g, 22, 88, this.panelY);
        // Kind 0 slots leave cooldownMax as the previous slot set it (1 for the first slot); kind
        // 8 reads it from column 6 of the skill table, other kinds use 50.
        short cooldownMax = 1;
        for (int j = 0; j < 4; j++) {
            switch (Game.skillSlots[j][0]) {
                case 0:
                case 8:
                    if (Game.skillSlots[j][0] == 8) {
                        cooldownMax = GameLoader.skillTable[Game.skillSlots[j][1]][6];
                    }
                    GameScreen.getInstance();
                    GameScreen.drawItemIcon(g, Game.skillSlots[j][0], Game.skillSlots[j][1], 59 + (j * 28), this.panelY);
                    break;
                default:
                    GameScreen assets = GameScreen.getInstance();
                    short itemType = Game.skillSlots[j][0];
                    short itemId = Game.skillSlots[j][1];
                    Game.getInstance();
                    assets.drawStackIcon(g, itemType, itemId, Game.getCount(Game.skillSlots[j][0], Game.skillSlots[j][1]), 60 + (j * 28), this.panelY + 1);
                    cooldownMax = 50;
                    break;
            }
            // cooldown shade over the slot
            if (Game.skillSlots[j][2] > 0) {
                // Shade width is remaining cooldown * 24 / cooldownMax, so 25 left of 50 covers 12
                // pixels; the cooldown drops by one here, once per drawn frame, not per update.
                g.drawRGB(this.shadeBuffer, 0, 24, 33 + (j * 28), this.panelY - 25, (Game.skillSlots[j][2] * 24) / cooldownMax, 24, true);
                Game.skillSlots[j][2] = (short) (Game.skillSlots[j][2] - 1);
            }
        }
        GameLoader.uiSprites.drawParts(g, 5, 88, this.panelY);
        GameLoader.uiSprites.drawParts(g, 6, 88, this.panelY);
    }

    private boolean purchasePending = false;
    private boolean dialogOpen = false;
    private boolean insufficientFunds = false;
    private Walker pendingItem;
    private int price;
    /**
     * Prices the chest from its loot table, opens the two-choice popup and switches to state 3,
     * where update reads the answer.
     */
    public final void openPurchaseDialog(Walker item) {
        this.purchasePending = true;
        this.pendingItem = item;
        this.price = 0;
        int j = 0;
        int entryCount = GameLoader.lootTables[item.lootId].length;
        while (j < entryCount) {
            // Each entry adds column 2 of its item's row times 20 times the entry count: an item
            // value of 15 with count 2 adds 600.
            this.price += ItemData.itemTable[GameLoader.lootTables[item.lootId][j][0]][GameLoader.lootTables[item.lootId][j][1]][2] * 20 * GameLoader.lootTables[item.lootId][j][2];
            j++;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Có sử dụng không?");
        sb.append(this.price);
        sb.append("Kim tiền mở ra bảo rương thần bí, lấy được trang bị che dấu cường lực");
        wrapText(sb.toString(), new String[]{"Có", "Không"});
        setState(3);
    }
    private byte lineCount = 0;

    private boolean popupVisible = false;

    private boolean menuVisible = false;
    private byte menuCursor;
    /**
     * Cursor layout: 0 and 1 top row, 2 in the middle, 3 and 4 bottom row (see the cursor drawing
     * in paint). Returns the chosen index on confirm, otherwise -1.
     */
    public final int pollScrollInput() {
        // Key flags 1 and 2 step the cursor through 0..4 with clamping; 4 and 8 jump between the
        // top row, middle and bottom row.
        if (GameView.consumeKeyFlag(1)) {
            menuCursor = ++menuCursor > 4 ? (byte) 4 : menuCursor;
        } else if (GameView.consumeKeyFlag(2)) {
            menuCursor = --menuCursor < 0 ? (byte) 0 : menuCursor;
        } else if (GameView.consumeKeyFlag(4)) {
            if (menuCursor <= 1) {
                menuCursor = (byte) 2;
            } else if (menuCursor == 2) {
                menuCursor = (byte) 3;
            }
        } else if (GameView.consumeKeyFlag(8)) {
            if (menuCursor >= 3) {
                menuCursor = (byte) 2;
            } else if (menuCursor == 2) {
                menuCursor = (byte) 0;
            }
        } else if (GameView.consumeKeyFlag(4112)) {
            menuVisible = false;
            return menuCursor;
        }
        return -1;
    }
    /**
     * Opens the cursor menu at index 0; paint draws its cursor and pollScrollInput hides it again
     * on selection.
     */
    public final void resetCursor() {
        this.menuCursor = (byte) 0;
        this.menuVisible = true;
    }

    private String[] options = new String[2];
    /**
     * Flags 8 and 4 move between options, clamped to the option count; flag 4112 hides the popup
     * and returns the cursor, any other frame returns -1.
     */
    public final int pollOptionInput() {
        if (GameView.consumeKeyFlag(8)) {
            menuCursor = --menuCursor <= 0 ? (byte) 0 : menuCursor;
        } else if (GameView.consumeKeyFlag(4)) {
            menuCursor = ++menuCursor >= options.length ? (byte) (options.length - 1) : menuCursor;
        } else if (GameView.consumeKeyFlag(4112)) {
            popupVisible = false;
            return menuCursor;
        }
        return -1;
    }
    /**
     * Breaks the prompt into lines no wider than 152 pixels into textLines, copies the options,
     * resets the cursor and shows the popup that drawPopup paints.
     */
    public final void wrapText(String prompt, String[] options) {
        try {
            char[] text = prompt.toCharArray();
            int w = 0;
            int lineStart = 0;
            this.lineCount = 0;
            for (int i = 0; i < text.length; i++) {
                w += Fonts.font.charWidth(text[i]);
                // A character that would pass 152 pixels ends the line before it and starts the
                // next; only five lines fit, and a sixth throws an index exception that the empty
                // catch swallows, leaving the options and popup flag unchanged.
                if (w > 152) {
                    this.textLines[this.lineCount] = new char[i - lineStart];
                    System.arraycopy(text, lineStart, this.textLines[this.lineCount], 0, this.textLines[this.lineCount].length);
                    w = Fonts.font.charWidth(text[i]);
                    lineStart = i;
                    this.lineCount = (byte) (this.lineCount + 1);
                }
                // The last character flushes the line in progress; an empty prompt makes no lines
                // but still shows the options.
                if (i == text.length - 1) {
                    this.textLines[this.lineCount] = new char[(i - lineStart) + 1];
                    System.arraycopy(text, lineStart, this.textLines[this.lineCount], 0, this.textLines[this.lineCount].length);
                    this.lineCount = (byte) (this.lineCount + 1);
                }
            }
            this.options = new String[options.length];
            System.arraycopy(options, 0, this.options, 0, options.length);
            this.menuCursor = (byte) 0;
            this.popupVisible = true;
        } catch (Exception e) {
        }
    }

    /**
     * Draws the prompt centred at x 88 and one button per option, with the current one highlighted
     * and marked with the cursor.
     */
    private void drawPopup(Graphics g) {
        GameScreen.getInstance().drawStyledBox(g, 7, 0, 2, 176, 204);
        g.setColor(2237484);
        // The text panel's height depends on the option count: 52 - (n - 4) * 32, so 116 pixels
        // for two options.
        g.fillRect(8, 14, 160, 52 - (this.options.length - 4 << 5));
        g.setColor(8395583);
        g.drawRect(8, 14, 160, 52 - (this.options.length - 4 << 5));
        g.setColor(16777215);
        byte line = 0;
        while (line < this.lineCount) {
            g.drawChars(this.textLines[line], 0, this.textLines[line].length, 88, 16 + (line * (Fonts.height + 2)), Graphics.TOP | Graphics.HCENTER);
            line++;
        }
        byte option = 0;
        while (option < this.options.length) {
            // Buttons sit 32 pixels apart ending at the bottom: two options place them at y 162
            // and 194.
            GameScreen.uiSprites.drawParts(g, option == this.menuCursor ? 23 : 24, 88, 226 - (this.options.length << 5) + (option << 5));
            if (option == this.menuCursor) {
                GameScreen.getInstance().drawCursor(g, 2, 74, 18, 51, 205 - (this.options.length << 5) + (option << 5));
            }
            g.setColor(16777215);
            g.drawString(this.options[option], 88, 215 - (this.options.length << 5) - Fonts.baselineOffset + (option << 5), Graphics.TOP | Graphics.HCENTER);
            option++;
        }
    }

	private char[][] textLines = new char[5][];
    private short[][] particles;
    /**
     * One slot is always kept empty so that head == tail still means empty. Entries arriving with
     * 39 already pending are dropped.
     */
    public final void enqueueNotice(short[] data) {
        // An empty queue (head == tail) takes the else branch and gives 40, which never matches
        // the full test, so empty queues accept entries.
        if (this.noticeHead > this.noticeTail) {
            this.noticeBacklog = this.noticeHead - this.noticeTail;
        } else {
            this.noticeBacklog = (this.noticeHead + this.noticeQueue.length) - this.noticeTail;
        }
        if (this.noticeBacklog == this.noticeQueue.length - 1) {
            return;
        }
        // The array is stored, not copied, so changes the caller makes before it is shown will be
        // seen.
        this.noticeQueue[this.noticeHead] = data;
        this.noticeHead = ++this.noticeHead >= this.noticeQueue.length ? (byte) 0 : this.noticeHead;
    }

    private byte noticeTail = 0;
    private byte noticeHead = 0;
    private int noticeBacklog;
    private byte noticeTimer = 25;
    private short[][] noticeQueue = new short[40][];
    public static short[][] grid = new short[5][4];   

    /**
     * Active actors are also removed from effects; removal from actors releases the actor,
     * compacts the array, resets drawOrder to identity because its indices are stale after the
     * shift, and re-sorts at once.
     */
    public final void removeActor(Sprite3 actor) {
        int k;
        if (actor.active) {
            k = 0;
            while (true) {
                if (k >= effectTotal) {
                    break;
                } else if (effects[k] == actor) {
                    System.arraycopy(effects, k + 1, effects, k, (effectTotal - k) - 1);
                    effectTotal--;
                    effects[effectTotal] = null;
                    break;
                } else {
                    k++;
                }
            }
        }
        k = 0;
        while (true) {
            if (k >= actorTotal) {
                break;
            } else if (actor == actors[k]) {
                actor.release();
                System.arraycopy(actors, k + 1, actors, k, (actorTotal - k) - 1);
                actorTotal--;
                actors[actorTotal] = null;
                for (int l = 0; l < actorTotal; l++) {
                    this.drawOrder[l] = (short) l;
                }
                sortActors(true);
                return;
            } else {
                k++;
            }
        }
    }
    /**
     * Returns the first effect of kind 8 with hp left, or -1.
     */
    public static int findReadyEffect() {
        for (int i = 0; i < effectTotal; i++) {
            if (effects[i].kind == 8 && effects[i].hp > 0) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Returns the first effect matching both kind and dataId, or -1.
     */
    public static int findEffectIndex(int kind, int dataId) {
        for (int i = 0; i < effectTotal; i++) {
            if (effects[i].kind == kind && effects[i].dataId == dataId) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Returns an index into effects, the hero's effect slot or -1; seekers in groups other than 1
     * and 2 never find a target.
     */
    public static int findTarget(Fighter seeker) {
        int target = -1;
        int min;
        int dist;
        switch (seeker.collisionGroup) {
            case 1:
                // Group 1 picks the nearest effect that can act and whose group shares no bits
                // with 1; 30000 is the starting bound, so farther ones are ignored.
                min = 30000;
                for (int j = 0; j < effectTotal; j++) {
                    if (Fighter.bitsDisjoint((byte) 1, effects[j].collisionGroup)) {
    					if (!effects[j].canAct()) {
                            continue;
                        }
                        dist = seeker.distanceTo(effects[j]);
                        if (dist < min) {
                            min = dist;
                            target = j;
                        }
                    }
                }
                break;
            case 2:
                // Group 2 always targets the hero when within 30000.
                if (seeker.distanceTo(Game.hero) < 30000) {
                    target = Game.hero.effectSlot;
                }
                break;
        }
        return target;
    }
}
