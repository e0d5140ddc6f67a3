/*
 * Keeps the hero's level, experience, gold, stamina, equipment, inventory and quick slots in
 * static fields, and runs a small state machine on the single instance. Construction loads shared
 * game data, then reads the starting setup from /data/init.d. Each frame, update calls
 * updateActions, then checks for an automatic healing item, a paused countdown and what the hero
 * is pointing at. In state 0, input moves the hero, fires quick slots or starts state 1. States 1,
 * 2 and 3 each advance one ScriptRunner until it returns false, then drop back to state 0 and run
 * updateActions again in the same frame. Inventory rows are kept sorted so empty entries sit at
 * the end.
 */
import java.io.DataInputStream;

/* 游戏会话：英雄、背包、装备、快捷槽与状态机 */
public final class GameSession {

    /**
     * Created by rebuildPrimary from the type-1 equipment's effect entry; setState(1) and
     * resetPrimary need it to be non-null.
     */
    public ScriptRunner primarySlot;   // 状态1运行的脚本，由装备决定
    public ScriptRunner secondarySlot; // 状态2运行的脚本
    /**
     * Created lazily the first time setState(3) runs, always with script 0; a skill then jumps it
     * to its own label.
     */
    public ScriptRunner sideSlot;      // 状态3运行的脚本

    /* 状态取值0~3，状态1~3各自运行一个脚本，脚本结束后回到状态0 */

    public static boolean paused = false;

    /**
     * Read by updateActions to pick which branch runs; setState both writes it and prepares the
     * script for states 1 and 3.
     */
    public static byte state = 0;

    // 快捷槽对应的按键
    private static final short[] slotKeys = {32, 64, 128, 256};

    /**
     * Indexed by skill id; a skill's bonus uses levels[id] - 1, so level 1 adds no per-level part.
     */
    public static byte[] levels = null;
    public static int learnedSkills;
    public static int heroLevel;      //等级
    // 快捷槽：[0]物品类型，[1]物品编号，[2]冷却计数
    public static short[][] quickSlots = new short[4][3];
    /**
     * Shared by getInstance and createNew; createNew replaces it and reloads init.d even if a
     * session already exists.
     */
    private static GameSession instance;
    public static MenuScreen2 hero;

    // 已装备物品，按类型索引
    public static short[][] equippedItems = new short[9][];
    // 背包，按物品类型分组
    public static short[][][] inventory = new short[10][1][];
    /**
     * Default values that loadGameData replaces (gold from init.d); maxStamina is the cap that
     * addStamina enforces.
     */
    public static int gold = 1000;
    public static int stamina = 500;
    public static int maxStamina = 200;
    public static int experience; // 经验
    /**
     * Counts frames between automatic healing checks in update; alertPending makes the "no item"
     * notice appear once until an item is used again.
     */
    private int cooldownTicks = 0;
    private boolean alertPending = true;
    public static int idleTicks = 0;
    // 最近按下的键
    public static int pendingAction = -1;

    /**
     * Private so instances come only from createNew or getInstance.
     */
    private GameSession() {
        initialize();
    }

    private void initialize() {
        // Runs before this class reads init.d and calls GameData.createEntry.
        GameData.loadGameData();
        loadGameData();
    }

    public static GameSession createNew() {
        instance = new GameSession();
        return instance;
    }

    public static GameSession getInstance() {
        if (instance == null) {
            instance = new GameSession();
        }
        return instance;
    }

    public static MenuScreen2 getHero() {
        // Assumes a session has already created hero; setup runs only until the loaded flag is
        // set.
        if (!hero.loaded) {
            MenuScreen2.setup(hero, "hero");
        }
        return hero;
    }

