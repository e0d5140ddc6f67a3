import javax.microedition.lcdui.Graphics;

/**
 * Map object of kind 2: an invisible zone the hero can stand in.
 */
public final class EffectSprite extends Sprite {
    /** It has no frames: nothing to draw or animate. */
    public void paint(Graphics g) {
    }

    public void tick() {
    }

    public void readData(byte[] data) {
    }

    public void updateState() {
    }
}
