import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's Headless host inside the test JVM (record store in memory)
 * and presses keys on the displayed screen through the emulator's display, as the phone does.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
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

    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(60);
    }
}
