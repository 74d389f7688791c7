/*
 * Runs the diplomacy and trade commands through Phone.command and the deal helper. Before year 8
 * they are refused; after that a gift raises goodwill, an alliance sets a five-year treaty, a
 * fallen state is refused, and buying and selling need a market first. Trade amounts depend on the
 * treasury at the moment of the deal, so the expected values are worked out from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 外交 gifts, alliances and trade, with the year-8 and market rules. */
public class DiplomacyTradeTest {
    /** Picks row n of the list, raises the amount by steps and confirms the deal. */
    static void deal(int n, int steps) throws Exception {
        Phone.press(Phone.DOWN, n);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT, steps);
        Phone.confirm();
    }

    @Test
    public void giftsAlliancesAndTrade() throws Exception {
        BattleCanvas city = Phone.newGame();
        Phone.command(2, 0);
        assertEquals("战国8年后才可执行", city.message);
        Phone.press(Phone.SOFT_RIGHT, 2);

        // With counters[0] at 7 the same command is no longer refused.
        BattleCanvas.counters[0] = 7;
        city.armies[0].goodwill = 50;
        Phone.command(2, 0);
        deal(0, 1);
        // One step of gift costs 1000 gold and raises goodwill from 50 to 100.
        assertEquals(100, city.armies[0].goodwill);
        assertEquals(9000, BattleCanvas.treasury);
        Phone.press(Phone.SOFT_RIGHT, 2);

        Phone.command(2, 1);
        deal(1, 0);
        assertEquals(5, city.armies[1].treatyYears);
        assertEquals(71, city.actionCode);
        assertTrue(city.hasMessage);
        Phone.press(Phone.FIRE);
        assertFalse(city.hasMessage);

        city.armies[2].active = false;
        Phone.command(2, 0);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("韩国已经灭亡", city.message);
        assertFalse(city.inSubPanel);
        Phone.press(Phone.SOFT_RIGHT, 3);

        Phone.command(2, 3);
        assertEquals("请先建集市", city.message);
        Phone.press(Phone.SOFT_RIGHT, 2);
        BattleCanvas.idlePeople = 15;
        Phone.build(3, 10, 10);
        Phone.press(Phone.SOFT_RIGHT);
        int gold = BattleCanvas.treasury;

        Phone.command(2, 3);
        deal(1, 1);
        // One RIGHT step buys a tenth of what the gold pays for at 30 each, plus one: with 6000
        // gold that is 6000 / 300 + 1 = 21 goods.
        int bought = gold / (30 * 10) + 1;
        assertEquals(bought, city.goods[1]);
        assertEquals(gold - bought * 30, BattleCanvas.treasury);
        Phone.press(Phone.SOFT_RIGHT, 2);

        Phone.command(2, 4);
        deal(1, 1);
        // One step of selling takes a tenth of the stock plus one at 10 gold each, so 21 goods
        // sell 21 / 10 + 1 = 3 for 30 gold.
        int sold = bought / 10 + 1;
        assertEquals(bought - sold, city.goods[1]);
        assertEquals(gold - bought * 30 + sold * 10, BattleCanvas.treasury);
    }
}
