/*
 * Drives the battle menu with simulated key presses against a rival with no troops: it opens and
 * closes the unit panel, turns the marines through the facing dialog, opens two Forms and leaves
 * each, then confirms leaving the battle for the main menu. The form helper handles each Form
 * entry: FIRE opens it, the title is checked, and the exit command sent to the MIDlet must make
 * BattleCanvas current again before the next key is pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The battle menu's unit panel, facing change, forms and the way back to the menu. */
public class BattleMenuTest {
    static void form(String title) throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(Form.class);
        assertEquals(title, ((Form) Phone.current()).getTitle());
        // The exit command goes straight to commandAction instead of through a key, and waitFor
        // holds the test until BattleCanvas is current so later presses reach it.
        GameCanvas.midlet.commandAction(GameCanvas.midlet.exitCommand, Phone.current());
        Phone.waitFor(BattleCanvas.class);
    }

    @Test
    public void menuEntriesWork() throws Exception {
        BattleCanvas city = Phone.newGame();
        city.armies[0].troops = new int[5];
        Phone.war(0, new int[]{0, 0, 0, 0, 10});
        Unit marines = city.playerUnits[4];
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(city.showMenu);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(city.showUnitPanel);
        Phone.draw();
        Phone.press(Phone.FIRE);
        assertFalse(city.showUnitPanel);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(city.showFacingDialog);
        // Which answer the dialog starts on decides the result: one DOWN moves off it, so facing
        // ends at -1 if yes was selected first and at 1 otherwise.
        boolean right = city.yesSelected;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(right ? -1 : 1, marines.facing);
        assertTrue(marines.actionPoints <= 55);
        assertFalse(city.showMenu);

        Phone.press(Phone.SOFT_LEFT);
        // Three DOWN steps from the top of the menu reach the help entry, and each later DOWN
        // moves one entry on.
        Phone.press(Phone.DOWN, 3);
        form("帮助");
        Phone.press(Phone.DOWN);
        form("计谋说明");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(city.confirmExit);
        // RIGHT moves the exit confirmation to the choice that leaves, and FIRE then brings back
        // the main menu.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.class);
        assertSame(GameMidlet.mainMenu, Phone.current());
    }
}
