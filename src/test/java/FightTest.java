import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The fight: the enemy walks to the hero and hurts it; FIRE makes the hero strike back until the enemy dies and drops its loot and gives experience. */
public class FightTest {
    @Test
    public void enemyAttacksAndHeroKillsItForItsDrop() throws Exception {
        GameHarness.newGame();
        Fighter enemy = (Fighter) GameHarness.actor(7);
        int heroHp = Game.hero.hp;
        int startX = enemy.x, startY = enemy.y;
        GameHarness.waitFor("the enemy to hurt the hero", () -> Game.hero.hp < heroHp);
        assertTrue("the enemy walked to the hero", enemy.x != startX || enemy.y != startY);

        int herbs = Game.getCount(2, 0), progress = Game.progress;
        int enemyHp = enemy.hp;
        GameHarness.waitFor("the hero to kill the enemy", () -> {
            GameHarness.press(GameHarness.FIRE);
            return !enemy.canCollide();
        });
        assertTrue(enemy.hp < enemyHp);
        GameHarness.waitFor("the kill's experience", () -> Game.progress > progress);
        GameHarness.waitFor("the enemy's herb to reach the bag", () -> Game.getCount(2, 0) > herbs);

        // an actor taken out of the world on a frame on which the depth sort skips its turn
        GameHarness.freeze();
        GameView.frameCount &= ~1;
        int total = AlchemyScene.actorTotal;
        Sprite3 npc = GameHarness.actor(5);
        assertTrue("an actor after it is drawn", AlchemyScene.actors[total - 1] != npc && AlchemyScene.actors[total - 1].canCollide());
        AlchemyScene.getInstance().removeActor(npc);
        assertEquals(total - 1, AlchemyScene.actorTotal);
        AlchemyScene.requestRedraw();
        AlchemyScene.getInstance().paint(Image.createImage(320, 240).getGraphics());
    }
}
