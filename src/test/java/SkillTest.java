/*
 * Gets the fire form from the stage 1 guide, picks it on menu page 4, then uses the number keys in
 * the world. The potion key is checked by the potion count and HP, and the fireball key by energy.
 * The form is then held until energy drains, and cutting energy to 4 lets the form end and the
 * hero's stage return to 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The shortcut keys: 1 drinks a potion, 3 casts the fireball, and 0 takes the fire form the guide grants until the energy runs out. */
public class SkillTest {
    @Test
    public void shortcutKeysHealCastAndTransformUntilTheEnergyEnds() throws Exception {
        GameHarness.newGame();
        GameHarness.askTheGuide();
        GameHarness.fireUntil("the world map", () -> AlchemyScene.showingMap);
        GameHarness.press(GameHarness.RSK);
        assertEquals("the guide granted a fire form", 0, Game.fireFormCount);

        GameHarness.openMenuPage(4);
        assertEquals(4, GameScreen.getInstance().screenState);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the first fire form is chosen", 1, Game.modeData[1]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RSK);
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the world", () -> AlchemyScene.state == 1);

        int potions = Game.getCount(3, 0);
        Game.hero.hp -= 50;
        int hp = Game.hero.hp;
        GameHarness.press(Canvas.KEY_NUM1);
        assertEquals(potions - 1, Game.getCount(3, 0));
        assertTrue(Game.hero.hp > hp);
        int energy = Game.energy;
        GameHarness.press(Canvas.KEY_NUM3);
        assertTrue("the fireball costs energy", Game.energy < energy);

        // KEY_NUM0 is pressed again on each try because the form is taken only after the
        // fireball's cast ends.
        GameHarness.waitFor("the fire form once the cast is over", () -> {
            GameHarness.press(Canvas.KEY_NUM0);
            return Game.transformed;
        });
        assertEquals(1, Game.hero.stage);
        int full = Game.energy;
        // A drop of more than 2 shows that the form keeps draining energy while it is held.
        GameHarness.waitFor("the energy to drain", () -> Game.energy < full - 2);
        Game.energy = 4;
        GameHarness.waitFor("the form to end", () -> !Game.transformed);
        assertEquals(0, Game.hero.stage);
    }
}
