import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The pause menu saves the game, shows help and returns to the main menu. */
public class SaveTest {
    @Test
    public void pauseMenuSavesHelpsAndLeaves() throws Exception {
        BattleCanvas city = Phone.newGame();
        // no save yet: asking for the progress closes the store again, so it can be deleted
        assertEquals(0, new SaveManager().loadProgress());
        RecordStore.deleteRecordStore("temp");
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(city.dialogOpen);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(city.dialogOpen);
        RecordStore store = RecordStore.openRecordStore("temp", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(2540, record.length);
        assertEquals(BattleCanvas.mapTiles[25 + 22 * 48], record[2 + 25 + 22 * 48]);
        assertEquals(10000 & 0xFF, record[2361] & 0xFF);

        // the menu opens again on the entry last chosen
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Form.class);
        assertEquals("帮助", ((Form) Phone.current()).getTitle());
        GameCanvas.midlet.commandAction(GameCanvas.midlet.exitCommand, Phone.current());
        Phone.waitFor(BattleCanvas.class);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(city.confirmExit);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.class);
        assertSame(GameMidlet.mainMenu, Phone.current());
    }
}
