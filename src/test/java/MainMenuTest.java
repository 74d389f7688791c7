/*
 * Presses keys on the main menu and checks that the selection steps and wraps over five entries
 * and that keys are ignored while the strip scrolls. SOFT_RIGHT moves the selection back one, and
 * FIRE opens a submenu that SOFT_RIGHT closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu steps through its five entries with the strip's scroll animation. */
public class MainMenuTest {
    @Test
    public void entriesStepAndWrapWhileKeysWaitForTheScroll() throws Exception {
        Phone.start();
        // keyPressed is called directly with the code for RIGHT, so the second call lands while
        // inputEnabled is still false.
        GameMidlet.mainMenu.keyPressed(GameMidlet.mainMenu.getKeyCode(GameCanvas.RIGHT));
        assertEquals(1, GameCanvas.selected);
        assertFalse(GameCanvas.inputEnabled);
        // a key during the scroll is ignored
        GameMidlet.mainMenu.keyPressed(GameMidlet.mainMenu.getKeyCode(GameCanvas.RIGHT));
        assertEquals(1, GameCanvas.selected);
        Phone.waitMenuIdle();
        assertEquals(40, GameCanvas.scrollOffset);
        Phone.press(Phone.UP);
        Phone.waitMenuIdle();
        // UP then LEFT from 1 lands on 4, so each moves back one and wraps, and DOWN from 4 wraps
        // to 0.
        Phone.press(Phone.LEFT);
        Phone.waitMenuIdle();
        assertEquals(4, GameCanvas.selected);
        Phone.press(Phone.DOWN);
        Phone.waitMenuIdle();
        assertEquals(0, GameCanvas.selected);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenuIdle();
        assertEquals(4, GameCanvas.selected);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenuIdle();
        Phone.press(Phone.RIGHT);
        Phone.waitMenuIdle();
        Phone.press(Phone.FIRE);
        assertTrue(GameMidlet.mainMenu.inSubmenu);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameMidlet.mainMenu.inSubmenu);
    }
}
