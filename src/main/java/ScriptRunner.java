/*
 * Interprets a byte-coded script that drives one Actor, and at times the hero, one tick at a time.
 * Each command is a byte array whose first byte is an opcode. execute() runs commands back to back
 * while running is set. A long command (walk, wait, animation, hero move) switches to waiting and
 * hands its per-tick work to updateMovement(), which calls nextCommand() once it finishes.
 * advance() is the per-tick entry point and does both steps in that order. The runner is idle
 * after construction, so activate() or jumpToLabel() must come first. vars is scratch storage
 * whose slots each long command lays out in its own way.
 */
import java.io.DataInputStream;

public final class ScriptRunner {
   /**
    * One byte array per command: byte 0 is the opcode and the rest are its operands, many of them
    * given as min/max pairs passed to randomRange.
    */
   public byte[][] scriptData;
   /**
    * Five script variables, changed by opcode 40 and tested by condition type 9; casts keep their
    * values to 16 bits.
    */
   public short[] shortVars;
   private Actor actor;
   /**
    * Scratch slots reused per command. For a walk, 0 is ticks left, 1 the target kind, 2 the step
    * size, 6 the target index and 7 the walk mode. For hero moves, 0 is ticks left, 1 the mode,
    * and 6 and 7 the per-tick step.
    */
   private int[] vars;
   private int commandIndex;
   /**
    * When running is set, commands execute immediately. When waiting is set, the current command
    * is in progress over several ticks. When neither is set, the runner is idle or stopped.
    */
   private boolean running;
   private boolean waiting;
   private ScriptPlayer animator;

   /**
    * Reference point set by opcode 41 and used by placement, walk target 5 and condition type 11.
    */
   private int originX;
   private int originY;

   public ScriptRunner(Actor actor, int scriptId) {
      this.commandIndex = 0;
      this.running = false;
      this.waiting = false;
      this.vars = new int[10];
      this.shortVars = new short[5];
      this.loadScript(scriptId);
      this.actor = actor;
      this.animator = new ScriptPlayer(this.actor);
   }

   /**
    * Keeps a reference to the given command arrays instead of loading them from a resource.
    */
   public ScriptRunner(Actor actor, byte[][] scriptData) {
      this.commandIndex = 0;
      this.running = false;
      this.waiting = false;
      this.vars = new int[10];
      this.shortVars = new short[5];
      this.scriptData = scriptData;
      this.actor = actor;
      this.animator = new ScriptPlayer(this.actor);
   }

