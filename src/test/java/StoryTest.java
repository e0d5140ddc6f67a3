/*
 * Plays one game through in test-name order: a single boot and new game at class load, then each
 * test drives the hero with key presses and ticks through GameDriver and checks GameWorld,
 * GameSession and GameData. Nothing is reset between tests, so each one starts from the stage,
 * gold, flags and position the previous one left, and reordering or running one alone changes what
 * it sees. The place, talk, closeText and move helpers wrap the common input sequences, and world
 * reads private fields of the shared world by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story through Dialog's event rows (data/ev1.d, ev2.d): the opening, a zone, a person's talk
 * with its yes/no branches, the offer, the shop panel, the way to stage 2 and back, and the scene
 * that an enemy's script starts there (opcode 33) with its text screen. One game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * The one shared world instance, read through world() for fields the tests cannot reach
     * directly.
     */
    private static final GameWorld WORLD = GameWorld.getInstance();

    @BeforeClass
    public static void newGame() throws Exception {
        // Runs once for the whole class, so a_ sees the opening event and the later tests inherit
        // its outcome.
        GameDriver.boot();
        GameDriver.startNewGame();
    }

    private static Object world(String name) throws Exception {
        // Returns the field boxed; callers cast it to the field's type, such as Boolean for
        // textBoxOpen or Byte for selectedOption.
        return GameDriver.field(WORLD, name);
    }

    private static int textPos() throws Exception {
        // textPos counts how much of the current page is shown; a_ watches it grow with ticks and
        // stop after a press.
        return ((Integer) GameDriver.field(TextPanel.getInstance(), "textPos")).intValue();
    }

    /** Puts the hero at x, y facing dir and lets the world see it. */
    private static void place(int x, int y, int dir) throws Exception {
        GameSession.hero.setPosition(x, y);
        GameSession.hero.setDirection((byte) dir);
        // Callers assert right after placing, so any zone or event at the new place must have
        // fired within these three ticks.
        GameDriver.ticks(3);
    }

    /** Fire completes the page, then closes it; play resumes. */
    private static void closeText() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // The two ticks let the closed page hand control back before the state is checked.
        GameDriver.ticks(2);
        assertEquals(1, GameWorld.state);
    }

    /** Steps into a zone that moves to another stage; play resumes there at the event's place. */
    private static void move(int x, int y, int stage, int toX, int toY) throws Exception {
        place(x, y, 1);
        // Waits for state 1 again, since the stage change passes through other states before play
        // resumes.
        GameDriver.until(1);
        assertEquals(stage, GameData.levelIndex);
        assertEquals(toX, GameSession.hero.posX);
        assertEquals(toY, GameSession.hero.posY);
    }

    /** Fire at the person (60, 300) from above, then through its first text page. */
    private static void talk() throws Exception {
        // 282 is 18 above the person at 300, and direction 1 faces it, so the next Fire reaches it
        // and opens its text (state 6).
        place(60, 282, 1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameWorld.state);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue((Boolean) world("textBoxOpen"));
    }

    @Test
    public void a_newGameOpensWithTheStageEventAtItsPlace() throws Exception {
        // 48, 48 and direction 1 come from the stage event, not from a default start.
        assertEquals(48, GameSession.hero.posX);
        assertEquals(48, GameSession.hero.posY);
        assertEquals(1, GameSession.hero.direction);
        assertTrue(GameWorld.dialogOpen);
        GameDriver.ticks(2);
        int shown = textPos();
        assertTrue(shown > 0);
        GameDriver.ticks(2);
        // The page is revealed over ticks, so a later read is larger than the first.
        assertTrue(textPos() > shown);
        GameDriver.press(GameDriver.FIRE);
        int page = textPos();
        GameDriver.ticks(3);
        // After Fire completes the page, ticks add nothing more.
        assertEquals(page, textPos());
        // Fire turns the page or, after the last one (how many depends on the font), closes.
        for (int i = 0; i < 6 && GameWorld.dialogOpen; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.ticks(2);
        assertFalse(GameWorld.dialogOpen);
        assertEquals(1, GameWorld.state);
    }

    @Test
    public void b_zoneShowsItsTextOnceAndTeachesASkill() throws Exception {
        // Skill bit 4 is clear before the zone and set after its text closes.
        assertEquals(0, GameSession.learnedSkills & 4);
        place(160, 60, 1);
        assertEquals(6, GameWorld.state);
        assertTrue(GameWorld.dialogOpen);
        closeText();
        // The hero is still inside the zone, so these ticks check that its text does not open a
        // second time.
        GameDriver.ticks(3);
        assertEquals(1, GameWorld.state);
        assertFalse(GameWorld.dialogOpen);
        assertEquals(4, GameSession.learnedSkills & 4);
    }

    @Test
    public void c_talkNoBranchOffersTheLockedChestWhichGoldMustCover() throws Exception {
        // 50 gold is too little for the chest, so the purchase below must fail and leave the gold
        // as it is.
        GameSession.gold = 50;
        talk();
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, ((Byte) world("selectedOption")).intValue());
        // Up then down lands on option 1 again, checking that the selection moves both ways.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, GameWorld.state);
        assertTrue((Boolean) world("shopOpen"));
        GameDriver.press(GameDriver.FIRE);
        // With too little gold, Fire in the shop shows a message instead of buying.
        assertTrue(GameWorld.dialogOpen);
        assertEquals(50, GameSession.gold);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameWorld.state);
    }

    @Test
    public void d_offerDeclinedShowsTheItemsThenBoughtGivesThem() throws Exception {
        talk();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Declining the offer switches TextPanel to mode 9, which lists the chest's items.
        assertEquals(9, ((Byte) GameDriver.field(TextPanel.getInstance(), "mode")).intValue());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameWorld.state);
        GameSession.gold = 1000;
        talk();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        Chest offer = (Chest) world("pendingOffer");
        assertEquals(2, offer.objectId);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameWorld.state);
        // The price lies between 1 and 100 here: 1000 minus the price stays at or above 900.
        assertTrue(GameSession.gold >= 900 && GameSession.gold < 1000);
        // Buying sets the chest's event flag, the same one e_ relies on.
        assertTrue(GameData.eventFlags[offer.eventId]);
    }

    @Test
    public void e_talkNoBranchOnceTheChestIsOpenSaysGoodbye() throws Exception {
        // With flag 2 already set, the no branch gives the goodbye text instead of the offer.
        GameData.eventFlags[2] = true;
        talk();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameWorld.state);
        assertTrue(GameWorld.dialogOpen);
        closeText();
    }

    @Test
    public void f_talkYesBranchOpensTheShopPanel() throws Exception {
        GameSession.gold = 1000;
        // Item (9, 1) is counted first, so the assertion below measures only what this purchase
        // adds.
        int potions = GameSession.getInstance().getItemCount(9, 1);
        talk();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, GameWorld.state);
        assertTrue(GameWorld.transitionFlag);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameWorld.dialogOpen);
        // 1000 - 600 = 400 gold spent on two more of item (9, 1).
        assertEquals(600, GameSession.gold);
        assertEquals(potions + 2, GameSession.getInstance().getItemCount(9, 1));
        GameDriver.press(GameDriver.FIRE);
        // The right soft key leaves the shop panel.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.ticks(2);
        assertEquals(1, GameWorld.state);
    }

    @Test
    public void g_theWayToStage2LeadsToItsPlace() throws Exception {
        // The zone at (280, 360) leads to stage 2, where play resumes at (160, 120).
        move(280, 360, 2, 160, 120);
    }

    @Test
    public void h_anEnemyScriptStartsTheSceneWithItsTextScreen() throws Exception {
        place(160, 240, 1);
        assertEquals(6, GameWorld.state);
        // The scene loads while MenuScreen.loading is set; the loop polls every 20 ms for up to 10
        // seconds before expecting its text.
        assertTrue(MenuScreen.loading);
        long end = System.currentTimeMillis() + 10000;
        while (MenuScreen.loading && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GameDriver.ticks(2);
        assertTrue(GameWorld.dialogOpen);
        closeText();
    }

    /** Stage 2's one enemy sorts last; its removal (opcode 44) leaves the loop running. */
    @Test
    public void hb_theLastActorRemovesItselfAndPlayGoesOn() throws Exception {
        // The enemy sorts last in the actor array, so its removal must leave the loop over the
        // remaining actors intact.
        Actor enemy = (Actor) GameWorld.actors[GameWorld.actorCount - 1];
        assertEquals(7, enemy.kind);
        int count = GameWorld.actorCount;
        // Dropping hp to 0 lets its script run the removal within at most 40 ticks.
        enemy.changeHp(-enemy.hp);
        for (int i = 0; i < 40 && GameWorld.actorCount == count; i++) {
            GameDriver.ticks(1);
        }
        assertEquals(count - 1, GameWorld.actorCount);
        GameDriver.ticks(5);
        assertEquals(1, GameWorld.state);
    }

    @Test
    public void i_theWayBackKeepsTheEventsPlaceNotTheNewGames() throws Exception {
        // Stage 1 resumes at the event's (240, 320), not at the new game's (48, 48), and no
        // opening text shows again.
        move(160, 48, 1, 240, 320);
        assertFalse(GameWorld.dialogOpen);
    }

    @Test
    public void j_aLoadedGameKeepsItsSavedPlace() throws Exception {
        place(200, 100, 1);
        GameData.getInstance().saveGame("yjlr_1");
        GameData.getInstance().loadArgs();
        GameData.getInstance().loadGame("yjlr_1");
        // State 0 restarts the stage from the loaded data, and play must come back at the saved
        // place.
        WORLD.setState(0);
        GameDriver.until(1);
        assertEquals(200, GameSession.hero.posX);
        assertEquals(100, GameSession.hero.posY);
    }

    /** A yes/no box keeps every character, the last one too where it starts a line of its own. */
    @Test
    public void k_aTextBoxKeepsTheCharacterThatWrapsLast() throws Exception {
        StringBuffer text = new StringBuffer("字");
        // The text grows one character past 152 pixels, so its last character must wrap onto a
        // line of its own.
        while (KeyState.font.stringWidth(text.toString()) <= 152) {
            text.append('字');
        }
        WORLD.setTextBox(text.toString(), "是", "否");
        char[][] lines = (char[][]) world("textLines");
        int count = ((Byte) world("textLineCount")).intValue();
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < count; i++) {
            shown.append(lines[i]);
        }
        // The lines joined in order must give back the whole input, last character included.
        assertEquals(text.toString(), shown.toString());
    }

    /** A text shown whole (mode 6) over the world closes at the first press; play resumes. */
    @Test
    public void l_aTextShownWholeClosesAtTheFirstPress() throws Exception {
        TextPanel.getInstance().setText(6, "一段整段显示的文字".toCharArray());
        // State 3 sends the press to the text panel, which closes a whole text at once.
        WORLD.setState(3);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameWorld.dialogOpen);
        assertEquals(1, GameWorld.state);
    }
}
