import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A rival threatens, arrives, and a lost defence costs the city people and buildings. */
public class DefenceTest {
    @Test
    public void threatArrivalAndALostDefence() throws Exception {
        BattleCanvas city = Phone.newGame();
        BattleCanvas.idlePeople = 15;
        Phone.build(0, 10, 10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.build(3, 12, 10);
        Phone.press(Phone.SOFT_RIGHT);
        BattleCanvas.population = 1000;
        BattleCanvas.troops[4] = 1;
        BattleCanvas.counters[0] = 7;
        BattleCanvas.counters[1] = 7;
        city.armies[2].goodwill = 0;

        // the food does not cover the people, and a rival threatens
        Phone.nextMonth();
        assertTrue(city.hasMessage);
        assertEquals(2, city.actionCode);
        for (int i = 0; i < 10 && city.hasMessage; i++) {
            Phone.press(Phone.FIRE);
        }
        assertFalse(city.hasMessage);

        // it arrives in the month the shortage is punished: the rest of that warning waits for
        // the battle
        Phone.nextMonth();
        assertTrue(city.hasMessage);
        assertEquals(12, city.actionCode);
        Phone.press(Phone.FIRE);
        assertTrue(city.inBattle);
        assertFalse(city.hasMessage);
        assertFalse(city.playerAttacks);
        assertEquals(1, city.playerUnits[4].hp);
        assertEquals(0, BattleCanvas.troops[4]);
        // a defending rival brings three fifths of each part
        assertEquals(30, city.enemyUnits[0].hp);
        assertEquals(20, city.armies[2].troops[0]);
        int treasury = BattleCanvas.treasury;

        // the marines march to meet the rival
        Phone.press(Phone.RIGHT, 8);
        // finishBattle clears inBattle first and busy last
        for (int i = 0; i < 600 && (city.inBattle || city.busy); i++) {
            Thread.sleep(100);
        }
        assertFalse(city.inBattle);
        assertEquals(42, city.actionCode);
        assertEquals(0, BattleCanvas.mapTiles[10 + 10 * 48]);
        assertEquals(0, BattleCanvas.mapTiles[13 + 11 * 48]);
        assertEquals(0, BattleCanvas.buildingCounts[0]);
        assertEquals(0, BattleCanvas.buildingCounts[3]);
        assertTrue(BattleCanvas.treasury < treasury - 2000);
        assertTrue(BattleCanvas.population < 1000);
        Phone.draw();
        Phone.press(Phone.FIRE);
        assertEquals(-1, city.actionCode);
        assertTrue(city.hasMessage);
        assertEquals(city.warnings[5].substring(city.charsPerLine), city.statusLine);
    }
}
