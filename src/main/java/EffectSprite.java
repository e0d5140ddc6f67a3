/**
 * Map object of kind 2: an invisible zone the hero can stand in.
 */
public final class EffectSprite extends Sprite {
    public void readData(byte[] data) {
    }

    public void updateState() {
    }
}
