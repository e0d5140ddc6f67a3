import javax.microedition.lcdui.Graphics;

/**
 * Player hero built from several frame parts.
 * Computes its stats from the current stage, level and equipment.
 */
public final class MenuScreen2 extends AnimatedSprite {

    public byte stage = 0;
    public boolean loaded = false;
    private byte lastWeapon = -1;
    private byte lastEffect = -1;
    public Sprite pressedItem;
    public Sprite hoveredItem;
    /** The point in front of the hero that hitTest probes. */
    public int probeX, probeY;

    public MenuScreen2() {
        this.mode = 1;
        team = 1;
        enabled = true;
    }

    public final void readData(byte[] data) {
        phase = 1;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        paintEffect(g);
    }

    public final void updateState() {
        updateFrame();
        probeX = posX + (12 * GraphicsUtil.cosFromDegrees(angle) >> 10);
        probeY = posY + (12 * GraphicsUtil.sinFromDegrees(angle) >> 10);
        // Stamina regenerates only on ticks that are a multiple of 25.
        if (Flags.tickBase % 25 == 0) {
            GameSession.addStamina(getStat((byte) 0));
        }
    }

    public final boolean hitTest(int x, int y) {
        GameWorld world = GameWorld.getInstance();
        // Both are cleared first, so a miss leaves both null. Actors are scanned in draw order and
        // the first hit wins: kind 2 sets hoveredItem, kinds 4 and 5 set pressedItem, and other
        // kinds never match.
        pressedItem = null;
        hoveredItem = null;

        for (int i = 0; i < GameWorld.visibleActorCount; i++) {
            switch (GameWorld.actors[world.drawOrder[i]].kind) {
                case 2:
                    if (collidesWith(x, y, GameWorld.actors[world.drawOrder[i]])) {
                        hoveredItem = GameWorld.actors[world.drawOrder[i]];
                        return true;
                    }
                    break;
                case 4:
                case 5:
                    if (collidesWith(x, y, GameWorld.actors[world.drawOrder[i]])) {
                        pressedItem = GameWorld.actors[world.drawOrder[i]];
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Loads the frames and all parts of the given hero.
     */
    public static void setup(MenuScreen2 hero, String name) {
        hero.loadFrames(name);
        // The array must exist before loadParts fills slots 0 to 7. The loaded flag is set
        // only after all parts are in place.
        hero.parts = new FrameSet[8];
        hero.loadParts();
        hero.loaded = true;
    }

    /**
     * Releases the part in slot 4, if loaded.
     */
    public final void updateSlot() {
        if (parts[4] != null) {
            parts[4].release();
        }
    }

    private void loadParts() {
        setPart(0, FrameSet.load("h"));
        loadWeaponParts();

        setPart(3, FrameSet.load("guiyingmizong"));
        setPart(4, FrameSet.load("meilichanshen"));
        setPart(5, FrameSet.load("dao"));
        setPart(6, FrameSet.load("buff"));
        setPart(7, FrameSet.load("daohun"));
    }

    /**
     * Loads the weapon parts of the equipped weapon.
     */
    public final void loadWeaponParts() {
        if (GameData.efData == null) {
            GameData.loadEffect();
        }

        // Load weapon and effect icons if equipped
        if (GameSession.equippedItems[1][0] != 0) {
            // lastWeapon and lastEffect start at -1, so the first equipped item always loads.
            // Later calls reload a part only when its value changes.
            if (GameData.efData[GameSession.equippedItems[1][1]][0] != lastWeapon) {
                lastWeapon = GameData.efData[GameSession.equippedItems[1][1]][0];
                setPart(1, FrameSet.load("w" + lastWeapon));
            }

            if (GameData.efData[GameSession.equippedItems[1][1]][1] != lastEffect) {
                lastEffect = GameData.efData[GameSession.equippedItems[1][1]][1];
                setPart(2, FrameSet.load("e" + lastEffect));
            }
        }
    }

    /**
     * Loads stat values from heroStats table based on current stage.
     * Calculates final stats including equipment and buffs.
     */
    public final void loadStats() {
        // The order matters. Table values overwrite indices 0 to 15 first, then equipment and
        // buffs add to them, and refreshStats(0) runs on the totals.
        GameSession.maxStamina = GameData.heroStats[stage][0];
        stats[0] = GameData.heroStats[stage][1];
        baseStat = GameData.heroStats[stage][2];
        stats[1] = GameData.heroStats[stage][3];
        stats[2] = GameData.heroStats[stage][4];
        stats[3] = GameData.heroStats[stage][5];
        stats[4] = GameData.heroStats[stage][6];
        stats[5] = GameData.heroStats[stage][7];
        stats[6] = GameData.heroStats[stage][8];
        // Columns 9 to 13 grow with level as value * (9 + level): a value of 4 at level 3 gives
        // 48.
        stats[7] = GraphicsUtil.computeStride(GameData.heroStats[stage][9], GameSession.heroLevel);
        stats[8] = GraphicsUtil.computeStride(GameData.heroStats[stage][10], GameSession.heroLevel);
        stats[9] = GraphicsUtil.computeStride(GameData.heroStats[stage][11], GameSession.heroLevel);
        stats[10] = GraphicsUtil.computeStride(GameData.heroStats[stage][12], GameSession.heroLevel);
        stats[11] = GraphicsUtil.computeStride(GameData.heroStats[stage][13], GameSession.heroLevel);
        stats[12] = GameData.heroStats[stage][14];
        stats[13] = GameData.heroStats[stage][15];
        stats[14] = GameData.heroStats[stage][16];
        stats[15] = GameData.heroStats[stage][17];

        // Apply equipment bonuses
        for (int i = 0; i < GameSession.equippedItems.length; i++) {
            applyEquipment(GameSession.equippedItems[i]);
        }

        // Apply buff bonuses
        applyBuffs();

        refreshStats(0);
    }

    private void applyEquipment(short[] item) {
        // An item[0] of 0 marks an empty slot. Entry column 5 counts the stat pairs that start at
        // column 6: a stat index, then an amount scaled by computeOffset with item[3].
        if (item[0] != 0) {
            for (int b = 0; b < GameData.itemTable[item[0]][item[1]][5]; b++) {
                stats[GameData.itemTable[item[0]][item[1]][b * 2 + 6]] +=
                        GameData.computeOffset(GameData.itemTable[item[0]][item[1]][b * 2 + 6],
                                GameData.itemTable[item[0]][item[1]][b * 2 + 7], item[3]);
            }

            // item[4] counts extra entries from item[5] on. Each positive entry indexes row 9 of
            // itemTable and adds its column 7 to the stat named in column 6.
            for (int b = 0; b < item[4]; b++) {
                if (item[5 + b] > 0) {
                    stats[GameData.itemTable[9][item[5 + b]][6]] +=
                            GameData.itemTable[9][item[5 + b]][7];
                }
            }
        }
    }

    private void applyBuffs() {
        for (int b = 0; b < GameData.skillTable.length; b++) {
            // Only entries with a level above 0 and column 0 equal to -1 apply. The bonus is
            // column 3 plus column 4 per extra level: 10 and 5 at level 3 give 20.
            if (GameSession.levels[b] > 0 && GameData.skillTable[b][0] == -1) {
                stats[GameData.skillTable[b][2]] +=
                        GameData.skillTable[b][3] + GameData.skillTable[b][4] * (GameSession.levels[b] - 1);
            }
        }
    }

    /** Chooses the animation of the action whose value table entry is value. */
    public final void setAction(int value) {

        setSequenceIfDifferent(value + (direction & 3));
    }

    /** Walks one step in the facing direction, as far as the value table's entry 2 says. */
    public final void applyAction() {
        tryStep(1, direction, getSkillValue(2));
    }

    public final void resetAnim() {
        frameIndex = 0;
        frameTick = 0;
        for (int i = 0; i < timers.length; i++) {
            timers[i][0] = 0;
        }
    }

    /** A potion: heals amount. */
    public final void heal(int amount) {
        changeHp(amount);
    }

    protected final void die() {
        super.die();
        showFailure();
    }

    /**
     * Shows failure message and switches the world to state 4.
     */
    public final void showFailure() {
        TextPanel.getInstance().setText(1, "挑战失败!".toCharArray());
        GameWorld.getInstance().setState(4);
    }

    public final void onExit() {
        GameSession.getInstance().resetPrimary();
    }

    /**
     * Returns the skill value for the given index from heroData,
     * or the index itself when it is negative.
     */
    public final int getSkillValue(int index) {
        // heroData holds two columns per skill, so index 2 reads columns 4 and 5.
        return index < 0 ? index : getValueAt(GameData.heroData[stage][index << 1],
                GameData.heroData[stage][(index << 1) + 1]);
    }
}
