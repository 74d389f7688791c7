/*
 * Opens the help and about Forms from the main menu, sends each Form's menuCommand straight to
 * commandAction, and checks that the same main menu instance is current again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Help and about open a Form whose 返回 command brings back the main menu. */
public class HelpAboutTest {
    static void openAndReturn(int downs, String title) throws Exception {
        for (int i = 0; i < downs; i++) {
            Phone.press(Phone.DOWN);
            // Each step waits for the scroll, since a key pressed during it would be lost.
            Phone.waitMenuIdle();
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(Form.class);
        assertEquals(title, ((Form) Phone.current()).getTitle());
        GameCanvas.midlet.commandAction(GameCanvas.midlet.menuCommand, Phone.current());
        Phone.waitFor(GameCanvas.class);
        assertSame(GameMidlet.mainMenu, Phone.current());
    }

    @Test
    public void helpAndAboutFormsReturnToTheMenu() throws Exception {
        Phone.start();
        openAndReturn(2, "帮助");
        // The cursor is still on help after returning, so one more DOWN reaches about.
        openAndReturn(1, "关于");
    }
}
