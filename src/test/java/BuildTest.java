/*
 * Uses the build menu on a new city with 100 idle people: a building whose prerequisite is missing
 * is refused, a woodcutter is blocked away from trees and placed beside them, and a town replaces
 * the village. Placing a building writes its id at its bottom-right cell and the negative id at
 * its top-left, as the mapTiles checks at index col + row * 48 show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 内政 > 建设 checks prerequisites, shows where a building can stand and places it. */
public class BuildTest {
    @Test
    public void woodcutterStandsOnlyBesideTreesAndTownReplacesVillage() throws Exception {
        BattleCanvas city = Phone.newGame();
        // Enough idle people that worker costs never block a build here.
        BattleCanvas.idlePeople = 100;

        // a trade market needs a market first
        Phone.chooseBuilding(4);
        assertEquals("请先建造集市", city.message);
        assertFalse(city.buildMode);
        Phone.press(Phone.SOFT_RIGHT, 3);

        Phone.chooseBuilding(5);
        assertTrue(city.buildMode);
        assertTrue(city.placementBlocked);
        Phone.moveTo(20, 30);
        assertTrue(city.placementBlocked);
        assertEquals("请建于树林旁", city.blockReason);
        Phone.moveTo(27, 10);
        assertFalse(city.placementBlocked);
        Phone.press(Phone.FIRE);
        assertEquals(8, BattleCanvas.mapTiles[29 + 12 * 48]);
        assertEquals(-8, BattleCanvas.mapTiles[27 + 10 * 48]);
        // The woodcutter takes 100 gold and 5 idle people.
        assertEquals(10000 - 100, BattleCanvas.treasury);
        assertEquals(95, BattleCanvas.idlePeople);
        Phone.press(Phone.SOFT_RIGHT, 5);

        // the town takes the village's place and base image
        Image village = city.baseImage;
        Phone.chooseBuilding(18);
        assertEquals(21, BattleCanvas.mapTiles[25 + 22 * 48]);
        assertEquals(-21, BattleCanvas.mapTiles[22 + 19 * 48]);
        assertEquals(1, BattleCanvas.buildingCounts[18]);
        assertEquals(0, BattleCanvas.buildingCounts[20]);
        // The town takes 800 gold and 30 people, and buildingCounts[20] drops to 0 as the village
        // goes.
        assertEquals(9900 - 800, BattleCanvas.treasury);
        assertEquals(95 - 30, BattleCanvas.idlePeople);
        assertNotSame(village, city.baseImage);
    }
}
