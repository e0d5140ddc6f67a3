/*
 * Runs a bytecode-like script that drives one Actor's actions, loaded once from a resource into a
 * table of byte rows shared by every player. Each row starts with an opcode, and pc indexes the
 * current row. run() executes rows while running is true, then ticks timed effect slots and any
 * pending wait; rows that wait or end clear running, so each run() call covers one frame's worth
 * of rows. Effect rows store frame counters in the effects table, and updateEffects() counts them
 * down on later calls. Combat rows read GameWorld's visible objects and push hits, projectiles and
 * visual effects back into GameWorld and SpritePool.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptPlayer {
    /**
     * True while a wait row (opcode 23 or 26) holds pc; tickWait() acts only while this is set.
     */
    private boolean waiting = false;
    /**
     * run() keeps executing rows while this is true; advance() sets it, startWaiting() and stop()
     * clear it.
     */
    private boolean running = false;
    /**
     * Set when an effect slot may be live; updateEffects() skips all work while it is false and
     * recomputes it from the slots each time it runs.
     */
    private boolean effectsPending = false;
    /**
     * Index of the current script row; every opcode reads its operands from script[pc].
     */
    private int pc;

    /**
     * Static, so all players share one loaded table and jumpToLabel() searches the same rows for
     * every instance.
     */
    private static byte[][] script;
    private Actor actor;
    public boolean ended = false;
    /**
     * Scratch values: slot 0 is the frame countdown for opcode 23, slots 1 and 2 hold temporaries
     * for the opcode being run.
     */
    private int[] registers = new int[10];
    /**
     * Twenty effect slots. Column 0 is the frames left, and 0 marks the slot free; the other
     * columns hold per-type data written by the allocating method.
     */
    private int[][] effects = new int[20][10];
    /**
     * Opcode that allocated each slot, which updateEffects() switches on.
     */
    private byte[] effectTypes = new byte[20];
    /**
     * Index chosen by the last allocateEffectSlot() call; callers write the slot's columns through
     * it right after allocating.
     */
    private byte effectSlot;

    public ScriptPlayer(Actor actor) {
        // Loading happens only while script is null, so only the first player built reads the
        // resource.
        loadScript();
        this.actor = actor;
    }

    private void loadScript() {
        if (script == null) {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/id/id150.a"));
            try {
                // Layout: an int row count, then per row a length byte followed by that many
                // bytes. The length is read as a signed byte, so a row holds at most 127 bytes.
                script = new byte[stream.readInt()][];
                for (int i = 0; i < script.length; i++) {
                    script[i] = new byte[stream.readByte()];
                    for (byte col = 0; col < script[i].length; col++) {
                        script[i][col] = stream.readByte();
                    }
                }
                stream.close();
                return;
            } catch (IOException e) {
                return;
            }
        }

    }

    /**
     * Drops the per-player tables; run() and every effect method use them, so the player must not
     * be run afterwards.
     */
    public final void dispose() {
        registers = null;
        effects = null;
        effectTypes = null;
    }

    /**
     * Moves to the next row and makes run() keep executing; a wait ends the same way.
     */
    private void advance() {
        waiting = false;
        running = true;
        pc++;
    }

    /**
     * Besides clearing every flag, it zeroes each slot's counter so no effect keeps ticking after
     * the script ends.
     */
    private void stop() {
        running = false;
        waiting = false;
        effectsPending = false;
        ended = true;
        clearEffects();
    }

    /**
     * Zeroing column 0 is enough to free a slot, because allocateEffectSlot() and updateEffects()
     * look only at that column.
     */
    private void clearEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i][0] = 0;
        }
    }

    private void startWaiting() {
        waiting = true;
        running = false;
    }

    /**
     * When called from a running row, this both flags effects for ticking and moves on, so the
     * script continues while the effects play out.
     */
    private void pauseForEffects() {
        effectsPending = true;
        if (running) {
            advance();
            return;
        }
        if (waiting) {
            startWaiting();
        }
    }

    /**
     * Scans from row 0 for an opcode 20 row whose two-byte label matches, then resumes on the row
     * after it. If no row matches, only ended is cleared and pc and running stay as they were.
     */
    public final void jumpToLabel(int label) {
        ended = false;
        for (int index = 0; index < script.length; index++) {
            if (script[index][0] == 20 && GraphicsUtil.bytePairToInt(script[index][1], script[index][2]) == label) {
                pc = index;
                advance();
                return;
            }
        }

    }

    /**
     * The inner loop ends only when a row clears running, so a frame executes consecutive instant
     * rows up to the first wait, end or pausing row.
     */
    public final void run() {
        while (running) {
            executeInstruction();
        }
        updateEffects();
        tickWait();
    }

    // Executes one script row; column 0 holds the opcode, the rest its operands.
    private void executeInstruction() {
        switch (script[pc][0]) {
            case 21:
                setMode(script[pc][1]);
                advance();
                return;
            // Sets the mode, then gives a type 22 slot the animation's length in frames, so a
            // later opcode 26 wait lasts until the animation finishes.
            case 22:
                playModeAnimation(script[pc][1]);
                pauseForEffects();
                return;
            // Waits column 1 frames. Because tickWait() runs in the same run() call, a value of 3
            // counts 2, 1, 0 and the next row runs on the fourth call; 0 or less moves on after
            // one call.
            case 23:
                registers[0] = script[pc][1];
                startWaiting();
                return;
            // addEffect() advances by itself through pauseForEffects(), so no advance follows
            // here.
            case 24:
                addEffect(script[pc][1], script[pc][2], GraphicsUtil.bytePairToInt(script[pc][3], script[pc][4]));
                return;
            case 25:
                applyDamage(script[pc][1], script[pc][2], script[pc][3], GraphicsUtil.bytePairToInt(script[pc][4], script[pc][5]), GraphicsUtil.bytePairToInt(script[pc][6], script[pc][7]), GraphicsUtil.bytePairToInt(script[pc][8], script[pc][9]), script[pc][10], GraphicsUtil.bytePairToInt(script[pc][11], script[pc][12]), GraphicsUtil.bytePairToInt(script[pc][13], script[pc][14]));
                advance();
                return;
            // Holds until updateEffects() finds no live slot, which tickWait() checks each frame.
            case 26:
                startWaiting();
                return;
            // Column 1 picks a world sub-command; unknown values simply move on.
            case 27:
                switch (script[pc][1]) {
                    case 1:
                        GameWorld.getInstance().shakeFrames = GraphicsUtil.bytePairToInt(script[pc][2], script[pc][3]);
                        advance();
                        return;
                    default:
                        advance();
                        break;
                    case 3:
                        // Builds a 24-bit colour from columns 2 to 4, high byte first: 0x12, 0x34,
                        // 0x56 gives 0x123456.
                        registers[1] = (script[pc][2] & 255) << 16 | (script[pc][3] & 255) << 8 | script[pc][4] & 0xff;
                        if (registers[1] == -1) {
                            GameWorld.getInstance().backgroundColor = 0;
                            advance();
                            return;
                        } else {
                            GameWorld.getInstance().backgroundColor = registers[1];
                            advance();
                            return;
                        }
                    case 4:
                        registers[1] = (script[pc][2] & 255) << 16 | (script[pc][3] & 255) << 8 | script[pc][4] & 0xff;
                        if (registers[1] == -1) {
                            GameWorld.showOverlayImage = false;
                            advance();
                            return;
                        }
                        // A colour also turns the overlay on.
                        GameWorld.getInstance().overlayColor = registers[1];
                        GameWorld.showOverlayImage = true;
                        advance();
                        return;
                    case 5:
                        SpritePool.getInstance().reset();
                        advance();
                        break;
                }
                return;
            default:
                return;
            case 29:
                break;
            // applyAction() advances by itself on every path.
            case 30:
                applyAction(script[pc][1], script[pc][2], script[pc][3], GraphicsUtil.bytePairToInt(script[pc][4], script[pc][5]), GraphicsUtil.bytePairToInt(script[pc][6], script[pc][7]));
                return;
            case 31:
                stop();
                return;
            // Rolls column 2 as a percent chance to apply an effect to the acting actor, then
            // moves on either way.
            case 32:
                maybeTrigger(script[pc][1], script[pc][2], GraphicsUtil.bytePairToInt(script[pc][3], script[pc][4]), GraphicsUtil.bytePairToInt(script[pc][5], script[pc][6]));
                advance();
                return;
            case 33:
                applyStatus(script[pc][1], script[pc][2]);
                advance();
                return;
            // A switch: reads GameSession.levels at the index in column 1, then scans forward for a
            // 35 row whose column 1 equals it, stopping at the first 37. Columns are signed bytes,
            // so only values from -128 to 127 can match. With no match it takes the first 38
            // (default) or, failing that, the 37. Execution resumes on the row after the chosen
            // marker.
            case 34:
                registers[1] = GameSession.levels[script[pc][1]];
                registers[2] = 0;
                for (int next = pc + 1; next < script.length; next++) {
                    if (script[next][0] == 35 && script[next][1] == registers[1]) {
                        registers[2] = 1;
                        pc = next;
                        advance();
                        break;
                    }
                    if (script[next][0] == 37) {
                        break;
                    }
                }
                if (registers[2] == 0) {
                    for (int next = pc + 1; next < script.length; next++) {
                        if (script[next][0] == 38) {
                            registers[2] = 1;
                            pc = next;
                            advance();
                            return;
                        }
                        if (script[next][0] == 37) {
                            pc = next;
                            advance();
                            return;
                        }
                    }
                    return;
                }
                return;
            // Marker rows do nothing when reached by normal flow, so execution falls through into
            // the case body that follows.
            case 35:
            case 37:
            case 38:
                advance();
                return;
            // Ends a case body: jumps past the next 37 marker so later cases are skipped.
            case 36:
                for (int next = pc + 1; next < script.length; next++) {
                    if (script[next][0] == 37) {
                        pc = next;
                        advance();
                        return;
                    }
                }
                return;
            // Fires only while GameSession.idleTicks is 0 and a 0 to 99 roll is at most column 22;
            // otherwise the row is skipped. Rows of this opcode need at least 23 bytes.
            case 39:
                if (GameSession.idleTicks == 0 && GraphicsUtil.randomRange(0, 99) <= script[pc][22]) {
                    break;
                }
                advance();
                return;
        }
        // Opcodes 29 and 39 launch a projectile.
        byte anim = script[pc][1];
        byte linkedAnim = script[pc][2];
        // Random-fire rows ignore column 1 and draw the anim; raising idleTicks stops
        // further random fire while it stays above zero.
        if (script[pc][0] == 39) {
            anim = (byte) GraphicsUtil.randomRange(14, 15);
            GameSession.idleTicks++;
        }
        launchProjectile(anim, linkedAnim, script[pc][3], script[pc][4], script[pc][5], script[pc][6], GraphicsUtil.bytePairToInt(script[pc][7], script[pc][8]), GraphicsUtil.bytePairToInt(script[pc][9], script[pc][10]), GraphicsUtil.bytePairToInt(script[pc][11], script[pc][12]), GraphicsUtil.bytePairToInt(script[pc][13], script[pc][14]), script[pc][15], GraphicsUtil.bytePairToInt(script[pc][16], script[pc][17]), GraphicsUtil.bytePairToInt(script[pc][18], script[pc][19]), GraphicsUtil.bytePairToInt(script[pc][20], script[pc][21]));
    }

    /**
     * Each call ticks every live slot once. The pending flag stays true if any slot had a non-zero
     * counter at the start of the pass, so a slot that reaches 0 now is cleared from the flag only
     * on the next call.
     */
    private void updateEffects() {
        if (!effectsPending) {
            return;
        }
        effectsPending = false;
        for (byte slot = 0; slot < effects.length; slot++) {
            if (effects[slot][0] != 0) {
                effectsPending = true;
                switch (effectTypes[slot]) {
                    case 22:
                        effects[slot][0]--;
                        break;
                    case 23:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    default:
                        break;
                    // Movement slot: every frame moves the actor column 2 units along its facing,
                    // with the checked move when column 1 is 1, until the frame counter runs out.
                    case 24:
                        if (effects[slot][1] == 1) {
                            actor.moveOnFrameChecked(0, actor.direction, effects[slot][2]);
                        } else {
                            actor.moveOnFrame(0, actor.direction, effects[slot][2]);
                        }
                        effects[slot][0]--;
                        break;
                    // Push slot from applyAction(): while column 2 is 0, each frame sets effect 1
                    // on the stored object in the actor's facing with the stored amount; every
                    // value counts the slot down.
                    case 30:
                        switch (effects[slot][2]) {
                            case 0:
                                GameWorld.objects[effects[slot][1]].setEffect(1, actor.direction, effects[slot][3]);
                            default:
                                effects[slot][0]--;
                                break;
                        }
                        break;
                }
            }
        }

    }

    /**
     * Runs after updateEffects(), so an opcode 26 wait sees this frame's effect state.
     */
    private void tickWait() {
        if (!waiting) {
            return;
        }
        switch (script[pc][0]) {
            case 23:
                registers[0]--;
                if (registers[0] <= 0) {
                    registers[0] = 0;
                    advance();
                }
                break;
            case 26:
                if (!effectsPending) {
                    advance();
                    return;
                }
                break;
        }
        return;
    }

    /**
     * Each visible object that passes the filter and a percent roll below chance is handled by
     * actionType. Actions 0 and 1 end in the mode reset below, 2 and higher skip it with continue.
     * Only when something was hit with action 0 does the script wait on effects; every path moves
     * to the next row.
     */
    private void applyAction(byte targetFilter, byte actionType, byte chance, int amount, int duration) {
        int anyHit = 0;
        Actor[] objects = GameWorld.objects;
        short[] visibleObjectIndices = GameWorld.visibleObjectIndices;
        for (int index = 0; index < GameWorld.visibleObjectCount; index++) {
            if (objects[visibleObjectIndices[index]].matchesFilter(targetFilter, actor) && GraphicsUtil.randomRange(0, 99) < chance) {
                // Action 0 counts as a hit only on an object that is not disabled; every other
                // action counts any object that passed the roll.
                switch (actionType) {
                    default:
                        anyHit = 1;
                        break;
                    case 0:
                        if (!objects[visibleObjectIndices[index]].isDisabled()) {
                            objects[visibleObjectIndices[index]].setAnimation(Actor.oppositeDirection(actor.direction));
                            anyHit = 1;
                        }
                        break;
                }
                switch (actionType) {
                    case 0:
                        if (!objects[visibleObjectIndices[index]].isDisabled()) {
                            // Push slot lasting duration frames; updateEffects() applies amount to
                            // this object each frame.
                            allocateEffectSlot((byte) 30);
                            this.effects[effectSlot][0] = duration;
                            this.effects[effectSlot][1] = visibleObjectIndices[index];
                            this.effects[effectSlot][2] = actionType;
                            this.effects[effectSlot][3] = amount;
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        if (!objects[visibleObjectIndices[index]].isDisabled()) {
                            // Applies effect 1 scaled from the actor's stat 8 as a percentage:
                            // stat 80 and amount 50 give 40.
                            objects[visibleObjectIndices[index]].applyEffect(1, (actor.getStat((byte) 8) * amount) / 100, duration);
                        }
                        continue;
                    // Spawns a projectile that follows the object, with a life of the skill's
                    // animation length times frameDelay times duration, so duration counts how
                    // many times the animation plays.
                    case 3:
                        registers[2] = actor.getSkillValue(amount);
                        registers[1] = actor.getSequenceLength(registers[2]) * actor.frameDelay * duration;
                        Projectile projectile = SpritePool.getInstance().acquire();
                        projectile.init(actor, actor.getSkillValue(amount), -1, 0, 0,
                                0, 0, registers[1], 0);
                        projectile.setParams(0, -1, 3, 0, 0);
                        projectile.target = objects[visibleObjectIndices[index]];
                        continue;
                    case 4:
                        // Same life rule for a sprite attached to the object, using sequence
                        // amount of the shared effect sprites.
                        registers[1] = GameData.effectSprites.sequences2[amount].length * GameData.effectSprites.frameDelay * duration;
                        SpritePool.getInstance().addSpriteWithLife(objects[visibleObjectIndices[index]], amount, registers[1]);
                        continue;
                    default:
                        continue;
                }
                // Actions 0 and 1 also reset the target's mode.
                if (!objects[visibleObjectIndices[index]].isDisabled()) {
                    objects[visibleObjectIndices[index]].setMode(0);
                    objects[visibleObjectIndices[index]].applyEffect(1, 0, duration);
                    objects[visibleObjectIndices[index]].refreshFrame();
                }
            }
        }

        // Action 0 with a hit sets effectsPending so the push slots tick; everything else just
        // advances.
        if (anyHit != 0) {
            switch (actionType) {
                case 0:
                    pauseForEffects();
                    return;
                default:
                    advance();
                    return;
            }
        }
        advance();
    }

    /**
     * Spawns one pooled projectile. moveMode 0 to 2 turn the offset and angle with the actor, 1 to
     * 3 pick a target, and 4 turns the target position into a spawn offset. The projectile is then
     * initialised and the script advances, or it advances early when no nearest target exists.
     */
    private void launchProjectile(byte anim, byte linkedAnim, byte moveMode, byte targetKind, byte kind, byte resistedEffect, int effectType, int damageRate, int offsetX, int offsetY, byte speed, int angle, int life, int depthOffset) {
        Projectile projectile = SpritePool.getInstance().acquire();
        // offsetX is a distance ahead of the actor. Facing 0 moves it onto Y upward: offset 10, 5
        // becomes 0, -5. Facing 1 adds it to Y, facing 2 negates X, and other facings keep it.
        switch (moveMode) {
            case 0:
            case 1:
            case 2:
                angle += actor.angle;
                switch (actor.direction) {
                    case 0:
                        offsetY -= offsetX;
                        offsetX = 0;
                        break;
                    case 1:
                        offsetY += offsetX;
                        offsetX = 0;
                        break;
                    case 2:
                        offsetX = -offsetX;
                }

        }
        // targetKind 1 picks the nearest target, 2 the actor itself and 3 the hero; other values
        // leave the pooled projectile's target as it is.
        switch (moveMode) {
            case 1:
            case 2:
            case 3:
                switch (targetKind) {
                    case 1:
                        registers[1] = GameWorld.findNearestTarget(actor);
                        if (registers[1] != -1) {
                            projectile.target = GameWorld.objects[registers[1]];
                        } else {
                            advance();
                            return;
                        }
                        break;
                    case 2:
                        projectile.target = actor;
                        break;
                    case 3:
                        projectile.target = GameSession.hero;
                }

                switch (moveMode) {
                    case 1:
                        // moveMode 1 aims at the target by adding the angle from actor to target
                        // to the row's angle.
                        angle += GraphicsUtil.angleFromVectorNarrow(projectile.target.posX - actor.posX, projectile.target.posY - actor.posY);
                    default:
                        break;
                }
                break;
            // Places the projectile at a point rather than homing: the offset becomes relative to
            // the nearest target, the hero, or the screen point cameraX plus 120, cameraY plus
            // 160. It then flies as mode 0.
            case 4:
                switch (targetKind) {
                    case 1:
                        registers[1] = GameWorld.findNearestTarget(actor);
                        if (registers[1] != -1) {
                            offsetX += GameWorld.objects[registers[1]].posX - actor.posX;
                            offsetY += GameWorld.objects[registers[1]].posY - actor.posY;
                        } else {
                            advance();
                            return;
                        }
                        break;
                    case 3:
                        offsetX += GameSession.hero.posX - actor.posX;
                        offsetY += GameSession.hero.posY - actor.posY;
                        break;
                    case 4:
                        offsetX += GameWorld.cameraX + 120 - actor.posX;
                        offsetY += GameWorld.cameraY + 160 - actor.posY;
                    case 2:
                    default:
                        break;
                }
                moveMode = 0;
        }
        // Brings angles from -360 up to 359 into 0 to 359: -30 gives 330, 400 gives 40.
        angle += 360;
        angle %= 360;
        // kind 6 passes anim and linkedAnim unresolved and spawns at 0, 0; other values
        // resolve them through getSkillValue and spawn at the actor plus offset.
        switch (kind) {
            case 6:
                projectile.init(actor, anim, linkedAnim, speed, angle, 0, 0, life, depthOffset);
                break;
            default:
                projectile.init(actor, actor.getSkillValue(anim), actor.getSkillValue(linkedAnim), speed, angle, actor.posX + offsetX, actor.posY + offsetY, life, depthOffset);
                break;
        }
        projectile.setParams(kind, resistedEffect, moveMode, effectType, damageRate);
        advance();
    }

    /**
     * For each visible object passing the filter, computeHit() gives an outcome and base damage,
     * and the damage is scaled by damagePercent. Outcomes 0 and 1 show the effect and take HP,
     * outcome 0 also with knockback; any other outcome only shows the effect.
     */
    private void applyDamage(byte filter, byte hitMode, int resultOverride, int damagePercent, int offsetX, int offsetY, byte knockback, int knockbackAngle, int effectId) {
        Actor[] objects = GameWorld.objects;
        short[] visibleObjectIndices = GameWorld.visibleObjectIndices;
        for (int visibleIndex = 0; visibleIndex < GameWorld.visibleObjectCount; visibleIndex++) {
            if (objects[visibleObjectIndices[visibleIndex]].matchesFilter(filter, actor)) {
                int[] effect = computeHit(hitMode, objects[visibleObjectIndices[visibleIndex]]);
                int outcome;
                // A positive resultOverride replaces any outcome except a dodge (3), shifted down
                // by one: override 2 turns a normal hit into outcome 1. Override 0 keeps the
                // rolled outcome.
                if (resultOverride > 0 && effect[0] <= 2) {
                    outcome = resultOverride - 1;
                } else {
                    outcome = effect[0];
                }
                switch (outcome) {
                    default:
                        if (!objects[visibleObjectIndices[visibleIndex]].isDead()) {
                            // Dodges and overridden outcomes of 2 or more show an effect but
                            // change no HP.
                            GameWorld.getInstance().addEffect(effectId, outcome, (effect[1] * damagePercent) / 100, objects[visibleObjectIndices[visibleIndex]].posX + offsetX, objects[visibleObjectIndices[visibleIndex]].posY + offsetY, 0, 0);
                        }
                        break;
                    case 0:
                    case 1:
                        if (outcome == 1 && !objects[visibleObjectIndices[visibleIndex]].isDead()) {
                            // Team 1 targets get effect variant 2 instead of the outcome.
                            GameWorld.getInstance().addEffect(effectId, objects[visibleObjectIndices[visibleIndex]].team == 1 ? 2 : outcome, (effect[1] * damagePercent) / 100, objects[visibleObjectIndices[visibleIndex]].posX + offsetX, objects[visibleObjectIndices[visibleIndex]].posY + offsetY, 0, 0);
                        } else if (outcome == 0 && !objects[visibleObjectIndices[visibleIndex]].isDead()) {
                            // Knockback velocity is the angle's cosine and sine times knockback,
                            // shifted right by 10, so only normal hits push.
                            GameWorld.getInstance().addEffect(effectId, objects[visibleObjectIndices[visibleIndex]].team == 1 ? 2 : outcome, (effect[1] * damagePercent) / 100, objects[visibleObjectIndices[visibleIndex]].posX + offsetX, objects[visibleObjectIndices[visibleIndex]].posY + offsetY, GraphicsUtil.cosFromDegrees(knockbackAngle) * knockback >> 10, GraphicsUtil.sinFromDegrees(knockbackAngle) * knockback >> 10);
                        }
                        // HP is taken even from dead targets; only the visual effect checks
                        // isDead(). Base 80 at 150 percent removes 120.
                        objects[visibleObjectIndices[visibleIndex]].changeHp(-((effect[1] * damagePercent) / 100));
                        switch (objects[visibleObjectIndices[visibleIndex]].team) {
                            case 2:
                                // Hits on faction 2 add to the combo only while GameSession.state is
                                // 1.
                                switch (GameSession.state) {
                                    case 1:
                                        GameWorld.getInstance().addCombo();
                                    default:
                                        break;
                                }
                            default:
                                break;
                        }
                        break;
                }
            }
        }

    }

    /**
     * Sets value as the status of every visible object that passes the filter.
     */
    private void applyStatus(int filter, int value) {
        Actor[] objects = GameWorld.objects;
        short[] visibleObjectIndices = GameWorld.visibleObjectIndices;
        for (int index = 0; index < GameWorld.visibleObjectCount; index++) {
            if (objects[visibleObjectIndices[index]].matchesFilter(filter, actor)) {
                objects[visibleObjectIndices[index]].setStatus(value);
            }
        }
    }

    /**
     * chance is a percent against a 0 to 99 roll: 0 never fires and 100 always does.
     */
    private void maybeTrigger(int effectType, int chance, int amount, int duration) {
        if (GraphicsUtil.randomRange(0, 99) < chance) {
            actor.applyEffect(effectType, amount, duration);
        }
    }

    /**
     * Fills a movement slot for updateEffects() and then advances the script via
     * pauseForEffects(), so movement runs alongside later rows.
     */
    private void addEffect(byte moveKind, byte distance, int frames) {
        allocateEffectSlot((byte) 24);
        effects[effectSlot][0] = frames;
        effects[effectSlot][1] = moveKind;
        effects[effectSlot][2] = distance;
        pauseForEffects();
    }

    private void setMode(byte mode) {
        actor.setMode(mode);
    }

    /**
     * The slot lasts (sequence length - 1) times frameDelay frames; a one-frame sequence gives 0,
     * which leaves the slot free and adds no wait.
     */
    private void playModeAnimation(byte mode) {
        setMode(mode);
        allocateEffectSlot((byte) 22);
        effects[effectSlot][0] = (actor.getSequenceLength(actor.sequence) - 1) * actor.frameDelay;
    }

    /**
     * Takes the first slot whose counter is 0. If all 20 are busy, effectSlot and the types are
     * left unchanged, so the caller writes into the slot handed out last.
     */
    private void allocateEffectSlot(byte type) {
        for (byte slot = 0; slot < effects.length; slot++) {
            if (effects[slot][0] == 0) {
                effectTypes[slot] = type;
                effectSlot = slot;
                return;
            }
        }
    }

    // Returns {outcome, damage}; outcome 0 is a normal hit, 1 a critical hit, 3 a dodge.
    private int[] computeHit(int mode, Actor target) {
        int[] result = new int[2];
        int attack = actor.getStat((byte) 8);
        int critChance = actor.getStat((byte) 2) + actor.getStat((byte) 10) / 50;
        int defense = target.getStat((byte) 11);
        int dodgeChance = target.getStat((byte) 1) + target.getStat((byte) 10) / 75;
        int magic = actor.getStat((byte) 9);
        // Base damage is attack squared over attack plus defense: attack 100 against defense 100
        // gives 50.
        result[1] = (attack * attack) / (defense + attack);
        switch (mode) {
            default:
                result[0] = 0;
                // Any mode but 0 uses stat 9 the same way with a 85 to 115 percent spread, never
                // dodges or crits, and rolls no side effects.
                result[1] = (((magic * magic) / (magic + defense)) * GraphicsUtil.randomRange(85, 115)) / 100;

                break;
            case 0:
                // The dodge roll comes first, so a dodge skips the critical roll.
                if (GraphicsUtil.randomRange(0, 99) < dodgeChance) {
                    result[0] = 3;
                    result[1] = 0;
                } else if (GraphicsUtil.randomRange(0, 99) < critChance) {
                    result[0] = 1;
                    // Dividing by 50 instead of 100 doubles the hit: base 50 becomes 85 to 115.
                    result[1] = (result[1] * GraphicsUtil.randomRange(85, 115)) / 50;
                } else {
                    result[0] = 0;
                    result[1] = (result[1] * GraphicsUtil.randomRange(85, 115)) / 100;
                }
                // Each of stats 3 to 6 is a percent chance lowered by half (a quarter for stat 6)
                // of the matching target stat 12 to 15. Effects 3, 4 and 6 carry a quarter of the
                // damage.
                if (result[1] > 0) {
                    if (actor.getStat((byte) 3) > 0 && GraphicsUtil.randomRange(0, 99) < actor.getStat((byte) 3) - (target.getStat((byte) 12) >> 1)) {
                        target.applyEffect(5, 0, 70);
                    }
                    if (actor.getStat((byte) 4) > 0 && GraphicsUtil.randomRange(0, 99) < actor.getStat((byte) 4) - (target.getStat((byte) 13) >> 1)) {
                        target.applyEffect(3, result[1] >> 2, 75);
                    }
                    if (actor.getStat((byte) 5) > 0 && GraphicsUtil.randomRange(0, 99) < actor.getStat((byte) 5) - (target.getStat((byte) 14) >> 1)) {
                        target.applyEffect(4, result[1] >> 2, 120);
                    }
                    if (actor.getStat((byte) 6) > 0 && GraphicsUtil.randomRange(0, 99) < actor.getStat((byte) 6) - (target.getStat((byte) 15) >> 2)) {
                        target.applyEffect(6, result[1] >> 2, 120);
                        break;
                    }
                }
                break;
        }
        return result;
    }
}
