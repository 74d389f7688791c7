import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A building chosen with the cursor at the map's right or bottom edge stands inside the map. */
public class MapEdgeTest {
    @Test
    public void placementStartsInsideTheMap() throws Exception {
        BattleCanvas city = Phone.newGame();
        BattleCanvas.idlePeople = 100;

        Phone.moveTo(47, 10);
        Phone.chooseBuilding(3);
        assertTrue(city.buildMode);
        assertEquals(46, city.cursorX / 16);
        Phone.press(Phone.FIRE);
        assertEquals(6, BattleCanvas.mapTiles[47 + 11 * 48]);
        assertEquals(-6, BattleCanvas.mapTiles[46 + 10 * 48]);
        assertEquals(0, BattleCanvas.mapTiles[(10 + 1) * 48]);
        Phone.press(Phone.SOFT_RIGHT);

        // a woodcutter at the bottom right corner: its 3x3 footprint stays on the 47 rows
        Phone.moveTo(47, 46);
        Phone.chooseBuilding(5);
        assertTrue(city.buildMode);
        assertEquals(45, city.cursorX / 16);
        assertEquals(44, city.cursorY / 16);
        Phone.press(Phone.UP);
        assertEquals(43, city.cursorY / 16);
    }
}
