import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 to 7 and 12 on stage 1: walking, combat, quick slots, the chests, defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startStage() throws Exception {
        GameDriver.boot();
        GameData2.scrollX = 48;
        GameData2.scrollY = 48;
        GameDriver.newGame();
    }

    static void hold(int key, int ticks) throws InterruptedException {
        Flags.getInstance().keyPressed(key);
        GameDriver.ticks(ticks);
        Flags.getInstance().keyReleased(key);
        GameDriver.ticks(2);
    }

    static Hero nearestEnemy() {
        Hero best = null;
        for (int i = 0; i < GameWorld.actorCount; i++) {
            if (GameWorld.actors[i] instanceof Hero && ((Hero) GameWorld.actors[i]).active == 1
                    && (best == null || GameSession.hero.distanceTo((Hero) GameWorld.actors[i]) < GameSession.hero.distanceTo(best))) {
                best = (Hero) GameWorld.actors[i];
            }
        }
        return best;
    }

    @Test
    public void a_wallStopsTheWalkAndTheCameraFollows() throws Exception {
        assertTrue(GameSession.hero.getStat((byte) 7) > 0);
        assertEquals(GameSession.hero.getStat((byte) 7), GameSession.hero.hp);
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
            enemies += GameWorld.actors[i] instanceof Hero ? 1 : 0;
        }
        int before = enemies;
        int potions = GameSession.getItemCount(9, 1);
        int history = ((Byte) GameDriver.field(GameWorld.getInstance(), "historyTail")).intValue();
        long end = System.currentTimeMillis() + 60000;
        boolean comboSeen = false;
        while (enemies == before) {
            assertTrue("no enemy was killed", System.currentTimeMillis() < end);
            GameSession.hero.hp = GameSession.hero.getStat((byte) 7);
            Hero e = nearestEnemy();
            int dx = e.posX - GameSession.hero.posX, dy = e.posY - GameSession.hero.posY;
            int toward = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP);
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
                enemies += GameWorld.actors[i] instanceof Hero ? 1 : 0;
            }
        }
        assertTrue(comboSeen);
        // Experience is level 1 * 5 / 2 times the row's factor: 2 for the first kind, 3 for the
        // second. Drop group 0 always gives a potion, with a line in the history box.
        assertTrue(GameSession.experience == 4 || GameSession.experience == 6);
        assertEquals(potions + 1, GameSession.getItemCount(9, 1));
        assertTrue(((Byte) GameDriver.field(GameWorld.getInstance(), "historyTail")).intValue() > history);
    }
}
