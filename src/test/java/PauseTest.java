/*
 * Pauses the game in two ways: by putting an empty Form on the Display, and by calling pauseApp
 * through MicroEmulator's bridge. GameHarness.advances samples the frame counter over 300 ms, so
 * false means the loop has stopped. After each resume, pausedUntilAKey checks that the loop stays
 * stopped and that a pause screen is drawn until FIRE is pressed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause: a hidden canvas and a paused MIDlet (the emulator's window minimised) both freeze the game; a key resumes. */
public class PauseTest {
    @Test
    public void hiddenCanvasAndPausedMidletPauseUntilAKey() throws Exception {
        GameHarness.newGame();
        GameView view = GameView.getInstance();
        Display display = Display.getDisplay(Midlet.instance);
        display.setCurrent(new Form(""));
        GameHarness.waitFor("the canvas hidden", () -> !view.isShown());
        assertFalse("the game froze while hidden", GameHarness.advances());
        display.setCurrent(view);
        GameHarness.waitFor("the canvas back", () -> view.isShown());
        pausedUntilAKey();

        // as MicroEmulator does when its window is minimised and restored
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(Midlet.instance);
        midlet.pauseApp();
        assertFalse("the game froze while paused", GameHarness.advances());
        midlet.startApp();
        pausedUntilAKey();
    }

    private static void pausedUntilAKey() throws Exception {
        assertFalse("the game waits for a key", GameHarness.advances());
        Image frame = GameHarness.paintFrame();
        // More than 60,000 of the 76,800 pixels must be black and at least one must be white,
        // which means a dark screen with something drawn on it.
        assertTrue("the pause screen shows", GameHarness.count(frame, 0) > 60000 && GameHarness.count(frame, 0xFFFFFF) > 0);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("a key resumed the game", GameHarness.advances());
    }
}
