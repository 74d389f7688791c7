/*
 * Starts a battle with ten of each player troop type against a rival with none, then walks the
 * marines through moving, aiming and switching units, checking the message that each refused
 * action sets. It then goes through the stratagem checks in order: cooldown, a unit with no
 * stratagem, too little gold carried, and a successful cast that takes 30 gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Units move by action points, aim, attack and cast stratagems on the battle map. */
public class BattleTest {
    @Test
    public void unitsMoveAimAndCast() throws Exception {
        BattleCanvas city = Phone.newGame();
        // a rival too weak to put a unit on the field
        city.armies[0].troops = new int[5];
        Phone.war(0, new int[]{10, 10, 10, 10, 10});
        assertTrue(city.inBattle);
        Unit marines = city.playerUnits[4];
        assertEquals(4, city.currentUnit);
        Phone.press(Phone.UP);
        assertEquals(8 * 16, marines.y);
        // less the cost of the terrain entered; the pool refills 5 a second
        int left = 200 - city.moveCosts[4][Math.abs(BattleCanvas.terrainTypes[8 * 16 + 2])];
        assertTrue(marines.actionPoints - left >= 0 && marines.actionPoints - left <= 5);
        // Up to eight more steps are tried, and the loop stops as soon as a message appears, which
        // must be the one for too few action points.
        for (int i = 0; i < 8 && city.message == null; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals("行动力不足", city.message);

        Phone.press(Phone.FIRE);
        assertTrue(city.selecting);
        Phone.press(Phone.FIRE);
        assertEquals("不能攻击自己", city.message);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("此处无敌人", city.message);
        assertEquals(1, marines.dx);
        Phone.press(Phone.SOFT_RIGHT);
        // Key code 57 is KEY_NUM9 in MIDP; after it the marines' aim direction dx is back to 0.
        Phone.press(57);
        assertEquals(0, marines.dx);

        // Key code 55 is KEY_NUM7 in MIDP; it moves the current unit on from 4 to 0, wrapping
        // around.
        Phone.press(55);
        assertEquals(0, city.currentUnit);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("计谋还未回复", city.message);
        // A cooldown of 200 counts as recovered, so the next press gets past that check and
        // reaches the next one.
        city.playerUnits[0].attackCooldown = 200;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("新兵没有计谋", city.message);
        Phone.press(55);
        Unit archers = city.playerUnits[1];
        archers.attackCooldown = 200;
        // 20 gold is less than the 30 this cast costs, which leads to the not-enough-gold message.
        BattleCanvas.treasury = 20;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("携带黄金不足", city.message);
        BattleCanvas.treasury = 1000;
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(city.moving);
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.RIGHT);
        assertEquals(3, city.cursorCol);
        Phone.press(Phone.FIRE);
        // After the cast the cooldown starts again near zero and the action pool drops, while
        // army[5] is the gold less the 30 spent.
        assertTrue(archers.attackCooldown <= 4);
        assertTrue(archers.actionPoints <= 105);
        assertEquals(1000 - 30, city.army[5]);
        Phone.draw();
    }
}
