/*
 * Starts the emulator, waits for the intro's sound question (read from MenuScene's private state
 * by reflection) and answers it with RSK, which must leave volume 0. A second thread then paints
 * frames in a loop while this thread switches screens twenty times through setNextScreen. The
 * first throwable from painting is kept in a one-element array and must be null at the end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start: the real Midlet reaches the intro, its sound question, and the main menu. */
public class StartTest {
    @Test
    public void introAsksForSoundThenOpensTheMainMenuSilent() throws Exception {
        GameHarness.start();
        assertSame(MenuScene.class, GameHarness.currentScreen().getClass());
        GameHarness.paintFrame();

        GameHarness.waitFor("the sound question", () -> GameHarness.menuSceneState() == 2);
        // More than 20 pixels of this one colour show that the question's text was drawn.
        assertTrue("the question is written on screen", GameHarness.count(GameHarness.paintFrame(), 16439945) > 20);
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the main menu", () -> GameHarness.currentScreen() == MainMenu.getInstance());
        assertEquals(0, Audio.volume);
        assertEquals(1, Audio.music);
        GameHarness.paintFrame();
        assertTrue("the game thread still runs", GameHarness.advances());

        // A repaint from another thread while the game switches screens finds the new screen ready.
        Throwable[] failure = new Throwable[1];
        Thread repaints = new Thread(() -> {
            // The loop ends on interrupt or on its first failure.
            while (!Thread.interrupted() && failure[0] == null) {
                try {
                    GameHarness.paintFrame();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        repaints.start();
        for (int i = 0; i < 20; i++) {
            Screen next = i % 2 == 0 ? MenuScene.getInstance() : MainMenu.getInstance();
            GameView.getInstance().setNextScreen(next);
            GameHarness.waitFor("the switch", () -> GameHarness.currentScreen() == next);
        }
        repaints.interrupt();
        repaints.join();
        assertNull(failure[0]);
    }
}
