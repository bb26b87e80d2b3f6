import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Death: unactivated, the hero cannot fall; with the activation bought (set here by the test), it
 * falls, the revive is offered by SMS, and declined, an unsaved game starts over in stage 0.
 */
public class DeathTest {
    @Test
    public void theHeroFallsOnlyWhenActivatedAndThenStartsOver() throws Exception {
        GameHarness.newGame();
        Game.getInstance().consume(3, 0, Game.getCount(3, 0));
        Game.hero.hp = 1;
        Thread.sleep(4000);
        assertEquals("unactivated, the blows are undone", 1, Game.hero.hp);
        assertEquals(1, AlchemyScene.state);

        SmsShop.cooldowns[0] = -100;
        Game.addGold(500);
        GameHarness.waitFor("the hero to fall", () -> AlchemyScene.state == 3);
        GameHarness.waitFor("the revive offer", () -> {
            GameHarness.press(GameHarness.FIRE);
            return SmsShop.sending;
        });
        GameHarness.answerPrompt(GameHarness.RSK);
        GameHarness.waitFor("stage 0 again", () -> AlchemyScene.state == 0);
        GameHarness.waitFor("play", () -> AlchemyScene.state == 1);
        assertEquals(80, Game.hero.x);
        assertEquals(120, Game.hero.y);
        assertTrue(Game.hero.hp > 0);
        assertEquals("a new game's gold", 1000, Game.gold);
    }
}