   // Script file: command count, then per command its length followed by its bytes (the first byte is the opcode).
   private void loadScript(int scriptId) {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/id/id").append(scriptId).append(".a").toString()));

      try {
         this.scriptData = new byte[stream.readInt()][];

         for(int i = 0; i < this.scriptData.length; ++i) {
            // Lengths are read as signed bytes and the inner counter is a byte, so a command holds
            // at most 127 bytes.
            this.scriptData[i] = new byte[stream.readByte()];

            for(byte j = 0; j < this.scriptData[i].length; ++j) {
               this.scriptData[i][j] = stream.readByte();
            }
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * A targetIndex other than -1 jumps straight there; otherwise the method searches for the first
    * opcode-23 command carrying label. Either way, nextCommand then steps past the landing
    * command, so execution continues after the label. If no label matches, commandIndex is left as
    * it is.
    */
   private void jumpTo(byte label, int targetIndex) {
      if (targetIndex != -1) {
         this.commandIndex = targetIndex;
         this.nextCommand();
      } else {
         for(int i = 0; i < this.scriptData.length; ++i) {
            if (this.scriptData[i][0] == 23 && this.scriptData[i][1] == label) {
               this.commandIndex = i;
               this.nextCommand();
               return;
            }
         }

      }
   }

   /**
    * Public form of the label search, used to redirect the script from outside. It also sets
    * running, so an idle runner resumes after the label.
    */
   public final void jumpToLabel(byte label) {
      for(int i = 0; i < this.scriptData.length; ++i) {
         if (this.scriptData[i][0] == 23 && this.scriptData[i][1] == label) {
            this.commandIndex = i;
            this.nextCommand();
            break;
         }
      }

   }

   public final boolean isRunning() {
      return this.running || this.waiting;
   }

   /**
    * Called once per tick. It runs every command that can finish now, then moves the waiting
    * command on by one tick, and returns whether the script still has work.
    */
   public final boolean advance() {
      this.execute();
      this.updateMovement();
      return this.running || this.waiting;
   }

   /**
    * The inner loop repeats while each command completes at once; opcodes that call waitForTask or
    * stop clear running and end it. Opcode 33 returns directly, so the commands after a scene
    * change wait for the next advance.
    */
   private void execute() {
      while(true) {
         while(this.running) {
            switch (this.scriptData[this.commandIndex][0]) {
               case 20:
                  // Walk: the operands are target kind, walk mode, step size and a tick range.
                  this.startWalk(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2], this.scriptData[this.commandIndex][3], GraphicsUtil.randomRange(this.scriptData[this.commandIndex][4], this.scriptData[this.commandIndex][5]));
                  break;
               case 21:
                  this.actor.setMode(this.scriptData[this.commandIndex][1]);
                  this.nextCommand();
                  break;
               case 22:
                  // Places the actor at a random polar offset. The angle comes from bytes 4-5, and
                  // a result of -1 picks any angle from 0 to 359. The distance comes from bytes
                  // 2-3. Each offset is the trig value times the distance, shifted right 10 bits.
                  // Byte 1 picks the origin: the hero, the camera point offset by 120 and 160, the
                  // actor's home, its own position, the script origin, or the nearest target
                  // (skipped when there is none).
                  this.vars[6] = GraphicsUtil.randomRange(this.scriptData[this.commandIndex][4], this.scriptData[this.commandIndex][5]);
                  if (this.vars[6] == -1) {
                     this.vars[6] = GraphicsUtil.randomRange(0, 359);
                  }

                  this.vars[7] = GraphicsUtil.randomRange(this.scriptData[this.commandIndex][2], this.scriptData[this.commandIndex][3]);
                  this.vars[8] = GraphicsUtil.cosFromDegrees(this.vars[6]) * this.vars[7] >> 10;
                  this.vars[9] = GraphicsUtil.sinFromDegrees(this.vars[6]) * this.vars[7] >> 10;
                  switch (this.scriptData[this.commandIndex][1]) {
                     case 0:
                        this.actor.setPosition(GameSession.hero.posX + this.vars[8], GameSession.hero.posY + this.vars[9]);
                        break;
                     case 1:
                        this.actor.setPosition(GameWorld.cameraX + 120 + this.vars[8], GameWorld.cameraY + 160 + this.vars[9]);
                        break;
                     case 2:
                        this.actor.setPosition(((Hero)this.actor).originX + this.vars[8], ((Hero)this.actor).originY + this.vars[9]);
                        break;
                     case 3:
                        this.actor.setPosition(this.actor.posX + this.vars[8], this.actor.posY + this.vars[9]);
                        break;
                     case 4:
                        this.actor.setPosition(this.originX + this.vars[8], this.originY + this.vars[9]);
                        break;
                     case 5:
                        this.vars[1] = GameWorld.findNearestTarget(this.actor);
                        if (this.vars[1] >= 0) {
                           this.actor.setPosition(GameWorld.objects[this.vars[1]].posX + this.vars[8], GameWorld.objects[this.vars[1]].posY + this.vars[9]);
                        }
                  }

                  this.nextCommand();
                  break;
               // Label marker; it does nothing when reached in sequence.
               case 23:
                  this.nextCommand();
                  break;
               case 24:
                  // Conditional jump. A 10-byte command carries a target index range in bytes 8-9.
                  // Shorter commands pass -1, so the label in byte 7 is searched for instead.
                  this.checkCondition(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2], GraphicsUtil.randomRange(this.scriptData[this.commandIndex][3], this.scriptData[this.commandIndex][4]), GraphicsUtil.randomRange(this.scriptData[this.commandIndex][5], this.scriptData[this.commandIndex][6]), this.scriptData[this.commandIndex][7], this.scriptData[this.commandIndex].length != 10 ? -1 : GraphicsUtil.randomRange(this.scriptData[this.commandIndex][8], this.scriptData[this.commandIndex][9]));
                  break;
               case 27:
                  this.actor.setDirection(this.scriptData[this.commandIndex][1]);
                  this.nextCommand();
                  break;
               case 28:
                  // Wait: a random tick count, counted down by updateMovement.
                  this.vars[0] = GraphicsUtil.randomRange(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2]);
                  this.waitForTask();
                  break;
               case 31:
                  // Plays an animation section chosen by label and waits until the animator
                  // reports that it has ended.
                  this.animator.jumpToLabel(GraphicsUtil.randomRange(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2]));
                  this.waitForTask();
                  break;
               case 32:
                  this.stop();
                  break;
               case 33:
                  this.endScene(this.scriptData[this.commandIndex][1]);
                  return;
               case 34:
                  this.actor.setVisible(this.scriptData[this.commandIndex][1] == 1);
                  this.nextCommand();
                  break;
               case 35:
                  // Integer math runs left to right. Example: levelValue 3, level 4 gives 15/2 =
                  // 7, then 28.
                  GameSession.addExperience(((Hero)this.actor).levelValue * 5 / 2 * ((Hero)this.actor).level);
                  GameData.spawnDrops(((Hero)this.actor).dropGroup);
                  this.nextCommand();
                  break;
               case 36:
                  // Changes a game flag picked at random from bytes 1-2. Byte 3 selects subtract
                  // (-1), set (0) or add (1) of byte 4; any other value leaves the flag alone, but
                  // the command still completes.
                  switch (this.scriptData[this.commandIndex][3]) {
                     case -1:
                        GameData.flags[GraphicsUtil.randomRange(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2])] -= this.scriptData[this.commandIndex][4];
                        break;
                     case 0:
                        GameData.flags[GraphicsUtil.randomRange(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2])] = this.scriptData[this.commandIndex][4];
                        break;
                     case 1:
                        GameData.flags[GraphicsUtil.randomRange(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2])] += this.scriptData[this.commandIndex][4];
                  }

