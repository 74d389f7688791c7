import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The splash gives way to the main menu. */
public class StartTest {
    @Test
    public void splashLeadsToMainMenu() throws Exception {
        Phone.start();
        assertSame(GameMidlet.mainMenu, GameMidlet.display.getCurrent());
    }
}
