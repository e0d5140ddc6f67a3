import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9: the in-game menu (left soft in play, world state 2) on the generator's content. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    @BeforeClass
    public static void startPlay() throws Exception {
        GameDriver.boot();
        GameData2.scrollX = GameData2.scrollY = 48;
        GameDriver.newGame();
    }

    private static MenuScreen menu() {
        return MenuScreen.getInstance();
    }

    private static String message() throws Exception {
        return new String((char[]) GameDriver.field(TextPanel.getInstance(), "text"));
    }

    /** From play: opens the menu and the tab `tab` (1 status .. 6), waiting for its screen. */
    private static void openTab(int tab) throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameWorld.state);
        for (int i = 1; i < tab; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(tab, menu().screen);
    }

    /** Right soft back to the tab row, once more back to play. */
    private static void closeMenu() throws Exception {
        while (GameWorld.dialogOpen) {
            GameDriver.press(GameDriver.FIRE);
        }
        while (GameWorld.state == 2 && menu().subState != 0) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, GameWorld.state);
    }

    @Test
    public void a_skillUpgradePaysGoldAndAPassiveRaisesItsStat() throws Exception {
        openTab(2);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT); // skill 3: passive, defence (stat 11) +2 a level
        int gold = GameSession.gold;
        int defence = GameSession.hero.getStat((byte) 11);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("技能升级成功", message());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameSession.levels[3]);
        assertEquals(gold - 100, GameSession.gold);
        assertEquals(defence + 2, GameSession.hero.getStat((byte) 11));
        closeMenu();
    }

    @Test
    public void b_skillPutInAQuickSlotFiresFromItsKey() throws Exception {
        openTab(2); // cursor on skill 0, active
        GameDriver.press('1');
        assertEquals(1, menu().subState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameSession.equipSlots[0][0]);
        assertEquals(0, GameSession.equipSlots[0][1]);
        closeMenu();
        int stamina = GameSession.stamina;
        GameDriver.press('1');
        assertEquals(stamina - GameData2.hdTableC[0][4], GameSession.stamina);
    }

    @Test
    public void c_equipChecksTheLevelAndABetterWeaponRaisesAttack() throws Exception {
        openTab(3);
        GameDriver.press(GameDriver.LEFT); // slot of type 2; the bag holds a level-5 piece
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("等级不足,无法装备！", message());
        assertEquals(0, GameSession.equippedItems[2][0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP); // weapon slot: weapon 2 in the bag
        int attack = GameSession.hero.getStat((byte) 8);
        Object part = GameSession.hero.parts[1];
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("装备成功！", message());
        assertEquals(2, GameSession.equippedItems[1][1]);
        assertEquals(attack + 7, GameSession.hero.getStat((byte) 8));
        assertNotSame(part, GameSession.hero.parts[1]);
        assertEquals(1, GameSession.getItemCount(1, 1)); // the old weapon went to the bag
        closeMenu();
    }

    @Test
    public void d_saleFromTheBagPaysPriceTimesFive() throws Exception {
        openTab(3);
        GameDriver.press(GameDriver.FIRE); // weapon slot: the old weapon 1 in the bag
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN); // sell
        int gold = GameSession.gold;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("出售成功！", message());
        assertEquals(gold + GameData.effectEntries[1][1][2] * 5, GameSession.gold);
        assertEquals(0, GameSession.getItemCount(1, 1));
        closeMenu();
    }

    @Test
    public void e_potionFromTheBagHeals() throws Exception {
        GameSession.hero.hp = 10;
        openTab(3);
        for (int key : new int[] {GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT}) {
            GameDriver.press(key); // to the potion bag (tab 9)
        }
        int potions = GameSession.getItemCount(9, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("物品使用成功！", message());
        assertEquals(60, GameSession.hero.hp);
        assertEquals(potions - 1, GameSession.getItemCount(9, 1));
        closeMenu();
    }

    @Test
    public void f_enhanceUnlocksInOrderAndCostsLevelTimesPrice() throws Exception {
        openTab(5);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN); // slot 2 is not next
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("暂时不可强化!", message());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP); // slot 1 is
        int gold = GameSession.gold;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("强化成功!", message());
        assertEquals(gold - 200, GameSession.gold);
        assertEquals(2, MenuScreen.enhanceStats[1][0]);
        assertEquals(1, MenuScreen.lastEnhanced[0]);
        closeMenu();
    }

    @Test
    public void g_purchaseInTheLastTabPaysTwentyTimesThePrice() throws Exception {
        openTab(6); // potion first
        int gold = GameSession.gold;
        int potions = GameSession.getItemCount(9, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT); // two of them
        GameDriver.press(GameDriver.FIRE);
        assertEquals("购买成功！", message());
        assertEquals(gold - 2 * 20 * GameData.effectEntries[9][1][2], GameSession.gold);
        assertEquals(potions + 2, GameSession.getItemCount(9, 1));
        closeMenu();
    }

    @Test
    public void h_mapScrollsWithArrows() throws Exception {
        openTab(4);
        int x = (Integer) GameDriver.field(menu(), "offsetX");
        GameDriver.press(GameDriver.RIGHT);
        assertTrue((Integer) GameDriver.field(menu(), "offsetX") > x);
        closeMenu();
    }
}
