import javax.microedition.lcdui.Graphics;

/**
 * The story-event player that stages, people, zones and scripts start.
 */
public final class Dialog {
    private static Dialog instance;
    public static boolean active;

    public static Dialog getInstance() {
        if (instance == null) {
            instance = new Dialog();
        }
        return instance;
    }

    public void showDialog(int stage) {
    }

    public boolean pollSave() {
        return false;
    }

    /** Starts the stage's opening event; play goes on in world state 1 meanwhile. */
    public void show() {
        GameWorld.getInstance().setState(1);
    }

    public void show(int sceneId) {
    }

    public void showItem(int id) {
    }

    public void showEvent(int kind, int id) {
    }

    public void update() {
    }

    public void tick() {
    }

    public void paint(Graphics g) {
    }

    public void close() {
        active = false;
    }
}
