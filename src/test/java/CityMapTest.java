import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cursor walks the city map, FIRE opens a tile, and 拆除 takes a building down. */
public class CityMapTest {
    @Test
    public void cursorMovesViewFollowsAndABuildingComesDown() throws Exception {
        BattleCanvas city = Phone.newGame();
        int viewX = city.viewX;
        Phone.press(Phone.RIGHT, 3);
        assertEquals(352 + 48, city.cursorX);
        assertEquals(viewX, city.viewX);
        Phone.press(Phone.RIGHT, 5);
        assertEquals(city.cursorX + 32 - 176, city.viewX);

        // the village is no building that can be taken down
        Phone.moveTo(22, 19);
        Phone.press(Phone.FIRE);
        assertTrue(city.tileInfoOpen);
        assertFalse(city.canDismantle);
        Phone.press(Phone.FIRE);
        assertFalse(city.tileInfoOpen);

        // a market takes 10 workers; taking it down from its top-left cell clears all four
        // cells and gives the workers back
        BattleCanvas.idlePeople = 15;
        Phone.build(3, 10, 10);
        assertEquals(6, BattleCanvas.mapTiles[11 + 11 * 48]);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(city.buildMode);
        int idle = BattleCanvas.idlePeople;
        Phone.moveTo(10, 10);
        Phone.press(Phone.FIRE);
        assertTrue(city.canDismantle);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(0, BattleCanvas.mapTiles[10 + 10 * 48]);
        assertEquals(0, BattleCanvas.mapTiles[11 + 11 * 48]);
        assertEquals(0, BattleCanvas.buildingCounts[3]);
        assertEquals(idle + 10, BattleCanvas.idlePeople);
    }
}
