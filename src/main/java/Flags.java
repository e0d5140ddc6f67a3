import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen 240x320 canvas and game loop. It shows one Screen at a time and keeps the key
 * model every screen reads: one bit per key (1 right, 2 left, 4 down, 8 up, 16 fire/5, 32/64/128/256
 * keys 1/3/7/9, 512 key 0, 1024 '*', 2048 '#', 4096/8192 left/right soft).
 */
public final class Flags extends Canvas implements Runnable {
    /** Milliseconds per tick; SplashScreen counts 40 units a tick. */
    private static final int TICK = 40;
    private static Flags instance;
    /** Keys held down now. */
    public static int keyBits;
    /** Keys pressed since the last tick, until the tick ends or a query consumes them. */
    public static int flagBits;
    /** The keys pressed in this tick, as they came in. */
    public static int inputMask;
    /** Raw code of the last key pressed, 0 once read. */
    public static int pressedKey;
    public static byte inputMode;
    /** Ticks since start. */
    public static int tickBase;
    /** Set while a stage loads; the in-game menu stays shut meanwhile. */
    public boolean busy;
    private int pendingBits;
    private Screen screen, nextScreen;
    private boolean running = true;

    private Flags() {
        setFullScreenMode(true);
    }

    public static Flags create() {
        instance = new Flags();
        instance.setScreen(SplashScreen.getInstance());
        return instance;
    }

    public static Flags getInstance() {
        return instance;
    }

    /** The screen is swapped at the start of the next tick: the old one released, the new one loaded. */
    public void setScreen(Screen next) {
        nextScreen = next;
    }

    /** Back to the menu from play: the menu's music, then the screen. */
    public void switchTo(Screen next) {
        MidiPlayer.restartTrack();
        MidiPlayer.setTrack((byte) 1);
        setScreen(next);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (nextScreen != null) {
                Screen next = nextScreen;
                nextScreen = null;
                if (screen != null) {
                    Screen left = screen;
                    screen = null;
                    left.release();
                }
                next.load();
                screen = next;
            }
            synchronized (this) {
                flagBits |= pendingBits;
                inputMask = pendingBits;
                pendingBits = 0;
            }
            screen.update();
            flagBits = 0;
            tickBase++;
            if (MidiPlayer.trackChanged) {
                MidiPlayer.trackChanged = false;
                MidiPlayer.playCurrent();
            }
            repaint();
            serviceRepaints();
            long wait = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        Screen shown = screen;
        if (shown != null) {
            shown.paint(g);
        }
    }

    private int bitOf(int keyCode) {
        switch (keyCode) {
        case -6:
            return 4096;
        case -7:
            return 8192;
        case KEY_NUM0:
            return 512;
        case KEY_NUM1:
            return 32;
        case KEY_NUM2:
            return 8;
        case KEY_NUM3:
            return 64;
        case KEY_NUM4:
            return 2;
        case KEY_NUM5:
            return 16;
        case KEY_NUM6:
            return 1;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 4;
        case KEY_NUM9:
            return 256;
        case KEY_STAR:
            return 1024;
        case KEY_POUND:
            return 2048;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case UP:
            return 8;
        case DOWN:
            return 4;
        case LEFT:
            return 2;
        case RIGHT:
            return 1;
        case FIRE:
            return 16;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = bitOf(keyCode);
        pendingBits |= bit;
        keyBits |= bit;
        pressedKey = keyCode;
    }

    protected synchronized void keyReleased(int keyCode) {
        keyBits &= ~bitOf(keyCode);
    }

    /** True when a key of the mask was pressed in this tick. */
    public static boolean isJustPressed(int mask) {
        return (flagBits & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return isJustPressed(mask);
    }

    public static boolean isSet(int mask) {
        return isJustPressed(mask);
    }

    /** Like isJustPressed, but the press is used up: later queries in this tick do not see it. */
    public static boolean isPressed(int mask) {
        boolean pressed = isJustPressed(mask);
        flagBits &= ~mask;
        return pressed;
    }

    public static boolean isHeld(int mask) {
        return (keyBits & mask) != 0;
    }

    /** Uses up the press of the key at index i of KeyState.keyValues; -1 clears nothing. */
    public void clearFlag(int index) {
        if (index >= 0) {
            flagBits &= ~KeyState.keyValues[index << 1];
        }
    }

    /** Forgets every press and held key. */
    public synchronized void reset() {
        flagBits = keyBits = inputMask = pendingBits = pressedKey = 0;
    }

    public static void setBusy(boolean loading) {
        instance.busy = loading;
    }

    public void platformRequest(String url) {
        try {
            Midlet.midletInstance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public void quit() {
        running = false;
        MidiPlayer.volume = 0;
        MidiPlayer.playCurrent();
        Midlet.midletInstance.destroyApp(true);
    }
}
