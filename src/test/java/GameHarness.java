import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real Midlet once per test JVM in MicroEmulator's headless device and drives it by keys. */
public final class GameHarness {
    public static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void start() throws Exception {
        if (Midlet.instance == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "320", "240", "Midlet" });
        }
        waitFor("the game thread to run", () -> GameView.frameCount > 2);
    }

    public static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Lets n frames of the game loop pass. */
    public static void frames(int n) throws Exception {
        int target = GameView.frameCount + n;
        waitFor(n + " frames", () -> GameView.frameCount >= target);
    }

    /** Holds a key for two frames, then lets it go; MIDP key codes or game actions as GameView maps them. */
    public static void press(int key) throws Exception {
        GameView.getInstance().keyPressed(key);
        frames(2);
        GameView.getInstance().keyReleased(key);
        frames(2);
    }

    /** How many pixels of the image have the colour (0xRRGGBB). */
    public static int count(Image img, int rgb) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** Waits for the SMS prompt to be on screen, then answers it with a soft key. */
    public static void answerPrompt(int softKey) throws Exception {
        Prompt prompt = GameView.getInstance().prompt;
        waitFor("the SMS prompt on screen", () -> prompt.isShown());
        prompt.keyPressed(softKey);
        waitFor("the canvas back on screen", () -> GameView.getInstance().isShown());
    }

    public static Screen currentScreen() throws Exception {
        Field f = GameView.class.getDeclaredField("currentScreen");
        f.setAccessible(true);
        return (Screen) f.get(GameView.getInstance());
    }

    /** Paints one frame of the canvas into a 320x240 image. */
    public static Image paintFrame() {
        Image img = Image.createImage(320, 240);
        Graphics g = img.getGraphics();
        GameView.getInstance().paint(g);
        return img;
    }

    /** Paints one frame with a menu redraw pending: a menu page draws only then, and the game's own paint may take the redraw first. */
    public static Image paintMenuFrame() {
        GameScreen.needRedraw = true;
        return paintFrame();
    }

    /** From the intro's sound question (answered with the given soft key) into a new game, until stage 0 plays. */
    public static void newGame(int soundAnswer) throws Exception {
        start();
        waitFor("the sound question", () -> MenuScene.class == currentScreen().getClass() && menuSceneState() == 2);
        press(soundAnswer);
        waitFor("the main menu", () -> currentScreen() == MainMenu.getInstance());
        press(FIRE);
        frames(3);
        press(FIRE);
        waitFor("the world", () -> currentScreen() == AlchemyScene.getInstance());
        waitFor("stage 0 to load", () -> AlchemyScene.state == 1);
    }

    public static void newGame() throws Exception {
        newGame(RSK);
    }

    /** The first actor of the stage of the given kind (4 chest, 5 NPC, 6 hero, 7 enemy). */
    public static Sprite3 actor(int kind) {
        for (int i = 0; i < AlchemyScene.actorTotal; i++) {
            if (AlchemyScene.actors[i] != null && AlchemyScene.actors[i].kind == kind) {
                return AlchemyScene.actors[i];
            }
        }
        return null;
    }

    /** From stage 0, through its east exit into stage 1 (which has no enemy), until it plays after its first visit's story. */
    public static void walkToStageOne() throws Exception {
        Game.hero.setPosition(190, 128);
        holdUntil(RIGHT, "the exit", () -> GameLoader.stageId == 1);
        waitFor("stage 1, which has no enemy", () -> AlchemyScene.state == 1 && actor(7) == null);
        waitFor("the first visit's story to end", () -> GameLoader.flagValues[304] == 1);
    }

    /** Walks to stage 1 and talks to its guide until its question (Có / Không) waits for an answer. */
    public static void askTheGuide() throws Exception {
        walkToStageOne();
        stepUpTo(actor(5));
        press(FIRE);
        waitFor("the guide's words", () -> AlchemyScene.awaitingInput);
        fireUntil("the choice", () -> !AlchemyScene.awaitingInput);
        frames(3);
    }

    /** From the world, opens the in-game menu and its page-th page (1 status, 2 alchemy, ..., 7 system). */
    public static void openMenuPage(int page) throws Exception {
        press(LSK);
        waitFor("the in-game menu", () -> AlchemyScene.state == 2);
        for (int i = 1; i < page; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Puts the hero below the actor and steps up until the actor is the hero's target. */
    public static void stepUpTo(Sprite3 actor) throws Exception {
        Game.hero.setPosition(actor.x, actor.y + 40);
        waitFor("the hero to stand at the actor", () -> {
            press(UP);
            return Game.hero.target == actor;
        });
    }

    /** Presses FIRE until the condition holds (dialogues first show all their text, then close). */
    public static void fireUntil(String what, Condition c) throws Exception {
        waitFor(what, () -> {
            press(FIRE);
            return c.holds();
        });
    }

    /** Holds a key until the condition holds. */
    public static void holdUntil(int key, String what, Condition c) throws Exception {
        GameView.getInstance().keyPressed(key);
        try {
            waitFor(what, c);
        } finally {
            GameView.getInstance().keyReleased(key);
        }
    }

    /** True while the game loop keeps counting frames (an exception would have ended its thread). */
    public static boolean advances() throws Exception {
        int before = GameView.frameCount;
        Thread.sleep(300);
        return GameView.frameCount > before;
    }

    /** Hides the canvas, which stops the game loop, so that a test can drive frames by hand. */
    public static void freeze() throws Exception {
        Display.getDisplay(Midlet.instance).setCurrent(new Form(""));
        if (advances()) {
            throw new AssertionError("the game froze while hidden");
        }
    }

    public static int menuSceneState() throws Exception {
        Field f = MenuScene.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(null);
    }
}