    // 读取/data/init.d中的初始等级、金钱、装备、物品和快捷槽
    private void loadGameData() {
        // On a reload the existing hero is kept: its weapon parts are reloaded and restart
        // rebuilds the primary script before the stats are reset below.
        if (hero == null) {
            hero = new MenuScreen2();
        } else {
            hero.loadWeaponParts();
            restart();
        }
        inventory = new short[10][1][3];
        experience = 0;
        hero.hp = stamina = 30000;
        learnedSkills = 0;
        // Layout read in order: level (short), gold (int), an equipment count (byte) with type/id
        // shorts, an item count with type/id/quantity shorts, then a quick-slot count with type/id
        // shorts. If the resource is missing or short, the catch ends reading without an error and
        // keeps whatever was read so far.
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/data/init.d"));
        try {
            int i, length;
            heroLevel = stream.readShort();
            gold = stream.readInt();
            length = stream.readByte();  // 初始装备数
            for (i = 0; i < length; ++i) {
                int j = stream.readShort();
                int v = stream.readShort();
                equippedItems[j] = GameData.createEntry(j, v, 1);
            }
            // Slots not named in the file get a zeroed short[5], so equipItem and rebuildPrimary
            // can index any slot.
            for (i = 0; i < equippedItems.length; ++i) {
                if (equippedItems[i] == null) {
                    equippedItems[i] = new short[5];
                }
            }
            length = stream.readByte();  // 初始物品数
            for (i = 0; i < length; ++i) {
                // Going through addItem merges stacks of type 9 and keeps each row sorted.
                addItem(GameData.createEntry(stream.readShort(), stream.readShort(), stream.readShort()));
            }
            // Fresh slots start with cooldown [2] at 0; a count above 4 overruns the array and
            // also ends reading through the catch.
            quickSlots = new short[4][3];
            length = stream.readByte();  // 快捷槽数
            for (i = 0; i < length; ++i) {
                quickSlots[i][0] = stream.readShort();
                quickSlots[i][1] = stream.readShort();
            }
            stream.close();
        } catch (Exception ex) {
        }
        GameData.getInstance().loadMyhdData();
    }

    /**
     * Any level change reloads stats, sets hp to stat 7 and refills stamina up to maxStamina. A
     * gain also plays sprite effect 4 and logs history entry 3; a loss instead clears experience.
     */
    public static void levelUp(int levelGaining) {
        heroLevel += levelGaining;
        hero.loadStats();
        // Any level change refills hp to stat 7.
        hero.hp = hero.getStat((byte) 7);
        addStamina(maxStamina);
        if (levelGaining > 0) {
            SpritePool.getInstance().addSprite(hero, 4);
            GameWorld.getInstance().addHistoryEntry(new short[]{3});
        } else if (levelGaining < 0)
        {
            experience = 0;
        }
    }

    /**
     * Negative totals stop at 0, and the loop allows several level-ups from one call. Example from
     * level 1 with 100 experience: 100 ≥ 25 leaves 75 at level 2; 75 ≥ 70 leaves 5 at level 3,
     * which then needs 135.
     */
    public static void addExperience(int e) {
        int t;
        experience += e;
        if (experience < 0) {
            experience = 0;
        }
        while (experience >= (t = experienceForNextLevel())) {
            experience -= t;
            levelUp(1);
        }
    }

    public static int experienceForNextLevel() {
        // Quadratic curve 10L² + 15L: level 1 needs 25, level 2 needs 70, level 3 needs 135.
        return 10 * heroLevel * heroLevel + 15 * heroLevel;
    }

    /**
     * Clamps the result to the range 0 to maxStamina, so a large gain such as maxStamina fills
     * stamina completely.
     */
    public static void addStamina(int s) {
        stamina += s;
        if (stamina > maxStamina) {
            stamina = maxStamina;
        } else if (stamina < 0) {
            stamina = 0;
        }
    }

    // 结果为负时不扣钱
    public static void addGold(int m) {
        int sum;
        // All or nothing: with gold 50, m = -80 gives -30, so gold stays 50 and nothing is
        // deducted.
        if ((sum = gold + m) >= 0) {
            gold = sum;
        }
    }

