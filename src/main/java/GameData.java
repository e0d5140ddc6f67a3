/*
 * Holds the game's static tables and the current map's objects, loading each from packaged
 * resources and keeping progress in RecordStore records. Most loaders follow one pattern: open a
 * resource, fill static fields through the GraphicsUtil readers, close it, and swallow any
 * exception, which leaves the file's later fields unread. readMap reads the map header and object
 * entries, loadObject builds an actor for each entry into GameWorld.actors, reusing earlier
 * entries with the same id or id group, and the enabled actors are then packed into
 * GameWorld.objects. saveGame writes a full game state to yjlr_1 or yjlr_2 or the slot summary to
 * yjlr_lv, rewriting the summary after every game save, and loadGame reads either back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameData {

    /**
     * Indexed [group][id][column]; group 0 is a one-cell placeholder and groups 1 to 9 come from
     * /data/im.d. Column 3 selects a palette entry and column 4 gives the extra length createEntry
     * adds.
     */
    public static short[][][] itemTable;
    public static short[][] hunterEntries;
    public static short[][][] itemNames;
    /**
     * getColor indexes this array, so valid palette indices are 0 to 4.
     */
    public static final int[] palette = new int[]{16777215, 2062620, 5583508, 16753922, 0};
    /**
     * Stays null until loadEffect succeeds; a non-null value makes later loadEffect calls return
     * at once.
     */
    public static byte[][] efData = null;

    public static void loadEffect() {
        if(efData != null) {
            return;
        } else {
            try {
                DataInputStream stream;
                efData = GraphicsUtil.readByteMatrix(stream = new DataInputStream(Flags.getInstance().getClass().getResourceAsStream("/data/cef.d")), efData);
                stream.close();
            } catch (IOException e) {
                return;
            }
        }
    }

    public static void loadHunData() {
        try {
            DataInputStream stream;
            hunterEntries = GraphicsUtil.readShortMatrix(stream = new DataInputStream(Flags.getInstance().getClass().getResourceAsStream("/data/hun.d")), hunterEntries);
            stream.close();
        } catch (Exception e) {

        }
    }

    public static void loadGameData() {
        try {
            DataInputStream stream = new DataInputStream(Flags.getInstance().getClass().getResourceAsStream("/data/im.d"));
            int i = 0;
            itemTable = new short[10][][];
            itemNames = new short[10][][];
            // Index 0 of both tables gets a one-cell placeholder; groups 1 to 9 are then read
            // alternately, each group's names immediately followed by its table, which is the
            // order of the resource.
            for(itemNames[0] = new short[][]{{0}}, itemTable[0] = new short[][]{{0}}, i = 1; i < 10; i++) {
                itemNames[i] = GraphicsUtil.readShortMatrix(stream, itemNames[i]);
                itemTable[i] = GraphicsUtil.readShortMatrix(stream, itemTable[i]);
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getColor(int group, int index) {
        // Column 3 of an item row must be 0 to 4 to index palette.
        return palette[itemTable[group][index][3]];
    }

    /**
     * Each row of stageData[group] is one possible drop: columns 0 and 1 give type and id, column
     * 2 a base amount and column 3 a chance out of 1000, compared against randomRange(0, 999).
     * stageData must already have been filled by loadStageData.
     */
    public static void spawnDrops(int group) {
        for(int i = 0; i < GameData.stageData[group].length; i++) {
            int roll;
            if((roll = GraphicsUtil.randomRange(0, 999)) < GameData.stageData[group][i][3]) {
                GraphicsUtil.randomRange(10, 20);
                GraphicsUtil.randomRange(0, 359);
                // The amount runs from the base up to almost twice the base, scaled by the roll:
                // with base 10, chance 250 and roll 100 it is 10 * 100 / 250 + 10 = 14, using
                // integer division.
                int value = (GameData.stageData[group][i][2] * roll / GameData.stageData[group][i][3]) + GameData.stageData[group][i][2];
                // The same type, id and amount go both into the session's items and onto the event
                // queue.
                GameSession.getInstance().addItem(createEntry(GameData.stageData[group][i][0], GameData.stageData[group][i][1], value));
                GameSession.queueEvent(GameData.stageData[group][i][0], GameData.stageData[group][i][1], value);
            }
        }
    }

    public static short[] createEntry(int type, int id, int amount) {
        // The entry holds type, id, amount, a zero and column 4 of the item row, followed by that
        // many extra zeros. Types 9 and 10 get no extra slots, and type 10 never reads itemTable,
        // whose groups run only from 0 to 9. For type 3 with column 4 equal to 2 the result is {3,
        // id, amount, 0, 2, 0, 0}.
        short[] entry;
        (entry = new short[5 + (type == 9 ? 0 : (type == 10 ? 0 : itemTable[type][id][4]))])[0] = (short) type;
        entry[1] = (short) id;
        entry[2] = (short)amount;
        entry[3] = 0;
        entry[4] = (type == 10 ? 0 : itemTable[type][id][4]);
        return entry;
    }

    public static int computeOffset(int kind, int base, int level) {
        int offset = 0;
        switch(kind) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Kinds 7 to 11 grow by a quarter of base per level, with the shift applied after
                // multiplying: base 40 at level 3 gives 40 + (120 >> 2) = 70. Every other kind
                // adds 3 per level, so the same input gives 49.
                offset = base + (base * level >> 2);
                break;
            default:
                offset = base + 3 * level;
        }
        return offset;
    }

    public static String mapName;
    public static byte mapLevel;
    public static short stageId;
    public static Image[] numberImages = new Image[7];
    public static FrameAnimation uiSprites, effectSprites;
    public static FrameSprite faceSprites;
    public static String[] nameTable;
    public static short[][] skillNames, skillTable, skillTexts;
    public static String[] enemyNames;
    public static short[][] enemyStats;
    public static byte[][] enemyData;
    public static String[] heroNames;
    public static short[][] heroStats;
    public static short[][] heroData;
    public static short[][] bibfTable;
    public static byte[][][] shopData;
    public static short[][] textData, textIndex;
    public static short minEnemyLevel, maxEnemyLevel;
    public static short[][][] stageData;
    /**
     * Parallel arrays with one entry per map object, filled by readMap and nulled by unloadMap:
     * the object id, two shorts passed to the actor's load, and the flag bytes, whose byte 1
     * selects the actor class and whose byte 12 links shared art.
     */
    private short[] mapTileIds;
    private short[][] mapTileRects;
    private byte[][] mapTileFlags;

    /**
     * Progress flags, replaced by fresh zeroed arrays in loadArgs, written into the full save
     * record and restored from it.
     */
    public static byte[] flags;
    public static boolean[] eventFlags;
    /**
     * A loaded save puts the hero's position and direction here; loadObject places the hero at
     * scrollX, scrollY when the map is built.
     */
    public static int scrollX;
    public static int scrollY;
    public static int scrollW;
    public static int levelIndex;

    private static GameData instance;
    /**
     * One shared stream for openResource and closeResource, so only one resource can be open
     * through it at a time; readMap closes the map file before loadObject opens the per-object
     * files.
     */
    private DataInputStream reader;
    /**
     * Per-object lists of long-record indices, read at the start of each object resource and set
     * to null when the object is finished; loadObject recreates the outer array when it finds it
     * null.
     */
    public static byte[][] stripData = new byte[2][];

    /**
     * Forward-only scan positions for isLongRecord, reset to 0 after each object resource has been
     * read in full.
     */
    private static int singleCursor = 0, pairCursor = 0;

    public static short[][] wnTable;
    private static RecordStore recordStore;
    public static byte lastSlot = -1;
    /**
     * One summary row per game slot: column 0 is set to 1 once the slot has been saved, column 1
     * holds the stage id and column 2 the hero level. Row 0 belongs to yjlr_1 and row 1 to yjlr_2;
     * the whole table forms the yjlr_lv record.
     */
    public static short[][] saveData = {
            {
                    0, 0, 0
            },
            {
                    0, 0, 0
            }};
    private byte saveSlot = 0;

    private void openResource(String name) {
        // getResourceAsStream returns null for a missing resource, so the failure shows up as an
        // exception on the first read inside the caller's try.
        reader = new DataInputStream(getClass().getResourceAsStream(name));
    }

    private void closeResource() throws IOException {
        reader.close();
        reader = null;
    }

    /**
     * Runs loadArgs once, on the first getInstance call.
     */
    private GameData() {
        loadArgs();
    }

    public final void loadArgs() {
        // The flag arrays are replaced before the argument file is read, so even a failed read
        // leaves them zeroed.
        flags = new byte[256];
        eventFlags = new boolean[250];
        openResource("/id/arg.s");
        try {
            levelIndex = reader.readByte();
            closeResource();
        } catch (IOException _ex) {
        }
    }

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    public static void loadFaceSprites() {
        if (faceSprites == null) {
            faceSprites = FrameSprite.loadAnimation("/a/face");
        }
    }

    public static void loadUiSprites() {
        if (uiSprites == null) {
            uiSprites = FrameAnimation.load("/j/ui");
        }
    }

    public static void loadEffectSprites() {
        if (effectSprites == null) {
            effectSprites = FrameAnimation.load("/a/effect");
        }
    }

    public static void setStageId(int id) {
        stageId = (short) id;
    }

    public final void loadMap(int index) {
        readMap(index);
    }

    public static void applyStage(int stage) {
        Dialog.getInstance().loadEvents(stage);
    }

    public static void loadNumberImages() {
        // Loads /j/n0 to /j/n6, skipping any image already present, so repeated calls do nothing
        // once all seven are loaded.
        for (byte i = 0; i < numberImages.length; i++)
            if (numberImages[i] == null)
                numberImages[i] = GraphicsUtil.loadImage("/j/n" + i);
    }

    private void readMap(int index) {
        // The map header is a UTF name, a level byte, a map id byte and two tileset numbers;
        // TileMap.load runs before the object entries are read. Each entry then holds an id, two
        // shorts, a length byte and that many flag bytes.
        openResource("/map/w" + index + ".m");
        try {
            mapName = reader.readUTF();
            mapLevel = reader.readByte();
            TileMap.getInstance().mapId = reader.readByte();
            TileMap.getInstance().tilesetNameA = "mpm" + reader.readByte();
            TileMap.getInstance().tilesetNameB = "mpc" + reader.readByte();
            TileMap.getInstance().load();

            int count = reader.readUnsignedByte();
            mapTileIds = new short[count];
            mapTileRects = new short[count][2];
            mapTileFlags = new byte[count][];
            for (int i = 0; i < count; i++) {
                mapTileIds[i] = reader.readShort();
                mapTileRects[i][0] = reader.readShort();
                mapTileRects[i][1] = reader.readShort();
                // The length is a signed byte, so a value above 127 reads as negative, the array
                // allocation throws and the catch ends the read.
                byte len = reader.readByte();
                mapTileFlags[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    mapTileFlags[i][j] = reader.readByte();
                }
            }
            closeResource();
        } catch (Exception _ex) {
        }

        // Five spare slots follow the map's own actors, and actorCount covers only the map
        // entries.
        GameWorld.actors = new Sprite[mapTileIds.length + 5];
        GameWorld.actorCount = mapTileIds.length;
        GameWorld.objectCount = 0;
        GameWorld.visibleObjectCount = 0;
        // Every entry must yield an actor here, since enabled is read straight after loadObject.
        for (int i = 0; i < mapTileFlags.length; i++) {
            loadObject(i);
            if (GameWorld.actors[i].enabled)
                GameWorld.objectCount++;
        }

        GameWorld.objects = new Actor[GameWorld.objectCount + 5];
        GameWorld.visibleObjectIndices = new short[GameWorld.objectCount + 5];
        // The second pass packs enabled actors into objects in map order, each learning its packed
        // position: with enabled flags {true, false, true}, actors 0 and 2 become objects 0 and 1.
        // Enabled actors are cast to Actor.
        int n = 0;

        for (short s = 0; s < GameWorld.actorCount; s++) {
            if (GameWorld.actors[s].enabled) {
                GameWorld.objects[n] = (Actor) GameWorld.actors[s];
                GameWorld.objects[n].objectIndex = n;
                n++;
            }
        }
    }

    // Entries listed in stripData get 6-byte records instead of 4-byte ones
    private static boolean isLongRecord(int mode, int count, int[] key) {
        // Mode 0 looks for key[0] among the single bytes of stripData[0]. Mode 1 looks for the
        // pair key[0], key[1] at byte offsets 2i and 2i+1 of stripData[1]. A hit moves the cursor
        // on by one, not to the matching position: with stripData[0] = {2, 5}, finding 2 sets
        // singleCursor to 1, so the next scan starts at 5.
        boolean found = false;
        if (mode == 0) {
            for (int i = singleCursor; i < count; i++) {
                // Masking with 0xFF compares stored bytes as 0 to 255, matching indices read as
                // unsigned bytes.
                if ((stripData[0][i] & 0xFF) == key[0]) {
                    found = true;
                    singleCursor++;
                    break;
                }
            }
        } else {
            for (int i = pairCursor; i < count; i++) {
                if ((stripData[1][i << 1] & 0xFF) == key[0] && (stripData[1][(i << 1) + 1] & 0xFF) == key[1]) {
                    found = true;
                    pairCursor++;
                    break;
                }
            }
        }
        return found;
    }

    private void loadObject(int index) {
        // Entries with bit 0x20 reuse the session's hero object instead of building a new actor,
        // load it with this entry's data and move it to scrollX, scrollY.
        if ((mapTileFlags[index][1] & 0x20) != 0) {
            Sprite[] actors = GameWorld.actors;
            GameSession.getInstance();
            actors[index] = GameSession.getHero();
            GameWorld.actors[index].load(mapTileRects[index], mapTileFlags[index]);
            GameWorld.actors[index].setPosition(scrollX, scrollY);
            return;
        }
        // Bit 0x02 makes an EffectSprite straight away, with no art resource read.
        if ((mapTileFlags[index][1] & 2) != 0) {
            GameWorld.actors[index] = new EffectSprite();
            GameWorld.actors[index].load(mapTileRects[index], mapTileFlags[index]);
            return;
        }
        Image image = null;
        // An earlier entry with the same id lends its actor to Sprite.createByType, keyed by the
        // lowest set bit of flag byte 1, and no resource is opened.
        for (int j = index - 1; j >= 0; j--) {
            if (mapTileIds[index] == mapTileIds[j]) {
                GameWorld.actors[index] = Sprite.createByType(Sprite.lowestBitIndex(mapTileFlags[index][1]), GameWorld.actors[j]);
                if ((mapTileFlags[index][1] & 0x40) != 0 || (mapTileFlags[index][1] & 0x80) != 0) {
                    linkSharedArt(index);
                }
                GameWorld.actors[index].load(mapTileRects[index], mapTileFlags[index]);
                return;
            }
        }

        // Otherwise the image is borrowed from the nearest earlier entry in the same id group: ids
        // 123 and 127 both give 12, so the second reuses the first's image.
        for (int j = index - 1; j >= 0; j--) {
            if (mapTileIds[index] / 10 == mapTileIds[j] / 10) {
                image = GameWorld.actors[j].image;
                break;
            }
        }

        // The art resource holds two short list lengths, the two long-record lists, tile records,
        // part records, run-length sequences and box rows, read in that order.
        openResource("/a/ah" + mapTileIds[index] + ".a");
        try {
            int count;
            short lenA = reader.readShort();
            short lenB = reader.readShort();

            if (stripData == null) {
                stripData = new byte[2][];
            }
            stripData[0] = new byte[lenA];
            // Each entry of the second list is a pair of bytes, hence twice lenB bytes.
            stripData[1] = new byte[lenB << 1];
            for (int j = 0; j < 2; j++) {
                reader.readFully(stripData[j]);
            }
            byte[][] tiles = new byte[count = reader.readUnsignedByte()][];
            for (int j = 0; j < count; j++) {
                // Because isLongRecord's cursor only moves forward, tile indices in stripData[0]
                // are found only when listed in increasing order; with {5, 2}, tile 2 gets 6 bytes
                // but tile 5 gets 4.
                if (isLongRecord(0, lenA, new int[]{j})) {
                    tiles[j] = new byte[6];
                } else {
                    tiles[j] = new byte[4];
                }
                reader.readFully(tiles[j]);
            }


            byte[][][] parts = new byte[count = reader.readUnsignedByte()][][];
            for (int j = 0; j < parts.length; j++) {
                int inner = reader.readUnsignedByte();
                parts[j] = new byte[inner][];
                for (int k = 0; k < inner; k++) {
                    // The key is the pair (part list j, part k), matched against stripData[1] with
                    // the same forward-only cursor.
                    if (isLongRecord(1, lenB, new int[]{j, k})) {
                        parts[j][k] = new byte[6];
                    } else {
                        parts[j][k] = new byte[4];
                    }
                    reader.readFully(parts[j][k]);
                }
            }

            // Run-length encoded sequences: first half holds counts, second half values
            int sequenceCount = reader.readUnsignedByte();
            byte[][] sequences = new byte[sequenceCount][];
            for (int k = 0; k < sequenceCount; k++) {
                int runLength;
                // With runLength = 4 and bytes {2, 1, 7, 9}, the counts are 2 and 1, giving
                // {7, 7, 9}. On an odd length the last byte is read but not used.
                byte[] runs = new byte[runLength = reader.readUnsignedByte()];
                int sum = 0;
                for (int m = 0; m < runLength; m++) {
                    runs[m] = reader.readByte();
                    if (m < runLength >> 1) {
                        sum += runs[m];
                    }
                }
                sequences[k] = new byte[sum];
                int pos = 0;
                for (int p = 0; p < runLength >> 1; p++) {
                    for (int q = 0; q < runs[p]; q++) {
                        sequences[k][pos++] = runs[(runLength >> 1) + p];
                    }
                }
            }


            // Box rows are a short row count, then for each row a short length and that many
            // shorts.
            short[][] boxes = new short[reader.readShort()][];
            for (int k = 0; k < boxes.length; k++) {
                boxes[k] = new short[reader.readShort()];
                for (int m = 0; m < boxes[k].length; m++) {
                    boxes[k][m] = reader.readShort();
                }
            }
            // Clearing the cursors and the lists here makes the next object's scans start from its
            // own lists.
            singleCursor = 0;
            pairCursor = 0;
            stripData = null;
            closeResource();
            // The image file is opened only when no earlier entry of the same id group supplied
            // one.
            if (image == null) {
                image = GraphicsUtil.loadImage("/a/ap" + mapTileIds[index] / 10);
            }
            // Bits are tested in this order, so an entry with both 0x08 and 0x04 becomes a
            // Chest.
            if ((mapTileFlags[index][1] & 8) != 0) {
                GameWorld.actors[index] = new Chest(image, tiles, parts, sequences, boxes);
            } else if ((mapTileFlags[index][1] & 4) != 0) {
                GameWorld.actors[index] = new StripSprite(image, tiles, parts, sequences, boxes);
            } else if ((mapTileFlags[index][1] & 0x40) != 0 || (mapTileFlags[index][1] & 0x80) != 0) {
                GameWorld.actors[index] = new Hero(image, tiles, parts, sequences, boxes);
                linkSharedArt(index);
            } else if ((mapTileFlags[index][1] & 0x10) != 0) {
                GameWorld.actors[index] = new PlainSprite(image, tiles, parts, sequences, boxes);
            }
            // Whichever class was chosen, the actor is loaded with this entry's shorts and flag
            // bytes.
            GameWorld.actors[index].load(mapTileRects[index], mapTileFlags[index]);
            return;
        } catch (Exception _ex) {
        }
        return;
    }

    /**
     * Copies the state code and script from the nearest earlier entry that has bit 0x40 or 0x80 and
     * the same flag byte [12]. Both actors are cast to Hero, and their flag arrays must hold at
     * least 13 bytes.
     */
    private void linkSharedArt(int index) {
        for (int j = index - 1; j >= 0; j--) {
            if ((mapTileFlags[j][1] & 0x40) != 0 && mapTileFlags[index][12] == mapTileFlags[j][12] || (mapTileFlags[j][1] & 0x80) != 0 && mapTileFlags[index][12] == mapTileFlags[j][12]) {
                ((Hero) GameWorld.actors[index]).setState(((Hero) GameWorld.actors[j]).stateCode, ((Hero) GameWorld.actors[j]).getScript());
                break;
            }
        }
    }

    public final void unloadMap() {

        // Only the first actorCount actors are released, which includes the hero object when a
        // hero entry was present; objects needs no separate pass because it holds the same actors.
        if (GameWorld.actors != null)
            for (int i = 0; i < GameWorld.actorCount; i++)
                if (GameWorld.actors[i] != null) {
                    GameWorld.actors[i].release();
                    GameWorld.actors[i] = null;
                }
        GameWorld.actors = null;
        GameWorld.objects = null;
        GameWorld.getInstance().sortedActorIndices = null;
        GameWorld.getInstance().drawOrder = null;
        GameWorld.visibleObjectIndices = null;

        mapTileIds = null;
        mapTileRects = null;
        mapTileFlags = null;
        Dialog.getInstance().close();
    }

    public static void clearStageData() {
        stageData = null;
    }

    private void loadStageData() {
        // The path uses stageId, so setStageId must run before loadAllData; the file gives the
        // enemy level range and then the stageData rows that spawnDrops uses.
        openResource("/data/sp" + stageId + ".d");
        try {
            minEnemyLevel = reader.readShort();
            maxEnemyLevel = reader.readShort();
            stageData = GraphicsUtil.readShortCube(reader, stageData);
            closeResource();
        } catch (Exception _ex) {
        }
    }

    public final void loadWnData() {
        openResource("/data/wn.d");
        try {
            wnTable = GraphicsUtil.readShortMatrix(reader, wnTable);
            closeResource();
        } catch (Exception _ex) {
        }
    }

    private void loadBibfData() {
        openResource("/data/bibf.d");
        try {
            bibfTable = GraphicsUtil.readShortMatrix(reader, bibfTable);
            closeResource();
        } catch (IOException _ex) {
        }
    }

    private void loadHeroData() {
        openResource("/data/hero.d");
        try {
            heroNames = GraphicsUtil.readStringArray(reader, heroNames);
            heroStats = GraphicsUtil.readShortMatrix(reader, heroStats);
            heroData = GraphicsUtil.readShortMatrix(reader, heroData);
            closeResource();
        } catch (IOException _ex) {
        }
    }

    private void loadEnemyData() {
        openResource("/data/enemy.d");
        try {
            enemyNames = GraphicsUtil.readStringArray(reader, enemyNames);
            enemyStats = GraphicsUtil.readShortMatrix(reader, enemyStats);
            enemyData = GraphicsUtil.readByteMatrix(reader, enemyData);
            closeResource();
        } catch (IOException _ex) {
        }
    }

    public static void loadWiData() {
        try {
            DataInputStream stream;
            MenuScreen.frameTable = GraphicsUtil.readShortCube(stream = new DataInputStream(Flags.getInstance().getClass().getResourceAsStream("/data/wi.d")), MenuScreen.frameTable);
            stream.close();
        } catch (Exception _ex) {
        }
    }

    public static void loadPiwData() {
        try {
            DataInputStream stream;
            GameWorld.historyLabels = GraphicsUtil.readShortMatrix(stream = new DataInputStream(Flags.getInstance().getClass().getResourceAsStream("/data/piw.d")), GameWorld.historyLabels);
            stream.close();
        } catch (Exception _ex) {
        }
    }

    public static void loadMiwData() {
        try {
            DataInputStream stream;
            SplashScreen2.menuIcons = GraphicsUtil.readShortMatrix(stream = new DataInputStream(Flags.getInstance().getClass().getResourceAsStream("/data/miw.d")), SplashScreen2.menuIcons);
            stream.close();
        } catch (Exception _ex) {
        }
    }

    public final void loadMyhdData() {
        // The skill file is read only while one of its three tables is missing.
        if (skillNames == null || skillTexts == null || skillTable == null) {
            openResource("/data/myhd.d");
            try {

                skillNames = GraphicsUtil.readShortMatrix(reader, skillNames);
                skillTexts = GraphicsUtil.readShortMatrix(reader, skillTexts);
                skillTable = GraphicsUtil.readShortMatrix(reader, skillTable);
                closeResource();
            } catch (IOException _ex) {
            }
        }
        // levels is rebuilt on every call: entry i is 1 when skill i's required level in column 1
        // is at most heroLevel. With heroLevel 5 and required levels {1, 5, 8} it becomes {1, 1,
        // 0}.
        GameSession.levels = new byte[skillTable.length];
        for (byte i = 0; i < skillTable.length; i++)
            if (skillTable[i][1] <= GameSession.heroLevel)
                GameSession.levels[i] = 1;
    }

    private void loadShopData() {
        openResource("/data/shop.d");
        try {
            shopData = GraphicsUtil.readByteCube(reader, shopData);
            closeResource();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadTextData() {
        openResource("/data/t.d");
        try {
            textData = GraphicsUtil.readShortMatrix(reader, textData);
            textIndex = GraphicsUtil.readShortMatrix(reader, textIndex);
            closeResource();
        } catch (IOException _ex) {
        }
    }

    private void loadNameTable(String name) {
        openResource("/id/" + name + ".s");
        try {
            nameTable = GraphicsUtil.readStringArray(reader, nameTable);
            closeResource();
        } catch (Exception _ex) {
        }
    }

    public final void loadAllData() {
        // Each table loads only while its checked field is null; for files that fill several
        // fields, only one of them is tested.
        if (GameData.efData == null)
            GameData.loadEffect();
        if (bibfTable == null)
            loadBibfData();
        if (heroStats == null)
            loadHeroData();
        if (enemyStats == null)
            loadEnemyData();
        if (GameData.itemTable == null)
            GameData.loadGameData();
        if (GameData.hunterEntries == null)
            GameData.loadHunData();
        if (shopData == null)
            loadShopData();
        if (textIndex == null)
            loadTextData();
        if (nameTable == null)
            loadNameTable("n");
        // Stage data is reread on every call, unlike the cached tables above, so a new stageId
        // takes effect.
        loadStageData();
    }

    public final boolean saveGame(String slotName) {
        try {
            // The record store is created if absent; the name chooses the record's format.
            recordStore = RecordStore.openRecordStore(slotName, true);
            int i = 0;
            int numRecords;
            // An empty store gets its record through addRecord, and a store that already has one
            // overwrites record 1; RecordStore numbers a new store's first record 1, so both paths
            // use record 1.
            if ((numRecords = recordStore.getNumRecords()) < 1)
                i = 1;
            byte[] data;

            if (slotName.equals("yjlr_1")) {
                saveSlot = 0;
                data = packGameState();
                // The summary row is updated after packing, and saveData reaches its own record
                // through the yjlr_lv save that follows.
                updateSaveSlot(saveSlot);
            } else if (slotName.equals("yjlr_2")) {
                saveSlot = 1;
                data = packGameState();
                updateSaveSlot(saveSlot);
            } else
                data = packSaveData();

            if (i != 0)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception _ex) {

            return false;
        }
        // After a game slot, the summary record is rewritten by a recursive call; that call uses
        // yjlr_lv and so stops there. A failure in either save returns false.
        if (!slotName.equals("yjlr_lv") && !saveGame("yjlr_lv")) {
            return false;
        } else
            return true;
    }

    public final boolean loadGame(String slotName) {
        try {
            // Opening with create set turns a missing slot into an empty store, which returns
            // false like an empty record.
            recordStore = RecordStore.openRecordStore(slotName, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            int recordSize;
            if ((recordSize = recordStore.getRecordSize(1)) == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            byte[] record = recordStore.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream stream1 = new DataInputStream(stream);
            // yjlr_lv is decoded as the summary table and any other name as a full game state. The
            // unpack methods swallow read errors, so a short record still returns true with only
            // its leading fields restored.
            if (slotName.equals("yjlr_lv"))
                unpackSaveSlot(stream1);
            else
                unpackGameState(stream1);
            recordStore.closeRecordStore();
            recordStore = null;

            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    private static byte[] packSaveData() {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        try {
            // Writes the summary as six shorts, row by row, twelve bytes in all.
            for (byte i = 0; i < saveData.length; i++) {
                for (byte j = 0; j < saveData[i].length; j++) {
                    stream1.writeShort(saveData[i][j]);
                }
            }
            bytes = stream.toByteArray();
            stream1.close();
            stream.close();
        } catch (IOException _ex) {
        }
        return bytes;
    }

    private static void updateSaveSlot(int slot) {
        saveData[slot][0] = 1;
        saveData[slot][1] = stageId;
        saveData[slot][2] = (short) GameSession.heroLevel;
    }

    private static byte[] packGameState() {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        try {
            // The field order here must match unpackGameState read for read, as each value is read
            // back by position.
            stream1.writeShort(stageId);
            // The hero position and facing are read back into scrollX, scrollY and scrollW, not
            // into the hero.
            stream1.writeShort(GameSession.hero.posX);
            stream1.writeShort(GameSession.hero.posY);
            stream1.writeShort(GameSession.hero.direction);
            GraphicsUtil.writeByteArray(stream1, flags);
            GraphicsUtil.writeBooleanArray(stream1, eventFlags);
            stream1.writeInt(GameSession.experience);
            // heroLevel is stored as a short, while experience, hp, stamina, learnedSkills and
            // gold take four bytes each.
            stream1.writeShort(GameSession.heroLevel);
            stream1.writeInt(GameSession.hero.hp);
            stream1.writeInt(GameSession.stamina);
            GraphicsUtil.writeShortMatrix(stream1, GameSession.quickSlots);
            stream1.writeInt(GameSession.learnedSkills);
            GraphicsUtil.writeByteArray(stream1, GameSession.levels);
            stream1.writeInt(GameSession.gold);
            GraphicsUtil.writeShortMatrix(stream1, GameSession.equippedItems);
            GraphicsUtil.writeShortCube(stream1, GameSession.inventory);
            bytes = stream.toByteArray();
            stream1.close();
            stream.close();
        } catch (IOException _ex) {
        }
        return bytes;
    }

    private static void unpackSaveSlot(DataInputStream stream) {
        try {
            for (byte i = 0; i < saveData.length; i++) {
                for (byte j = 0; j < saveData[i].length; j++) {
                    saveData[i][j] = stream.readShort();
                }
            }
        } catch (IOException _ex) {
        }
    }

    private static void unpackGameState(DataInputStream stream) {
        GameSession.getInstance();

        try {
            // The saved stage id sets both stageId and levelIndex.
            levelIndex = stageId = stream.readShort();
            scrollX = stream.readShort();
            scrollY = stream.readShort();
            scrollW = stream.readShort();
            flags = GraphicsUtil.readByteArray(stream, flags);
            eventFlags = GraphicsUtil.readBooleanArray(stream, eventFlags);
            GameSession.experience = stream.readInt();
            GameSession.heroLevel = stream.readShort();
            GameSession.hero.hp = stream.readInt();
            GameSession.stamina = stream.readInt();
            GameSession.quickSlots = GraphicsUtil.readShortMatrix(stream, GameSession.quickSlots);
            GameSession.learnedSkills = stream.readInt();
            GameSession.levels = GraphicsUtil.readByteArray(stream, GameSession.levels);
            GameSession.gold = stream.readInt();
            GameSession.equippedItems = GraphicsUtil.readShortMatrix(stream, GameSession.equippedItems);
            GameSession.inventory = GraphicsUtil.readShortCube(stream, GameSession.inventory);
        } catch (IOException _ex) {
        }
    }


}
