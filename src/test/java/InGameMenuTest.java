import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (left soft in play, world state 2) on the generator's content. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    private static Image shot;
    private static Graphics screen;

    @BeforeClass
    public static void startPlay() throws Exception {
        GameDriver.boot();
        screen = (shot = Image.createImage(240, 320)).getGraphics();
        GameDriver.newGame();
    }

    /** Presses a key; while the menu is open, also paints it whole here, where a fault fails. */
    private static void press(int key) throws Exception {
        GameDriver.press(key);
        if (GameWorld.state == 2) {
            paint();
        }
    }

    private static void paint() {
        MenuScreen.needsRedraw = true;
        GameWorld.getInstance().paint(screen);
    }

    private static int[] pixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        shot.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    private static MenuScreen menu() {
        return MenuScreen.getInstance();
    }

    private static String message() throws Exception {
        return new String((char[]) GameDriver.field(TextPanel.getInstance(), "text"));
    }

    /** From play: opens the menu and the tab `tab` (1 status .. 6), waiting for its screen. */
    private static void openTab(int tab) throws Exception {
        press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameWorld.state);
        for (int i = 1; i < tab; i++) {
            press(GameDriver.RIGHT);
        }
        press(GameDriver.FIRE);
        assertEquals(tab, menu().screen);
    }

    /** Right soft back to the tab row, once more back to play. */
    private static void closeMenu() throws Exception {
        while (GameWorld.dialogOpen) {
            press(GameDriver.FIRE);
        }
        while (GameWorld.state == 2 && menu().subState != 0) {
            press(GameDriver.RIGHT_SOFT);
        }
        press(GameDriver.RIGHT_SOFT);
        press(GameDriver.RIGHT_SOFT);
        assertEquals(1, GameWorld.state);
    }

    @Test
    public void a_skillUpgradePaysGoldAndAPassiveRaisesItsStat() throws Exception {
        openTab(2);
        press(GameDriver.DOWN);
        press(GameDriver.RIGHT); // skill 3: passive, defence (stat 11) +2 a level
        int gold = GameSession.gold;
        int defence = GameSession.hero.getStat((byte) 11);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        assertEquals("技能升级成功", message());
        press(GameDriver.FIRE);
        assertEquals(2, GameSession.levels[3]);
        assertEquals(gold - 100, GameSession.gold);
        assertEquals(defence + 2, GameSession.hero.getStat((byte) 11));
        closeMenu();
    }

    @Test
    public void b_skillPutInAQuickSlotFiresFromItsKey() throws Exception {
        openTab(2); // cursor on skill 0, active
        press('1');
        assertEquals(1, menu().subState);
        press(GameDriver.FIRE);
        assertEquals(11, GameSession.quickSlots[0][0]);
        assertEquals(0, GameSession.quickSlots[0][1]);
        closeMenu();
        int stamina = GameSession.stamina;
        press('1');
        assertEquals(stamina - GameData.skillTable[0][4], GameSession.stamina);
    }

    @Test
    public void c_equipChecksTheLevelAndABetterWeaponRaisesAttack() throws Exception {
        openTab(3);
        press(GameDriver.LEFT); // slot of type 2; the bag holds a level-5 piece
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        assertEquals("等级不足,无法装备！", message());
        assertEquals(0, GameSession.equippedItems[2][0]);
        press(GameDriver.FIRE);
        press(GameDriver.UP); // weapon slot: weapon 2 in the bag
        int attack = GameSession.hero.getStat((byte) 8);
        Object part = GameSession.hero.parts[1];
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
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
        press(GameDriver.FIRE); // weapon slot: the old weapon 1 in the bag
        press(GameDriver.FIRE);
        press(GameDriver.DOWN); // sell
        int gold = GameSession.gold;
        press(GameDriver.FIRE);
        assertEquals("出售成功！", message());
        assertEquals(gold + GameData.itemTable[1][1][2] * 5, GameSession.gold);
        assertEquals(0, GameSession.getItemCount(1, 1));
        closeMenu();
    }

    @Test
    public void e_potionFromTheBagHeals() throws Exception {
        GameSession.hero.hp = 10;
        openTab(3);
        for (int key : new int[] {GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT}) {
            press(key); // to the potion bag (tab 9)
        }
        int potions = GameSession.getItemCount(9, 1);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        assertEquals("物品使用成功！", message());
        assertEquals(60, GameSession.hero.hp);
        assertEquals(potions - 1, GameSession.getItemCount(9, 1));
        closeMenu();
    }

    @Test
    public void f_enhanceUnlocksInOrderAndCostsLevelTimesPrice() throws Exception {
        openTab(5);
        press(GameDriver.DOWN);
        press(GameDriver.DOWN); // slot 2 is not next
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        assertEquals("暂时不可强化!", message());
        press(GameDriver.FIRE);
        press(GameDriver.UP); // slot 1 is
        int gold = GameSession.gold;
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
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
        press(GameDriver.FIRE);
        press(GameDriver.RIGHT); // two of them
        press(GameDriver.FIRE);
        assertEquals("购买成功！", message());
        assertEquals(gold - 2 * 20 * GameData.itemTable[9][1][2], GameSession.gold);
        assertEquals(potions + 2, GameSession.getItemCount(9, 1));
        closeMenu();
    }

    /** The map scrolls; a stage that ends its range of rooms [first, last] shows that range. */
    @Test
    public void h_mapScrollsWithArrowsAndShowsTheRangeThatEndsAtTheStage() throws Exception {
        openTab(4);
        int x = (Integer) GameDriver.field(menu(), "offsetX");
        press(GameDriver.RIGHT);
        assertTrue((Integer) GameDriver.field(menu(), "offsetX") > x);
        press(GameDriver.LEFT);
        short[] range = ((short[][]) GameDriver.field(menu(), "roomRanges"))[0];
        short[] saved = range.clone();
        range[0] = range[1] = (short) (GameData.levelIndex + 1); // a range without the stage
        paint();
        int[] none = pixels(48, 86, 144, 118);
        range[0] = 0;
        range[1] = (short) GameData.levelIndex;
        paint();
        int[] shown = pixels(48, 86, 144, 118);
        range[0] = saved[0];
        range[1] = saved[1];
        closeMenu();
        assertFalse(Arrays.equals(none, shown));
    }

    /** The skills tab's cursor reaches only the skills listed; skill 5 once zone 0 taught it. */
    @Test
    public void i_skillCursorStaysOnTheListedSkills() throws Exception {
        for (int taught = 0; taught < 2; taught++) {
            openTab(2);
            press(GameDriver.DOWN);
            press(GameDriver.DOWN);
            press(GameDriver.RIGHT);
            assertEquals(4 + taught, GameDriver.field(menu(), "cursor"));
            press(GameDriver.FIRE);
            assertEquals(2, menu().subState);
            closeMenu();
            GameSession.learnedSkills |= 4; // zone 0's LEARN
        }
    }

    /**
     * Scrolled a row down, the bag list draws the rows in view: a digit strip painted here, a
     * colour a digit, tells the first row's counts (1) from the second row's (2).
     */
    @Test
    public void j_aScrolledBagDrawsTheRowsInView() throws Exception {
        short[][] weapons = GameSession.inventory[1];
        GameSession.inventory[1] = new short[19][];
        for (int i = 0; i < 19; i++) {
            GameSession.inventory[1][i] = GameData.createEntry(1, 1, i < 6 ? 1 : 2);
        }
        Image digits = Image.createImage(50, 7);
        Graphics g = digits.getGraphics();
        for (int d = 0; d < 10; d++) {
            g.setColor(0x0a0a0a * (d + 1));
            g.fillRect(d * 5, 0, 5, 7);
        }
        Image strip = GameData.numberImages[5];
        GameData.numberImages[5] = digits;
        openTab(3); // on the weapon slot
        press(GameDriver.FIRE); // the weapons in the bag
        press(GameDriver.DOWN);
        press(GameDriver.DOWN); // the third row: the list scrolls one row
        int[] shown = new int[1], two = new int[1];
        shot.getRGB(shown, 0, 1, 45, 181, 1, 1); // the count of the first item in view
        digits.getRGB(two, 0, 1, 12, 3, 1, 1);
        GameData.numberImages[5] = strip;
        GameSession.inventory[1] = weapons;
        closeMenu();
        assertEquals(two[0], shown[0]);
    }
}