    // 使用按下的快捷槽中的物品或技能
    private void applyEquippedSlot() {
        byte latchSlot = 0;
        boolean doFire = false;
        byte latchIndex = 0;
        while (true) {
            if (latchIndex < slotKeys.length) {
                if (Flags.isPressed(slotKeys[latchIndex])) {
                    latchSlot = (byte) latchIndex;
                    doFire = true;
                    break;
                }
                latchIndex += 1;
                continue;
            }
            break;
        }
        // Only one slot fires per call; [2] is the slot's cooldown and must be 0 before the slot
        // can be used.
        if (doFire)
        {
            if (quickSlots[latchSlot][2] == 0)
            {
                switch (quickSlots[latchSlot][0])
                {
                    case 9:
                        // Heals by column 7 of the item's table row and uses one item. While
                        // copies remain, every type-9 slot gets a cooldown of 50, not just the
                        // pressed one; when the last one is used, only this slot's cooldown is set
                        // to 0.
                        if (GameSession.getInstance().hasItem(9, quickSlots[latchSlot][1], 1)) {
                            hero.heal(GameData.itemTable[9][quickSlots[latchSlot][1]][7]);
                            GameSession.getInstance().consumeItem(9, quickSlots[latchSlot][1], 1);
                            SpritePool.getInstance().addSprite(hero, 3);
                            if (GameSession.getItemCount(9, quickSlots[latchSlot][1]) != 0) {
                                for (byte m = 0; m < quickSlots.length; ++m) {
                                    if (quickSlots[m][0] == 9) {
                                        quickSlots[m][2] = 50;
                                    }
                                }
                            } else
                            {
                                quickSlots[latchSlot][2] = 0;
                            }
                        }
                        break;
                    case 11:
                        // While paused, a skill is refused with history entry 7.
                        if (paused) {
                            GameWorld.getInstance().addHistoryEntry(new short[]{7});
                        } else {
                            // Skill row columns used: [4] stamina cost, [6] cooldown, [2] base
                            // bonus, [3] bonus per level, [0] script label. Example: base 10,
                            // per-level 4, skill level 3 adds 10 + 2·4 = 18 to stats[9].
                            if (stamina >= GameData.skillTable[quickSlots[latchSlot][1]][4])
                            {
                                for (byte m = 0; m < quickSlots.length; ++m) {
                                    // Every slot holding the same skill shares the cooldown, so
                                    // the skill cannot be fired again from another key.
                                    if (quickSlots[m][0] == 11 && quickSlots[m][1] == quickSlots[latchSlot][1]) {
                                        quickSlots[m][2] = GameData.skillTable[quickSlots[latchSlot][1]][6];
                                    }
                                }
                                stamina -= GameData.skillTable[quickSlots[latchSlot][1]][4];
                                hero.stats[9] += GameData.skillTable[quickSlots[latchSlot][1]][2] + (levels[quickSlots[latchSlot][1]] - 1) * GameData.skillTable[quickSlots[latchSlot][1]][3];
                                // State 3 is set before the jump because setState creates sideSlot
                                // when it does not exist yet.
                                setState((byte) 3);
                                sideSlot.jumpToLabel((byte) GameData.skillTable[quickSlots[latchSlot][1]][0]);
                            } else {
                                GameWorld.getInstance().addHistoryEntry(new short[]{0});
                            }
                        }
                        break;
                }
            } else // 冷却中
            {
                // Only skills report the cooldown (entry 1); a cooling item slot is silent.
                switch (quickSlots[latchSlot][0]) {
                    case 11:
                        GameWorld.getInstance().addHistoryEntry(new short[]{1});
                        break;
                }
            }
        }
    }

    public final void useItem(int type, int id) {
        // Column 5 holds the count of effect pairs from column 6 on: pair i is a code at 6+2i and
        // a value at 7+2i. With a count of 2, the pairs are (6,7) and (8,9). Only code 16 (heal)
        // acts; one item is used up whatever the codes were.
        for (int i = 0; i < GameData.itemTable[type][id][5]; i += 1) {
            switch (GameData.itemTable[type][id][6 + (i << 1)]) {
                case 16:
                    hero.heal(GameData.itemTable[type][id][7 + (i << 1)]);
                    break;
            }
        }
        consumeItem(type, id, 1);
    }

