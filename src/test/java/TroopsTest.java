/*
 * Drives the 军事 commands through key presses and checks how people move between idle, recruits and
 * archers. It first checks that 征兵 is refused before a barracks exists, then builds four
 * buildings, recruits with one step, upgrades one step of recruits into archers for a goods cost,
 * and disbands one archer back. Each step reads the static counters on BattleCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** 军事 > 征兵, 升级 and 解散 move people between idle, recruits and the troop types. */
public class TroopsTest {
    /**
     * Confirms the open panel, then presses the right soft key, as each command below does before
     * the next one.
     */
    static void confirm() throws Exception {
        Phone.confirm();
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void recruitsBecomeArchersAndGoBack() throws Exception {
        BattleCanvas city = Phone.newGame();
        Phone.command(1, 0);
        assertEquals("请先建军营", city.message);
        assertFalse(city.panelOpen);
        Phone.press(Phone.SOFT_RIGHT, 2);

        BattleCanvas.idlePeople = 100;
        Phone.build(5, 27, 10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.build(9, 27, 10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.build(13, 10, 30);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.build(14, 14, 30);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(500, BattleCanvas.troopCaps[1]);
        // no month ends during the test, so no people are born in it
        BattleCanvas.counters[2] = 0;
        int idle = BattleCanvas.idlePeople;

        Phone.command(1, 0);
        Phone.press(Phone.RIGHT);
        confirm();
        // One step recruits a tenth of the idle people plus one; for example, 90 idle would give
        // 10 recruits.
        int recruits = idle / 10 + 1;
        assertEquals(recruits, BattleCanvas.troops[0]);
        assertEquals(idle - recruits, BattleCanvas.idlePeople);

        // Upgrading six recruits takes 6 of goods[5], so the store drops from 50 to 44.
        city.goods[5] = 50;
        Phone.command(1, 2);
        Phone.press(Phone.RIGHT);
        confirm();
        assertEquals(6, BattleCanvas.troops[1]);
        assertEquals(recruits - 6, BattleCanvas.troops[0]);
        assertEquals(44, city.goods[5]);

        // DOWN picks the archer row; one step disbands one archer into a recruit and gives one of
        // goods[5] back.
        Phone.command(1, 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        confirm();
        assertEquals(5, BattleCanvas.troops[1]);
        assertEquals(recruits - 5, BattleCanvas.troops[0]);
        assertEquals(45, city.goods[5]);
    }
}
