/*
 * Drives the in-game menu by key presses. Each of the seven pages opens from the world and is
 * checked by its screenState and by a painted frame mostly in the menu colour; then two RSK
 * presses return to play. After that, the system page's volume and help entries are visited, and
 * the game loop must still count frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu: each of its seven pages opens from the world, paints over the whole screen, and goes back; the volume and help pages of the system page. */
public class MenuTest {
    @Test
    public void everyPageOpensFromTheWorldAndReturns() throws Exception {
        GameHarness.newGame();
        GameScreen menu = GameScreen.getInstance();
        for (int page = 1; page <= 7; page++) {
            GameHarness.openMenuPage(page);
            assertEquals(page, menu.screenState);
            // Over half of the 76,800 pixels must carry the colour, so a page that covers only
            // part of the world fails.
            GameHarness.waitFor("page " + page + " drawn over the whole screen",
                    () -> GameHarness.count(GameHarness.paintMenuFrame(), 0x3050A0) > 320 * 240 / 2);
            GameHarness.press(GameHarness.RSK);
            assertEquals(0, menu.screenState);
            GameHarness.press(GameHarness.RSK);
            GameHarness.waitFor("the world", () -> AlchemyScene.state == 1);
        }

        GameHarness.openMenuPage(7);
        // Five DOWN presses select the volume entry, and one more DOWN after it selects the help
        // entry.
        for (int i = 0; i < 5; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        int volume = Audio.volume;
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("the volume page steps the volume", volume + 1, Audio.volume);
        GameHarness.press(GameHarness.RSK);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.paintFrame();
        GameHarness.press(GameHarness.RSK);
        GameHarness.press(GameHarness.RSK);
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the world", () -> AlchemyScene.state == 1);
        assertTrue(GameHarness.advances());
    }
}