                  this.nextCommand();
                  break;
               case 37:
                  // Sets hp to a percentage (byte 1) of stat 7. For example, stat 200 and byte 50
                  // give 100.
                  this.actor.setHp(this.actor.getStat((byte) 7) * this.scriptData[this.commandIndex][1] / 100);
                  this.nextCommand();
                  break;
               case 38:
               default:
                  this.nextCommand();
                  break;
               case 39:
                  this.actor.hitTile(this.actor.posX, this.actor.posY);
                  this.nextCommand();
                  break;
               case 40:
                  this.applyOperation(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2], GraphicsUtil.randomRange(this.scriptData[this.commandIndex][3], this.scriptData[this.commandIndex][4]));
                  this.nextCommand();
                  break;
               case 41:
                  this.setOrigin(GraphicsUtil.randomRange(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2]), GraphicsUtil.randomRange(this.scriptData[this.commandIndex][3], this.scriptData[this.commandIndex][4]));
                  this.nextCommand();
                  break;
               case 42:
                  this.nextCommand();
                  break;
               case 43:
                  // Opcodes 43 and 44 end the script after restarting the session or after
                  // removing and releasing this actor.
                  GameSession.getInstance().restart();
                  this.stop();
                  break;
               case 44:
                  GameWorld.getInstance().removeActor((Sprite)this.actor);
                  this.actor.release();
                  this.stop();
                  break;
               case 45:
                  setKeyValue(this.scriptData[this.commandIndex][2], this.scriptData[this.commandIndex][3]);
                  this.nextCommand();
                  break;
               case 46:
                  // Hero action. applyAction sets waiting, so the loop exits even though this case
                  // has no break.
                  this.applyAction(this.scriptData[this.commandIndex][1], this.scriptData[this.commandIndex][2], GraphicsUtil.randomRange(this.scriptData[this.commandIndex][3], this.scriptData[this.commandIndex][4]), GraphicsUtil.randomRange(this.scriptData[this.commandIndex][5], this.scriptData[this.commandIndex][6]), GraphicsUtil.randomRange(this.scriptData[this.commandIndex][7], this.scriptData[this.commandIndex][8]), GraphicsUtil.randomRange(this.scriptData[this.commandIndex][9], this.scriptData[this.commandIndex][10]));
            }
         }

         return;
      }
   }

   /**
    * Operations -1, 0 and 1 subtract, set or add value, and the short cast wraps the results to 16
    * bits. Operation 2 stores the distance to the nearest target instead. Any other value changes
    * nothing.
    */
   private void applyOperation(int index, int operation, int value) {
      switch(operation) {
         case -1:
            this.shortVars[index] = (short)(this.shortVars[index] - value);
            break;
         case 0:
            this.shortVars[index] = (short)value;
            break;
         case 1:
            this.shortVars[index] = (short)(this.shortVars[index] + value);
            break;
         case 2:
            this.vars[1] = GameWorld.findNearestTarget(this.actor);
            if (this.vars[1] >= 0) {
               this.vars[4] = Math.abs(this.actor.posX - GameWorld.objects[this.vars[1]].posX);
               this.vars[5] = Math.abs(this.actor.posY - GameWorld.objects[this.vars[1]].posY);
               // The straight-line distance is found as dy / sin(angle). dy is shifted left 10
               // bits, the same scale that case 22 removes with >> 10. A sine of 0 means the
               // target is level with the actor, so dx itself is used. With no target, the result
               // is 30000.
               this.vars[2] = GraphicsUtil.angleFromVectorNarrow(this.vars[4], this.vars[5]);
               this.vars[3] = GraphicsUtil.sinFromDegrees(this.vars[2]);
               if (this.vars[3] > 0) {
                  this.shortVars[index] = (short)((this.vars[5] << 10) / this.vars[3]);
               } else {
                  this.shortVars[index] = (short)this.vars[4];
               }
            } else {
               this.shortVars[index] = 30000;
            }
      }

   }

   /**
    * Freezes the actor, switches the world to state 6 and opens dialog sceneId. The command index
    * moves on, so the script resumes after this command on the next advance.
    */
   private void endScene(int sceneId) {
      this.actor.stopAll();
      GameWorld.getInstance().setState(6);
      Dialog.getInstance().show(sceneId);
      this.nextCommand();
   }

   private static void setKeyValue(int index, int value) {
      KeyState.setValue(index, value);
   }

   /**
    * Returns the first actor of the given kind. Kind 6 ignores subKind; other kinds also require
    * objectId == subKind. Returns 0 when nothing matches, so actor 0 serves as the fallback.
    */
   private static int findActorIndex(int kind, int subKind) {
      int result = 0;
      switch(kind) {
         case 6:
            for(int i = 0; i < GameWorld.actorCount; ++i) {
               if (GameWorld.actors[i].kind == kind) {
                  result = i;
                  break;
               }
            }

            return result;
         default:
            for(int i = 0; i < GameWorld.actorCount; ++i) {
               if (GameWorld.actors[i].kind == kind && GameWorld.actors[i].objectId == subKind) {
                  result = i;
                  break;
               }
            }

            return result;
      }
   }

   /**
    * Sets up a hero move lasting duration ticks. Mode 1 targets an actor found by kind x and id y,
    * mode 3 the point (x, y), and mode 4 an offset (x, y) from this actor; with duration 0, these
    * modes place the hero at once. Mode 2 treats x and y as a fixed per-tick step. The hero is
    * also turned toward direction.
    */
   private void applyAction(byte mode, int direction, int x, int y, int speed, int duration) {
      this.vars[0] = duration;
      this.vars[1] = mode;
      this.vars[2] = x;
      this.vars[3] = y;
      this.vars[4] = direction;
      this.vars[5] = speed;
      switch(mode) {
         case 1:
            this.vars[8] = findActorIndex(x, y);
            if (duration == 0) {
               GameSession.hero.setPosition(GameWorld.actors[this.vars[8]].posX, GameWorld.actors[this.vars[8]].posY);
            }
            break;
         case 2:
         default:
            break;
         case 3:
            if (duration == 0) {
               GameSession.hero.setPosition(x, y);
            }
            break;
         case 4:
            if (duration == 0) {
               GameSession.hero.setPosition(this.actor.posX + x, this.actor.posY + y);
            }
      }

      int heroDirection = direction;
      // -1 takes the hero's direction from this actor's facing modulo 4.
      if (direction == -1) {
         heroDirection = this.actor.direction % 4;
      }

      GameSession.hero.setDirection((byte)heroDirection);
      this.waitForTask();
   }

   /**
    * Begins a walk of duration ticks. The actor first turns: randomly for target 0, or toward the
    * nearest target (1), home (2), the hero (4) or the script origin (5). Target 1 skips the
    * command when no target exists. Target 3 and other values keep the current facing. Walk mode 0
    * also sets actor mode 1.
    */
   private void startWalk(byte target, byte walkMode, byte stepSize, int duration) {
      this.vars[0] = duration;
      this.vars[1] = target;
      this.vars[2] = stepSize;
      this.vars[7] = walkMode;
      switch(this.vars[1]) {
         case 0:
            this.actor.setDirection((byte)GraphicsUtil.randomRange(0, 3));
            break;
         case 1:
            this.vars[6] = GameWorld.findNearestTarget(this.actor);
            if (this.vars[6] == -1) {
               this.nextCommand();
               return;
            }

            this.actor.faceTowards(GameWorld.objects[this.vars[6]].posX - this.actor.posX, GameWorld.objects[this.vars[6]].posY - this.actor.posY);
            break;
         case 2:
            this.actor.faceTowards(((Hero)this.actor).originX - this.actor.posX, ((Hero)this.actor).originY - this.actor.posY);
            break;
         case 3:
         default:
            break;
         case 4:
            this.actor.faceTowards(GameSession.hero.posX - this.actor.posX, GameSession.hero.posY - this.actor.posY);
            break;
         case 5:
            this.actor.faceTowards(this.originX - this.actor.posX, this.originY - this.actor.posY);
      }

      if (walkMode == 0) {
         this.actor.setMode(1);
      }

      this.actor.updateFacing();
      this.waitForTask();
   }

   private void setOrigin(int x, int y) {
      this.originX = x;
      this.originY = y;
   }

   /**
    * Evaluates test type with its operands and jumps to label on a match; otherwise it falls
    * through to the next command. Type -1 always jumps. Most tests compare a -1/1 or compareInts
    * result with expected.
    */
   private void checkCondition(byte type, byte expected, int value, int extra, byte label, int targetIndex) {
      boolean matched = false;
      switch (type) {
         case -1:
            this.jumpTo(label, targetIndex);
            return;
         case 0:
            this.vars[1] = GameWorld.findNearestTarget(this.actor);
            if (this.vars[1] >= 0 && isNear(GameWorld.objects[this.vars[1]], value) == expected) {
               matched = true;
            }
            break;
         case 1:
            if (isNearHome(value) == expected) {
               matched = true;
            }

            break;
         case 2:
            if (compareHpPercent(value) == expected) {
               matched = true;
            }

            break;
         case 3:
            // Type 3 reads key pairs: entry value*2 is a flag mask, and entry value*2+1 is a value
            // compared with extra. When extra is 14 and the pending action equals entry 29, the
            // test needs flag 16400 to be set and the pending action to equal value.
            if (extra == 14 && GameSession.pendingAction == KeyState.keyValues[29]) {
               if (Flags.isSet(16400) && GameSession.pendingAction == value && extra == 14) {
                  matched = true;
               }

               break;
            }

            // For values 1-4 whose pair matches extra, a set mask flag is enough. Otherwise the
            // pending action must equal value, and a match clears that action's mask bits from
            // flagBits.
            if (value != 1 && value != 2 && value != 3 && value != 4 || KeyState.keyValues[(value << 1) + 1] != extra) {
               if (GameSession.pendingAction == value && KeyState.keyValues[(value << 1) + 1] == extra) {
                  matched = true;
                  Flags.flagBits &= ~KeyState.keyValues[GameSession.pendingAction << 1];
               }

               break;
            }

            if (Flags.isSet(KeyState.keyValues[value << 1])) {
               matched = true;
            }
            break;
         case 4:
            if (GraphicsUtil.compareInts(GameData.flags[value], extra) == expected) {
               matched = true;
            }

            break;
         case 5:
            if (this.isFacing(value) == expected) {
               matched = true;
            }

            break;
         case 6:
            if (this.actor.hitTile(this.actor.posX, this.actor.posY)) {
               matched = true;
            }

            break;
         case 7:
            if (checkNearCenter(value) == expected) {
               matched = true;
            }

            break;
         case 8:
            if (this.actor.direction == value) {
               matched = true;
            }

            break;
         case 9:
            if (GraphicsUtil.compareInts(this.shortVars[value], extra) == expected) {
               matched = true;
            }

            break;
         case 10:
            if (isNear(GameSession.hero, value) == expected) {
               matched = true;
            }

            break;
         case 11:
            if (isNearPoint(this.originX, this.originY, value) == expected) {
               matched = true;
            }

            break;
         case 12:
            if (KeyState.keyValues[(value << 1) + 1] == extra) {
               matched = true;
            }

            break;
         case 13:
            if (this.actor.kind == value) {
               matched = true;
            }
      }

      if (matched) {
         this.jumpTo(label, targetIndex);
      } else {
         this.nextCommand();
      }
   }

   private int isFacing(int range) {
      // Gives the angle from this actor's heading to the hero, measured one way round. With both
      // angles in 0-359, the result is also in 0-359, so heading 10 and hero angle 0 give 350
      // rather than 10.
      int angleToHero = GraphicsUtil.angleFromVectorNarrow(GameSession.hero.posX - this.actor.posX, GameSession.hero.posY - this.actor.posY);
      int delta = (angleToHero + 360 - this.actor.angle) % 360;
      delta = Math.abs(delta);
      return GraphicsUtil.compareInts(delta, range);
   }

   private int checkNearCenter(int range) {
      // Returns -1 when the actor lies within range + 120 of the camera point offset by 120 and
      // 160, on both axes; otherwise 1.
      return Math.abs(this.actor.posX - GameWorld.cameraX - 120) < range + 120 && Math.abs(this.actor.posY - GameWorld.cameraY - 160) < range + 120 ? -1 : 1;
   }

   private int isNear(Actor other, int range) {
      return this.isNearPoint(other.posX, other.posY, range);
   }

   /**
    * Returns -1 for near and 1 for far. Near needs dx and dy each under range and their sum under
    * 1.5 * range. With range 20, dx 15 and dy 10 (sum 25) is near, but dx 15 and dy 15 (sum 30) is
    * not.
    */
   private int isNearPoint(int x, int y, int range) {
      int dx = Math.abs(this.actor.posX - x);
      int dy = Math.abs(this.actor.posY - y);
      return dx + dy < range + (range >> 1) && dx < range && dy < range ? -1 : 1;
   }

   private int isNearHome(int range) {
      return this.isNearPoint(((Hero)this.actor).originX, ((Hero)this.actor).originY, range);
   }

   /**
    * Integer percentage of hp against stat 7, compared with threshold; for example, hp 45 of 90
    * gives 50.
    */
   private int compareHpPercent(int threshold) {
      int percent = 0;
      percent = this.actor.hp * 100 / this.actor.getStat((byte) 7);
      return GraphicsUtil.compareInts(percent, threshold);
   }

   /**
    * Does the per-tick part of the waiting command and calls nextCommand when it finishes.
    */
   private void updateMovement() {
      if (!this.waiting) {
         return;
      }

      switch(this.scriptData[this.commandIndex][0]) {
         case 20:
            switch(this.vars[1]) {
               case 0:
               case 3:
               default:
                  break;
               case 1:
                  if (this.vars[6] == -1) {
                     break;
                  }

                  // While chasing, coming within 10 of the target ends the walk facing it.
                  // Otherwise the actor re-aims only when its heading is off by 90 degrees or
                  // more.
                  if (this.isNear(GameWorld.objects[this.vars[6]], 10) == -1) {
                     this.vars[0] = 0;
                     this.actor.faceTowards(GameWorld.objects[this.vars[6]].posX - this.actor.posX, GameWorld.objects[this.vars[6]].posY - this.actor.posY);
                     if (this.vars[7] == 0) {
                        this.actor.setMode(1);
                     }

                     this.actor.updateFacing();
                  } else {
                     this.vars[3] = GraphicsUtil.angleFromVectorWide(GameWorld.objects[this.vars[6]].posX - this.actor.posX, GameWorld.objects[this.vars[6]].posY - this.actor.posY);
                     // Folds the difference into 0-180. Headings 350 and 10 give 340, which folds
                     // to 20, so the actor does not re-aim.
                     this.vars[4] = Math.abs(this.vars[3] - this.actor.angle);
                     if (this.vars[4] > 180) {
                        this.vars[4] = 360 - this.vars[4];
                     }

                     if (this.vars[4] >= 90) {
                        this.actor.angle = this.vars[3];
                        if (this.vars[7] == 0) {
                           this.actor.setMode(1);
                        }

                        this.actor.updateFacing();
                     }
                  }
                  break;
               case 2:
                  if (this.isNearHome(10) == -1) {
                     this.vars[0] = 0;
                  }
                  break;
               case 4:
                  if (this.isNear(GameSession.hero, 10) == -1) {
                     this.vars[0] = 0;
                     this.actor.faceTowards(GameSession.hero.posX - this.actor.posX, GameSession.hero.posY - this.actor.posY);
                     if (this.vars[7] == 0) {
                        this.actor.setMode(1);
                     }

                     this.actor.updateFacing();
                  } else {
                     this.vars[3] = GraphicsUtil.angleFromVectorWide(GameSession.hero.posX - this.actor.posX, GameSession.hero.posY - this.actor.posY);
                     this.vars[4] = Math.abs(this.vars[3] - this.actor.angle);
                     if (this.vars[4] > 180) {
                        this.vars[4] = 360 - this.vars[4];
                     }

                     if (this.vars[4] >= 90) {
                        this.actor.angle = this.vars[3];
                        if (this.vars[7] == 0) {
                           this.actor.setMode(1);
                        }

                        this.actor.updateFacing();
                     }
                  }
                  break;
               case 5:
                  if (this.isNearPoint(this.originX, this.originY, 10) == -1) {
                     this.vars[0] = 0;
                  }
            }

            if (this.vars[0] > 0) {
               // blocked: turn aside by 90 degrees to either side
               if (this.actor.tryStep(0, this.actor.direction, this.vars[2])) {
                  // Target 0 stops later ticks from re-aiming. Adding 270 or 450, modulo 360,
                  // turns by 90 degrees either way: heading 30 becomes 300 or 120.
                  this.vars[1] = 0;
                  this.vars[4] = (this.actor.angle + 270 + GraphicsUtil.randomRange(0, 1) * 180) % 360;
                  this.actor.angle = this.vars[4];
                  if (this.vars[7] == 0) {
                     this.actor.setMode(1);
                  }

                  this.actor.updateFacing();
               }

               --this.vars[0];
            } else {
               this.nextCommand();
            }
            break;
         case 28:
            // Wait countdown. With 3 ticks, the issuing advance leaves 2 and the third advance
            // reaches 0 and moves on; otherwise the case falls through to break.
            --this.vars[0];
            if (this.vars[0] <= 0) {
               this.nextCommand();
               return;
            }
         case 29:
         case 30:
         case 47:
         default:
            break;
         case 31:
            this.animator.run();
            // When the animation ends, the nested advance runs the following commands within this
            // same tick.
            if (this.animator.ended) {
               this.nextCommand();
               this.advance();
            }
            break;
         case 46:
            // The per-tick step is the remaining distance divided by the remaining ticks,
            // recomputed each tick so truncation is absorbed. If each move is taken in full, 10
            // pixels over 4 ticks gives steps of 2, 2, 3 and 3. Mode 2 uses x and y as the step
            // itself.
            switch(this.vars[1]) {
               case 1:
                  if (this.vars[0] > 0) {
                     this.vars[6] = (GameWorld.actors[this.vars[8]].posX - GameSession.hero.posX) / this.vars[0];
                     this.vars[7] = (GameWorld.actors[this.vars[8]].posY - GameSession.hero.posY) / this.vars[0];
                  }
                  break;
               case 2:
                  this.vars[6] = this.vars[2];
                  this.vars[7] = this.vars[3];
                  break;
               case 3:
                  if (this.vars[0] > 0) {
                     this.vars[6] = (this.vars[2] - GameSession.hero.posX) / this.vars[0];
                     this.vars[7] = (this.vars[3] - GameSession.hero.posY) / this.vars[0];
                  }
                  break;
               case 4:
                  if (this.vars[0] > 0) {
                     this.vars[6] = (this.actor.posX + this.vars[2] - GameSession.hero.posX) / this.vars[0];
                     this.vars[7] = (this.actor.posY + this.vars[3] - GameSession.hero.posY) / this.vars[0];
                  }
            }

            if (this.vars[0] > 0) {
               // A positive speed moves by the computed step; otherwise the hero steps along its
               // direction by -speed through tryStep.
               if (this.vars[5] > 0) {
                  GameSession.hero.move(this.vars[6], this.vars[7]);
               } else {
                  GameSession.hero.tryStep(1, GameSession.hero.direction, -this.vars[5]);
               }

               --this.vars[0];
            } else {
               this.nextCommand();
            }
      }
   }

   /**
    * Resumes executing from the current command, cancelling any wait.
    */
   public final void activate() {
      this.waiting = false;
      this.running = true;
   }

   /**
    * Completes the current command: moves to the next one and lets execute continue.
    */
   private void nextCommand() {
      this.waiting = false;
      this.running = true;
      ++this.commandIndex;
   }

   private void waitForTask() {
      this.waiting = true;
      this.running = false;
   }

   private void stop() {
      this.running = false;
      this.waiting = false;
   }

   /**
    * Drops the script and disposes of the animator. With scriptData null, advance and jumpToLabel
    * must not be called afterwards.
    */
   public final void release() {
      this.scriptData = null;
      this.vars = null;
      this.shortVars = null;
      this.animator.dispose();
      this.animator = null;
   }
}
