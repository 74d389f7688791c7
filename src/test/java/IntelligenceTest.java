/*
 * Opens the intelligence panels for the player's own country and two rivals, checking the scroll
 * limits and the refusal for a fallen state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 情报 shows the own country's 20 rows with scrolling and each rival's standing. */
public class IntelligenceTest {
    @Test
    public void ownCountryScrollsAndRivalsShow() throws Exception {
        BattleCanvas city = Phone.newGame();
        Phone.command(3, 0);
        assertTrue(city.panelOpen);
        Phone.draw();
        Phone.press(Phone.DOWN, 30);
        // Each row is fontHeight + 1 pixels high; after 30 DOWN presses the page stops at 21 rows
        // less 112 pixels, and one UP moves it back 16.
        int rows = city.fontHeight + 1;
        assertEquals(21 * rows - 112, city.currentPage);
        Phone.draw();
        Phone.press(Phone.UP);
        assertEquals(21 * rows - 128, city.currentPage);
        Phone.press(Phone.SOFT_RIGHT);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(city.panelOpen);
        assertEquals(1, city.selectedItem);
        Phone.draw();
        Phone.press(Phone.SOFT_RIGHT);

        // With that rival inactive its panel is refused and stays closed.
        city.armies[1].active = false;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("魏国已被灭国", city.message);
        assertFalse(city.panelOpen);
    }
}
