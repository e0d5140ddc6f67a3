/*
 * Runs the in-game screen as a singleton Screen whose static state byte picks what update and
 * paint do each frame. State 0 loads a level over eleven update ticks, one subState step per tick,
 * then starts the opening scene (6) when one is pending; states 2, 3, 4 and 7 hand input and
 * drawing to the menu, shop, splash hand-off and system menu. A play tick (state 1) updates the
 * session, moves the camera through a dead zone and re-sorts actors by depth. Paint then merges
 * the sorted on-screen actors with pooled sprites and layers the HUD, floating icons, text box and
 * a queued history message on top. Much of the state is static and shared with other classes, and
 * the sort arrays built in load step 4 must exist before sortActors or drawWorld runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld implements Screen {
    /**
     * Created on first getInstance call; the constructor is private, so every caller shares this
     * one object.
     */
    private static GameWorld instance;

    /**
     * Screen state read by paint, update and other classes; change it through setState so the
     * per-state entry actions and the input-mode reset run.
     */
    public static byte state = 0;

    /**
     * Live actors occupy actors[0..actorCount); removeActor shifts later entries down and nulls
     * the freed last slot.
     */
    public static int actorCount;
    public static Sprite[] actors;

    /**
     * Permutation of 0..actorCount-1 that sortActors keeps ordered by the depth key posY + (mode
     * << 10); it is reset to the identity on load and after a removal.
     */
    public short[] sortedActorIndices;
    /**
     * First visibleActorCount entries are the on-screen subset of sortedActorIndices, still in
     * depth order; drawWorld reads it.
     */
    public short[] drawOrder;
    public static int visibleActorCount;
    /**
     * Objects occupy objects[0..objectCount) and are compacted the same way as actors when
     * removed.
     */
    public static int objectCount;
    public static Actor[] objects;

    public static int visibleObjectCount;
    /**
     * Indices into objects that were on screen at the last sortActors call; only the first
     * visibleObjectCount entries are valid.
     */
    public static short[] visibleObjectIndices;

    /**
     * Top-left of the 240x320 view in world pixels; centerCamera keeps it inside the map and the
     * shake code in paint nudges it.
     */
    public static int cameraX;
    public static int cameraY;
    private GameData storage;
    /**
     * Step of the loading sequence while state is 0; update runs one step per call and increments
     * it, and step 10 resets it to 0.
     */
    private byte subState;
    public static boolean showOverlay = false;
    public static boolean menuOpen = false;
    public static boolean dialogOpen = false;
    public static boolean transitionFlag = false;
    public static boolean paused = false;
    public static boolean soundMuted = false;
    /**
     * When non-negative, drawWorld fills the screen with this colour instead of painting the tile
     * map; load step 2 sets it back to -1.
     */
    public int backgroundColor = -1;
    public int overlayColor = 0;
    public static boolean showOverlayImage = false;
    /**
     * Offset currently added to the camera by the shake; paint subtracts it again before choosing
     * the next one.
     */
    public int shakeDx;
    public int shakeDy;
    /**
     * Remaining shake frames, decremented once per play paint.
     */
    public int shakeFrames = 0;
    /**
     * 24x24 ARGB block used by drawRGB in drawSkillBar to dim slots that are cooling down.
     */
    private int[] overlayPixels;
    public static final char[][] hintTexts = {
        "装备更好的武器有利于更轻松的闯关".toCharArray(),
        "多使用技能才是制胜的关键".toCharArray(),
        "武器魂是随着武器等级随机召唤出来的".toCharArray(),
        "多打小怪多升级闯关会更轻松".toCharArray(),
        "当血量降低时会自动回血".toCharArray(),
    };
    /**
     * Index into hintTexts, chosen at random each time state 0 is entered.
     */
    public static byte hintIndex;
    /**
     * Set by requestRedraw; states other than full play repaint the world only while it is set,
     * then clear it, so menus draw over a still image.
     */
    private static boolean redrawPending = false;
    /**
     * Filled by load step 6 from Dialog.hasOpening; step 10 uses it to choose between the opening
     * scene and Dialog.show.
     */
    public static boolean openingPending = false;
    private boolean effectsActive = false;
    /**
     * Floating icons, one row each: [remaining frames, icon, variant, world x, world y, x step, y
     * step]; a row with remaining frames at 0 or below is free.
     */
    private int[][] effects = new int[10][7];
    /**
     * True only during the update tick that follows a setProgress call; updateCombo reads it and
     * then clears it.
     */
    private boolean progressChanged = false;
    /**
     * Makes drawProgressBar draw once per setProgress call.
     */
    private boolean progressPending = false;
    private int progressValue;
    private int progressMax;
    /**
     * Hits counted by addCombo; converted to stamina when comboTimer runs out.
     */
    private int comboCount = 0;
    private int comboTimer = 0;
    /**
     * Vertical slide of the top HUD, kept between -50 and 0; bottomScroll does the same for the
     * skill bar.
     */
    private short scrollOffset = 0;
    public static byte bannerTimer = 2;
    public byte visibleIconCount = 0;
    private short bottomScroll = 0;
    public boolean shopOpen = false;
    public boolean panelOpen = false;
    /**
     * Offer handled by updateShop: its message lists the drops, its eventId marks the purchase,
     * and offerCost is the gold price.
     */
    public Chest pendingOffer;
    public int offerCost;
    /**
     * Number of valid entries in textLines after setTextBox wrapped the text; textLines has room
     * for five lines.
     */
    private byte textLineCount = 0;
    private boolean textBoxOpen = false;
    private byte selectedOption;
    private char[][] textLines = new char[5][];
    private String[] optionLabels = new String[2];
    /**
     * Ring buffer of 40 history entries: historyHead is the entry being shown, historyTail the
     * next write slot, and head == tail means empty.
     */
    private byte historyHead = 0;
    private byte historyTail = 0;
    private int historyCount = 0;
    /**
     * Frames left before the shown history entry is dropped; starts at 25.
     */
    private byte historyTimer = 25;
    private short[][] historyEntries = new short[40][];
    /**
     * Label images indexed by the entry type in element 0 of a history entry.
     */
    public static short[][] historyLabels = null;

    private GameWorld() {
        this.storage = GameData.getInstance();
    }

    public static GameWorld getInstance() {
        if (instance == null) {
            instance = new GameWorld();
        }
        return instance;
    }

    /**
     * This frees the dimming buffer and the map and tile images. load must run again before
     * drawSkillBar is used.
     */
    public final void release() {
        this.overlayPixels = null;
        GameData.getInstance().unloadMap();
        TileMap.getInstance().releaseImages();
    }

    public final void load() {
        // 576 = 24 * 24, matching the scan length and height of 24 that drawSkillBar passes to
        // drawRGB.
        this.overlayPixels = new int[576];
        for (int i = 0; i < this.overlayPixels.length; i++) {
            // ARGB 0x99000000, black with alpha 153 of 255, so a dimmed slot stays partly visible.
            this.overlayPixels[i] = -1728053248;
        }
        // Entering state 0 restarts the loading sequence at step 0; the steps run on the following
        // update calls.
        setState(0);
    }

    /**
     * Paints the tile map scrolled to the camera, or a flat fill when backgroundColor is set, then
     * draws actors and pooled sprites in one depth order.
     */
    private void drawWorld(Graphics graphics) {
        if (this.backgroundColor >= 0) {
            DrawUtil.fillColorRect(graphics, this.backgroundColor, 0, 0, 240, 320);
        } else {
            DrawUtil.fillColorRect(graphics, 0, 0, 0, 240, 320);
            TileMap.getInstance().scrollTo(cameraX, cameraY);
            TileMap.getInstance().paint(graphics, 0, 0);
        }
        int counter = 0;
        int effectOrder = 0;
        int count = SpritePool.getInstance().count;
        SpritePool pool = SpritePool.getInstance();
        // merge actors and pooled sprites by depth so that lower ones are painted last
        while (counter < visibleActorCount && effectOrder < count) {
            if (actors[drawOrder[counter]].posY + (actors[drawOrder[counter]].mode << 10) < pool.slots[pool.order[effectOrder]].posY + pool.slots[pool.order[effectOrder]].depthOffset) {
                actors[drawOrder[counter]].paint(graphics);
                counter++;
            } else {
                pool.slots[pool.order[effectOrder]].draw(graphics);
                effectOrder++;
            }
        }
        // One list ran out; the rest of the other is drawn in its own order.
        while (counter < visibleActorCount) {
            actors[drawOrder[counter]].paint(graphics);
            counter++;
        }
        while (effectOrder < count) {
            pool.slots[pool.order[effectOrder]].draw(graphics);
            effectOrder++;
        }
    }

    public static void requestRedraw() {
        redrawPending = true;
    }

    /**
     * Draws by state. Play and scene states redraw everything each frame, the other states mostly
     * draw over the last world image, and an open TextPanel is drawn last in every state.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            // The loading screen draws the current subState as progress.
            case 0:
                MenuScreen.getInstance();
                MenuScreen.drawLoading(graphics, this.subState);
                break;
            case 1:
            case 6:
                // With a menu open over play, the world is repainted only after a requestRedraw
                // and the menu overlay is drawn on top; the full scene below is skipped.
                if (redrawPending) {
                    drawWorld(graphics);
                    redrawPending = false;
                }
                if (menuOpen) {
                    MenuScreen.getInstance().drawOverlay(graphics);
                    break;
                } else {
                    // Removes the previous shake offset and applies a new one, so the camera
                    // swings around its resting point. When bit 0 of Flags.flagBits is set, a new
                    // random offset is chosen; otherwise the old one is negated, e.g. (1, 3)
                    // becomes (-1, -3).
                    if (this.shakeFrames > 0) {
                        cameraX -= this.shakeDx;
                        cameraY -= this.shakeDy;
                        if ((Flags.flagBits & 1) == 1) {
                            this.shakeDx = GraphicsUtil.randomRange(-1, 1);
                            this.shakeDy = GraphicsUtil.randomRange(3, 4);
                        } else {
                            this.shakeDx = -this.shakeDx;
                            this.shakeDy = -this.shakeDy;
                        }
                        cameraX += this.shakeDx;
                        cameraY += this.shakeDy;
                        this.shakeFrames--;
                    }
                    if (MenuScreen.loading) {
                        MenuScreen.getInstance().paintTitle(graphics);
                        break;
                    } else {
                        DrawUtil.fillColorRect(graphics, 0, 0, 240, 320, 0);
                        drawWorld(graphics);
                        drawEffects(graphics);
                        // Play draws the progress bar, combo count, HUD and skill bar; the opening
                        // scene draws the dialog instead.
                        switch (state) {
                            case 1:
                                drawProgressBar(graphics);
                                drawComboCount(graphics);
                                drawHud(graphics);
                                drawSkillBar(graphics);
                                break;
                            case 6:
                                Dialog.getInstance().paint(graphics);
                                break;
                        }
                        // The remaining layers are drawn in stacking order: title text,
                        // full-screen colour, text box, then the history message on top.
                        if (showOverlay) {
                            TextPanel.getInstance().paintTitle(graphics);
                        }
                        if (showOverlayImage) {
                            DrawUtil.fillColorRect(graphics, this.overlayColor, 0, 0, 240, 320);
                        }
                        if (this.textBoxOpen) {
                            drawTextBox(graphics);
                        }
                        drawHistory(graphics);
                        break;
                    }
                }
            case 2:
                if (redrawPending) {
                    drawWorld(graphics);
                    redrawPending = false;
                }
                MenuScreen.getInstance().drawOverlay(graphics);
                break;
            // Shop state: the yes/no text box takes precedence over the shop panel.
            case 3:
                if (redrawPending) {
                    drawWorld(graphics);
                    redrawPending = false;
                }
                if (this.textBoxOpen) {
                    drawTextBox(graphics);
                    break;
                } else if (this.panelOpen) {
                    MenuScreen.getInstance().drawOverlay(graphics);
                    break;
                }
                break;
            case 4:
                if (redrawPending) {
                    drawWorld(graphics);
                    redrawPending = false;
                }
                break;
            case 7:
                if (redrawPending) {
                    drawWorld(graphics);
                    redrawPending = false;
                }
                MenuScreen.getInstance().drawSystemMenu(graphics);
                break;
        }
        if (dialogOpen) {
            TextPanel.getInstance().paint(graphics);
        }
    }

    /**
     * Advances one frame of the current state; loading, play and scene logic run here, and drawing
     * is left to paint.
     */
    public final void update() {
        switch (state) {
            case 0:
                // One step per call, so the loading screen repaints between steps. Data is loaded
                // before the map, the stage is applied and the sort arrays are sized before the
                // hero is placed, and the camera is centred before the tile buffer is painted.
                switch (this.subState) {
                    case 0:
                        // The busy flag stays set for the whole sequence and is cleared in step
                        // 10.
                        Flags.setBusy(true);
                        MidiPlayer.restartTrack();
                        GameData.clearStageData();
                        this.storage.unloadMap();
                        Flags.inputMode = (byte) 0;
                        this.shakeFrames = 0;
                        break;
                    case 1:
                        Flags.getInstance().reset();
                        break;
                    case 2:
                        GameData.setStageId(GameData.levelIndex);
                        KeyState.reset();
                        this.storage.loadAllData();
                        this.backgroundColor = -1;
                        break;
                    case 3:
                        this.storage.loadMap(GameData.levelIndex);
                        break;
                    case 4:
                        GameData.applyStage(GameData.levelIndex);
                        visibleActorCount = actorCount;
                        // Both arrays are sized to the actors array's length, not actorCount, and
                        // start as the identity order for the live actors.
                        this.sortedActorIndices = new short[actors.length];
                        this.drawOrder = new short[actors.length];
                        for (short idx = (short) 0; idx < actorCount; idx++) {
                            this.sortedActorIndices[idx] = idx;
                        }
                        GameData.loadUiSprites();
                        GameData.loadEffectSprites();
                        break;
                    case 5:
                        GameSession.hero.setPosition(GameData.scrollX, GameData.scrollY);
                        GameSession.hero.setDirection((byte) GameData.scrollW);
                        GameSession.hero.setSequence(GameSession.hero.getSequenceFor(0));
                        // The camera must be centred before step 7, because jumpTo uses
                        // cameraX/cameraY.
                        centerCamera(GameData.scrollX, GameData.scrollY);
                        GameSession.hero.resetAnim();
                        SpritePool.getInstance().reset();
                        break;
                    case 6:
                        openingPending = Dialog.getInstance().hasOpening();
                        break;
                    case 7:
                        TileMap.getInstance().paintBuffer();
                        TileMap.getInstance().jumpTo(cameraX, cameraY);
                        break;
                    case 8:
                        GameSession.hero.loadWeaponParts();
                        GameSession.hero.loadStats();
                        // The primary slot is rebuilt only when it is still empty after the hero's
                        // parts and stats load.
                        if (GameSession.getInstance().primarySlot == null) {
                            GameSession.getInstance().rebuildPrimary();
                            break;
                        }
                        break;
                    case 9:
                        clearEffects();
                        this.comboCount = 0;
                        Flags.getInstance().reset();
                        GameSession.state = (byte) 0;
                        break;
                    case 10:
                        Flags.setBusy(false);
                        // Last step: sets the stage's music track and name title, and sorts actors
                        // so drawOrder is ready for the first paint.
                        MidiPlayer.setTrack(GameData.mapLevel);
                        this.subState = 0;
                        TextPanel.getInstance().setTitle(new StringBuffer().append(GameData.mapName).append("").toString(), 40);
                        // With an opening scene pending, the state switches to 6 and the dialog
                        // gets its first update in this same tick.
                        if (!openingPending) {
                            Dialog.getInstance().show();
                        } else {
                            setState(6);
                            Dialog.getInstance().update();
                        }
                        sortActors();
                        this.subState = 0;
                        // Returning skips the subState increment, so it stays 0 for the next load.
                        return;
                }
                this.subState++;
                break;
            case 1:
                // Order matters: the session moves the hero, the camera follows, effects are
                // pruned before being updated, and sorting comes last so drawOrder matches this
                // tick's positions.
                GameSession.getInstance().update();
                centerCamera(GameSession.hero.posX, GameSession.hero.posY);
                if (Dialog.active) {
                    Dialog.getInstance().update();
                }
                updateCombo();
                SpritePool.getInstance().removeDead();
                SpritePool.getInstance().updateAll();
                sortActors();
                break;
            case 2:
                MenuScreen.getInstance().tick();
                break;
            case 3:
                // While paused nothing in the shop state advances.
                if (!paused) {
                    if (this.shopOpen) {
                        updateShop();
                        break;
                    } else if (this.panelOpen) {
                        // The shop panel is closed by clearing transitionFlag, so play resumes.
                        if (!transitionFlag) {
                            this.panelOpen = false;
                            setState(1);
                            break;
                        } else {
                            // The panel's cursor frames are drawn over the world, so both
                            // repaint each tick.
                            requestRedraw();
                            MenuScreen.needsRedraw = true;
                            MenuScreen.getInstance().handleShopInput();
                            break;
                        }
                    } else if (dialogOpen) {
                        // Advances the text panel; once it has closed itself, play resumes.
                        TextPanel.getInstance().skip();
                        if (!dialogOpen) {
                            setState(1);
                            break;
                        }
                    }
                }
                break;
            case 4:
                // Only with a dialog shown: a press matching mask 12304 closes it and switches the
                // active screen to SplashScreen2, skipping its intro.
                if (dialogOpen && Flags.isPressed(12304)) {
                    dialogOpen = false;
                    Flags.getInstance().setScreen(SplashScreen2.getInstance());
                    SplashScreen2.skipIntro = true;
                    SplashScreen2.getInstance().repaintMenu = true;
                    SplashScreen2.getInstance().setState(1);
                    break;
                }
                break;
            case 6:
                Dialog.getInstance().update();
                if (dialogOpen) {
                    TextPanel.getInstance().skip();
                }
                Dialog.getInstance().tick();
                SpritePool.getInstance().updateAll();
                sortActors();
                // In the scripted scene actors are ticked here directly, not through
                // GameSession.update.
                for (int i = 0; i < actorCount; i++) {
                    actors[i].tick();
                }
                break;
            case 7:
                MenuScreen.getInstance().handleSystemInput();
                break;
        }
    }

    /**
     * Moves the camera only when the target leaves a dead zone 112 to 128 px from the view's left
     * edge, then clamps the view to the map. E.g. target x 300 with cameraX 0 is 300 px in, past
     * 128, so cameraX becomes 300 - 128 = 172; on a 400 px wide map the clamp then lowers it to
     * 400 - 240 = 160.
     */
    public static void centerCamera(int targetX, int targetY) {
        if (targetX - cameraX < 112) {
            // Puts the target at the near edge of the zone: cameraX = target - 112.
            cameraX = (targetX + 8) - 120;
        } else if (targetX - cameraX > 128) {
            cameraX = (targetX - 8) - 120;
        }
        // Vertical dead zone: 152 to 168 px from the camera's top edge, in the same way.
        if (targetY - cameraY < 152) {
            cameraY = (targetY + 8) - 160;
        } else if (targetY - cameraY > 168) {
            cameraY = (targetY - 8) - 160;
        }
        // Clamp to [0, mapWidth - 240]; a map narrower than the screen pins the camera at 0, and
        // the vertical clamp uses the 320 px height the same way.
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX > TileMap.getInstance().pixelWidth - 240 ? TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY > TileMap.getInstance().pixelHeight - 320 ? TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0 : cameraY;
    }

    /**
     * Runs entry actions for the new state, clears the input mode so no key carries over, then
     * stores the state.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                this.subState = 0;
                // Picks any of the hints, from index 0 to the last one.
                hintIndex = (byte) GraphicsUtil.randomRange(0, hintTexts.length - 1);
                break;
            case 2:
                MenuScreen.getInstance().refresh();
                break;
            case 6:
                // Entering the scene state puts GameSession states 1 and 3 back to 0.
                switch (GameSession.state) {
                    case 1:
                    case 3:
                        GameSession.getInstance().setState((byte) 0);
                        break;
                }
        }
        Flags.inputMode = (byte) 0;
        state = (byte) newState;
    }

    /**
     * Keeps sortedActorIndices in depth order, then rebuilds drawOrder and visibleObjectIndices
     * from whatever is on screen.
     */
    private void sortActors() {
        // insertion sort of actor indices by depth
        for (short stepidx = 0; stepidx < actorCount - 1; stepidx = (short) (stepidx + 1)) {
            // Only a pair out of order triggers work; equal keys are never swapped, so actors with
            // the same depth keep their order between ticks. Because the order is kept from the
            // previous tick, few moves are usually needed.
            if (actors[this.sortedActorIndices[stepidx]].posY + (actors[this.sortedActorIndices[stepidx]].mode << 10) > actors[this.sortedActorIndices[stepidx + 1]].posY + (actors[this.sortedActorIndices[stepidx + 1]].mode << 10)) {
                short tmpIdx = this.sortedActorIndices[stepidx + 1];
                // Walks back to the last entry whose key is at most the moved one's, shifts the
                // run after it up one place and inserts there. E.g. keys [50, 80, 60]: 60 is
                // checked against 80, then 50, and lands in the middle, giving [50, 60, 80].
                int j = stepidx;
                while (j >= 0) {
                    if (actors[tmpIdx].posY + (actors[tmpIdx].mode << 10) >= actors[this.sortedActorIndices[j]].posY + (actors[this.sortedActorIndices[j]].mode << 10)) {
                        for (int k = stepidx + 1; k > j + 1; k--) {
                            this.sortedActorIndices[k] = this.sortedActorIndices[k - 1];
                        }
                        this.sortedActorIndices[j + 1] = tmpIdx;
                        break;
                    } else if (j == 0) {
                        for (int k2 = stepidx + 1; k2 > j; k2--) {
                            this.sortedActorIndices[k2] = this.sortedActorIndices[k2 - 1];
                        }
                        this.sortedActorIndices[j] = tmpIdx;
                    }
                    j--;
                }
            }
        }
        // Only on-screen actors reach drawOrder, and they keep the sorted order.
        visibleActorCount = 0;
        for (short i = 0; i < actorCount; i = (short) (i + 1)) {
            if (actors[this.sortedActorIndices[i]].isOnScreen()) {
                this.drawOrder[visibleActorCount] = this.sortedActorIndices[i];
                visibleActorCount++;
            }
        }
        visibleObjectCount = 0;
        for (short i2 = 0; i2 < objectCount; i2 = (short) (i2 + 1)) {
            if (objects[i2].isOnScreen()) {
                this.visibleObjectIndices[visibleObjectCount] = i2;
                visibleObjectCount++;
            }
        }
    }

    /**
     * Draws each live icon at its world position minus the camera, then moves it by its step and
     * uses up one frame. Life is counted in painted play frames: duration 3 with y step -2 from y
     * 100 draws at 100, 98 and 96.
     */
    private void drawEffects(Graphics graphics) {
        if (!this.effectsActive) {
            return;
        }
        // Stays false unless some row was live this frame, so after the last icon expires later
        // calls return at once.
        this.effectsActive = false;
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i][0] > 0) {
                DrawUtil.drawStatusIcon(graphics, this.effects[i][1], this.effects[i][2], this.effects[i][3] - cameraX, this.effects[i][4] - cameraY);
                this.effects[i][3] = this.effects[i][3] + this.effects[i][5];
                this.effects[i][4] = this.effects[i][4] + this.effects[i][6];
                this.effects[i][0] = this.effects[i][0] - 1;
                this.effectsActive = true;
            }
        }
    }

    /**
     * Stores the icon in the first free row. When all rows are busy the table grows by five rows,
     * keeping the existing row arrays, and the icon goes into the first new row, e.g. ten busy
     * rows become fifteen with the new icon in row 10.
     */
    public final void addEffect(int duration, int icon, int variant, int originX, int originY, int velX, int velY) {
        this.effectsActive = true;
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i][0] <= 0) {
                this.effects[i][0] = duration;
                this.effects[i][1] = icon;
                this.effects[i][2] = variant;
                this.effects[i][3] = originX;
                this.effects[i][4] = originY;
                this.effects[i][5] = velX;
                this.effects[i][6] = velY;
                return;
            } else if (i == this.effects.length - 1) {
                int[][] grow = new int[this.effects.length + 5][7];
                for (int j = 0; j < this.effects.length; j++) {
                    grow[j] = this.effects[j];
                }
                this.effects = grow;
                this.effects[i + 1][0] = duration;
                this.effects[i + 1][1] = icon;
                this.effects[i + 1][2] = variant;
                this.effects[i + 1][3] = originX;
                this.effects[i + 1][4] = originY;
                this.effects[i + 1][5] = velX;
                this.effects[i + 1][6] = velY;
                return;
            }
        }
    }

    /**
     * Marks every row free without shrinking the table.
     */
    private void clearEffects() {
        this.effectsActive = false;
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i][0] = 0;
        }
    }

    /**
     * The bar is drawn on the next play paint only, and progressChanged affects the next combo
     * payout.
     */
    public final void setProgress(int value, int total) {
        this.progressValue = value;
        this.progressMax = total;
        this.progressPending = true;
        this.progressChanged = true;
    }

    /**
     * Bar fill width is progressValue * 206 / progressMax, e.g. 50 of 200 gives 51 px; progressMax
     * must be non-zero, since the integer division throws ArithmeticException on 0.
     */
    private void drawProgressBar(Graphics graphics) {
        if (!this.progressPending) {
            return;
        }
        this.progressPending = false;
        graphics.setColor(0);
        graphics.drawRect(16, 272, 207, 4);
        graphics.setColor(4473924);
        graphics.fillRect(17, 273, 206, 3);
        graphics.setColor(15874591);
        graphics.fillRect(17, 273, (this.progressValue * 206) / this.progressMax, 1);
        graphics.setColor(10299161);
        graphics.fillRect(17, 274, (this.progressValue * 206) / this.progressMax, 2);
    }

    /**
     * Each hit restarts the 38-tick window, so a combo lasts as long as hits keep coming within
     * it.
     */
    public final void addCombo() {
        this.comboCount++;
        this.comboTimer = 38;
    }

    /**
     * Counts the window down; on the tick after it reaches 0, pays out stamina and resets the
     * count. The payout is count * 3 if setProgress was called since the last tick, else count * 2
     * / 3, e.g. 5 hits give 15 or 3.
     */
    private void updateCombo() {
        if (this.comboTimer > 0) {
            this.comboTimer--;
        } else {
            GameSession.addStamina(this.progressChanged ? this.comboCount * 3 : (this.comboCount * 2) / 3);
            this.comboCount = 0;
        }
        // Cleared every tick, so only a setProgress in the same tick as the payout triples it.
        this.progressChanged = false;
    }

    private void drawComboCount(Graphics graphics) {
        // Hidden until the first hit.
        if (this.comboCount < 1) {
            return;
        }
        DrawUtil.drawNumber(graphics, this.comboCount, 182, 64, 6, 24);
    }

    /**
     * visibleIconCount ends as the number of hero timers 3 to 6 that are running; each running one
     * moves the next slot 20 px right.
     */
    private void drawBuffIcons(int startX, int startY) {
        this.visibleIconCount = 0;
        for (byte bi = 3; bi <= 6; bi = (byte) (bi + 1)) {
            if (GameSession.hero.timers[bi][0] > 0) {
                DrawUtil.setClipEnabled(true);
                DrawUtil.setClipRect(startX + (20 * this.visibleIconCount), startY, 20, 20);
                DrawUtil.setClipEnabled(false);
                this.visibleIconCount = (byte) (this.visibleIconCount + 1);
            }
        }
    }

    /**
     * Slides the HUD 6 px per frame toward fully shown while the hero's screen y is between 40 and
     * 260, and toward -50 otherwise, so it clears the hero near the top or within 60 px of the
     * bottom. From -50 it is back in 9 frames.
     */
    private void drawHud(Graphics graphics) {
        if (GameSession.hero.posY - cameraY < 260 && GameSession.hero.posY - cameraY > 40) {
            this.scrollOffset = (short) (this.scrollOffset + 6);
            this.scrollOffset = this.scrollOffset > 0 ? (short) 0 : this.scrollOffset;
        } else {
            this.scrollOffset = (short) (this.scrollOffset - 6);
            this.scrollOffset = this.scrollOffset < -50 ? (short) -50 : this.scrollOffset;
        }
        if (bannerTimer > 0) {
            bannerTimer = (byte) (bannerTimer - 1);
        }
        DrawUtil.setClipEnabled(true);
        DrawUtil.setClipRect(0, 0, 240, 320);
        GameData.uiSprites.drawFrame(graphics, 1, 0, this.scrollOffset);
        // Bottom frames are placed at 320 - scrollOffset, so at -50 they sit at y 370, off screen;
        // top and bottom move out together.
        GameData.uiSprites.drawFrame(graphics, 8, 0, 320 - this.scrollOffset);
        GameData.uiSprites.drawFrame(graphics, 27, 240, 320 - this.scrollOffset);
        // Bar lengths come from clip widths: hp * 55 / maxHp, e.g. 30 of 60 gives 27 px; stamina
        // uses the same 55 px scale and experience a 203 px one.
        DrawUtil.setClipRect(56, this.scrollOffset + 8, (55 * GameSession.hero.hp) / GameSession.hero.getStat((byte) 7), 5);
        GameData.uiSprites.drawFrame(graphics, 9, 0, this.scrollOffset);
        DrawUtil.setClipRect(54, this.scrollOffset + 19, (55 * GameSession.stamina) / GameSession.maxStamina, 5);
        GameData.uiSprites.drawFrame(graphics, 10, 0, this.scrollOffset);
        MenuScreen.getInstance();
        MenuScreen.drawBanner(graphics, 27, 314 - this.scrollOffset, 203, 6, new int[]{16777215, 394247});
        MenuScreen.getInstance();
        MenuScreen.drawPanel(graphics, 12, 27, 315 - this.scrollOffset, (203 * GameSession.experience) / GameSession.experienceForNextLevel(), 3);
        DrawUtil.setClipEnabled(false);
        DrawUtil.drawNumber(graphics, GameSession.heroLevel, 72, 44 + this.scrollOffset, 1, 3);
        drawBuffIcons(100, 12);
    }

    /**
     * Draws the four quick slots 32 px apart on a bar that slides like the top HUD, driven by
     * bottomScroll. Each slot is [type, id, remaining cooldown], labelled with the digits 1, 3, 7
     * and 9.
     */
    private void drawSkillBar(Graphics graphics) {
        short cooldownMax = 1;
        short[] numberIds = {1, 3, 7, 9};
        if (GameSession.hero.posY - cameraY < 260 && GameSession.hero.posY - cameraY > 40) {
            this.bottomScroll = (short) (this.bottomScroll + 6);
            this.bottomScroll = this.bottomScroll > 0 ? (short) 0 : this.bottomScroll;
        } else {
            this.bottomScroll = (short) (this.bottomScroll - 6);
            this.bottomScroll = this.bottomScroll < -50 ? (short) -50 : this.bottomScroll;
        }
        for (int i = 0; i < 4; i++) {
            // Skill slots (type 11) take their full cooldown from skillTable column 6, and item
            // slots other than 0 and 11 show a count and use 50; cooldownMax starts at 1.
            switch (GameSession.quickSlots[i][0]) {
                case 0:
                    MenuScreen.getInstance();
                    MenuScreen.drawIcon(graphics, GameSession.quickSlots[i][0], GameSession.quickSlots[i][1], 64 + (i * 32), (320 - this.bottomScroll) - 26);
                    break;
                default:
                    MenuScreen.getInstance().drawIconWithCount(graphics, GameSession.quickSlots[i][0], GameSession.quickSlots[i][1], GameSession.getInstance().getItemCount(GameSession.quickSlots[i][0], GameSession.quickSlots[i][1]), 64 + (i * 32), (320 - this.bottomScroll) - 26);
                    cooldownMax = 50;
                    break;
                case 11:
                    cooldownMax = GameData.skillTable[GameSession.quickSlots[i][1]][6];
                    MenuScreen.getInstance();
                    MenuScreen.drawIcon(graphics, GameSession.quickSlots[i][0], GameSession.quickSlots[i][1], 64 + (i * 32), (320 - this.bottomScroll) - 26);
                    break;
            }
            if (GameSession.quickSlots[i][2] > 0) {
                // dim the slot while its cooldown runs
                // MicroEmulator's drawRGB throws where MIDP clips: draw while the bar is all on screen.
                if (this.bottomScroll >= -3) {
                    // Dimmed width is remaining * 24 / cooldownMax, e.g. 25 left of 50 covers 12
                    // px from the left.
                    graphics.drawRGB(this.overlayPixels, 0, 24, 62 + (i * 32), (320 - this.bottomScroll) - 27, (GameSession.quickSlots[i][2] * 24) / cooldownMax, 24, true);
                }
                // Cooldowns tick down once per painted play frame, not per update.
                GameSession.quickSlots[i][2]--;
            }
            DrawUtil.drawNumber(graphics, numberIds[i], 75 + (i * 32), (320 - this.bottomScroll) - 14, 2, 0);
        }
    }

    /**
     * Handles the shop offer. An open confirmation closes on a key press, mask 8192 cancels, and
     * otherwise the yes/no choice from pollSelection is applied: yes buys if gold suffices, no
     * shows the missed items.
     */
    private void updateShop() {
        if (dialogOpen) {
            if (Flags.isPressed(12304)) {
                this.shopOpen = false;
                dialogOpen = false;
                this.textBoxOpen = false;
                if (GameSession.gold < this.offerCost) {
                    setState(1);
                } else {
                    setState(1);
                }
            }
        } else if (Flags.isPressed(8192)) {
            setState(1);
            this.shopOpen = false;
            this.textBoxOpen = false;
        } else {
            switch (pollSelection()) {
                case 0:
                    // A purchase takes the gold, spawns the drops, adds the offer sprite to the
                    // pool, marks its event so it is not offered again, and returns to play.
                    if (GameSession.gold >= this.offerCost) {
                        GameSession.getInstance().addGold(-this.offerCost);
                        GameData.spawnDrops(this.pendingOffer.message);
                        SpritePool.getInstance().addSprite(this.pendingOffer, 6);
                        GameData.eventFlags[this.pendingOffer.eventId] = true;
                        setState(1);
                        this.shopOpen = false;
                        return;
                    }
                    // Not enough gold: a notice is shown and the box stays open for another
                    // choice.
                    TextPanel.getInstance().setText(5, "金钱不足!".toCharArray());
                    return;
                case 1:
                    TextPanel.getInstance().showMissedItems(this.pendingOffer.message);
                    return;
            }
        }
    }

    /**
     * Keys 8 and 4 move the cursor to option 0 or 1; mask 4112 confirms, closes the text box and
     * returns the option. Any other frame returns -1, which callers treat as no choice yet.
     */
    public final int pollSelection() {
        if (Flags.isPressed(8)) {
            this.selectedOption = 0;
        } else if (Flags.isPressed(4)) {
            this.selectedOption = 1;
        } else if (Flags.isPressed(4112)) {
            this.textBoxOpen = false;
            return this.selectedOption;
        }
        return -1;
    }

    /**
     * Greedily wraps text into lines at most 152 px wide, measured with KeyState.font. With 12 px
     * glyphs, twelve characters reach 144 px, the thirteenth makes 156 and starts a new line.
     * Empty text gives no lines. Options are stored, the first is selected, and the box opens.
     */
    public final void setTextBox(String text, String option1, String option2) {
        char[] chars = text.toCharArray();
        int penx = 0;
        int start = 0;
        this.textLineCount = 0;
        for (int i = 0; i < chars.length; i++) {
            penx += KeyState.font.charWidth(chars[i]);
            if (penx > 152) {
                // The line ends before character i, which starts the next line with its own width.
                this.textLines[this.textLineCount] = new char[i - start];
                for (int j = 0; j < this.textLines[this.textLineCount].length; j++) {
                    this.textLines[this.textLineCount][j] = chars[j + start];
                }
                penx = KeyState.font.charWidth(chars[i]);
                start = i;
                // When the overflowing character is also the last, it becomes a one-character line
                // of its own, so two lines are counted on this pass.
                if (i == chars.length - 1) {
                    this.textLines[++this.textLineCount] = new char[] {chars[i]};
                }
            } else if (i == chars.length - 1) {
                this.textLines[this.textLineCount] = new char[(i - start) + 1];
                for (int j2 = 0; j2 < this.textLines[this.textLineCount].length; j2++) {
                    this.textLines[this.textLineCount][j2] = chars[j2 + start];
                }
            } else {
                continue;
            }
            this.textLineCount++;
        }
        this.optionLabels[0] = option1;
        this.optionLabels[1] = option2;
        this.selectedOption = 0;
        this.textBoxOpen = true;
    }

    /**
     * Draws two nested panels, the wrapped lines centred at x 120 (anchor 17 is HCENTER | TOP)
     * spaced font height + 2 apart, and two option buttons 34 px apart, with panel style 5 marking
     * the selected one.
     */
    private void drawTextBox(Graphics graphics) {
        MenuScreen.getInstance();
        MenuScreen.drawPanel(graphics, 7, 32, 58, 176, 204);
        MenuScreen.getInstance();
        MenuScreen.drawPanel(graphics, 1, 40, 74, 160, 105);
        graphics.setColor(16777215);
        for (byte li = 0; li < this.textLineCount; li = (byte) (li + 1)) {
            graphics.drawChars(this.textLines[li], 0, this.textLines[li].length, 120, 76 + li * (KeyState.fontHeight + 2), 17);
        }
        byte oi = 0;
        while (oi < 2) {
            MenuScreen.getInstance();
            MenuScreen.drawPanel(graphics, oi == this.selectedOption ? 5 : 6, 40, 185 + (oi * 34), 160, 24);
            graphics.setColor(16777215);
            graphics.drawString(this.optionLabels[oi], 120, (197 - KeyState.halfFontHeight) + (oi * 34), 17);
            oi = (byte) (oi + 1);
        }
    }

    /**
     * Queues an entry by reference; element 0 is its type. When head equals tail the count formula
     * gives 40, not 0, which does not match the full test, so an empty queue accepts entries, and
     * one slot always stays unused.
     */
    public final void addHistoryEntry(short[] data) {
        if (this.historyTail > this.historyHead) {
            this.historyCount = this.historyTail - this.historyHead;
        } else {
            this.historyCount = (this.historyTail + this.historyEntries.length) - this.historyHead;
        }
        if (this.historyCount == this.historyEntries.length - 1) {
            return;
        }
        this.historyEntries[this.historyTail] = data;
        this.historyTail = (byte) (this.historyTail + 1);
        this.historyTail = this.historyTail >= this.historyEntries.length ? (byte) 0 : this.historyTail;
    }

    /**
     * Shows only the oldest entry. Type 4 shows a label, item icon, name and number, placed 12 px
     * per name character; type 5 shows a label and a number; the other listed types show their
     * label alone.
     */
    private void drawHistory(Graphics graphics) {
        if (this.historyHead == this.historyTail) {
            return;
        }
        MenuScreen.getInstance();
        MenuScreen.drawPanel(graphics, 7, 60, 264, 120, 20);
        switch (this.historyEntries[this.historyHead][0]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
                DrawUtil.drawSpriteRow(graphics, historyLabels[this.historyEntries[this.historyHead][0]], 0, 120, 274, 2);
                break;
            case 4:
                DrawUtil.drawSpriteRow(graphics, historyLabels[4], 0, 70, 274, 1);
                MenuScreen.getInstance();
                MenuScreen.drawItemIcon(graphics, this.historyEntries[this.historyHead][1], this.historyEntries[this.historyHead][2], 106, 274, 1);
                DrawUtil.drawAligned(graphics, 3, 106 + (GameData.itemNames[this.historyEntries[this.historyHead][1]][this.historyEntries[this.historyHead][2]].length * 12), 274, 1, 6);
                DrawUtil.drawNumber(graphics, this.historyEntries[this.historyHead][3], 113 + (GameData.itemNames[this.historyEntries[this.historyHead][1]][this.historyEntries[this.historyHead][2]].length * 12), 274, 1, 6);
                break;
            case 5:
                DrawUtil.drawSpriteRow(graphics, historyLabels[5], 0, 70, 274, 1);
                DrawUtil.drawNumber(graphics, this.historyEntries[this.historyHead][1], 130, 274, 1, 6);
                break;
        }
        if (this.historyTail > this.historyHead) {
            this.historyCount = this.historyTail - this.historyHead;
        } else {
            this.historyCount = (this.historyTail + this.historyEntries.length) - this.historyHead;
        }
        // The timer drops by the queue length, at most 25 per frame, so a backlog drains faster.
        // One entry shows for 26 frames, five for 6, and 25 or more for 2 each (25, then 0, then
        // -25).
        this.historyTimer = (byte) (this.historyTimer - (this.historyCount > 25 ? (byte) 25 : this.historyCount));
        if (this.historyTimer < 0) {
            this.historyHead = (byte) (this.historyHead + 1);
            this.historyHead = this.historyHead >= this.historyEntries.length ? (byte) 0 : this.historyHead;
            this.historyTimer = 25;
        }
    }

    /**
     * Removes the first matching reference from objects when enabled, then from actors. The
     * removed actor is released and its pooled sprites get zero life. The sort order restarts from
     * the identity because later indices have shifted down by one.
     */
    public final void removeActor(Sprite sprite) {
        if (sprite.enabled) {
            for (short i = 0; i < objectCount; i = (short) (i + 1)) {
                if (objects[i] == sprite) {
                    System.arraycopy(objects, i + 1, objects, i, (objectCount - i) - 1);
                    objectCount--;
                    objects[objectCount] = null;
                    break;
                }
            }
        }
        for (short i2 = 0; i2 < actorCount; i2 = (short) (i2 + 1)) {
            if (sprite == actors[i2]) {
                sprite.release();
                // Shots in flight end with the sprite they draw with (SpritePool.removeDead).
                SpritePool pool = SpritePool.getInstance();
                for (int i = 0; i < pool.count; i++) {
                    if (pool.slots[pool.order[i]].sprite == sprite) {
                        pool.slots[pool.order[i]].life = 0;
                    }
                }
                System.arraycopy(actors, i2 + 1, actors, i2, (actorCount - i2) - 1);
                actorCount--;
                actors[actorCount] = null;
                for (short i3 = 0; i3 < actorCount; i3 = (short) (i3 + 1)) {
                    this.sortedActorIndices[i3] = i3;
                }
                sortActors();
                return;
            }
        }
    }

    /**
     * Returns the index in objects of a target for the actor, or -1. Team 1 picks the nearest
     * targetable type-1 object closer than 30000, keeping the first on ties; team 2 returns the
     * hero's objectIndex when it is in that range; other teams get -1.
     */
    public static int findNearestTarget(Actor actor) {
        int mindis = 30000;
        int tempdis = 0;
        int result = -1;
        switch (actor.team) {
            case 1:
                for (int i = 0; i < objectCount; i++) {
                    if (Actor.matchesType((byte) 1, objects[i].team) && objects[i].isTargetable() && (tempdis = actor.distanceTo(objects[i])) < mindis) {
                        mindis = tempdis;
                        result = i;
                    }
                }
                break;
            case 2:
                if (actor.distanceTo(GameSession.hero) < 30000) {
                    result = GameSession.hero.objectIndex;
                    break;
                }
                break;
        }
        return result;
    }
}
