import static org.junit.Assert.*;

import org.junit.Test;

/** A new game from the main menu: stage 0 with the hero at its spawn point, the NPC, the enemy and the chest. */
public class NewGameTest {
    @Test
    public void newGameLoadsStageZeroWithItsPeopleAndMusic() throws Exception {
        GameHarness.newGame(GameHarness.LSK);
        assertEquals(3, Audio.volume);
        assertEquals("the stage's music follows the title music", GameLoader.stageMusic, Audio.music);
        assertEquals(0, GameLoader.stageId);
        assertSame(Game.hero, GameHarness.actor(6));
        assertEquals(80, Game.hero.x);
        assertEquals(120, Game.hero.y);
        assertTrue("hero stats are built", Game.hero.getStat((byte) 7) > 0 && Game.hero.hp > 0);
        assertNotNull("NPC", GameHarness.actor(5));
        assertNotNull("enemy", GameHarness.actor(7));
        assertNotNull("chest", GameHarness.actor(4));
        GameHarness.paintFrame();
        assertTrue(GameHarness.advances());
    }
}
