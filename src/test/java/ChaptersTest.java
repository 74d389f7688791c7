import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** After the first chapter, its win tells its own story, and its save continues. */
public class ChaptersTest {
    /** Every rival down: the message whose dismissal ends the chapter, then its story. */
    static SplashCanvas win(BattleCanvas city) throws Exception {
        BattleCanvas.counters[2] = 0;
        for (int i = 0; i < city.armies.length; i++) {
            city.armies[i].active = false;
        }
        city.actionCode = 30;
        city.hasMessage = true;
        Phone.press(Phone.FIRE);
        SplashCanvas story = EndingsTest.story();
        Phone.waitMenuIdle();
        return story;
    }

    static BattleCanvas chapter(int row) throws Exception {
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 3 && GameMidlet.mainMenu.cursor != row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(BattleCanvas.class);
        return GameCanvas.game;
    }

    @Test
    public void secondChapterWinsItsOwnStoryAndItsSaveContinues() throws Exception {
        win(Phone.newGame());
        assertEquals(10, new SaveManager().loadProgress());

        // the record keeps chapter 1's game; the second chapter is won without a save
        BattleCanvas city = chapter(1);
        assertEquals(1, city.nation);
        SplashCanvas story = win(city);
        assertEquals("你终于统一了中原", story.storyLines[1]);
        assertEquals(20, new SaveManager().loadProgress());
        assertEquals(2, GameMidlet.mainMenu.world);

        city = chapter(1);
        BattleCanvas.treasury = 4321;
        BattleCanvas.counters[1] = 6;
        BattleCanvas.counters[2] = 0;
        Phone.saveAndContinue();
        city = GameCanvas.game;
        assertEquals(1, city.nation);
        assertEquals(4, city.armies.length);
        assertTrue(city.armies[3].active);
        assertEquals(4321, BattleCanvas.treasury);
        assertEquals(6, BattleCanvas.counters[1]);
    }
}
