/*
 * Starts the MIDlet, moves the main menu one entry left and fires it, checks for the stage 9
 * splash, then polls MIDletBridge for up to five seconds until the MIDlet is no longer the current
 * one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit entry shows the thank-you text, then the MIDlet is destroyed. */
public class ExitTest {
    @Test
    public void exitThanksThenDestroys() throws Exception {
        Phone.start();
        assertSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.LEFT);
        // Waits for the menu scroll to finish, since keys pressed during it are ignored.
        Phone.waitMenuIdle();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.current() instanceof SplashCanvas);
        assertEquals(9, ((SplashCanvas) Phone.current()).stage);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GameCanvas.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
