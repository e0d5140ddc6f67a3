/*
 * Runs the title menu as a singleton Screen: load prepares images and data tables and normally
 * resets to state 0, paint draws the animated title and menu plus an overlay for the current
 * state, and update reads key bits and moves between states. The value of state picks both the
 * overlay drawn in paint and the input branch taken in update, and each menu item's code is the
 * state it opens. The static logoOffset and menuReveal drive a one-way intro animation that only
 * paint advances, and update ignores keys until menuReveal reaches 15. Nothing in this class
 * resets them, so the intro plays once per process.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单
 *
 * */
public final class SplashScreen2
        implements Screen {
    /**
     * 
     * 游戏图标数据
     */
    public static short[][] menuIcons = null;
    /**
     * 
     * 游戏图标状态
     */
    private static final byte[] itemFrames = { 3,
            3,
            3,
            3,
            3,
            3,
            3,
            3,
            3,
            3,
            3,
            3,
            3 };
    /**
     * 
     * 菜单状态——可用于控制键盘切换。
     */
    private byte state, subState;
    /**
     * 
     * 选项数据
     */
    private int selection;
    /**
     * 
     * 标题动画的Y偏移
     */
    private static int logoOffset = 0;
    /**
     * 
     * 菜单项目切换状态
     */
    private static int menuReveal = 0;
    /**
     * 
     * 菜单当前选择项
     */
    private byte menuCursor;
    /**
     * 
     * 菜单项目
     */
    private static byte[] menuItems = { 1,
            12,
            2,
            3,
            4,
            5 };
    /**
     *
     * 静态单例。
     */
    private static SplashScreen2 instance;
    /**
     * 
     * 存放图片对象，用于在应用程序中退出时的确认对话框
     */
    private static Image lastImage = null;
    /**
     * 
     * 存放图片对象，用于在应用程序中更多按键的确定对话框。
     */
    private static Image moreImage = null;
    /**
     * Page 0 holds the three lines drawn for states 10 and 12, and page 1 holds the single line
     * drawn for state 5. Each entry becomes one drawString call, so the empty entry leaves a blank
     * line between the other two.
     */
    private final String[][] dialogTexts = { {
            "你确定要访问游戏频道", "", "并退出游戏吗?" }, { "是否退出游戏？" }
    };
    /**
     * When 0, paintDialog draws a text page, and when 1 it draws moreImage. Only state 5 sets it
     * to 1, and states 10 and 12 force it back to 0 on every update.
     */
    private static int dialogMode = 0;
    /**
     * update clamps the scroll index for state 4 against this array's length, so with these 13
     * entries the index stops at 8.
     */
    public static String[] infoLines = {
            "运营商:", "示例游戏", "（某地）",
            "网络技术", "工作室",
            "简称：", "示例游戏",
            "客服邮箱:", "service",
            "@mail.example", "客服电话:", "000-000",
            "00000"
    };
    /**
     * When this is true in any state other than 0, paint redraws the menu under the overlay once
     * and then clears it, so each request yields one redraw.
     */
    public boolean repaintMenu = false;
    /**
     * 
     * 进入时跳过重置状态。
     */
    public static boolean skipIntro = false;

    /**
     * Clears the screen to black and draws lastImage behind the dialog in both modes. The text of
     * the given page is drawn only in mode 0, and moreImage only in mode 1.
     */
    private void paintDialog(Graphics g, int page) {

        DrawUtil.fillColorRect(g, 0, 0, 0,
                240,
                320);

        byte spacing = KeyState.fontHeight;
        // Text starts four line heights down, one fontHeight apart. With fontHeight 16 a
        // three-line page lands at y 64, 80 and 96. The byte cast needs fontHeight below 32 so the
        // product stays under 128.
        byte startY = (byte) (KeyState.fontHeight << 2);

        if (lastImage != null) {

            DrawUtil.drawImageInScreen(g, lastImage, 0,
                    120,
                    160, 3);

        }

        switch (dialogMode) {

        case 0:

            for (byte i = 0; i < dialogTexts[page].length; i++) {

                g.setColor(0x00ffffff);
                g.drawString(dialogTexts[page][i],
                        120, startY + spacing
                                * i, Graphics.HCENTER
                                | Graphics.TOP);

            }

            break;

        case 1:

            if (moreImage != null) {

                DrawUtil.drawImageInScreen(g, moreImage, 0,
                        120,
                        160, 3);

            }

            break;

        }

    }

    /**
     * Sends a fixed platform request and then blocks the calling thread for two seconds before the
     * caller quits. Any exception from either step is swallowed, so quitting goes ahead
     * regardless.
     */
    private static void showNotice() {

        try {

            Flags.getInstance().platformRequest(
                    "  ");
            Thread.sleep(2000);

        } catch (Exception e) {

        }

    }

    private SplashScreen2() {
    }

    public static SplashScreen2 getInstance() {

        if (instance == null)
            instance = new SplashScreen2();

        return instance;

    }

    /**
     * Also clears SplashScreen.bgImage, which load reloads when it finds it null.
     */
    public final void release() {

        SplashScreen.bgImage = null;

        lastImage = null;
        moreImage = null;

    }

    /**
     * Prepares everything the menu needs on each entry. Tables are loaded only when their static
     * holders are null, while the Wn data and the "yjlr_lv" record are read every time, which
     * refreshes the save-slot flags tested in state 1.
     */
    public final void load() {

        if (SplashScreen.bgImage == null) {
            SplashScreen.bgImage = GraphicsUtil.loadImage("/logo/l1");
        }

        // Forces the first frame after entry to be drawn.
        MenuScreen.needsRedraw = true;

        if (MenuScreen.frameTable == null) {

            GameData.getInstance();
            GameData.loadWiData();

        }

        if (GameWorld.historyLabels == null) {

            GameData.getInstance();
            GameData.loadPiwData();

        }

        if (menuIcons == null) {

            GameData.getInstance();
            GameData.loadMiwData();

        }

        // Runs unconditionally, unlike the lazy loads above, so saveData reflects the stored
        // record on every entry.
        GameData.getInstance().loadWnData();
        GameData.getInstance()
                .loadGame("yjlr_lv");

        // skipIntro is a one-shot flag: it keeps whatever state was set before entry and clears
        // itself, so the next load resets to state 0 as usual.
        if (skipIntro) {

            skipIntro = false;

        } else {

            setState(0);

        }

        // Reloaded on every entry, since release may have dropped them.
        lastImage = GraphicsUtil.loadImage("/logo/last");
        moreImage = GraphicsUtil.loadImage("/logo/more");

    }

    /**
     * Draws in two layers: the menu layer, which also advances the intro animation, and then an
     * overlay chosen by state. Because the animation moves only while the menu layer is drawn, it
     * pauses in other states unless repaintMenu is set.
     */
    public final void paint(Graphics g) {

        // The menu is drawn in state 0, or once in other states when repaintMenu is set
        if (state == 0 || repaintMenu) {

            if (state != 0) {

                repaintMenu = false;

            }

            // Clear screen first
            DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);

            if (SplashScreen.bgImage != null) {
                DrawUtil.drawImageInScreen(g, SplashScreen.bgImage, 0,
                        120,
                        160, 3);
            }

            MenuScreen.getInstance().drawPanel(g, 27, 76, 56, 91,
                    logoOffset);

            // The logo drops 4 pixels per drawn frame, from 0 through 212 to a final 216. Only
            // then does menuReveal count up to 15, which slides frames 2 and 3 outward from x 92
            // and 150 to 77 and 165.
            if (logoOffset < 213) {

                logoOffset += 4;

            } else if (menuReveal < 15) {

                menuReveal++;

            }

            MenuScreen.titleSheet
                    .drawFrame(g, 0, 76, 69);
            MenuScreen.titleSheet.drawFrame(g, 5, 167, 69);

            MenuScreen.titleSheet.drawFrame(g, 1, 120, 50 + logoOffset);

            if (menuReveal > 0) {

                MenuScreen.titleSheet.drawFrame(g, 2, 92 - menuReveal, 264);
                MenuScreen.titleSheet.drawFrame(g, 3, 150 + menuReveal, 264);

            }

            // With six items the step 180*i/6 is 30 pixels, so item i sits at y 82+30i. It first
            // appears once logoOffset passes 40+30i: item 0 appears at offset 44 and item 5 at
            // offset 192.
            for (byte i = 0; i < menuItems.length; i++) {

                if (logoOffset > (40 + ((180 * i) / menuItems.length))) {

                    // The highlight panel is drawn behind the icon, at y 69+30i, which is 13
                    // pixels above the icon row.
                    if (menuCursor == i) {

                        MenuScreen
                                .getInstance()
                                .drawPanel(
                                        g,
                                        31,
                                        82,
                                        69 + ((180 * i) / menuItems.length),
                                        78, 22);

                    }

                    // Item code 12 is drawn with frame 4. Every other code takes its frame from
                    // itemFrames, which is indexed by the item code, so any code used must be
                    // below 13 and have a row in menuIcons.
                    byte frame = (menuItems[i] == 12 ? 4 : itemFrames[menuItems[i]]);

                    DrawUtil.drawSpriteRow(g, menuIcons[menuItems[i]], frame,
                            120,
                            82 + ((180 * i) / menuItems.length), 2);

                }

            }

        }

        // Each overlay draws on top of whatever is already on screen. States 1 to 4 use MenuScreen
        // helpers, and states 5, 10 and 12 draw a full-screen dialog with soft-key labels in both
        // bottom corners.
        switch (state) {

        case 1:

            MenuScreen.getInstance().drawSaveSlots(g, subState, selection);
            break;

        case 2:

            MenuScreen.getInstance().drawVolumeBars(g);
            break;

        case 3:

            MenuScreen.getInstance().drawHelpPage(g, selection);
            break;

        case 4:

            MenuScreen.getInstance().drawListPage(g, selection);
            break;

        case 5:

            paintDialog(g, 1);
            DrawUtil.drawText(g, "确定", 2, 318 - KeyState.fontHeight, 20, 0x0000ff00);

            // The right label changes with dialogMode, matching update: in mode 0 that key returns
            // to the menu, and in mode 1 it quits.
            switch (dialogMode) {

            case 0:
                DrawUtil.drawText(g, "返回", 238,
                        318 - KeyState.fontHeight, 24, 0x0000ff00);
                break;
            case 1:
                DrawUtil.drawText(g, "退出", 238,
                        318 - KeyState.fontHeight, 24, 0x0000ff00);
                break;
            }

            break;


        case 10:
        case 12:

            paintDialog(g, 0);
            DrawUtil.drawText(g, "确定", 2, 318 - KeyState.fontHeight, 20, 0x0000ff00);
            DrawUtil.drawText(g, "返回", 238,
                    318 - KeyState.fontHeight, 24, 0x0000ff00);
            break;

        }

    }

    /**
     * Runs the input logic for the current state. It returns at once while the intro animation is
     * still running, so key presses made during the intro are not handled by any state branch.
     */
    public final void update() {

        // After anim handle input
        if (menuReveal < 15) {

            return;

        }

        // Any key bit set requests a redraw, even when no branch below reacts to it.
        if (Flags.keyBits != 0) {

            MenuScreen.needsRedraw = true;

        }

        switch (state) {


        case 0x0000:

            if (Flags.isKeyPressed(0x0008)) {

                // Moves the cursor back one item, wrapping from item 0 to the last item. The key
                // below moves it forward and wraps from the last item back to 0.
                menuCursor = --menuCursor < 0 ? (byte) (menuItems.length - 1)
                        : menuCursor;
                return;

            } else if (Flags.isKeyPressed(0x0004)) {

                menuCursor = ++menuCursor >= menuItems.length ? 0 : menuCursor;
                return;

            } else if (Flags.isKeyPressed(0x0010)
                    || Flags.isKeyPressed(0x1000)) {

                // The selected item's code becomes the new state. For example, the cursor on index
                // 1 opens state 12.
                setState(menuItems[menuCursor]);

                return;

            }

            break;

        // A three-step save-slot flow kept in subState, with selection as the highlighted choice.
        // Step 0 picks slot 0 or 1, step 1 offers to load or go on, and step 2 confirms clearing
        // the slot.
        case 0x0001:

            switch (subState) {

            case 0:

                if (Flags.isKeyPressed(0x0008)) {

                    selection = 0;

                } else if (Flags.isKeyPressed(0x0004)) {

                    selection = 1;

                } else if (Flags.isKeyPressed(0x1010)) {

                    GameData.lastSlot = (byte) selection;

                    // A zero first byte in the slot starts a new session straight away. Any other
                    // value moves on to step 1 with its first option highlighted.
                    if (GameData.saveData[GameData.lastSlot][0] == 0) {

                        GameData.getInstance().loadArgs();
                        GameSession.createNew();

                        Flags.getInstance()
                                .setScreen(GameWorld.getInstance());
                        GameWorld.getInstance().setState(0);

                    } else {

                        selection = 0;
                        subState = 1;

                    }

                } else if (Flags.isKeyPressed(0x2000)) {

                    setState(0);

                }

                break;

            case 1:

                if (Flags.isKeyPressed(0x0008)) {

                    selection = 0;

                } else if (Flags.isKeyPressed(0x0004)) {

                    selection = 1;

                } else if (Flags.isKeyPressed(0x2000)) {

                    // Going back restores the highlight to the slot that was picked, not to the
                    // top entry.
                    subState = 0;
                    selection = GameData.lastSlot;

                } else if (Flags.isKeyPressed(0x1010)) {

                    switch (selection) {

                    case 0:

                        // Only slots 0 and 1 have a record name. Since selection in step 0 is
                        // always 0 or 1, lastSlot is always one of them here.
                        switch (GameData.lastSlot) {

                        case 0:

                            GameData.getInstance().loadGame("yjlr_1");

                            break;

                        case 1:

                            GameData.getInstance().loadGame("yjlr_2");

                            break;

                        }

                        Flags.getInstance().setScreen(
                                GameWorld.getInstance());
                        GameWorld.getInstance().setState(0);
                        break;

                    case 1:

                        // Opens the confirmation step with its second option highlighted, so an
                        // immediate confirm returns to step 1 without clearing anything.
                        subState = 2;
                        selection = 1;
                        break;

                    }

                }

                break;

            case 2:

                if (Flags.isKeyPressed(0x0008)) {

                    selection = 0;

                } else if (Flags.isKeyPressed(0x0004)) {

                    selection = 1;

                } else if (Flags.isKeyPressed(0x2000)) {

                    selection = 0;
                    subState = 1;

                } else if (Flags.isKeyPressed(0x1010)) {

                    switch (selection) {

                    case 0:

                        // Zeroing the first byte and saving the shared record makes the next pick
                        // of this slot take the new-session path in step 0.
                        GameData.saveData[GameData.lastSlot][0] = 0;
                        GameData.getInstance().saveGame("yjlr_lv");

                        selection = GameData.lastSlot;
                        subState = 0;

                        break;

                    case 1:

                        subState = 1;
                        selection = 1;
                        break;

                    }

                }

                break;

            }

            break;

        case 0x0002:

            // The combined key mask leaves this state, but adjustVolume still runs in that same
            // update after setState.
            if (Flags.isKeyPressed(
                    0x3010)) {

                setState(0);

            }

            MenuScreen.getInstance().adjustVolume();
            break;

        case 0x0003:

            if (Flags.isKeyPressed(0x0004)) {

                // Scrolls one line at a time, capped at helpLines.length minus 5 and floored at 0.
                // With 12 help lines the index stops at 7, and with 5 or fewer it stays at 0.
                selection = ++selection > MenuScreen.getInstance().helpLines.length - 5 ? (MenuScreen.getInstance().helpLines.length - 5 > 0 ? (byte) (MenuScreen
                        .getInstance().helpLines.length - 5)
                        : 0)
                        : selection;

            } else if (Flags.isKeyPressed(0x0008)) {

                selection = --selection < 0 ? 0 : selection;

            } else if (Flags.isKeyPressed(0x2000)) {

                setState(0);

            }

            break;

        case 0x0004:

            if (Flags.isKeyPressed(0x0004)) {

                // Same clamp against infoLines: 13 entries allow indices 0 to 8.
                selection = ++selection > infoLines.length - 5 ? (infoLines.length - 5 > 0 ? (byte) (infoLines.length - 5)
                        : 0)
                        : selection;

            } else if (Flags.isKeyPressed(0x0008)) {

                selection = --selection < 0 ? 0 : selection;

            } else if (Flags.isKeyPressed(0x2000)) {

                setState(0);

            }

            break;

        case 0x0005:

            // The exit dialog has two steps. Key 0x1000 in mode 0 switches to the moreImage page,
            // and in mode 1 it shows the notice and quits. Key 0x2000 in mode 0 returns to the
            // menu, and in mode 1 it quits without the notice.
            if (Flags.isKeyPressed(0x1000)) {

                switch (dialogMode) {

                case 0:
                    dialogMode = 1;
                    break;
                case 1:
                    dialogMode = 0;
                    showNotice();
                    Flags.getInstance().quit();
                    break;

                }

            } else if (Flags.isKeyPressed(0x2000)) {

                switch (dialogMode) {

                case 0:
                    dialogMode = 0;
                    setState(0);
                    break;
                case 1:
                    Flags.getInstance().quit();
                    break;

                }

            }

            break;

        // return to menu
        case 0x0006:

            // Returns to the menu first, then issues the status request only when the text is
            // non-null and non-empty. This state lasts a single update and needs no key.
            setState(0);

            if (GameConfig.statusText != null
                    && !GameConfig.statusText.equals("")) {

                Flags.getInstance()
                        .platformRequest(
                                GameConfig.statusText);

            }

            break;

        // These three states act like state 6 but send hintText instead.
        case 0x0007:
        case 0x0008:
        case 0x000b:

            setState(0);

            if (GameConfig.hintText != null
                    && !GameConfig.hintText.equals("")) {

                Flags.getInstance()
                        .platformRequest(
                                GameConfig.hintText);

            }

            break;

        case 0x000a:
        case 12:

            // Resetting dialogMode on every update keeps paintDialog on the text page for these
            // states. Confirming shows the notice and quits, and going back returns to the menu.
            dialogMode = 0;

            if (Flags.isKeyPressed(0x1000)) {

                showNotice();

                Flags.getInstance().quit();

            } else if (Flags.isKeyPressed(0x2000)) {

                dialogMode = 0;

                setState(0);

            }

            break;

        }

    }

    /**
     * Every state change requests a redraw and resets subState and selection to 0. Branches that
     * need another selection, such as returning to a slot, assign it after calling this method.
     */
    public final void setState(int s) {

        MenuScreen.needsRedraw = true;

        state = (byte) s;
        subState = 0;
        selection = 0;

    }
}
