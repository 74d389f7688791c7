/*
 * Opens 外交 > 战争 against rival 1 and checks that an empty assignment and short food are refused.
 * With enough food, the chosen troops and gold leave the city and stand as units on the battle
 * map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 外交 > 战争 sends the chosen troops and gold against a rival on a battle map. */
public class WarTest {
    @Test
    public void warPanelSendsTroopsToTheBattleMap() throws Exception {
        BattleCanvas city = Phone.newGame();
        BattleCanvas.counters[0] = 7;
        BattleCanvas.troops[0] = 20;
        BattleCanvas.troops[1] = 10;
        Phone.command(2, 2);
        // One DOWN selects rival 1, which later shows as enemyArmyIndex.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(city.inSubPanel);

        Phone.confirm();
        assertEquals("您还没有指派兵力", city.message);
        // One RIGHT on the recruit row, the archer row and the gold row assigns 3 recruits, 2
        // archers and 1000 gold.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.RIGHT);
        assertEquals(3, city.amounts[0]);
        assertEquals(2, city.amounts[1]);
        assertEquals(1000, city.amounts[5]);
        // Five troops need 50 food, since 350 falls to 300 below, so 40 is short.
        city.goods[0] = 40;
        Phone.confirm();
        assertEquals("军粮不足", city.message);
        assertFalse(city.inBattle);

        // a refused deal clears the amounts
        city.goods[0] = 350;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.RIGHT);
        Phone.confirm();
        assertTrue(city.inBattle);
        assertTrue(city.playerAttacks);
        assertEquals(1, city.enemyArmyIndex);
        // What was sent leaves the city: 20 - 3 = 17 recruits, 10 - 2 = 8 archers and 10000 - 1000
        // = 9000 gold.
        assertEquals(17, BattleCanvas.troops[0]);
        assertEquals(8, BattleCanvas.troops[1]);
        assertEquals(300, city.goods[0]);
        assertEquals(9000, BattleCanvas.treasury);
        // Each unit's hp equals the number of troops it carries, and slot 2 stays empty.
        assertEquals(3, city.playerUnits[0].hp);
        assertEquals(0, city.playerUnits[0].x);
        assertEquals(112, city.playerUnits[0].y);
        assertEquals(2, city.playerUnits[1].hp);
        assertFalse(city.playerUnits[2].alive);
        assertFalse(BattleCanvas.passable[16 / 16 + 96]);
        // Enemy unit 0 has 40 hp and the others 20, while rival 1's barracks count stays zero.
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 0 ? 40 : 20, city.enemyUnits[i].hp);
            assertEquals(0, city.armies[1].troops[i]);
        }
        // Paints the battle map, so a drawing fault fails the test.
        Phone.draw();
    }
}