    // 选择排序：[0]降序，[0]相同时[1]升序
    private static void sortInventory(int itemType) {
        // Selection sort on one row: larger [0] first, so zero (empty) entries fall after filled
        // ones; equal [0] values order by ascending id [1].
        for (int i = 0; i < inventory[itemType].length - 1; ++i)
        {
            int a = i;
            for (int j = i + 1; j < inventory[itemType].length; ++j) {
                if (
                        inventory[itemType][j][0] > inventory[itemType][a][0]
                                || inventory[itemType][j][0] == inventory[itemType][a][0]
                                && inventory[itemType][j][1] < inventory[itemType][a][1]
                ) a = j;
            }
            if (a != i)
            {
                short[] tmp = inventory[itemType][i];
                inventory[itemType][i] = inventory[itemType][a];
                inventory[itemType][a] = tmp;
            }
        }
    }

    public final void addItem(short[] item)
    {
        int itemType;
        switch (itemType = item[0]) {
            // Gold is never stored in inventory; only [2], the amount, matters.
            case 10: // 金钱
                addGold(item[2]);
                return;
            // A type-9 item with the same id adds to the existing stack's count; without a match
            // it falls through and is inserted as a new entry.
            case 9: // 可叠加，已有则累加数量
                for (int i = 0; i < inventory[itemType].length; ++i)
                {
                    if (itemType != inventory[itemType][i][0] || item[1] != inventory[itemType][i][1]) {
                        continue;
                    }
                    inventory[itemType][i][2] += item[2];
                    return;
                }
                break;
            default:
                break;
        }
        // Because empty entries are sorted last, a free last entry means the row has room.
        if (inventory[itemType][inventory[itemType].length - 1][0] == 0) // 末位空闲
        {
            inventory[itemType][inventory[itemType].length - 1] = item;
            sortInventory(itemType);
        } else {
            // A full row grows by five zeroed entries. Example: a full row of length 1 becomes
            // length 6, with the item at index 1 before sorting.
            final short[][] t = new short[inventory[itemType].length + 5][3];
            System.arraycopy(inventory[itemType], 0, t, 0, inventory[itemType].length);
            t[inventory[itemType].length] = item;
            inventory[itemType] = t;
            sortInventory(itemType);
        }
    }

    public final boolean hasItem(int itemType, int itemIdx, int itemQuantityRequired) {
        // A required quantity of 0 or less is always met, even when the item is absent.
        if (itemQuantityRequired <= getItemCount(itemType, itemIdx)) {
            return true;
        }
        return false;
    }

    /**
     * Type 10 reports gold; other types return the quantity of the first entry matching type and
     * id, or 0.
     */
    public static int getItemCount(int itemType, int itemIdx) {
        switch (itemType) {
            case 10:
                return gold;
            default:
                for (int i = 0; i < inventory[itemType].length; ++i)
                {
                    if (itemType == inventory[itemType][i][0] && itemIdx == inventory[itemType][i][1]) {
                        return inventory[itemType][i][2];
                    }
                }
        }
        return 0;
    }

    private boolean removeItem(short[] item) {
        int t;
        for (int i = 0; i < inventory[t = item[0]].length; i += 1) {
            // Array equals compares identity, so only the very same short[] instance (as passed to
            // equipItem) is removed; the whole entry is cleared, whatever its quantity.
            if (inventory[t][i].equals(item)) {
                inventory[t][i] = new short[4];
                sortInventory(t);
                return true;
            }
        }
        return false;
    }

