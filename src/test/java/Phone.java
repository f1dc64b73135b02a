/*
 * Boots the game once through MicroEmulator's headless entry point and gives the tests ways to
 * drive and inspect it. start blocks until the game's texts, canvas and match screen exist. press
 * sends keys to the canvas. The other helpers read the current screen, or private fields of the
 * match screen, by reflection. Every wait polls every 20 ms and ends either with its condition
 * true or with an AssertionError.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's headless mode, as the phone does, and
 * presses its keys.
 */
final class Phone {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * Guarded by the class lock of start, so repeated or concurrent calls launch the emulator at
     * most once.
     */
    private static boolean started = false;

    static synchronized void start() {
        if(!started) {
            started = true;
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "BChallenge" });
        }
        // Runs on every call, so a test that calls start after the launch still waits until all
        // three fields are set.
        waitFor(() -> Strings.texts != null && MenuController.canvas != null && MenuController.matchScreen != null, 20000);
    }

    static void press(int... keys) {
        for(int key : keys) {
            // Each key is released straight after it is pressed, so no key stays held between
            // calls.
            MenuController.canvas.keyPressed(key);
            MenuController.canvas.keyReleased(key);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean()) {
            // Checked only after the condition fails, so a condition that is already true returns
            // at once even with a zero timeout.
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Object screen() {
        return MenuController.canvas.currentScreen;
    }

    // A private field of the game, read as the screen shows it.
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch(ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int command() {
        return (Integer)field(MenuController.matchScreen, "command");
    }

    static Settings settings() {
        return (Settings)field(MenuController.matchScreen, "settings");
    }

    static void waitForCommand(int command, long millis) {
        // Needs both state 1 and the given command, and reads the private command field again on
        // each poll.
        waitFor(() -> MenuController.matchScreen.state == 1 && command() == command, millis);
    }
}
