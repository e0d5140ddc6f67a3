/*
 * Moves, animates and resolves hits for one pooled projectile or effect that belongs to an owner
 * sprite. A caller sets it up with init and then setParams. On each tick, updateVelocity moves it,
 * update steps its animation, canAdvance counts down its life and tests collisions, and draw
 * paints it. A false result from canAdvance ends it, and reset clears it for reuse. kind picks the
 * collision rule and sprite sheet, moveMode picks how the step toward target is recomputed, and
 * hitTarget works out damage from the owner's and the hit actor's stats.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {
	/**
	 * Selects collision and drawing: 0 and 6 never collide, 3 fires a queued event one tick before
	 * expiring, 5 hits team 2, 7 hits any other team, and the rest hit teams that Actor.isHostile
	 * flags; 6 also draws from GameData.effectSprites.
	 */
	public byte kind  = 0;
	private int effectType;
	/**
	 * Percentage applied to computed damage; 100 leaves it unchanged.
	 */
	private int damageRate;
	public Sprite target;
	/**
	 * 1 homes along a recomputed angle, 2 closes the remaining gap evenly over life, 3 snaps onto
	 * the target; any other value keeps the step set by init.
	 */
	public byte moveMode = 0;
	private int targetIndex;
	public int posX;
	public int posY;
	/**
	 * Ticks left; canAdvance ends the projectile when this reaches 0, and a negative value never
	 * counts down, so it does not expire by time.
	 */
	public int life;
	private int stepX;
	private int stepY;
	private int speed;
	private int angle;
	private int animId;
	private int linkedId;
	public byte resistedEffect;
	private int frame;
	/**
	 * Counts ticks between animation frames and is 1 on every other tick, which kinds 4 and 7 use
	 * to deal damage only on alternate ticks.
	 */
	private byte frameTick = 0;
	public int depthOffset = 0;
        
        public Sprite sprite;

	public final void init(Sprite owner, int anim, int linkedAnim, int tSpeed, int tAngle, int startX, int startY, int lifeTicks, int depthOffset) {
            sprite = owner;
		animId = anim;
		linkedId = linkedAnim;
		speed = tSpeed;
		angle = tAngle;
		// The shift by 10 divides by 1024, treating the trig helpers as fixed point: speed 8 with
		// a cosine value of 1024 gives a step of 8.
		stepX = speed * GraphicsUtil.cosFromDegrees(angle) >> 10;
		stepY = speed * GraphicsUtil.sinFromDegrees(angle) >> 10;
		posX = startX;
		posY = startY;
		life = lifeTicks;
		this.depthOffset = depthOffset;
		frame = 0;
		frameTick = 0;
	}

	public final void setParams(int tKind, int resistedEffect, int tMoveMode, int tEffectType, int damageRate) {
		this.kind = (byte)tKind;
		this.resistedEffect = (byte)resistedEffect;
		this.moveMode = (byte)tMoveMode;
		this.effectType = tEffectType;
		this.damageRate = damageRate;
	}

	public final void draw(Graphics g) {
            switch(kind) {
                // 使用公共特效动画
                case 6:
                   // Kind 6 needs target set, and is not drawn while the target is in that state.
                   if (!target.isInState56()) {
                       GameData.effectSprites.paintPart(g, animId, frame, posX, posY);
                   }
                    break;
                default:
                        sprite.paintPart(g, animId, frame, posX, posY);
                    break;
            }
	}

        public final boolean canAdvance() {
		// Only positive life counts down, so life 1 on entry returns false on this call.
		if (life > 0) {
			life--;
		}
		if (life == 0) {
			return false;
		}
		switch (kind) {
                case 6:
                case 0: {
					break;
				}
				case 3:
					// life is 1 only on the last call before expiry, so the event and the
					// follow-up effect fire once; the effect plays the portrait sheet's animation
					// 0 for its full duration and snaps to the hero through moveMode 3.
					if (life == 1) {
						GameSession.getInstance().queueEvent(effectType, damageRate, targetIndex);
						Projectile heroEffect = SpritePool.getInstance().acquire();
						heroEffect.init(MenuScreen.portraitSheet, 0, -1, 0, 0, 0, 0, MenuScreen.portraitSheet.getDuration(0), 0);
						heroEffect.target = GameSession.hero;
						heroEffect.setParams(0, -1, 3, 0, 0);
					}
					break;
				case 5:
					for (int i = 0; i < GameWorld.objectCount; i++) {
						// Returns false on the first actor that hitTarget reports as hit, ending
						// the projectile.
						if ((GameWorld.objects[i].team == 2) && (hitTarget(GameWorld.objects[i]))) {
							return false;
						}
					}
					break;
				case 7: {
					for (int i = 0; i < GameWorld.objectCount; i++) {
						// For kind 7 hitTarget always returns false, so the loop damages every
						// overlapping actor of another team and the projectile keeps going.
						if ((GameWorld.objects[i].team != ((Actor)sprite).team) && (hitTarget(GameWorld.objects[i]))) {
							return false;
						}
					}
					break;
				}
				default: {
					for (int i = 0; i < GameWorld.objectCount; i++) {
						if (Actor.isHostile(((Actor)sprite).team, GameWorld.objects[i].team)
								&& (hitTarget(GameWorld.objects[i]))) {
							return false;
						}
					}
				}
			}
			return true;
	}

        /**
         * 投射物运动状态变化
         */
	public final void updateVelocity() {
            // 目标已死亡时结束投射物
            switch(this.moveMode) {
                // Ends the projectile when the target of a tracking mode is an actor with hp at or
                // below zero; target must be non-null in these modes.
                case 3:
                case 1:
                case 2:
                        switch(this.target.kind) {
                            case 6:
                            case 7:
                            case 8:
                            case 10:
                                if(((Actor)this.target).hp <= 0) {
                                    this.life = 0;
                                }
                                break;
                        }
                        break;
            }
                // 根据不同运动状态设定投射物步长
		switch (moveMode) {
			case 3:// 直接移到目标处
				stepX = this.target.posX - this.posX;
				stepY = this.target.posY + 1 - this.posY;
				break;
			case 2:// 按剩余时间逼近目标
				// Divides the gap by life + 1 so it closes evenly: 100 units away with life 4
				// gives a step of 20.
				stepX = (this.target.posX - this.posX) / (this.life + 1);
				stepY = (this.target.posY - this.posY) / (this.life + 1);
				break;
			case 1: // 朝目标方向追踪
				// Re-aims at the target each tick and keeps the speed given to init.
				angle = GraphicsUtil.angleFromVectorNarrow(this.target.posX - this.posX, this.target.posY - this.posY);
				stepX = speed * GraphicsUtil.cosFromDegrees(angle) >> 10;
				stepY = speed * GraphicsUtil.sinFromDegrees(angle) >> 10;
				break;
		}
		move(stepX, stepY);
	}

	private boolean hitTarget(Actor e) {
		if (e.isAlive() && overlaps(e)) {
			switch (kind) {
				case 7:
				case 4: {
					// 隔帧判定伤害
					if ((frameTick & 1) != 1) {
						return false;
					}
				}
                                case 1:
				case 2:
                                case 5: {
					int damage = ((Actor)sprite).getStat((byte) 9);
					// Squares owner stat 9, divides by that stat plus target stat 11, then scales
					// by damageRate, with integer division left to right: 100*100/(100+100) is 50,
					// then 50*120/100 is 60.
					damage = damage * damage / (damage + e.getStat((byte) 11)) * damageRate / 100;
					if (resistedEffect > 0) {
						// Reads stat `resistedEffect + 9` and scales by (200 - value) / 200, so 50 keeps
						// 75%.
						damage = damage * (200 - e.getStat((byte)(resistedEffect + 12 - 3))) / 200;
					}
					if (effectType >= 0) {
						e.applyEffect(effectType, damage);
					}
					if (!e.isHidden()) {
						// Floating damage number 50 above the actor, with a different colour
						// argument for team 1.
						GameWorld.getInstance().addEffect(8, (e.team == 1) ? 2 : 0, damage, e.posX, e.posY - 50, 0, -2);
					}
					e.changeHp(-(damage));
					if (linkedId != -1) {
						// A linkedId of -1 attaches no follow-up layer.
						SpritePool.getInstance().addLayer(e, (Actor)sprite, linkedId);
					}
				} break;
			}
			// Kinds 4 and 7 report no hit so the projectile survives and can damage other actors;
			// every other kind, including any that dealt no damage above, ends on its first
			// overlap.
			switch (kind) {
				case 4:
				case 7:
					return false;
				default: {
					return true;
				}
			}
		}
		return false;
	}

	public final void update() {
		advanceFrame();
	}

	private void move(int xo, int yo) {
		posX+=xo ;
		posY+=yo ;
	}

	private void advanceFrame() {
		frameTick++;
		switch (kind) {
                    case 6:
			// Reaching the sequence end forces frameTick to 2 so the wrap below happens at once.
			if (frame >= GameData.effectSprites.sequences2[animId].length) {
				frameTick = 2;
			}
                        break;
                        default:
			if (frame >= sprite.getSequenceLength(animId)) {
				frameTick = 2;
			}
		}
		// Frames advance every second tick.
		if (frameTick >= 2) {
			frameTick = 0;
			advanceAnim();
		}
	}

	private void advanceAnim() {
		switch (kind) {
                    case 6:
			frame = (++frame >= GameData.effectSprites.sequences2[animId].length) ? 0 : frame;
                        break;
                        default:
			frame = (++frame >= sprite.getSequenceLength(animId)) ? 0 : frame;
		}
	}

    // 目标碰撞框与当前帧的框相交
    private boolean overlaps(Sprite other) {
        // Strict comparisons on both axes, so boxes that only touch do not overlap; this side's
        // box comes from the owner sprite's current animation frame offset by the projectile's
        // position.
        if (other.getBoxValue(4) + other.posY < this.sprite.getBoxValueAt(animId, frame, 1) + posY) {
            if (other.getBoxValue(5) + other.posY > this.sprite.getBoxValueAt(animId, frame, 0) + posY) {
                if (other.getBoxValue(6) + other.posX < this.sprite.getBoxValueAt(animId, frame, 3) + posX) {
                    if (other.getBoxValue(7) + other.posX > this.sprite.getBoxValueAt(animId, frame, 2) + posX) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	public final void reset() {
		// With life 0, canAdvance returns false if a released projectile is ticked; the sprite and
		// target references are dropped for pool reuse.
		life = 0;
		frame = 0;
		frameTick = 0;
		sprite = null;
		target = null;
	}
}
