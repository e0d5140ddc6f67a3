/*
 * Saves a game from the system menu, goes back to the main menu, then reads, loads and clears the
 * save slot, driving the menus by key presses and comparing with snapshots kept in static fields.
 * startPlay starts one game and the tests run in name order: a_ changes many values, saves them
 * and records them, c_ overwrites the state with a new game in slot 2 and then loads slot 1 to
 * compare, and d_ clears slot 1 and starts again there. waitFor polls a condition every 20 ms for
 * up to 20 seconds and fails with the given text; untilPlay and toSlotList are built on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and loading: the system menu saves to the slot being played and goes
 * back to the main menu after its question; the slot shows stage and level, loads the game as
 * saved, and is cleared after its question.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /**
     * Snapshots taken by a_ right after saving and compared by c_ after loading; saved holds x, y,
     * direction, level, experience, hp, stamina, gold and learned skills in that order.
     */
    private static int[] saved;
    private static byte[] savedFlags, savedLevels;
    private static boolean[] savedEvents;
    private static short[][] savedSlots, savedEquipped;
    private static short[][][] savedBag;

    @BeforeClass
    public static void startPlay() throws Exception {
        GameDriver.boot();
        GameDriver.newGame();
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(20);
        }
    }

    private static void untilPlay() throws Exception {
        waitFor("play did not start", () -> Flags.getInstance() != null && GameWorld.state == 1
                && GameDriver.field(Flags.getInstance(), "screen") == GameWorld.getInstance());
    }

    /** From play: system menu, entry 4 (back to the main menu), yes; then entry 1, the slots. */
    private static void toSlotList() throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        // The second FIRE answers the question with its first choice; after the main menu appears,
        // three ticks pass before FIRE opens the slot list, as in the other tests.
        GameDriver.press(GameDriver.FIRE);
        waitFor("no main menu", () -> GameDriver.field(Flags.getInstance(), "screen") == SplashScreen2.getInstance());
        GameDriver.ticks(3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.menuState());
    }

    /**
     * Copies each row, because clone on a 2D array copies only the outer array and later changes
     * to the game's rows would otherwise show up in the snapshot.
     */
    private static short[][] copy(short[][] rows) {
        short[][] c = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            c[i] = rows[i].clone();
        }
        return c;
    }

    @Test
    public void a_systemMenuSavesToTheSlotAndAsksBeforeLeaving() throws Exception {
        // Every value below is moved away from its new-game default, so a load that left any of
        // them unchanged would not match the snapshot.
        GameSession.hero.setDirection((byte) 5);
        GameSession.levelUp(2);
        GameSession.addGold(234);
        GameSession.addExperience(17);
        GameSession.hero.hp = 40;
        GameSession.getInstance().consumeItem(9, 1, 2);
        GameSession.quickSlots[2] = new short[] {9, 1, 0};
        GameSession.levels[3] = 4;
        GameSession.learnedSkills = 8;
        GameData.flags[7] = 5;
        GameData.eventFlags[9] = true;
        // RIGHT_SOFT opens the system menu, world state 7, and two FIRE presses save; the text
        // panel confirms the save.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(7, GameWorld.state);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("存档成功!", new String((char[]) GameDriver.field(TextPanel.getInstance(), "text")));
        // The direction is written as the literal 5 set above.
        saved = new int[] {GameSession.hero.posX, GameSession.hero.posY, 5, GameSession.heroLevel, GameSession.experience,
            GameSession.hero.hp, GameSession.stamina, GameSession.gold, GameSession.learnedSkills};
        savedFlags = GameData.flags.clone();
        savedEvents = GameData.eventFlags.clone();
        savedLevels = GameSession.levels.clone();
        savedSlots = copy(GameSession.quickSlots);
        savedEquipped = copy(GameSession.equippedItems);
        savedBag = new short[GameSession.inventory.length][][];
        for (int i = 0; i < savedBag.length; i++) {
            savedBag[i] = copy(GameSession.inventory[i]);
        }
        // FIRE closes the notice, and entry 4 is then chosen with three DOWN presses.
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN); // the question: no keeps the game
        GameDriver.press(GameDriver.FIRE);
        // Answering no keeps the world screen in state 7, and RIGHT_SOFT goes back to play, state
        // 1.
        assertEquals(7, GameWorld.state);
        assertSame(GameWorld.getInstance(), GameDriver.field(Flags.getInstance(), "screen"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, GameWorld.state);
    }

    @Test
    public void b_usedSlotShowsStageAndLevelFromTheStore() throws Exception {
        // The cached row is zeroed so that the list must read it back from the store to show {1,
        // 1, 3}.
        GameData.saveData[0] = new short[3];
        toSlotList();
        assertArrayEquals(new short[] {1, 1, 3}, GameData.saveData[0]);
    }

    @Test
    public void c_loadPutsTheGameBackAsSaved() throws Exception {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // a new game in the empty slot 2 replaces the state
        GameDriver.playThroughOpening();
        // The new game's gold must differ from the saved value, so matching it after the load
        // shows the load restored it.
        assertNotEquals(saved[7], GameSession.gold);
        GameSession.getInstance().equipItem(GameSession.inventory[1][0]); // weapon 2 and its part
        // lastWeapon is 2 after equipping here and must be 1 after loading, so the load also
        // resets this hero field.
        assertEquals((byte) 2, GameDriver.field(GameSession.hero, "lastWeapon"));
        toSlotList();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // slot 1: load
        untilPlay();
        assertArrayEquals(saved, new int[] {GameSession.hero.posX, GameSession.hero.posY, GameSession.hero.direction,
            GameSession.heroLevel, GameSession.experience, GameSession.hero.hp, GameSession.stamina, GameSession.gold,
            GameSession.learnedSkills});
        assertEquals(1, GameData.levelIndex);
        assertArrayEquals(savedFlags, GameData.flags);
        assertArrayEquals(savedEvents, GameData.eventFlags);
        assertArrayEquals(savedLevels, GameSession.levels);
        assertArrayEquals(savedSlots, GameSession.quickSlots);
        assertArrayEquals(savedEquipped, GameSession.equippedItems);
        assertArrayEquals(savedBag, GameSession.inventory);
        assertEquals((byte) 1, GameDriver.field(GameSession.hero, "lastWeapon"));
    }

    @Test
    public void d_clearEmptiesTheSlotAfterItsQuestion() throws Exception {
        toSlotList();
        // FIRE opens slot 1, DOWN selects clear, and FIRE opens the question, which starts on no;
        // UP then selects yes.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // clear: the question opens on no
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        // The cached row is set to 1 and reloaded from the store, so reading 0 shows that the
        // stored slot was cleared and not just the copy in memory.
        GameData.saveData[0][0] = 1;
        GameData.getInstance().loadGame("yjlr_lv");
        assertEquals(0, GameData.saveData[0][0]);
        GameDriver.press(GameDriver.FIRE); // the empty slot starts a new game
        GameDriver.playThroughOpening();
        assertEquals(1, GameSession.heroLevel);
    }
}
