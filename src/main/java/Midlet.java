/*
 * On first start, builds the main canvas, shows it and runs it on its own thread; the static
 * fields let other code reach the canvas and this MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Midlet extends MIDlet {

    public Midlet() {
        Midlet.midletInstance = this;
    }

    public final void destroyApp(final boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }

    public final void pauseApp() {
        this.notifyPaused();
    }

    public final void startApp() throws MIDletStateChangeException {
        // The null check keeps a resume after pauseApp from building a second canvas or starting
        // another thread.
        if (Midlet.mainCanvas == null) {
            Midlet.mainCanvas = Flags.create();
            Display.getDisplay(this).setCurrent(Midlet.mainCanvas);
            new Thread(Midlet.mainCanvas).start();
        }
    }

    public static Flags mainCanvas;
    public static Midlet midletInstance;
}
