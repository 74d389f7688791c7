import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Taking a barracks down and placing a courtyard keep the capacities as updateCounts does. */
public class CapacityTest {
    @Test
    public void barracksDownLowersRecruitsAndCourtyardKeepsHousing() throws Exception {
        BattleCanvas city = Phone.newGame();
        // no month ends during the test, so updateCounts does not run on its own
        BattleCanvas.counters[2] = 0;

        // the courtyard adds its 20 to the village's 15
        Phone.build(1, 10, 10);
        Phone.press(Phone.SOFT_RIGHT);
        int placed = BattleCanvas.idleMax;
        city.updateCounts();
        assertEquals(35, BattleCanvas.idleMax);
        assertEquals(BattleCanvas.idleMax, placed);

        // the recruits over the new capacity go back to idle and leave the barracks
        Phone.build(13, 10, 30);
        Phone.press(Phone.SOFT_RIGHT);
        BattleCanvas.troops[0] = 6;
        BattleCanvas.counters[2] = 0;
        int idle = BattleCanvas.idlePeople;
        Phone.moveTo(10, 30);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(0, BattleCanvas.buildingCounts[13]);
        assertEquals(idle + 6, BattleCanvas.idlePeople);
        assertEquals(0, BattleCanvas.troops[0]);
    }
}