    public final boolean consumeItem(int itemType, int itemIdx, int itemQuantity) {
        boolean success = false;
        switch (itemType) {
            case 10:
                // Gold is taken only when enough is available, so a partial payment never happens.
                if (gold >= itemQuantity) {
                    addGold(-itemQuantity);
                    success = true;
                    break;
                }
                break;
            default:
                for (int i = 0; i < inventory[itemType].length; ++i) {
                    // Only an entry holding at least the requested quantity is used; quantities
                    // are not collected from several entries.
                    if (itemType != inventory[itemType][i][0] || itemIdx != inventory[itemType][i][1] || itemQuantity > inventory[itemType][i][2]) {
                        continue;
                    }
                    inventory[itemType][i][2] -= itemQuantity;
                    // An emptied entry is replaced by a zero array and the row is sorted again, so
                    // empty entries stay at the end.
                    if (inventory[itemType][i][2] == 0) {
                        inventory[itemType][i] = new short[4];
                        sortInventory(itemType);
                    }
                    success = true;
                    break;
                }
                break;
        }
        return success;
    }

    /* 装备物品，原装备放回背包 */
    public final void equipItem(short[] item) {
        // Types 9 (consumables) and 10 (gold) cannot be equipped.
        if (item[0] >= 9) {
            return;
        }
        // The previous item goes back to the inventory unless its slot is the zeroed placeholder.
        if (equippedItems[item[0]][0] != 0) {
            addItem(equippedItems[item[0]]);
        }
        equippedItems[item[0]] = item;
        // Only type 1 changes the primary script; while paused the rebuild is skipped.
        switch (equippedItems[item[0]][0]) {
            case 1:
                hero.loadWeaponParts();
                if (!paused) {
                    rebuildPrimary();
                }
                break;
        }
        // Runs after the old item was added, so the new one leaves the inventory by identity and
        // the old one stays.
        removeItem(item);
        hero.loadStats();
    }

