/*
 * Runs the game as a singleton full-screen canvas whose own thread loops: it swaps in any pending
 * screen, updates the current one, repaints, and sleeps to hold frames near 40 ms. Key presses and
 * releases are folded into the static keyFlags bitmask, which screens read through hasKeyFlag and
 * consumeKeyFlag. Going to the background sets paused and suspended. showNotify clears only
 * paused, so the loop resumes but skips updates, and paint shows a pause notice until a key sets a
 * flag. A tiled transition overlay is drawn over the screen, one step for each painted frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas implements IndexListener, Runnable {
    private boolean running = true;
    private long accumulatedTime;
    /**
     * While true the loop only sleeps in 40 ms steps; nothing is updated or repainted.
     */
    private static boolean paused = false;
    /**
     * While true the loop repaints but skips updates and paint draws the pause notice; only key
     * input in run clears it.
     */
    private static boolean suspended = false;
    private Screen currentScreen;
    private Screen nextScreen;
    /**
     * When true, run neither sleeps to pace frames nor adds to accumulatedTime.
     */
    private static boolean frameLimited = false;
    /**
     * Bits: 1 right, 2 left, 4 down, 8 up, 16 fire, 32 to 1024 the other digit and star keys, 4096
     * and 8192 the soft keys, 0x4000 set by updateBlink.
     */
    public static int keyFlags;
    public static int frameCount;
    public boolean transitionActive = false;
    /**
     * Slots: [0] tile size in pixels, [1] tile rows, [2] direction, [3] pattern, [4] current step.
     */
    private int[] transitionParams = new int[5];
    private static GameView instance;
    Prompt prompt;
    private byte blinkCounter;
    private static boolean helpVisible = false;
    public boolean fadingOut = false;

    private GameView() {
        setFullScreenMode(true);
    }

    /**
     * The menu screen's enter() runs before GameLoader.loadGlobal and Fonts.loadFonts in this
     * first-call setup.
     */
    public static GameView getInstance() {
        if (instance == null) {
            instance = new GameView();
            SmsShop.resetPrompts();
            instance.prompt = new Prompt(Midlet.instance, instance, "dpcp_ido_rms", 320, 240);
            instance.currentScreen = MenuScene.getInstance();
            instance.currentScreen.enter();
            GameLoader.loadGlobal();
            Fonts.loadFonts();
        }
        return instance;
    }

    public static void setFrameLimited(boolean limited) {
        frameLimited = limited;
    }

    /**
     * Does nothing once stopped; while SmsShop.sending it leaves the game unpaused but still stops
     * audio and clears keys.
     */
    protected final void hideNotify() {
        if (!running) {
            return;
        }
        if(!SmsShop.sending) {
            paused = true;
            suspended = true;
        }
        Audio.stop();
        GameView.keyFlags = 0;
    }

    /**
     * suspended stays set, so the game waits for a key before updating again.
     */
    protected final void showNotify() {
        paused = false;
        GameView.keyFlags = 0;
    }

    /**
     * A true result from platformRequest stops the loop, which then destroys the app; otherwise it
     * is handled like going to the background. Exceptions are dropped.
     */
    public final void openPlatformUrl(String url) {
        try {
            if (Midlet.instance.platformRequest(url)) {
                stop();
            } else {
                hideNotify();
            }
        } catch (Exception _ex) {
        }
    }

    public final void stop() {
        Audio.stop();
        running = false;
    }

    /**
     * While fire (bit 16) is held, the counter resets to 4 and 0x4000 is left unchanged; after
     * release the bit stays set for four more calls, counting 4 down to 0, and the fifth call
     * clears it.
     */
    public final void updateBlink() {

        if (hasKeyFlag(16)) {
            blinkCounter = 4;
            return;
        }
        if (blinkCounter > 0) {
            blinkCounter--;
            GameView.keyFlags |= 0x4000;
        } else {
            GameView.keyFlags &= ~0x4000;
        }
    }

    // Soft keys, digits, ':', ';', '*' and the QWERTY letters standing in for the keypad
    // pass through unchanged; any other key is turned into its game action.
    private int mapKeyCode(int keyCode) {
        int mapped = 0;
        switch (keyCode) {
            case -6:
            case -7:
            case 'm':
            case 't':
            case 'f':
            case 'g':
            case 'h':
            case 'b':
            case 'n':
            case 'r':
            case 'y':
            case 'v':
            case 'u':
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case ':':
            case ';':
            case KEY_STAR:
            mapped = keyCode;
            break;
            default:
            // Codes with no game action give 0, which keyToFlag turns into no bit.
            mapped = getGameAction(keyCode);
            break;
        }
        return mapped;
    }

    /**
     * The swap happens at the start of the next loop pass, not here; clearing keys keeps the new
     * screen from acting on keys pressed under the old one.
     */
    public final void setNextScreen(Screen screen) {
        nextScreen = screen;
        GameView.keyFlags = 0;
    }


    public final void collectGarbage() {
        System.gc();
        accumulatedTime = 0L;
    }

    /**
     * Tiles are 40 px and rows are 239/40+1 = 6, so with the 8 columns fixed in paint the grid
     * covers 320x240. Direction -1 also sets fadingOut, which keeps the overlay drawn after the
     * step count ends.
     */
    public final void startTransition(int direction) {
        transitionParams[0] = 40;
        transitionParams[1] = 239 / transitionParams[0] + 1;
        transitionParams[2] = direction;
        transitionParams[3] = Utils.random(0, 7);
        transitionParams[4] = 0;
        transitionActive = true;
        if (transitionParams[2] == -1) {
            fadingOut = true;
        } else {
            fadingOut = false;
        }
    }

    // Maps a key code or game action to its bit in keyFlags.
    private static int keyToFlag(int key) {
        // Game actions and raw key codes share one switch, so FIRE, KEY_NUM5 and 'g' all give 16.
        // In the default branch a code whose absolute value is 6 or 7 still maps to a soft-key
        // bit.
        return switch (key) {
            case -7 -> 8192;
            case -6 -> 4096;
            case UP, KEY_NUM2, 't' -> 8;
            case LEFT, KEY_NUM4, 'f' -> 2;
            case RIGHT, KEY_NUM6, 'h' -> 1;
            case DOWN, KEY_NUM8, 'b' -> 4;
            case FIRE, KEY_NUM5, 'g' -> 16;
            case KEY_STAR, 'u' -> 1024;
            case KEY_NUM0, 'm' -> 512;
            case KEY_NUM1, 'r' -> 32;
            case KEY_NUM3, 'y' -> 64;
            case KEY_NUM7, 'v' -> 128;
            case KEY_NUM9, 'n' -> 256;
            default -> {
                if (Math.abs(key) == Math.abs(-6)) yield 4096;
                if (Math.abs(key) == Math.abs(-7)) yield 8192;
                yield 0;
            }
        };
    }

    public final void keyPressed(int keyCode) {
        // Only the last pressed key counts: pressing 9312 shows the help bar, and any other press
        // hides it.
        helpVisible = (keyCode == 9312);
        GameView.keyFlags |= keyToFlag(mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {
        // Press and release pass through the same mapping, so a release clears exactly the bit its
        // press set.
        GameView.keyFlags &= ~keyToFlag(mapKeyCode(keyCode));
    }

    public static boolean hasKeyFlag(int key) {
        if ((keyFlags & key) != 0) {
            return true;
        }
        return false;
    } 

    /**
     * With a mask of several bits, it returns true if any one of them is set and clears them all.
     */
    public static boolean consumeKeyFlag(int key) {
        if (hasKeyFlag(key)) {
            keyFlags &= ~key;
            return true;
        }
        return false;
    }

    public final void run() {

    while (running) {
        if (paused) {
            try {
                Thread.sleep(40L);
            } catch (Exception ex) {
            }
            continue;
        }

        long frameStart = System.currentTimeMillis();

        // break update skips frame counting, the screen swap and update, yet the repaint below
        // still runs so the pause notice is drawn.
        update: {
        if (suspended) {
            if (GameView.keyFlags == 0) {
                // Nếu đang suspended mà không có input thì bỏ qua cập nhật
                break update;
            }
            // Đã có key input, tiếp tục game, bỏ suspended
            System.out.println("iiiiiiiiiiiiiiiiiiiiii");
            suspended = false;
            GameScreen.needRedraw = true;
            AlchemyScene.requestRedraw();
            Audio.play(Audio.music);
            // Clearing the flags keeps the key that resumed the game from also acting in it.
            GameView.keyFlags = 0;
        }

        GameView.frameCount++;

        if (nextScreen != null) {
            // paint is synchronized on this too, so it never sees the current screen null or half
            // entered during the swap.
            synchronized (this) {
                if (currentScreen != null) {
                    currentScreen.stop();
                    currentScreen = null;
                }
                currentScreen = nextScreen;
                nextScreen = null;
                currentScreen.enter();
            }
        }

        // Gọi update kể cả khi không có keyFlags (trừ khi đang suspended)
        currentScreen.update();
        }

        repaint();
        serviceRepaints();

        if (!frameLimited) {
            long elapsedTime = System.currentTimeMillis() - frameStart;
            // Each frame adds at least 40 ms: a 25 ms frame adds 40 and sleeps 15, while a 60 ms
            // frame adds 60 and does not sleep.
            accumulatedTime += (elapsedTime > 40L ? elapsedTime : 40L);
            if (elapsedTime < 40L) {
                try {
                    Thread.sleep(40L - elapsedTime);
                } catch (Exception ex) {
                    // sleep interrupted, ignore
                }
            }
        }
    }

    // Reached only after stop() or platform navigation has cleared running.
    Midlet.instance.destroyApp(true);
    Midlet.instance = null;
}


    /**
     * Id 1 advances the shop, and id 0 resets its state or flags an exit depending on appMode;
     * either way sending is cleared and music restarts.
     */
    public final void selectIndex(int commandId) {
        if (commandId == 1) {
            SmsShop.getInstance().advance();
        } else if (commandId == 0) {
            if (SmsShop.getInstance().appMode == 0) {
                SmsShop.getInstance().setState(0);
            } else {
                SmsShop.getInstance().pendingExit = true;
            }
        }
        SmsShop.sending = false;
        Audio.play(Audio.music);
    }

    protected final synchronized void paint(Graphics graphics) {
        graphics.setFont(Fonts.font);
        // While suspended none of the current screen is drawn, and after stop() nothing at all is
        // drawn but the help bar.
        if (suspended) {
            if (running) {
                UiDrawer.fillColorRect(graphics, 0, 0, 0, 320, 240);
                UiDrawer.drawColoredText(graphics, "Trò chơi tạm dừng", 160, 120 - Fonts.lineHeight, Graphics.TOP | Graphics.HCENTER, 16777215);
                UiDrawer.drawColoredText(graphics, "Bấm phím bất kỳ để tiếp tục", 160, 120, Graphics.TOP | Graphics.HCENTER, 16777215);
            }
        } else {
            currentScreen.paint(graphics);
            if (transitionActive || fadingOut) {
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                int size = 0;
                int i = 0;
                int j = 0;
                // The grid has 8 columns of 40 px cells across and transitionParams[1] rows down.
                while (i < 8) {
                    j = 0;
                    while (j < transitionParams[1]) {
                        // With direction -1 a cell's size is step minus its offset, so squares
                        // grow into black. With direction 1 it is 40 plus offset minus step, so
                        // black squares shrink away.
                        switch (transitionParams[2]) {
                            case -1:
                                size = 0;
                                break;
                            case 0:
                            default:
                                break;
                            case 1:
                                size = transitionParams[0];
                                break;
                        }
                        switch (transitionParams[3]) {
                            case 0:
                                // The offset is the row, so the effect sweeps by rows. For
                                // direction 1 at step 10, row 2 gets 40+2-10 = 32, drawn with a 4
                                // px margin inside its cell.
                                size += (j - transitionParams[4]) * transitionParams[2];
                                size = size < 0 ? 0 : size > transitionParams[0] ? transitionParams[0] : size;
                                break;
                            case 1:
                                size += (transitionParams[1] - j - transitionParams[4]) * transitionParams[2];
                                size = size < 0 ? 0 : size > transitionParams[0] ? transitionParams[0] : size;
                                break;
                            case 2:
                                // Cases 2 and 3 sweep by column, and cases 4 to 7 use half the sum
                                // of row and column offsets to sweep along the diagonals.
                                size += (i - transitionParams[4]) * transitionParams[2];
                                size = size < 0 ? 0 : size > transitionParams[0] ? transitionParams[0] : size;
                                break;
                            case 3:
                                size += (8 - i - transitionParams[4]) * transitionParams[2];
                                size = size < 0 ? 0 : size > transitionParams[0] ? transitionParams[0] : size;
                                break;
                            case 4:
                                size += ((i + j >> 1) - transitionParams[4]) * transitionParams[2];
                                size = size < 0 ? 0 : size > transitionParams[0] ? transitionParams[0] : size;
                                break;
                            case 5:
                                size += ((8 - i + j >> 1) - transitionParams[4]) * transitionParams[2];
                                size = size < 0 ? 0 : size > transitionParams[0] ? transitionParams[0] : size;
                                break;
                            case 6:
                                size += ((i + transitionParams[1] - j >> 1) - transitionParams[4]) * transitionParams[2];
                                size = size < 0 ? 0 : size > transitionParams[0] ? transitionParams[0] : size;
                                break;
                            case 7:
                                size += ((8 - i + transitionParams[1] - j >> 1) - transitionParams[4]) * transitionParams[2];
                                size = size < 0 ? 0 : size > transitionParams[0] ? transitionParams[0] : size;
                        }

                        graphics.fillRect(
                                i * transitionParams[0] + (transitionParams[0] - size >> 1),
                                j * transitionParams[0] + (transitionParams[0] - size >> 1),
                                size,
                                size
                        );
                        j++;
                    }
                    i++;
                }
                // The step rises by 2 each paint and passes 40 on the 21st, ending
                // transitionActive. A fade-out keeps drawing with every square clamped to 40, a
                // solid black screen.
                transitionParams[4] += 2;
                if (transitionParams[4] > 40) {
                    transitionActive = false;
                }
                // The clip is widened again so later drawing is not held to the screen rectangle.
                graphics.setClip(0, 0, 30000, 30000);
            }
        }
        // The help bar is drawn over whatever is showing, even the pause notice.
        if (GameView.helpVisible) {
            if (GameView.helpVisible) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 30);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("Hãy nháy đúp vào nút dưới bên trái để chuyển sang bàn phím số", 160, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
