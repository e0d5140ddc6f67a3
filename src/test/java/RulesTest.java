/*
 * Checks the combat formulas, level thresholds, bag rules, script handling and long animation
 * sheets against a running stage, calling the private ScriptPlayer.computeHit reflectively and
 * changing stats and session state in place. startStage opens the in-game menu with LEFT_SOFT so
 * that world state 2 holds the stage still. The tests run in name order and share attacker and
 * target, so b_ builds on the stats a_ leaves behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules combat, levels and the bag rest on, on a running stage held in the in-game menu
 * (world state 2) so that nothing else moves meanwhile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * The last two Hero actors found in the actor array: attacker is the last one and target the
     * one before it, so the stage needs at least two.
     */
    private static Hero attacker, target;

    @BeforeClass
    public static void startStage() throws Exception {
        GameDriver.boot();
        GameDriver.newGame();
        for (int i = 0; i < GameWorld.actorCount; i++) {
            if (GameWorld.actors[i] instanceof Hero) {
                target = attacker;
                attacker = (Hero) GameWorld.actors[i];
            }
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameWorld.state);
    }

    /**
     * Calls computeHit(mode, target) on a new ScriptPlayer for attacker; the result holds an
     * outcome code (3 dodge, 1 critical, 0 plain, as asserted below) followed by the damage.
     */
    static int[] hit(int mode) throws Exception {
        Method m = ScriptPlayer.class.getDeclaredMethod("computeHit", int.class, Actor.class);
        m.setAccessible(true);
        return (int[]) m.invoke(new ScriptPlayer(attacker), mode, target);
    }

    @Test
    public void a_hitCriticalDodgeAndDamageByAttackAndDefence() throws Exception {
        // Fresh zeroed arrays of 17 stats, so only the values set here count.
        attacker.stats = new int[17];
        target.stats = new int[17];
        attacker.stats[8] = 100;
        attacker.stats[9] = 60;
        target.stats[11] = 50;
        target.stats[1] = 100;
        // Target stat 1 at 100 must make every physical hit a dodge with no damage.
        assertArrayEquals(new int[] {3, 0}, hit(0));
        target.stats[1] = 0;
        attacker.stats[2] = 100;
        // Attack 100 against defence 50 gives 100 * 100 / 150 = 66 before the random spread of 85
        // to 115 %; a critical doubles it, which is why the bounds divide by 50: 112 to 151.
        int[] r = hit(0);
        assertEquals(1, r[0]);
        assertTrue(r[1] >= 66 * 85 / 50 && r[1] <= 66 * 115 / 50);
        attacker.stats[2] = 0;
        r = hit(0);
        assertEquals(0, r[0]);
        // A plain hit must fall between 56 and 75, the same 66 at 85 to 115 %.
        assertTrue(r[1] >= 66 * 85 / 100 && r[1] <= 66 * 115 / 100);
        // Magic (any other mode) never misses: magic² / (magic + defence), 60 and 50 give 32.
        target.stats[1] = 100;
        r = hit(1);
        assertEquals(0, r[0]);
        assertTrue(r[1] >= 32 * 85 / 100 && r[1] <= 32 * 115 / 100);
    }

    @Test
    public void b_statusEffectsHoldTheTargetAndHurtOverTime() throws Exception {
        target.stats[1] = 0;
        // With attacker stats 3 and 4 at 100 both effects are certain: timers[5] holds the target
        // for 70, and timers[3] runs for 75 with an amount of a quarter of the hit.
        attacker.stats[3] = 100;
        attacker.stats[4] = 100;
        int damage = hit(0)[1];
        assertEquals(70, target.timers[5][0]);
        assertEquals(75, target.timers[3][0]);
        assertEquals(damage >> 2, target.timers[3][1]);
        // Stat 7 is raised to 2000 so that hp 1000 stays below it; after 25 frames the hp has
        // dropped by damage >> 2 exactly once, e.g. 64 damage costs 16.
        target.stats[7] = 2000;
        target.hp = 1000;
        for (int i = 0; i < 25; i++) {
            target.updateFrame();
        }
        assertTrue(target.timers[1][0] > 0);
        assertEquals(1000 - (damage >> 2), target.hp);
    }

    @Test
    public void c_levelUpThresholdsRefillTheHero() throws Exception {
        int maxHp = GameSession.hero.getStat((byte) 7);
        // From level 1, 24 experience is not enough and the 25th point levels up, leaving 0; the
        // raised maximum then refills hp from 1.
        GameSession.hero.hp = 1;
        GameSession.addExperience(24);
        assertEquals(1, GameSession.heroLevel);
        GameSession.addExperience(1);
        assertEquals(2, GameSession.heroLevel);
        assertEquals(0, GameSession.experience);
        assertTrue(GameSession.hero.getStat((byte) 7) > maxHp);
        assertEquals(GameSession.hero.getStat((byte) 7), GameSession.hero.hp);
        // Level 2 needs 70 and level 3 135: 200 reaches level 3 with 130 left.
        GameSession.addExperience(200);
        assertEquals(3, GameSession.heroLevel);
        assertEquals(130, GameSession.experience);
    }

    @Test
    public void d_theBagStacksPotionsNotGearAndConsumesByRow() throws Exception {
        GameSession session = GameSession.getInstance();
        int potions = GameSession.getItemCount(9, 1);
        int rows = GameSession.inventory[9].length;
        // Three potions join the existing stack: the count grows by 3 and the number of rows stays
        // the same.
        session.addItem(GameData.createEntry(9, 1, 3));
        assertEquals(potions + 3, GameSession.getItemCount(9, 1));
        assertEquals(rows, GameSession.inventory[9].length);
        int gear = GameSession.inventory[3].length;
        // Two single gear entries must grow inventory[3] by five rows.
        session.addItem(GameData.createEntry(3, 0, 1));
        session.addItem(GameData.createEntry(3, 0, 1));
        assertEquals(gear + 5, GameSession.inventory[3].length);
        // Asking for one more potion than held fails and takes nothing, since taking exactly the
        // count then succeeds and leaves 0, and the last row's kind becomes 0.
        assertFalse(session.consumeItem(9, 1, potions + 4));
        assertTrue(session.consumeItem(9, 1, potions + 3));
        assertEquals(0, GameSession.getItemCount(9, 1));
        assertEquals(0, GameSession.inventory[9][GameSession.inventory[9].length - 1][0]);
        int gold = GameSession.gold;
        // Category 10 is backed by GameSession.gold: an overdraw fails without change, and adding
        // 7 raises gold by 7.
        assertFalse(session.consumeItem(10, 0, gold + 1));
        assertEquals(gold, GameSession.gold);
        session.addItem(GameData.createEntry(10, 0, 7));
        assertEquals(gold + 7, GameSession.gold);
    }

    /**
     * Script commands: a placement at the nearest foe while none can be targeted leaves the actor
     * where it is, and a command the runner does not handle (38) is passed over.
     */
    @Test(timeout = 10000)
    public void e_aPlacementWithNoFoeAndAnUnhandledCommandLetTheScriptEnd() throws Exception {
        // Objects of team 2 are hidden so that no foe can be targeted; their previous hidden flags
        // are kept and restored at the end.
        boolean[] hidden = new boolean[GameWorld.objectCount];
        for (int i = 0; i < hidden.length; i++) {
            hidden[i] = GameWorld.objects[i].hidden;
            GameWorld.objects[i].hidden |= GameWorld.objects[i].team == 2;
        }
        int x = GameSession.hero.posX, y = GameSession.hero.posY;
        // The commands are a placement ({22, ...}), the unhandled 38 and then 32. advance must
        // return false and leave the hero where it was; the timeout catches a script that never
        // ends.
        ScriptRunner script = new ScriptRunner(GameSession.hero, new byte[][] {{22, 5, 10, 10, 0, 0}, {38}, {32}});
        script.activate();
        assertFalse(script.advance());
        assertEquals(x, GameSession.hero.posX);
        assertEquals(y, GameSession.hero.posY);
        for (int i = 0; i < hidden.length; i++) {
            GameWorld.objects[i].hidden = hidden[i];
        }
    }

    /**
     * An animation sheet with more than 128 frames (test resource long.a: one cell, 201 empty
     * frames, one sequence that shows frame 200) plays its frames above 127.
     */
    @Test
    public void f_aSheetPlaysItsFramesAbove127() throws Exception {
        // There is no assertion: the test passes when loading and painting throw nothing.
        FrameAnimation.load("/long").paint(Image.createImage(240, 320).getGraphics());
    }
}
