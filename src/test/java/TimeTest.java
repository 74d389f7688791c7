import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Months pass, people and taxes grow, upkeep is checked and warned of, rivals grow. */
public class TimeTest {
    @Test
    public void monthsPassWithUpkeepWarningsAndYearlyGrowth() throws Exception {
        BattleCanvas city = Phone.newGame();
        BattleCanvas.taxRate = 10;
        Phone.nextMonth();
        assertEquals(1, BattleCanvas.counters[1]);
        assertEquals(10, BattleCanvas.idlePeople);
        assertEquals(25, BattleCanvas.population);
        assertEquals(10000 + 25 * 10 * 100 / 10000, BattleCanvas.treasury);

        // the army eats 5 food a head in December; short of it, the warning shows line by line
        BattleCanvas.taxRate = 0;
        BattleCanvas.troops[0] = 100;
        city.goods[0] = 10;
        BattleCanvas.counters[1] = 10;
        Phone.nextMonth();
        assertTrue(city.hasMessage);
        assertEquals(city.warnings[0].substring(0, city.charsPerLine), city.statusLine);
        Phone.press(Phone.FIRE);
        assertEquals(city.warnings[0].substring(city.charsPerLine), city.statusLine);
        Phone.press(Phone.FIRE);
        assertFalse(city.hasMessage);
        assertEquals(10, city.warningLines[1]);

        // still short in January: the army riots
        int population = city.armies[0].population;
        int gold = BattleCanvas.treasury;
        Phone.nextMonth();
        assertEquals(1, BattleCanvas.counters[0]);
        assertEquals(0, BattleCanvas.counters[1]);
        assertTrue(city.armies[0].population > population);
        assertEquals(90, BattleCanvas.morale);
        assertEquals(gold - 1000, BattleCanvas.treasury);
        assertEquals(city.warnings[1], city.statusLine);
    }
}
