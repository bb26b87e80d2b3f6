import static org.junit.Assert.*;

import org.junit.Test;

/** The shop that a script opens: after his talk the stage 0 elder's shop covers the world, sells for gold, refuses a total past the gold, and its SMS offer for gold grants nothing. */
public class ElderShopTest {
    @Test
    public void theEldersShopSellsForGold() throws Exception {
        GameHarness.newGame();
        GameHarness.stepUpTo(GameHarness.actor(5));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.fireUntil("the shop after the talk", () -> AlchemyScene.showingShop);
        GameHarness.waitFor("the shop drawn over the world",
                () -> GameHarness.count(GameHarness.paintMenuFrame(), 0x3050A0) > 320 * 240 / 2);
        int gold = Game.gold;
        int herbs = Game.getCount(2, 0);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the purchase", () -> AlchemyScene.awaitingInput);
        assertEquals("two herbs at 10 x 20 gold", gold - 400, Game.gold);
        assertEquals(herbs + 2, Game.getCount(2, 0));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the refusal of 100 herbs", () -> AlchemyScene.awaitingInput);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.answerPrompt(GameHarness.LSK);
        GameHarness.waitFor("the failed send", () -> !SmsShop.sending);
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the shop again", () -> !AlchemyScene.showingPopup);
        assertEquals("nothing granted", gold - 400, Game.gold);
        assertEquals(herbs + 2, Game.getCount(2, 0));

        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the world", () -> !AlchemyScene.showingShop && AlchemyScene.state == 1);

        // A script's countdown before a shop lasts as long the second time it runs.
        GameScreen screen = GameScreen.getInstance();
        int[] ticks = new int[2];
        for (int run = 0; run < 2; run++) {
            screen.startCountdown(0, 0);
            while (screen.updateCountdown()) {
                ticks[run]++;
            }
        }
        AlchemyScene.showingCountdown = false;
        assertEquals(ticks[0], ticks[1]);
    }
}
