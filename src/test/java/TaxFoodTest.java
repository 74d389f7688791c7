import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 内政 > 税率 trades morale for tax, 散粮 trades food for morale. */
public class TaxFoodTest {
    @Test
    public void taxLowersMoraleAndFoodRaisesIt() throws Exception {
        BattleCanvas city = Phone.newGame();
        Phone.command(0, 1);
        Phone.press(Phone.RIGHT, 5);
        Phone.confirm();
        assertEquals(5, BattleCanvas.taxRate);
        assertEquals(95, BattleCanvas.morale);

        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        // steps of 10 food per head of the 20 people, up to what the store holds
        Phone.press(Phone.RIGHT, 2);
        assertEquals(200, city.amounts[0]);
        Phone.confirm();
        assertEquals(150, city.goods[0]);
        assertEquals(100, BattleCanvas.morale);
    }
}
