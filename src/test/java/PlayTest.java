/*
 * Plays stage 1 of a new game in real time through GameDriver key presses and ticks, reading and
 * at times writing the game's static state directly. One game is started in startStage and the
 * tests run in name order, and later tests build on earlier ones: b_ hunts actors of kind 7, c_
 * puts kinds 7 and 8 to sleep for the rest of the run and re-arms the zone event f_ needs, fb_
 * kills the boss f_ woke, and g_ ends the game. hold, walkTo, nearestEnemy and boss move the hero
 * and find targets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1: walking, combat, quick slots, the chests, defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startStage() throws Exception {
        GameDriver.boot();
        GameDriver.newGame();
    }

    /**
     * Keeps a key down for the given number of ticks, releases it and runs two more ticks, so the
     * caller's next reading already follows the release.
     */
    static void hold(int key, int ticks) throws InterruptedException {
        Flags.getInstance().keyPressed(key);
        GameDriver.ticks(ticks);
        Flags.getInstance().keyReleased(key);
        GameDriver.ticks(2);
    }

    /**
     * Scans every actor of kind 7 and keeps the one with the smallest distanceTo from the hero; on
     * a tie the first one found stays, and with no such actor it returns null.
     */
    static Hero nearestEnemy() {
        Hero best = null;
        for (int i = 0; i < GameWorld.actorCount; i++) {
            if (GameWorld.actors[i].kind == 7
                    && (best == null || GameSession.hero.distanceTo((Hero) GameWorld.actors[i]) < GameSession.hero.distanceTo(best))) {
                best = (Hero) GameWorld.actors[i];
            }
        }
        return best;
    }

    /**
     * Every iteration reassigns boss, so the last actor of kind 8 in the array is returned, or
     * null if there is none.
     */
    static Hero boss() {
        Hero boss = null;
        for (int i = 0; i < GameWorld.actorCount; i++) {
            boss = GameWorld.actors[i].kind == 8 ? (Hero) GameWorld.actors[i] : boss;
        }
        return boss;
    }

    @Test
    public void a_wallStopsTheWalkAndTheCameraFollows() throws Exception {
        assertTrue(GameSession.hero.getStat((byte) 7) > 0);
        // A new game starts the hero at full health, with hp equal to stat 7; the helpers use stat
        // 7 as the refill value.
        assertEquals(GameSession.hero.getStat((byte) 7), GameSession.hero.hp);
        // Twenty ticks to the left stop at x 16 however long the key is held, which shows a wall;
        // forty ticks down then carry the hero past y 180 and scroll the camera.
        hold(GameDriver.LEFT, 20);
        assertEquals(16, GameSession.hero.posX);
        hold(GameDriver.DOWN, 40);
        assertTrue(GameSession.hero.posY > 180);
        assertTrue(GameWorld.cameraY > 0);
    }

    @Test
    public void b_attacksKillAnEnemyThatPaysExperienceAndDrops() throws Exception {
        int enemies = 0;
        for (int i = 0; i < GameWorld.actorCount; i++) {
            enemies += GameWorld.actors[i].kind == 7 ? 1 : 0;
        }
        int before = enemies;
        int potions = GameSession.getItemCount(9, 1);
        // historyTail is the index where the next history line will be written; it is recorded so
        // that only the lines added during the hunt are read afterwards.
        int history = ((Byte) GameDriver.field(GameWorld.getInstance(), "historyTail")).intValue();
        long end = System.currentTimeMillis() + 60000;
        boolean comboSeen = false;
        while (enemies == before) {
            assertTrue("no enemy was killed", System.currentTimeMillis() < end);
            // State 6 is left by pressing FIRE, as walkTo does, so that movement keys reach the
            // hero again.
            while (GameWorld.state == 6) {
                GameDriver.press(GameDriver.FIRE);
            }
            // hp is refilled before every step so the hero cannot die during the hunt; this does
            // not stop the automatic potion, which the count below allows for.
            GameSession.hero.hp = GameSession.hero.getStat((byte) 7);
            Hero e = nearestEnemy();
            int dx = e.posX - GameSession.hero.posX, dy = e.posY - GameSession.hero.posY;
            // The axis with the larger gap is chosen, and a tie goes to the vertical one: dx 10,
            // dy -10 gives UP.
            int toward = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP);
            // Farther than 30 in x plus y the hero walks for three ticks; closer, it turns toward
            // the enemy, attacks and waits eight ticks for the hit before reading comboCount.
            if (Math.abs(dx) + Math.abs(dy) > 30) {
                hold(toward, 3);
            } else {
                GameDriver.press(toward);
                GameDriver.press(GameDriver.FIRE);
                GameDriver.ticks(8);
                comboSeen |= ((Integer) GameDriver.field(GameWorld.getInstance(), "comboCount")).intValue() > 0;
            }
            enemies = 0;
            for (int i = 0; i < GameWorld.actorCount; i++) {
                enemies += GameWorld.actors[i].kind == 7 ? 1 : 0;
            }
        }
        assertTrue(comboSeen);
        // Experience is level 1 * 5 / 2 times the row's factor: 2 for the first kind, 3 for the
        // second; one swing may kill both. Drop group 0 always gives a potion, with a line
        // {4, 9, 1, 1} in the history box; a potion used by itself below 30 % hp on the way leaves
        // a line {2}.
        int killed = before - enemies;
        // With level 1 the base is 1 * 5 / 2 = 2, so one kill pays 4 or 6 and a double kill pays 4
        // + 6 = 10.
        assertTrue(killed == 2 ? GameSession.experience == 10 : GameSession.experience == 4 || GameSession.experience == 6);
        // hp is refilled before the extra tick so that the automatic potion cannot take a potion
        // while the drops are being counted.
        GameSession.hero.hp = GameSession.hero.getStat((byte) 7);
        GameDriver.ticks(1);
        int count = GameSession.getItemCount(9, 1);
        int tail = ((Byte) GameDriver.field(GameWorld.getInstance(), "historyTail")).intValue();
        short[][] entries = (short[][]) GameDriver.field(GameWorld.getInstance(), "historyEntries");
        int dropped = 0, used = 0;
        // The history is a ring, so the index wraps modulo its length: with 8 entries, going from
        // 6 to a tail of 1 reads 6, 7 and 0.
        for (int i = history; i != tail; i = (i + 1) % entries.length) {
            dropped += entries[i][0] == 4 && entries[i][1] == 9 && entries[i][2] == 1 ? 1 : 0;
            used += entries[i][0] == 2 ? 1 : 0;
        }
        assertEquals(killed, dropped);
        // Each kill adds exactly one potion and each automatic use removes one, so the count must
        // equal the starting count plus kills minus uses.
        assertEquals(potions + killed - used, count);
    }

    /**
     * Walks along x, then along y, to within a step of the point (enemy hits may push); a zone's
     * text on the way is closed.
     */
    static void walkTo(int x, int y) throws InterruptedException {
        // Up to 200 one-tick steps per axis, stopping within 4 of the target; hp is refilled at
        // each step and any open state 6 is closed first.
        for (int n = 0; n < 200 && Math.abs(GameSession.hero.posX - x) >= 4; n++) {
            while (GameWorld.state == 6) {
                GameDriver.press(GameDriver.FIRE);
            }
            GameSession.hero.hp = GameSession.hero.getStat((byte) 7);
            hold(GameSession.hero.posX < x ? GameDriver.RIGHT : GameDriver.LEFT, 1);
        }
        for (int n = 0; n < 200 && Math.abs(GameSession.hero.posY - y) >= 4; n++) {
            while (GameWorld.state == 6) {
                GameDriver.press(GameDriver.FIRE);
            }
            GameSession.hero.hp = GameSession.hero.getStat((byte) 7);
            hold(GameSession.hero.posY < y ? GameDriver.DOWN : GameDriver.UP, 1);
        }
    }

    @Test
    public void c_quickSlotPotionHealsAndCoolsDown() throws Exception {
        // From here on the enemies sleep: their hits and drops would disturb the counts. The chase
        // may have led through the boss's zone; its event is re-armed for f_.
        for (int i = 0; i < GameWorld.actorCount; i++) {
            if (GameWorld.actors[i].kind == 7 || GameWorld.actors[i].kind == 8) {
                ((Hero) GameWorld.actors[i]).active = 0;
            }
        }
        GameData.flags[12] = 0;
        int potions = GameSession.getItemCount(9, 1);
        // At 40 hp, quick slot 0 (key '1') must drink a potion and heal past 70; its third field
        // then holds a cooldown above 0, during which a second press uses nothing.
        GameSession.hero.hp = 40;
        GameDriver.press('1');
        assertTrue(GameSession.hero.hp > 70);
        assertEquals(potions - 1, GameSession.getItemCount(9, 1));
        assertTrue(GameSession.quickSlots[0][2] > 0);
        GameDriver.press('1');
        assertEquals(potions - 1, GameSession.getItemCount(9, 1));
        // Below 30 % hp a potion is used by itself, checked every 51 updates.
        boolean used = false;
        // Sixty ticks is more than the 51-update check interval, so at least one check falls
        // within the loop; hp is pushed back to 20 before each tick so the check always sees low
        // health.
        for (int i = 0; i < 60 && !used; i++) {
            GameSession.hero.hp = 20;
            int held = GameSession.getItemCount(9, 1);
            GameDriver.ticks(1);
            used = GameSession.getItemCount(9, 1) < held;
        }
        assertTrue(used);
        assertTrue(GameSession.hero.hp > 40);
    }

    @Test
    public void d_quickSlotSkillCostsStaminaOrSaysSo() throws Exception {
        // At stamina 100, quick slot 1 (key '3') must cost at least 18 and start its cooldown; the
        // test then waits until GameSession.state is back to 0 before the next press.
        GameSession.stamina = 100;
        GameDriver.press('3');
        assertTrue(GameSession.stamina <= 82);
        assertTrue(GameSession.quickSlots[1][2] > 0);
        while (GameSession.state != 0) {
            GameDriver.ticks(1);
        }
        // With the cooldown cleared but no stamina, the press must leave the state at 0 and write
        // a history line of type 0 at the tail recorded just before.
        GameSession.quickSlots[1][2] = 0;
        GameSession.stamina = 0;
        byte history = ((Byte) GameDriver.field(GameWorld.getInstance(), "historyTail")).byteValue();
        GameDriver.press('3');
        assertEquals(0, GameSession.state);
        short[][] entries = (short[][]) GameDriver.field(GameWorld.getInstance(), "historyEntries");
        assertEquals(0, entries[history][0]);
    }

    /** Gear does not stack: each weapon 2 is a row of its own. */
    static int weaponRows() {
        // Counts the rows of inventory[1] whose first two fields are 1 and 2.
        int n = 0;
        for (int i = 0; i < GameSession.inventory[1].length; i++) {
            n += GameSession.inventory[1][i][0] == 1 && GameSession.inventory[1][i][1] == 2 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void e_chestPaysOnceAndALockedOneOnlyShowsItsTitle() throws Exception {
        // The locked chest's position is reached and faced with UP; FIRE shows only its title, and
        // its event flag 2 stays false.
        walkTo(290, 88);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("上锁宝箱", GameDriver.field(TextPanel.getInstance(), "title"));
        assertFalse(GameData.eventFlags[2]);
        // The open chest sets event flag 1 and adds one weapon row; a second FIRE must not add
        // another row.
        walkTo(260, 88);
        GameDriver.press(GameDriver.UP);
        int weapons = weaponRows();
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameData.eventFlags[1]);
        assertEquals(weapons + 1, weaponRows());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(weapons + 1, weaponRows());
    }

    @Test
    public void f_zoneWakesTheBossWhoseHpIsTheProgressBar() throws Exception {
        Hero boss = boss();
        // walkTo moves along x before y, so the two calls walk the hero into the zone from the
        // right; after four ticks the boss that c_ set to 0 must be active again.
        walkTo(200, 290);
        walkTo(160, 290);
        GameDriver.ticks(4);
        assertEquals(1, boss.active);
        // progressValue must equal the boss's hp.
        assertEquals(boss.hp, ((Integer) GameDriver.field(GameWorld.getInstance(), "progressValue")).intValue());
    }

    /** The boss dies while its shot flies: the shot ends with it and play goes on. */
    @Test
    public void fb_bossShotEndsWithTheBoss() throws Exception {
        Hero boss = boss();
        boolean flying = false;
        // Within up to 400 ticks, it looks for a live slot of SpritePool, read through
        // order[0..count), whose sprite is the boss.
        for (int n = 0; n < 400 && !flying; n++) {
            GameSession.hero.hp = GameSession.hero.getStat((byte) 7);
            GameDriver.ticks(1);
            for (int i = 0; i < SpritePool.getInstance().count; i++) {
                flying |= SpritePool.getInstance().slots[SpritePool.getInstance().order[i]].sprite == boss;
            }
        }
        assertTrue("the boss shot nothing", flying);
        // Once the boss is dead, the test waits up to 60 ticks for it to leave the actor list,
        // then five more before checking that no live slot still refers to it.
        boss.changeHp(-boss.hp);
        int count = GameWorld.actorCount;
        for (int i = 0; i < 60 && GameWorld.actorCount == count; i++) {
            GameSession.hero.hp = GameSession.hero.getStat((byte) 7);
            GameDriver.ticks(1);
        }
        assertEquals(count - 1, GameWorld.actorCount);
        GameDriver.ticks(5);
        for (int i = 0; i < SpritePool.getInstance().count; i++) {
            assertTrue(SpritePool.getInstance().slots[SpritePool.getInstance().order[i]].sprite != boss);
        }
    }

    @Test
    public void g_defeatReturnsToTheSlotList() throws Exception {
        // Dropping the hero's hp to 0 puts the world in state 4 within two ticks; trim strips
        // trailing characters up to U+0020, such as zero chars left in the text buffer.
        GameSession.hero.changeHp(-GameSession.hero.hp);
        GameDriver.ticks(2);
        assertEquals(4, GameWorld.state);
        assertEquals("挑战失败!", new String((char[]) GameDriver.field(TextPanel.getInstance(), "text")).trim());
        // After ten ticks, FIRE must return to SplashScreen2 and open the slot list, menu state 1.
        GameDriver.ticks(10);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.ticks(5);
        assertTrue(GameDriver.field(Flags.getInstance(), "screen") == SplashScreen2.getInstance());
        assertEquals(1, GameDriver.menuState());
    }
}
