/*
 * Checks two rules without key input. The first equips a sword through Game.equipItem and checks
 * the stat, the single equipment slot and that the replaced item is in the bag. The second saves
 * and loads the global record holding SmsShop.cooldowns, then corrupts the stored record and loads
 * again.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Equipping and the purchase record, which the shop and the saves rest on. */
public class StateRulesTest {
    @Test
    public void equippingFillsTheOneEquipmentSlotAndBagsTheOldWeapon() throws Exception {
        GameHarness.newGame();
        Game game = Game.getInstance();
        short[] old = Game.itemSlots[0];
        int stat = Game.hero.stats[0][9] - 10; // less the iron sword's 10
        game.equipItem(ItemData.createItem(1, 1, 1));
        assertEquals("the wooden sword adds its own 5", stat + 5, Game.hero.stats[0][9]);
        assertEquals(1, Game.itemSlots.length);
        assertEquals(1, Game.itemSlots[0][0]);
        assertEquals(1, Game.itemSlots[0][1]);
        assertTrue("the old weapon goes to the bag", Game.getCount(old[0], old[1]) > 0);
    }

    @Test
    public void purchasesSurviveTheirRecordAndARecordThatFailsItsCheck() throws Exception {
        GameHarness.start();
        byte[] bought = new byte[SmsShop.cooldowns.length];
        bought[7] = -100;
        SmsShop.cooldowns = bought;
        assertTrue(GameLoader.saveGlobal());
        // Zeroing the array between save and load makes the equality prove that the load restored
        // it.
        SmsShop.cooldowns = new byte[bought.length];
        assertTrue(GameLoader.loadGlobal());
        assertArrayEquals(bought, SmsShop.cooldowns);

        RecordStore rs = RecordStore.openRecordStore("dpcq_s", true);
        byte[] broken = rs.getRecord(1);
        // XOR with 0x55 changes the first byte; loadGlobal's result is ignored, and cooldowns must
        // still hold the bought value.
        broken[0] ^= 0x55;
        rs.setRecord(1, broken, 0, broken.length);
        rs.closeRecordStore();
        GameLoader.loadGlobal();
        assertArrayEquals("a record that fails its check keeps what is held", bought, SmsShop.cooldowns);
    }
}
