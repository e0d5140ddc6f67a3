import javax.microedition.lcdui.Image;

/**
 * A combatant: the hero (MenuScreen2) or an enemy (Hero). It holds the stats, the current hp,
 * timed effects, its side, movement against the tile map and the choice of animation.
 */
public abstract class Actor extends Sprite {
    /**
     * Stat 0 stamina regeneration, 1 dodge, 2 critical, 3..6 chances of the status effects 5, 3,
     * 4, 6, 7 maximum hp, 8 attack, 9 magic, 10 luck, 11 defence, 12..15 resistances to 3..6;
     * 16 is shown by the status page (MenuScreen.statIds) and raised by nothing yet.
     */
    public int[] stats = new int[17];
    public int baseStat;
    public int hp;
    public int levelValue;
    /** Side: 1 the hero's, 2 the enemies'. */
    public byte team;
    public byte active = 1;
    public byte phase;
    public int objectIndex;
    /** Action mode whose animation plays: 0 stand, 1 walk, others per the value table. */
    public int actionMode;
    /**
     * Timed effects by type, {ticks left, amount}: 1 the hit reaction (holds the actor), 3, 4
     * and 6 lose the amount every 25 ticks, 5 holds the actor still.
     */
    public int[][] timers = new int[8][2];

    public Actor() {
    }

    public Actor(Image image, byte[][] tiles, byte[][][] parts, byte[][] sequences, short[][] boxes) {
        super(image, tiles, parts, sequences, boxes);
        team = 2;
        enabled = true;
    }

    public final int getStat(byte index) {
        return stats[index];
    }

    /** The value of a pair in a data row: a fixed value, or a random one in [a, b] when b > a. */
    public final int getValueAt(int a, int b) {
        return b > a ? GraphicsUtil.randomRange(a, b) : a;
    }

    public final void setHp(int value) {
        hp = value < 0 ? 0 : value > getStat((byte) 7) ? getStat((byte) 7) : value;
    }

    /** Adds amount to hp within 0..max; an actor brought to 0 dies. */
    public void changeHp(int amount) {
        if (hp <= 0) {
            return;
        }
        setHp(hp + amount);
        if (hp <= 0) {
            die();
        }
    }

    protected void die() {
        stopAll();
    }

    public final boolean isDead() {
        return hp <= 0;
    }

    public final boolean isAlive() {
        return hp > 0;
    }

    /** Keeps hp within the maximum once the stats change. */
    public final void refreshStats(int extra) {
        setHp(hp + extra);
    }

    public final void applyEffect(int type, int amount) {
        applyEffect(type, amount, 25);
    }

    public final void applyEffect(int type, int amount, int duration) {
        timers[type][0] = duration;
        timers[type][1] = amount;
    }

    /** A push of distance px along direction for this tick, as a hit reaction of type. */
    public final void setEffect(int type, byte direction, int distance) {
        if (timers[type][0] < 1) {
            timers[type][0] = 1;
        }
        tryStep(1, direction, distance);
    }

    public final void setStatus(int value) {
        state = value;
    }

    public final void stopAll() {
        for (int i = 0; i < timers.length; i++) {
            timers[i][0] = 0;
        }
        setMode(0);
    }

    /** True while the actor can not be hit or pushed. */
    public final boolean isDisabled() {
        return isDead() || isInState56();
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final boolean isTargetable() {
        return enabled && !hidden && !isDisabled();
    }

    public static boolean isHostile(byte side, byte other) {
        return side != 0 && other != 0 && side != other;
    }

    /** Filter 0 takes any side, another filter the sides hostile to it. */
    public static boolean matchesType(byte filter, byte side) {
        return filter == 0 || isHostile(filter, side);
    }

    /**
     * Filter 0: foes of other within reach of its current frame's box (entries 4 to 7); 1: its
     * foes anywhere on screen; 2: other itself.
     */
    public final boolean matchesFilter(int filter, Actor other) {
        switch (filter) {
        case 0:
            return isHostile(other.team, team) && isTargetable() && other.collidesWithCurrent(other.posX, other.posY, this);
        case 1:
            return isHostile(other.team, team) && isTargetable();
        default:
            return this == other;
        }
    }

    public final int distanceTo(Actor other) {
        return Math.abs(other.posX - posX) + Math.abs(other.posY - posY);
    }

    /** True when the tile under the point blocks: any non-zero index, or outside the map. */
    public final boolean hitTile(int x, int y) {
        return TileMap.getInstance().tileAt(x >> 4, y >> 4) != 0;
    }

    /**
     * Steps distance px, along the angle (mode 0) or the given direction (mode 1). Returns true
     * when a blocking tile stopped the step.
     */
    public final boolean tryStep(int mode, byte direction, int distance) {
        int savedAngle = angle;
        if (mode != 0) {
            setDirection(direction);
        }
        int dx = distance * GraphicsUtil.cosFromDegrees(angle) >> 10;
        int dy = distance * GraphicsUtil.sinFromDegrees(angle) >> 10;
        if (mode == 0) {
            angle = savedAngle;
        }
        if (hitTile(posX + dx, posY + dy)) {
            return true;
        }
        move(dx, dy);
        return false;
    }

    public final void moveOnFrameChecked(int mode, byte direction, int distance) {
        tryStep(mode, direction, distance);
    }

    public final void moveOnFrame(int mode, byte direction, int distance) {
        setDirection(direction);
        move(distance * GraphicsUtil.cosFromDegrees(angle) >> 10, distance * GraphicsUtil.sinFromDegrees(angle) >> 10);
    }

    public final void faceTowards(int dx, int dy) {
        setAngle(dx, dy);
    }

    /** The value of entry index of this actor's value table (animations, speeds, scripts). */
    public abstract int getSkillValue(int index);

    /** The direction that faces one coming from direction. */
    public static byte oppositeDirection(byte direction) {
        return (byte) (direction ^ 1);
    }

    public final void setAnimation(byte direction) {
        setDirection(direction);
        refreshFrame();
    }

    public final void setMode(int mode) {
        actionMode = mode;
        refreshFrame();
    }

    public final void updateFacing() {
        updateDirection();
        refreshFrame();
    }

    /** The sequence of the action mode facing the current direction. */
    public final int getSequenceFor(int mode) {
        return getSkillValue(mode) + (direction & 3);
    }

    public final void refreshFrame() {
        setSequenceIfDifferent(getSequenceFor(actionMode));
    }

    /**
     * One tick: timed effects run down, then the animation advances, unless the actor's script
     * has just removed and released it (ScriptRunner opcode 44).
     */
    public final void updateFrame() {
        for (int i = 0; i < timers.length; i++) {
            if (timers[i][0] > 0) {
                timers[i][0]--;
                if ((i == 3 || i == 4 || i == 6) && timers[i][0] % 25 == 0) {
                    changeHp(-timers[i][1]);
                }
            }
        }
        if (timers[5][0] > timers[1][0]) {
            timers[1][0] = timers[5][0];
        }
        if (sequences != null) {
            advanceFrame();
        }
    }
}
