import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The splash asks for sound, then hands over to the main menu. */
public class SplashTest {
    @Test
    public void leftSoftTurnsSoundOnAndTheMenuFollows() throws Exception {
        GameDriver.boot();
        GameDriver.ticks(3);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, MidiPlayer.volume);
        assertEquals(1, SplashScreen.step);
        GameDriver.untilMenuReady();
        assertEquals(-1, SplashScreen.step);
    }
}
