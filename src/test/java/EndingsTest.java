/*
 * Wins the first chapter by beating the only active rival, whose population is 1, and checks the
 * story splash, that the second world is open and that progress 10 is saved. It then starts the
 * second chapter from the menu and leaves morale at 0 for two months to reach the revolt story.
 * The story helper waits for the SplashCanvas and then for the menu, so the splash it captured can
 * still be checked after it closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The last rival's fall ends the chapter with its story; morale at 0 ends the reign. */
public class EndingsTest {
    static SplashCanvas story() throws Exception {
        Phone.waitFor(SplashCanvas.class);
        SplashCanvas story = (SplashCanvas) Phone.current();
        Phone.waitFor(GameCanvas.class);
        return story;
    }

    @Test
    public void unificationOpensTheNextChapterAndRevoltEndsTheGame() throws Exception {
        BattleCanvas city = Phone.newGame();
        // Two rivals are already down and the third has only 6 marines and population 1, so one
        // fight ends them all.
        city.armies[1].active = false;
        city.armies[2].active = false;
        city.armies[0].troops = new int[]{0, 0, 0, 0, 6};
        city.armies[0].population = 1;
        Phone.war(0, new int[]{0, 0, 0, 0, 10});
        Phone.fight(city.playerUnits[4], city.enemyUnits[4]);
        assertEquals(30, city.actionCode);
        assertFalse(city.armies[0].active);
        Phone.press(Phone.FIRE);
        SplashCanvas story = story();
        assertEquals(3, story.stage);
        assertEquals("你终于统一了晋国", story.storyLines[1]);
        assertEquals(1, GameMidlet.mainMenu.world);
        assertEquals(10, new SaveManager().loadProgress());

        Phone.waitMenuIdle();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameMidlet.mainMenu.cursor);
        Phone.press(Phone.FIRE);
        Phone.waitFor(BattleCanvas.class);
        city = GameCanvas.game;
        assertEquals(1, city.nation);
        // morale at 0 is warned of in March and ends the reign in April
        BattleCanvas.morale = 0;
        // With counters[1] at 1 the first nextMonth lands in the month that warns and the second
        // in the month that ends the reign.
        BattleCanvas.counters[1] = 1;
        Phone.nextMonth();
        for (int i = 0; i < 5 && city.hasMessage; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.nextMonth();
        assertTrue(city.hasMessage);
        assertEquals(55, city.actionCode);
        Phone.press(Phone.FIRE);
        story = story();
        assertEquals(4, story.stage);
        assertEquals(5, story.variant);
    }
}
