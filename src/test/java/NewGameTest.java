import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game goes through the loading bar to the city map of /Screen.txt. */
public class NewGameTest {
    @Test
    public void chapterPanelLeadsToTheStartingCity() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        assertTrue(GameMidlet.mainMenu.inSubmenu);
        // no save: only chapter row 0 is open
        Phone.press(Phone.DOWN);
        assertEquals(0, GameMidlet.mainMenu.cursor);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.current() instanceof SplashCanvas);
        assertEquals(1, ((SplashCanvas) Phone.current()).stage);
        Phone.waitFor(BattleCanvas.class);
        BattleCanvas city = GameCanvas.game;
        assertEquals(10000, BattleCanvas.treasury);
        assertEquals(350, city.goods[0]);
        assertEquals(5, BattleCanvas.idlePeople);
        assertEquals(20, BattleCanvas.population);
        assertEquals(100, BattleCanvas.morale);
        assertEquals(0, BattleCanvas.counters[0]);
        assertEquals(0, BattleCanvas.counters[1]);
        // the village block under the cursor, anchored at its bottom-right cell
        assertEquals(-23, BattleCanvas.mapTiles[city.cursorX / 16 + city.cursorY * 3]);
        assertEquals(23, BattleCanvas.mapTiles[25 + 22 * 48]);
        assertEquals(1, BattleCanvas.buildingCounts[20]);
    }
}
