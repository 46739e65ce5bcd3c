import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: the program's start. */
public class Game extends MIDlet {
    /** The running MIDlet. */
    public static Game midlet;
    /** The canvas that runs the game; null once the MIDlet is destroyed. */
    public static Device device;

    protected void startApp() {
        if (device == null) {
            midlet = this;
            device = new Device();
            device.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(device);
            new Thread(device).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        device = null;
    }

    /** Closes the game: the menu's Exit. */
    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
