import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in this JVM through MicroEmulator's headless start (once per JVM: each
 * test class runs in a fork of its own) and drives it with keys through Flags.
 */
public final class GameDriver {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4',
            RIGHT = '6', FIRE = '5';

    private GameDriver() {
    }

    public static void boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Midlet"});
        long end = System.currentTimeMillis() + 10000;
        while (Flags.getInstance() == null || Flags.tickBase < 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop did not start");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the loop has run n more ticks; fails when it has stopped (an exception). */
    public static void ticks(int n) throws InterruptedException {
        int target = Flags.tickBase + n;
        long end = System.currentTimeMillis() + 10000;
        while (Flags.tickBase < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(5);
        }
    }

    /** Presses and releases a key, then lets the loop see it. */
    public static void press(int keyCode) throws InterruptedException {
        Flags.getInstance().keyPressed(keyCode);
        ticks(2);
        Flags.getInstance().keyReleased(keyCode);
        ticks(1);
    }

    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** Waits for the main menu to take input: its opening animation has ended. */
    public static void untilMenuReady() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (((Integer) field(SplashScreen2.class, "menuReveal")).intValue() < 15) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the main menu did not open");
            }
            Thread.sleep(20);
        }
    }

    /**
     * From a fresh boot: sound off, entry 1, the empty slot 1; waits until the stage is loaded
     * (its opening event plays in world state 6), then fires through the opening until play starts.
     */
    public static void newGame() throws Exception {
        startNewGame();
        playThroughOpening();
    }

    /** Fires through a new game's opening event (world state 6) until play starts. */
    public static void playThroughOpening() throws Exception {
        until(6);
        for (int i = 0; i < 10 && GameWorld.state == 6; i++) {
            press(FIRE);
        }
        until(1);
    }

    /** From a fresh boot to the stage's opening event (world state 6). */
    public static void startNewGame() throws Exception {
        ticks(3);
        press(FIRE);
        untilMenuReady();
        press(FIRE);
        press(FIRE);
        until(6);
    }

    /** Waits until the world is in the state with a stage loaded. */
    public static void until(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameWorld.state != state || GameWorld.actors == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("world state " + GameWorld.state + ", not " + state);
            }
            Thread.sleep(20);
        }
    }

    public static int menuState() throws Exception {
        return ((Byte) field(SplashScreen2.getInstance(), "state")).intValue();
    }
}
