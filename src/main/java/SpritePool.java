/**
 * Reusable projectiles; the first count entries of order name the active slots, kept sorted by
 * posY + depthOffset.
 */
public final class SpritePool {
    /**
     * Slot objects stay allocated after use and are handed out again by acquire; a slot counts as
     * free when its sprite field is null.
     */
    public Projectile[] slots = new Projectile[10];
    public short[] order = new short[10];
    public int count = 0;
    private static SpritePool instance;

    private SpritePool() { }

    public static SpritePool getInstance() {
        if(instance == null) {
            instance = new SpritePool();
        }
        return instance;
    }

    public final void reset() {
        // Every allocated slot is reset, active or not, and setting count to 0 empties the active
        // list.
        for(int index = 0; index < slots.length; ++index) {
            if (slots[index] != null) {
                slots[index].reset();
            }
        }
        count = 0;
    }

    public final Projectile acquire() {
        // When every order position is used, both arrays grow by five with their contents copied,
        // so order[count] is writable below.
        if(count >= slots.length) {
            Projectile[] newSlots = new Projectile[slots.length + 5];
            short[] newOrder = new short[slots.length + 5];
            System.arraycopy(slots, 0, newSlots, 0, slots.length);
            System.arraycopy(order, 0, newOrder, 0, order.length);
            slots = newSlots;
            order = newOrder;
        }
        short slot = 0;
        // The lowest-numbered free slot is taken and appended to order unsorted; removeDead's sort
        // moves it to its depth position later.
        while(slot < slots.length) {
            // a slot whose source is set is still in use
            if(slots[slot] != null && slots[slot].sprite != null) {
                ++slot;
                continue;
            }
            if(slots[slot] == null) {
                slots[slot] = new Projectile();
            }
            order[count] = slot;
            ++count;
            return slots[slot];
        }
        return null;
    }

    public final void updateAll() {
        // Each active projectile has its velocity updated before its position.
        for(int index = 0; index < count; ++index) {
            slots[order[index]].updateVelocity();
            slots[order[index]].update();
        }
    }

    public final void removeDead() {
        for(int index = 0; index < count; ++index) {
            // A finished entry is reset and later entries shift left over it; stepping index back
            // rechecks the entry that moved in. Order {4, 1, 7} with slot 1 finished becomes {4,
            // 7}, and slot 7 is checked next.
            if(!slots[order[index]].canAdvance()) {
                slots[order[index]].reset();
                for(int shift = index; shift < count - 1; ++shift) {
                    order[shift] = order[shift + 1];
                }
                --index;
                --count;
            }
        }
        sortByDepth();
    }

    /**
     * Insertion sort by posY + depthOffset, ascending; the >= test places a moved entry after equal
     * keys, so ties keep their order.
     */
    private void sortByDepth() {
        for(short pos = 0; pos < count - 1; ++pos) {
            // Keys {10, 30, 20}: at pos 1, 30 > 20, so the third entry is moved; probe 1 fails as
            // 20 < 30, probe 0 passes as 20 >= 10, and it is inserted at 1, giving {10, 20, 30}.
            if(slots[order[pos]].posY + slots[order[pos]].depthOffset > slots[order[pos + 1]].posY + slots[order[pos + 1]].depthOffset) {
                short moved = order[pos + 1];
                for(short probe = pos; probe >= 0; --probe) {
                    if(slots[moved].posY + slots[moved].depthOffset >= slots[order[probe]].posY + slots[order[probe]].depthOffset) {
                        for(int shift = pos + 1; shift > probe + 1; --shift) {
                            order[shift] = order[shift - 1];
                        }
                        order[probe + 1] = moved;
                        break;
                    } else if(probe == 0) {
                        for(int shift = pos + 1; shift > probe; --shift) {
                            order[shift] = order[shift - 1];
                        }
                        order[probe] = moved;
                    }
                }
            }
        }
    }

    public final void addSprite(Sprite sprite, int sequence) {
        // GameData.effectSprites must already be loaded, since its sequences2 table gives the
        // lifetime: a 6-frame sequence with frameDelay 2 lives 12.
        addSpriteWithLife(sprite, sequence, GameData.effectSprites.sequences2[sequence].length * GameData.effectSprites.frameDelay);
    }

    public final void addSpriteWithLife(Sprite sprite, int sequence, int life) {
        Projectile projectile;
        (projectile = acquire()).init(GameData.effectSprites, sequence, -1, 0, 0, 0, 0, life, 0);
        projectile.setParams(6, -1, 3, 0, 0);
        projectile.target = sprite;
    }

    public final void addLayer(Actor owner, Actor source, int sequence) {
        Projectile projectile = acquire();
        switch(source.kind) {
            // Kind 6 sources are cast to MenuScreen2 and take their frame count from
            // animFrames.
            case 6:
                projectile.init(source, sequence, -1, 0, 0, 0, 0, ((MenuScreen2)source).animFrames[sequence].length * source.frameDelay, 0);
                break;
            default:
                projectile.init(source, sequence, -1, 0, 0, 0, 0, source.sequences[sequence].length * source.frameDelay, 0);
        }
        // The owner becomes the target, while the source actor supplies the animation.
        projectile.setParams(0, -1, 3, 0, 0);
        projectile.target = owner;
    }
}
