/*
 * Drives a booted game through its main menu with simulated key presses and checks the cursor
 * wrap, the volume and about pages, and the two-step exit, reading internal fields through
 * GameDriver. openMenu boots the game once for all tests, and NAME_ASCENDING runs them in letter
 * order, so each test starts where the previous one left the menu. The cursor survives each page:
 * from 0, b_ moves it to 2, c_ to 4 and d_ to 5, and FIRE opens the state of that index. d_ stops
 * the midlet, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's cursor, its pages and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void openMenu() throws Exception {
        GameDriver.boot();
        GameDriver.ticks(3);
        GameDriver.press(GameDriver.FIRE);
        // b_ relies on the volume being 0 here: LEFT on its page must then keep it at 0.
        assertEquals(0, MidiPlayer.volume);
        GameDriver.untilMenuReady();
    }

    /**
     * menuCursor is held as a Byte, so it is unboxed and widened to int for assertEquals to
     * compare ints rather than a Byte with an Integer.
     */
    private static int cursor() throws Exception {
        return ((Byte) GameDriver.field(SplashScreen2.getInstance(), "menuCursor")).intValue();
    }

    @Test
    public void a_cursorWrapsAtBothEnds() throws Exception {
        assertEquals(0, cursor());
        GameDriver.press(GameDriver.UP);
        // UP from the first entry wraps to index 5 and DOWN from there wraps back to 0, so the
        // list's last index is 5.
        assertEquals(5, cursor());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, cursor());
    }

    @Test
    public void b_volumePageStaysWithinZeroToEight() throws Exception {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.menuState());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, MidiPlayer.volume);
        // Ten RIGHT presses from 0 would pass 8 without a cap, so the value of 8 checks the upper
        // clamp.
        for (int i = 0; i < 10; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(8, MidiPlayer.volume);
        // RIGHT_SOFT leaves the page but keeps the cursor on 2, which is where c_ continues.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.menuState());
    }

    @Test
    public void c_aboutPageScrollsWithinItsLinesAndGoesBack() throws Exception {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, GameDriver.menuState());
        GameDriver.press(GameDriver.UP);
        // field returns an Object, so the boxed 0 only matches if selection is an int; a byte
        // field would box to Byte and fail.
        assertEquals(0, GameDriver.field(SplashScreen2.getInstance(), "selection"));
        // Twelve DOWN presses overshoot, so the scroll index must stop at infoLines.length - 5;
        // this only holds while that bound is at most 12.
        for (int i = 0; i < 12; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(SplashScreen2.infoLines.length - 5, GameDriver.field(SplashScreen2.getInstance(), "selection"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.menuState());
    }

    @Test
    public void d_exitAsksTwiceThenDestroysTheMidlet() throws Exception {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameDriver.menuState());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.menuState());
        // The cursor is still on 5, so FIRE reopens the exit page, and LEFT_SOFT there sets the
        // static dialogMode on SplashScreen2 to 1.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(1, GameDriver.field(SplashScreen2.class, "dialogMode"));
        // keyPressed is called directly and the test then waits in real time: over half a second,
        // tickBase may grow by at most 2 and running must be false, showing that the update loop
        // stopped.
        int before = Flags.tickBase;
        Flags.getInstance().keyPressed(GameDriver.RIGHT_SOFT);
        Thread.sleep(500);
        assertTrue(Flags.tickBase <= before + 2);
        assertTrue((Boolean) GameDriver.field(Flags.getInstance(), "running") == Boolean.FALSE);
    }
}
