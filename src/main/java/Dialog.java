import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The story-event player that stages, people, zones and scripts start.
 *
 * Each stage has one event file, /data/ev<stage>.d (written by tools/gen_resources.py): a string
 * array (GraphicsUtil.readStringArray) with the texts, then a short matrix
 * (GraphicsUtil.readShortMatrix) of rows, each a command code and its arguments:
 * <pre>
 *  0 EVENT kind id          starts the event of kind 0 (the stage's opening), 2 (zone id),
 *                           5 (person id) or 6 (scene id); reaching the next EVENT ends one
 *  1 END                    ends the event; play resumes
 *  2 LABEL n                a jump target
 *  3 IF_FLAG f v n          jumps to label n when GameData.flags[f] is v
 *  4 IF_DONE e n            jumps to label n when GameData.eventFlags[e] is set
 *  5 FLAG f v               sets GameData.flags[f] to v
 *  6 PLACE x y dir          sets the hero's place (GameData.scrollX, scrollY, scrollW)
 *  7 TEXT face group emotion name text
 *                           a dialog box (TextPanel) with a portrait (TextPanel.lookupPortrait)
 *                           and the speaker name; waits until it is closed
 *  8 ASK text n             the yes/no box; "no" jumps to label n
 *  9 SCREEN textId imageId  a text screen (/id/tt<textId>.s over /j/tt<imageId>.png); waits
 * 10 OFFER e cost text      offers the map's chest with event flag e for cost gold (world state 3)
 * 11 SHOP kind index        opens the shop panel over GameData.shopData[index] (world state 3)
 * 12 MOVE stage x y dir     moves to the stage with the hero at x, y facing dir
 * 13 WAKE                  wakes the map's boss (kind 8, which Hero.readData leaves inactive):
 *                           its script runs and its hp shows as the progress bar
 * 14 LEARN b                sets bit b of GameSession.learnedSkills, which unlocks the skills whose
 *                           level field is -b (MenuScreen.countVisible)
 * </pre>
 * Commands below TEXT run at once, also while the stage loads, where they give the place of a new
 * game; the others show something and run once play is on.
 */
public final class Dialog {
    private static Dialog instance;
    public static boolean active;
    private String[] texts;
    private short[][] rows;
    /** The row to run next, -1 when no event runs. */
    private int pc = -1;
    /** The command that waits: TEXT, ASK, SCREEN, or 0. */
    private short waiting;

    public static Dialog getInstance() {
        if (instance == null) {
            instance = new Dialog();
        }
        return instance;
    }

    /** Reads the stage's events and runs the instant part of its opening. */
    public void loadEvents(int stage) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/data/ev" + stage + ".d"));
            texts = GraphicsUtil.readStringArray(dis, texts);
            rows = GraphicsUtil.readShortMatrix(dis, rows);
            dis.close();
        } catch (Exception e) {
            rows = new short[0][];
        }
        start(0, 0);
    }

    /** Whether the opening has something to show, which plays in world state 6. */
    public boolean hasOpening() {
        return pc >= 0;
    }

    /** No opening to show: play goes on in world state 1. */
    public void show() {
        GameWorld.getInstance().setState(1);
    }

    /** A scene from a script (opcode 33); the world is already in state 6. */
    public void show(int sceneId) {
        start(6, sceneId);
        if (pc < 0) {
            GameWorld.getInstance().setState(1);
        }
    }

    public void showZone(int id) {
        showEvent(2, id);
    }

    public void showEvent(int kind, int id) {
        if (!active) {
            start(kind, id);
            if (pc >= 0) {
                active = true;
                GameWorld.getInstance().setState(6);
            }
        }
    }

    /** Finds the event and runs its commands up to the first one that shows something. */
    private void start(int kind, int id) {
        pc = -1;
        waiting = 0;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == 0 && rows[i][1] == kind && rows[i][2] == id) {
                pc = i + 1;
                break;
            }
        }
        while (pc >= 0 && rows[pc][0] < 7) {
            run(rows[pc++]);
        }
    }

    public void update() {
        if (pc < 0) {
            return;
        }
        active = true;
        switch (waiting) {
            case 7:
                if (GameWorld.dialogOpen) {
                    return;
                }
                break;
            case 8:
                int choice = GameWorld.getInstance().pollSelection();
                if (choice < 0) {
                    return;
                }
                if (choice == 1) {
                    jump(rows[pc - 1][2]);
                }
                break;
            case 9:
                if (MenuScreen.loading) {
                    return;
                }
                break;
        }
        waiting = 0;
        while (pc >= 0 && waiting == 0) {
            run(rows[pc++]);
        }
        if (pc < 0) {
            active = false;
            if (GameWorld.state == 6) {
                GameWorld.getInstance().setState(1);
            }
        }
    }

    private void run(short[] row) {
        GameWorld world = GameWorld.getInstance();
        switch (row[0]) {
            case 0:
            case 1:
                pc = -1;
                break;
            case 3:
                if (GameData.flags[row[1]] == row[2]) {
                    jump(row[3]);
                }
                break;
            case 4:
                if (GameData.eventFlags[row[1]]) {
                    jump(row[2]);
                }
                break;
            case 5:
                GameData.flags[row[1]] = (byte) row[2];
                break;
            case 6:
                GameData.scrollX = row[1];
                GameData.scrollY = row[2];
                GameData.scrollW = row[3];
                break;
            case 7:
                TextPanel.getInstance().setSpeakerText(TextPanel.lookupPortrait((byte) row[1], (byte) row[2], (byte) row[3]), texts[row[5]].toCharArray(), texts[row[4]]);
                waiting = 7;
                break;
            case 8:
                world.setTextBox(texts[row[1]], "是", "否");
                waiting = 8;
                break;
            case 9:
                MenuScreen.getInstance().startText((byte) row[1], (byte) row[2]);
                waiting = 9;
                break;
            case 10:
                for (int i = 0; i < GameWorld.actorCount; i++) {
                    if (GameWorld.actors[i].kind == 4 && GameWorld.actors[i].objectId == row[1]) {
                        world.pendingOffer = (Chest) GameWorld.actors[i];
                    }
                }
                world.offerCost = row[2];
                world.shopOpen = true;
                world.setTextBox(texts[row[3]], "购买", "放弃");
                world.setState(3);
                pc = -1;
                break;
            case 11:
                MenuScreen.getInstance().openPanel(row[1], row[2]);
                // The panel is drawn as menu page 6, over the cursor that handleShopInput moves.
                MenuScreen.getInstance().screen = 6;
                world.panelOpen = true;
                world.setState(3);
                pc = -1;
                break;
            case 12:
                GameData.levelIndex = row[1];
                GameData.scrollX = row[2];
                GameData.scrollY = row[3];
                GameData.scrollW = row[4];
                world.setState(0);
                pc = -1;
                break;
            case 13:
                for (int i = 0; i < GameWorld.actorCount; i++) {
                    if (GameWorld.actors[i].kind == 8) {
                        ((Hero) GameWorld.actors[i]).active = 1;
                    }
                }
                break;
            case 14:
                GameSession.learnedSkills |= 1 << row[1];
                break;
        }
    }

    private void jump(int label) {
        while (rows[pc][0] != 2 || rows[pc][1] != label) {
            pc++;
        }
    }

    /** Types the text screen while one is shown. */
    public void tick() {
        if (MenuScreen.loading) {
            MenuScreen.getInstance().updateText();
        }
    }

    /** The world, the text screen and the boxes are painted by GameWorld; nothing is added. */
    public void paint(Graphics g) {
    }

    public void close() {
        pc = -1;
        active = false;
    }
}
