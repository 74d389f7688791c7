/*
 * Changes many parts of a new game's state, saves, continues, and checks that the new BattleCanvas
 * instance brings each value back. Most of the values sit in static fields of BattleCanvas, so
 * they are read again after the reload, while goods, armies, warningLines and actionCode are read
 * from the new instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Continue brings back the saved city as it was. */
public class ContinueTest {
    @Test
    public void savedCityComesBack() throws Exception {
        BattleCanvas city = Phone.newGame();
        Phone.build(0, 10, 10);
        Phone.press(Phone.SOFT_RIGHT);
        BattleCanvas.counters[0] = 3;
        BattleCanvas.counters[1] = 5;
        // With counters[2] at 0 no month ends before the save, so nothing changes the values set
        // here.
        BattleCanvas.counters[2] = 0;
        BattleCanvas.taxRate = 20;
        BattleCanvas.morale = 70;
        BattleCanvas.troops[1] = 12;
        city.goods[3] = 77;
        city.armies[1].goodwill = 33;
        city.armies[1].treatyYears = 4;
        city.armies[1].troops[2] = 321;
        city.armies[2].active = false;
        city.warningLines[3] = 10;
        int population = city.armies[0].population;
        int treasury = BattleCanvas.treasury;

        Phone.saveAndContinue();

        BattleCanvas back = GameCanvas.game;
        assertNotSame(city, back);
        assertEquals(3, BattleCanvas.mapTiles[10 + 10 * 48]);
        // -23 marks the starting village's top-left cell, which has to come back alongside the
        // building placed at (10, 10).
        assertEquals(-23, BattleCanvas.mapTiles[22 + 19 * 48]);
        assertEquals(1, BattleCanvas.buildingCounts[0]);
        assertEquals(3, BattleCanvas.counters[0]);
        assertEquals(5, BattleCanvas.counters[1]);
        assertEquals(20, BattleCanvas.taxRate);
        assertEquals(70, BattleCanvas.morale);
        assertEquals(treasury, BattleCanvas.treasury);
        // Idle people come back as 3, the new game's 5 less the 2 that the building placed at (10,
        // 10) took.
        assertEquals(3, BattleCanvas.idlePeople);
        assertEquals(12, BattleCanvas.troops[1]);
        assertEquals(77, back.goods[3]);
        // goods[0] is never changed here and comes back at the new-game value of 350.
        assertEquals(350, back.goods[0]);
        assertEquals(33, back.armies[1].goodwill);
        assertEquals(4, back.armies[1].treatyYears);
        assertEquals(321, back.armies[1].troops[2]);
        assertEquals(population, back.armies[0].population);
        assertFalse(back.armies[2].active);
        assertEquals(10, back.warningLines[3]);
        // A reloaded game has no pending action, so actionCode is -1.
        assertEquals(-1, back.actionCode);
    }
}
