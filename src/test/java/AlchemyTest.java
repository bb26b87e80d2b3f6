/*
 * Each step presses keys through GameHarness, then waits on a condition or a frame count before
 * asserting, so every check sees what the running game loop has already done; herb counts are
 * compared with the count taken before the menu opens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Alchemy in the menu: a recipe sold by SMS stays locked and offers the SMS shop; a free recipe brews from its herbs on a visible gauge; its draught gives a skill point that raises a skill. */
public class AlchemyTest {
    @Test
    public void freeRecipeBrewsAndPaidRecipeStaysLocked() throws Exception {
        GameHarness.newGame();
        Game.getInstance().addItem(ItemData.createItem(2, 0, 4));
        int herbs = Game.getCount(2, 0);
        // Menu page 2 must put GameScreen in state 2 before any selection.
        GameHarness.openMenuPage(2);
        assertEquals(2, GameScreen.getInstance().screenState);

        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the refusal", () -> AlchemyScene.awaitingInput);
        assertEquals("recipe 1 is not bought", herbs, Game.getCount(2, 0));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the offer to buy it by SMS", () -> SmsShop.sending);
        // Declining with RSK must leave cooldowns[7] at zero or above, the value this test reads
        // as still locked.
        GameHarness.answerPrompt(GameHarness.RSK);
        GameHarness.waitFor("the list", () -> !AlchemyScene.showingPopup);
        assertTrue("declined: still not bought", SmsShop.cooldowns[7] >= 0);

        int exp = Game.alchemyExp;
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // Ten frames pass before polling the painted menu for any pure green 0x00FF00 pixel of the
        // gauge.
        GameHarness.frames(10);
        GameHarness.waitFor("the gauge's green bar on screen", () -> GameHarness.count(GameHarness.paintMenuFrame(), 0x00FF00) > 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the brew's result", () -> AlchemyScene.awaitingInput);
        assertEquals("recipe 2 took its two herbs", herbs - 2, Game.getCount(2, 0));
        assertTrue(Game.alchemyExp > exp);

        // Using item (3, 2) must bank one point in skillLevels[4].
        Game.getInstance().addItem(ItemData.createItem(3, 2, 1));
        Game.getInstance().useItem(3, 2);
        assertEquals("the brewed draught gives a skill point", 1, Game.skillLevels[4]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RSK);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        // Three DOWN presses reach the entry that opens screen state 5, where FIRE spends the
        // banked point on skill 0.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, GameScreen.getInstance().screenState);
        int level = Game.skillLevels[0];
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the point raised the first skill", level + 1, Game.skillLevels[0]);
        assertEquals(0, Game.skillLevels[4]);
    }
}
