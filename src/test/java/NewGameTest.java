/*
 * Boots the game, opens the slot list (menu state 1) and starts a game from the first, empty slot,
 * then polls every 20 ms for up to 20 seconds until the world leaves state 0 and has its actors
 * array, and checks that stage 1 was loaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new game: an empty slot starts stage 1 and play begins. */
public class NewGameTest {
    @Test
    public void emptySlotLoadsTheStageIntoPlay() throws Exception {
        GameDriver.boot();
        GameDriver.ticks(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.untilMenuReady();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.menuState());
        GameDriver.press(GameDriver.FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (GameWorld.state == 0 || GameWorld.actors == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("play did not start, world state " + GameWorld.state);
            }
            Thread.sleep(20);
        }
        assertEquals(1, GameData.levelIndex);
    }
}
