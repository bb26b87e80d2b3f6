import static org.junit.Assert.*;

import org.junit.Test;

/** Walking onto an exit tile loads the other stage at the exit's spawn point, and back. */
public class StageChangeTest {
    @Test
    public void exitTilesLeadToStageOneAndBack() throws Exception {
        GameHarness.newGame();
        GameHarness.walkToStageOne();
        assertEquals(32, Game.hero.x);
        assertEquals(120, Game.hero.y);
        assertEquals("stage 1's NPC", 2, GameHarness.actor(5).dataId);

        Game.hero.setPosition(30, 112);
        GameHarness.holdUntil(GameHarness.LEFT, "the exit", () -> GameLoader.stageId == 0);
        GameHarness.waitFor("stage 0 with its enemy", () -> AlchemyScene.state == 1 && GameHarness.actor(7) != null);
        assertEquals(192, Game.hero.x);
        assertEquals(128, Game.hero.y);
    }
}
