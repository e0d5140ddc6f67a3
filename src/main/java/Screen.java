import javax.microedition.lcdui.Graphics;

/**
 * What Flags shows: loaded when it is entered, updated and painted once a tick, released when
 * left.
 */
public interface Screen {
    void load();

    void update();

    void paint(Graphics g);

    void release();
}