    public final void update() {
        updateActions();
        // The automatic check runs once every 51 calls: after a check the counter is 50, and it
        // takes 50 decrements to reach 0 again.
        if (cooldownTicks <= 0) {
            // 生命不足三成时自动使用数值最小的类型9物品
            if (hero.hp < hero.getStat((byte) 7) * 3 / 10) {
                short potionId = -1;
                // Start value above any expected heal, so the first eligible item always replaces
                // it.
                int healAmount = 300000;
                for (int i = 0; i < inventory[9].length; ++i)
                {
                    if (inventory[9][i][0] != 0)
                    {
                        // Only items whose column 4 is 0 qualify, and the one with the smallest
                        // heal value (column 7) is chosen.
                        if (GameData.itemTable[inventory[9][i][0]][inventory[9][i][1]][4] == 0)
                        {
                            if (GameData.itemTable[inventory[9][i][0]][inventory[9][i][1]][7] < healAmount)
                            {
                                healAmount = GameData.itemTable[inventory[9][i][0]][inventory[9][i][1]][7];
                                potionId = inventory[9][i][1];
                            }
                        }
                    } else {
                        // Stops at the first empty entry, which relies on the sort keeping empty
                        // entries last.
                        break;
                    }
                }

                if (potionId != -1) {
                    hero.heal(healAmount);
                    consumeItem(9, potionId, 1);
                    SpritePool.getInstance().addSprite(hero, 3);
                    GameWorld.getInstance().addHistoryEntry(new short[]{2});
                    alertPending = true;
                } else {
                    if (alertPending) // 只提示一次
                    {
                        GameWorld.getInstance().addHistoryEntry(new short[]{6});
                        alertPending = false;
                    }
                }
            }
            cooldownTicks = 50;
        } else {
            --cooldownTicks;
        }

        // While paused, shortVars[4] counts down each frame; from 2 it reaches -1 on the third
        // frame, which restarts state 1 and skips the rest of update.
        if (paused && primarySlot.shortVars[4] > -1) {
            primarySlot.shortVars[4] = (--primarySlot.shortVars[4] < -1 ? (short) -1 : primarySlot.shortVars[4]);
            if (primarySlot.shortVars[4] == -1) {
                setState((byte) 1);
                return;
            }
        }

        if (hero.hitTest(hero.probeX, hero.probeY)) {
            if (hero.hoveredItem != null) {
                Dialog.getInstance().showZone(hero.hoveredItem.objectId);
            }
            if (hero.pressedItem != null) {
                if (hero.pressedItem.kind == 4) { // 宝箱
                    if (!GameWorld.showOverlay) {
                        Chest chest;
                        if ((chest = (Chest) hero.pressedItem).locked) {
                            TextPanel.getInstance().setTitle("上锁宝箱", 10);
                        } else if (!chest.opened) {
                            TextPanel.getInstance().setTitle("宝箱", 10);
                        } else if (!GameData.eventFlags[chest.objectId]) {
                            TextPanel.getInstance().setTitle("翡翠", 10);
                        }
                    }
                } else
                {
                    if (hero.pressedItem.kind == 5) {
                        // A negative id is set to 0 so the name table lookup stays in range.
                        if (hero.pressedItem.objectId < 0) {
                            hero.pressedItem.objectId = 0;
                        }
                        if (!GameWorld.showOverlay) {
                            // An empty name shows no title.
                            if (!GameData.nameTable[hero.pressedItem.objectId].equals("")) {
                                TextPanel.getInstance().setTitle(GameData.nameTable[hero.pressedItem.objectId], 10);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateActions() {
        // Once set above 0 elsewhere, the counter climbs by one per frame and wraps to 0 after 61;
        // a 0 stays 0.
        idleTicks = idleTicks > 0 && idleTicks <= 60 ? idleTicks + 1 : 0;
        handled:
        {
            if (Flags.isPressed(4096) && !Flags.getInstance().busy) {
                GameWorld.getInstance().setState(2);
                break handled;
            }
            if (Flags.isPressed(8192)) {
                MenuScreen.getInstance().resetSystemMenu();
                GameWorld.getInstance().setState(7);
                break handled;
            }
            // While hero timer [1][0] is running, actors and the state machine are skipped for
            // this frame.
            if (hero.timers[1][0] > 0)
            {
                break handled;
            }

            for (int i = 0; i < GameWorld.actorCount; i += 1) {
                Sprite actor = GameWorld.actors[i];
                actor.updateState();
                // An actor that removed itself (opcode 44) is not ticked; the next one moved into i.
                if (actor == GameWorld.actors[i]) {
                    actor.tick();
                } else {
                    i--;
                }
            }

            switch (state)
            {

                case 0:
                {
                    // 方向键移动
                    if (Flags.isHeld(8) && KeyState.keyValues[3] == -1)
                    {
                        hero.setDirection((byte) 0);
                        hero.setAction(hero.getSkillValue(1));
                        hero.applyAction();
                    } else if (Flags.isHeld(4) && KeyState.keyValues[5] == -1) {

                        hero.setDirection((byte) 1);
                        hero.setAction(hero.getSkillValue(1));
                        hero.applyAction();
                    } else

                    {
                        if (Flags.isHeld(2) && KeyState.keyValues[7] == -1) {
                            hero.setDirection((byte) 2);
                            hero.setAction(hero.getSkillValue(1));
                            hero.applyAction();
                        } else {
                            if (Flags.isHeld(1) && KeyState.keyValues[9] == -1) {
                                hero.setDirection((byte) 3);
                                hero.setAction(hero.getSkillValue(1));
                                hero.applyAction();
                            } else {
                                hero.setAction(hero.getSkillValue(0));
                            }
                        }
                    }
                    pendingAction = KeyState.pressedIndex();
                    // A pressed key that is not bound to a key-state value, other than key value
                    // 29, goes to the quick slots; otherwise the key interacts with what the hero
                    // is pressing on or starts the primary script.
                    if (pendingAction != 0 && (pendingAction <= -1 || KeyState.getValue(pendingAction) == -1) && pendingAction != KeyState.keyValues[29]) {
                        applyEquippedSlot();
                        break handled;
                    } else {
                        boolean proceed = true;
                        if (hero.pressedItem != null) {
                            switch (hero.pressedItem.kind) {
                                case 4: // 开宝箱
                                    proceed = false;
                                    // eventFlags indexed by objectId make each chest open only
                                    // once; a locked one does not open.
                                    if (!GameData.eventFlags[hero.pressedItem.objectId] && !((Chest) hero.pressedItem).locked) {
                                        Chest ck;
                                        GameData.spawnDrops((ck = (Chest) hero.pressedItem).message);
                                        SpritePool.getInstance().addSprite(ck, 6);
                                        GameData.eventFlags[ck.objectId] = true;
                                    }
                                    break;
                                case 5:
                                    proceed = false;
                                    Dialog.getInstance().showEvent(hero.pressedItem.kind, hero.pressedItem.objectId);
                                    break;
                            }
                        }
                        if (proceed) {
                            setState((byte) 1);
                        } else {
                            // The call is made for its side effect on the flag for key value 0;
                            // the result is discarded.
                            Flags.isPressed(KeyState.keyValues[0]);
                        }
                    }
                }
                break;
                case 1:
                    // The key that started the script is cleared so it does not fire again while
                    // the script runs.
                    Flags.getInstance().clearFlag(pendingAction);
                    if (!primarySlot.advance()) // 脚本结束后回到状态0
                    {
                        this.setState((byte) 0);
                        // The recursive call handles state 0 input in the same frame, and it
                        // repeats the whole method, including the idle step and actor ticks.
                        updateActions();
                    }
                    break;
                case 2:
                    pendingAction = KeyState.pressedIndex();
                    if (!secondarySlot.advance()) {
                        this.setState((byte) 0);
                        // Released after the state change, so the next secondary script starts
                        // from a new runner.
                        releaseSecondary();
                        updateActions();
                    }
                    break;
                case 3:
                    if (!sideSlot.advance()) {
                        this.setState((byte) 0);
                        // Stats are reloaded when the skill script ends, after applyEquippedSlot
                        // added the skill bonus to stats[9].
                        hero.loadStats();
                        updateActions();
                    }
                    break;
            }
        }
    }

    public static void queueEvent(int itemType, int itemIdx, int itemQuantity) {
        switch (itemType) {
            case 10:
                // Gold logs {5, amount}; other items log {4, type, id, quantity}. The values are
                // cast to short, so amounts above 32767 wrap.
                GameWorld.getInstance().addHistoryEntry(new short[]{5, (short) itemQuantity});
                break;
            default:
                GameWorld.getInstance().addHistoryEntry(new short[]{4, (short) itemType, (short) itemIdx, (short) itemQuantity});
                break;
        }
    }

    public final void setState(byte state) {
        GameSession.state = state;
        switch (state) {
            case 1:
                // Entering state 1 always restarts the primary script from label 0.
                resetPrimary();
                break;
            case 3:
                if (sideSlot == null) {
                    sideSlot = new ScriptRunner(hero, 0);
                }
                break;
        }
    }

    public final void resetPrimary() {
        primarySlot.jumpToLabel((byte) 0);
    }

    public final void rebuildPrimary() {
        if (primarySlot != null) {
            primarySlot.release();
            primarySlot = null;
        }
        // Effect data is loaded on first use. Needs a non-null type-1 equipment slot, which
        // loadGameData provides.
        if (GameData.efData == null) {
            GameData.loadEffect();
        }
        // 脚本编号由类型1装备决定
        primarySlot = new ScriptRunner(hero, GameData.efData[equippedItems[1][1]][2]);
    }

    public final void createSecondary(int scriptId)
    {
        secondarySlot = new ScriptRunner(hero, scriptId);
        // Created and started before the state switch, so the next state-2 frame can advance it
        // right away.
        secondarySlot.jumpToLabel((byte) 0);
        setState((byte) 2);
    }

    private void releaseSecondary()
    {
        secondarySlot.release();
        secondarySlot = null;
    }

    /**
     * Clears pause and resets the hero's stage, slot, idle action and stats, then builds a new
     * primary script and starts it at label 0.
     */
    public final void restart() {
        paused = false;
        hero.stage = 0;
        hero.updateSlot();
        hero.setAction(hero.getSkillValue(0));
        hero.loadStats();
        rebuildPrimary();
        primarySlot.jumpToLabel((byte) 0);
    }
}
