import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The world map that the stage 1 guide opens: the world hides, the map's cursor moves, and picking stage 0 travels there. */
public class WorldMapTest {
    @Test
    public void theGuidesMapTravelsToThePickedStage() throws Exception {
        GameHarness.newGame();
        GameHarness.askTheGuide();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.fireUntil("the world map", () -> AlchemyScene.showingMap);
        cursorOnRow(0);
        GameHarness.press(GameHarness.DOWN);
        cursorOnRow(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("stage 0 with its enemy", () -> AlchemyScene.state == 1 && GameHarness.actor(7) != null);
        assertEquals(0, GameLoader.stageId);
        assertFalse(AlchemyScene.showingMap);
        assertEquals(GameLoader.wmTable[0][1], Game.hero.x);
        assertEquals(GameLoader.wmTable[0][2], Game.hero.y);

        // With stage 0's place not open, the map opens on the one open place.
        GameLoader.mapUnlocked[0] = false;
        GameScreen.getInstance().openMap();
        cursorOnRow(0);
        AlchemyScene.showingMap = false;
    }

    /** Paints the map until the top edge of its cursor (a 150-pixel line in the cursor colour) shows on the row. */
    private static void cursorOnRow(int row) throws Exception {
        GameHarness.waitFor("the map's cursor on row " + row, () -> {
            Image line = Image.createImage(GameHarness.paintMenuFrame(), 85, 34 + row * 26, 151, 1, 0);
            return GameHarness.count(line, 16772897) > 100;
        });
    }
}
