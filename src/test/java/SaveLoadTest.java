/*
 * Builds a state unlike a new game's, saves it through the menu, returns to the title, wipes
 * several statics and continues from the slot screen. Each value recorded before saving is
 * compared after loading, so a field the save skips shows up as the value set in between.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Saving from the in-game menu's system page, quitting to the title and continuing from the slot screen, in the hero's fire form. */
public class SaveLoadTest {
    @Test
    public void aSavedGameComesBackFromTheSlotScreen() throws Exception {
        GameHarness.newGame();
        GameHarness.walkToStageOne();
        GameHarness.holdUntil(GameHarness.DOWN, "a few steps", () -> Game.hero.y >= 140);
        Game.addGold(77);
        Game.addLevel(2);
        Game.getInstance().addItem(ItemData.createItem(4, 0, 2));
        // With this entry set to 1, the same value SkillTest's menu choice leaves, KEY_NUM0 takes
        // the fire form.
        Game.modeData[1] = 1;
        GameHarness.press(Canvas.KEY_NUM0);
        assertEquals("transformed", 1, Game.hero.stage);
        int x = Game.hero.x, y = Game.hero.y, gold = Game.gold, level = Game.playerLevel;
        int potions = Game.getCount(3, 0), stones = Game.getCount(4, 0);

        GameHarness.openMenuPage(7);
        // Four DOWN presses reach the save entry, and two FIRE presses lead to the save message.
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the save message", () -> AlchemyScene.awaitingInput);
        // A nonzero first entry in slot 0's data shows that the slot was written.
        assertNotEquals(0, GameLoader.saveSlotData[0][0]);
        GameHarness.press(GameHarness.FIRE);
        // Three more DOWN presses and two FIRE presses quit to the title.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the title", () -> GameHarness.currentScreen() == MainMenu.getInstance());

        // These statics are reset before loading, so the later asserts fail unless the load
        // restores them.
        Game.gold = 0;
        Game.playerLevel = 1;
        Game.transformed = false;
        GameLoader.stageId = 0;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the world", () -> GameHarness.currentScreen() == AlchemyScene.getInstance());
        GameHarness.waitFor("the saved stage to play", () -> AlchemyScene.state == 1);
        assertEquals(1, GameLoader.stageId);
        assertEquals(x, Game.hero.x);
        assertEquals(y, Game.hero.y);
        assertEquals(gold, Game.gold);
        assertEquals(level, Game.playerLevel);
        assertEquals(potions, Game.getCount(3, 0));
        assertEquals(stones, Game.getCount(4, 0));
        assertTrue("still transformed", Game.transformed);
        assertEquals(1, Game.hero.stage);
    }
}
