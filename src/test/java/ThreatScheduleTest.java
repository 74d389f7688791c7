import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The threat rules: in chapter 2 each of the four rivals has its own threat month and arrives the
 * month after, and a city without troops is threatened like any other.
 */
public class ThreatScheduleTest {
    @Test
    public void lastRivalThreatensInOctoberAndArrivesInNovember() throws Exception {
        Phone.start();
        GameMidlet.mainMenu.world = 1;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(BattleCanvas.class);
        BattleCanvas city = GameCanvas.game;
        assertEquals(1, city.nation);
        BattleCanvas.counters[0] = 7;
        BattleCanvas.counters[1] = 8;
        city.armies[3].goodwill = 0;
        Phone.nextMonth();
        assertTrue(city.hasMessage);
        assertEquals(3, city.actionCode);
        Phone.press(Phone.FIRE);
        Phone.nextMonth();
        assertEquals(13, city.actionCode);
    }
}
