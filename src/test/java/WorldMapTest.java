import static org.junit.Assert.*;

import org.junit.Test;

/** The world map that the stage 1 guide opens: the world hides, and picking stage 0 travels there. */
public class WorldMapTest {
    @Test
    public void theGuidesMapTravelsToThePickedStage() throws Exception {
        GameHarness.newGame();
        GameHarness.walkToStageOne();

        GameHarness.stepUpTo(GameHarness.actor(5));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the guide's words", () -> AlchemyScene.awaitingInput);
        GameHarness.fireUntil("the choice", () -> !AlchemyScene.awaitingInput);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.fireUntil("the world map", () -> AlchemyScene.hideWorld);
        GameHarness.paintFrame();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("stage 0 with its enemy", () -> AlchemyScene.state == 1 && GameHarness.actor(7) != null);
        assertEquals(0, GameLoader.saveVersion);
        assertFalse(AlchemyScene.hideWorld);
        assertEquals(GameLoader.wmTable[0][1], Game.hero.x);
        assertEquals(GameLoader.wmTable[0][2], Game.hero.y);
    }
}
