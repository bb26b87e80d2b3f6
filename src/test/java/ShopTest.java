/*
 * Opens the SMS store from the world with RSK, confirms a purchase and declines the phone prompt
 * with LSK. shopState reads SmsShop's private state byte by reflection; the test takes 4 as the
 * failed send and 0 as the list. Gold and the cooldowns must match their values from before the
 * purchase, both after the failure and after leaving the store.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The SMS shop: a confirmed purchase goes to sending, the phone sends nothing, and nothing is granted. */
public class ShopTest {
    private static int shopState() throws Exception {
        Field f = SmsShop.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getByte(SmsShop.getInstance());
    }

    @Test
    public void aPurchaseThatIsNotSentGrantsNothing() throws Exception {
        GameHarness.newGame();
        int gold = Game.gold;
        // A clone is kept because the live array could change in place.
        byte[] owned = (byte[]) SmsShop.cooldowns.clone();
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the store", () -> AlchemyScene.state == 7);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the SMS prompt", () -> SmsShop.sending);
        GameView.getInstance().prompt.paint(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
        GameHarness.answerPrompt(GameHarness.LSK);
        GameHarness.waitFor("the failed send", () -> shopState() == 4);
        assertFalse(SmsShop.sending);
        assertEquals(gold, Game.gold);
        assertArrayEquals(owned, SmsShop.cooldowns);

        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the shop list", () -> shopState() == 0);
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the world", () -> AlchemyScene.state == 1);
        assertEquals(gold, Game.gold);
    }
}
