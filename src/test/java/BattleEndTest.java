import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemy comes on its own, the marines meet it and strike it down, the city takes the result. */
public class BattleEndTest {
    @Test(timeout = 120000)
    public void enemyApproachesAndFallsThenTheCityTakesTheSpoils() throws Exception {
        BattleCanvas city = Phone.newGame();
        city.armies[0].troops = new int[]{0, 0, 0, 0, 6};
        Phone.war(0, new int[]{10, 0, 0, 0, 10});
        Unit marines = city.playerUnits[4];
        Unit enemy = city.enemyUnits[4];
        assertEquals(6, enemy.hp);
        for (int i = 0; i < 60 && enemy.x == 14 * 16 && enemy.y == 9 * 16; i++) {
            Thread.sleep(50);
        }
        // one step an act, toward the first of the marines and the recruits
        assertEquals(16, Math.abs(enemy.x - 14 * 16) + Math.abs(enemy.y - 9 * 16));
        // it comes up to the marines confused down to the floor: its strength rounds to 0, and the
        // strikes still work
        for (int i = 0; i < 600 && Math.abs(enemy.x - marines.x) + Math.abs(enemy.y - marines.y) > 16; i++) {
            Thread.sleep(50);
        }
        enemy.morale = 1;
        Phone.fight(marines, enemy);
        assertFalse(city.inBattle);
        assertTrue(city.hasMessage);
        // the survivors go back to the barracks, the gold comes home with the spoils, and the
        // rival, whose strength outweighs them, rebuilds its parts
        assertEquals(20, city.actionCode);
        assertTrue(BattleCanvas.troops[4] > 0 && BattleCanvas.troops[4] <= 10);
        assertEquals(9000 + 1000 + 2000, BattleCanvas.treasury);
        assertEquals(6, city.armies[0].troops[0]);
        assertEquals(3, city.armies[0].troops[4]);
        assertEquals(30 - 18, city.armies[0].population);
        Phone.draw();
        Phone.press(Phone.FIRE);
        assertFalse(city.hasMessage);
        assertEquals(-1, city.actionCode);
    }
}
