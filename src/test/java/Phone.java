import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's Headless host inside the test JVM (record store in memory)
 * and presses keys on the displayed screen through the emulator's display, as the phone does.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start() throws Exception {
        Headless.main(new String[]{"--resizableDevice", "176", "208", "--appclassloader", "system", "GameMidlet"});
        waitFor(GameCanvas.class);
        waitMenuIdle();
    }

    public static Displayable current() {
        return GameMidlet.display == null ? null : GameMidlet.display.getCurrent();
    }

    public static void waitFor(Class screen) throws Exception {
        for (int i = 0; i < 400 && !screen.isInstance(current()); i++) {
            Thread.sleep(25);
        }
        if (!screen.isInstance(current())) {
            throw new AssertionError("expected " + screen.getName() + " but shows " + current());
        }
    }

    public static void waitMenuIdle() throws Exception {
        for (int i = 0; i < 400 && !GameCanvas.inputEnabled; i++) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, and waits until the display's event thread has handled it. */
    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        final boolean[] handled = {false};
        GameMidlet.display.callSerially(new Runnable() {
            public void run() {
                synchronized (handled) {
                    handled[0] = true;
                    handled.notify();
                }
            }
        });
        synchronized (handled) {
            if (!handled[0]) {
                handled.wait(2000);
            }
        }
        Thread.sleep(30);
    }

    /** Main menu entry 0, chapter row 0: waits until the city map stands. */
    public static BattleCanvas newGame() throws Exception {
        start();
        press(FIRE);
        press(FIRE);
        waitFor(BattleCanvas.class);
        return GameCanvas.game;
    }

    public static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Moves the city cursor with the arrow keys to the given cell. */
    public static void moveTo(int col, int row) throws Exception {
        BattleCanvas city = GameCanvas.game;
        for (int i = 0; i < 48 && city.cursorX / 16 != col; i++) {
            press(city.cursorX / 16 < col ? RIGHT : LEFT);
        }
        for (int i = 0; i < 48 && city.cursorY / 16 != row; i++) {
            press(city.cursorY / 16 < row ? DOWN : UP);
        }
    }

    /** Opens the command bar and the entry item of its menu (内政, 军事, 外交, 情报). */
    public static void command(int menu, int item) throws Exception {
        press(SOFT_RIGHT);
        press(DOWN, menu);
        press(FIRE);
        press(DOWN, item);
        press(FIRE);
    }

    /** Confirms the open panel: FIRE, 确定, FIRE. */
    public static void confirm() throws Exception {
        press(FIRE);
        press(LEFT);
        press(FIRE);
    }

    /** Walks 内政 > 建设 to building number n, then into placement. */
    public static void chooseBuilding(int n) throws Exception {
        command(0, 0);
        press(RIGHT, n);
        press(FIRE);
    }

    /** Places building n with its top-left cell at col, row. */
    public static void build(int n, int col, int row) throws Exception {
        chooseBuilding(n);
        moveTo(col, row);
        press(FIRE);
    }

    /** Pause menu: 保存游戏, then 返回主菜单 and 继续游戏: waits until the continued city stands. */
    public static void saveAndContinue() throws Exception {
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        press(SOFT_LEFT);
        press(DOWN, 2);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        waitFor(GameCanvas.class);
        waitMenuIdle();
        press(DOWN);
        waitMenuIdle();
        press(FIRE);
        waitFor(BattleCanvas.class);
    }

    /** Paints the shown canvas into an image, so a drawing fault fails the test. */
    public static void draw() {
        ((Canvas) current()).serviceRepaints();
        GameCanvas.game.paint(Image.createImage(176, 220).getGraphics());
    }

    /** Brings the end of the month near and waits until the month after it, or a notice. */
    public static void nextMonth() throws Exception {
        int month = BattleCanvas.counters[1];
        BattleCanvas.counters[2] = 19;
        for (int i = 0; i < 200 && BattleCanvas.counters[1] == month; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
    }

    /**
     * Year 8 with the given troops in the barracks and food for them: 外交 > 战争 against rival
     * n sends every troop and 1000 gold.
     */
    public static BattleCanvas war(int rival, int[] troops) throws Exception {
        BattleCanvas city = GameCanvas.game;
        BattleCanvas.counters[0] = 7;
        city.goods[0] = 1000;
        for (int i = 0; i < 5; i++) {
            BattleCanvas.troops[i] = troops[i];
        }
        command(2, 2);
        press(DOWN, rival);
        press(FIRE);
        for (int i = 0; i < 5; i++) {
            press(RIGHT, 11);
            press(DOWN);
        }
        press(RIGHT);
        confirm();
        return city;
    }

    /** Walks the unit to the enemy and strikes it until the battle ends. */
    public static void fight(Unit unit, Unit enemy) throws Exception {
        BattleCanvas city = GameCanvas.game;
        // finishBattle clears inBattle first and busy last
        for (int i = 0; i < 300 && (city.inBattle || city.busy); i++) {
            int dx = (enemy.x - unit.x) / 16;
            int dy = (enemy.y - unit.y) / 16;
            int toward = dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP;
            if (city.attacking || city.showMap || enemy.dead || !enemy.alive) {
                Thread.sleep(100);
            } else if (Math.abs(dx) + Math.abs(dy) == 1) {
                press(57);
                press(FIRE);
                press(toward);
                press(FIRE);
                press(SOFT_RIGHT);
            } else {
                press(toward);
                Thread.sleep(100);
            }
        }
    }
}
