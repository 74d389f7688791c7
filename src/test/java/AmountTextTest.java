/*
 * Calls BattleCanvas's private formatCount through reflection on a new game and checks the text it
 * returns for amounts above, well above and just below 10000.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Amounts of 10000 and more show in 万 with two digits after the point. */
public class AmountTextTest {
    @Test
    public void tenThousandsKeepTheHundredsZero() throws Exception {
        BattleCanvas city = Phone.newGame();
        Method formatCount = BattleCanvas.class.getDeclaredMethod("formatCount", new Class[]{int.class});
        formatCount.setAccessible(true);
        // 10232 must come out as 1.02万, with the zero after the point kept rather than shortened
        // to 1.2万.
        assertEquals("1.02万", formatCount.invoke(city, new Object[]{new Integer(10232)}));
        assertEquals("12.34万", formatCount.invoke(city, new Object[]{new Integer(123456)}));
        assertEquals("9999", formatCount.invoke(city, new Object[]{new Integer(9999)}));
    }
}
