import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas that runs the game: the frame loop, which hands paint and keys on
 * to the current screen, and the device's constants.
 */
public class Device extends Canvas implements Runnable {
    /** Number of level pictures, /k01.hex and on. */
    public static final int pictureCount = 11;
    /** Level picture used as the menu background. */
    public static final int menuPicture = 1;
    /** Screen layout for a 176x208 screen, read by MenuScreen; see config(int). */
    private static final int[] layout = { 128, 8, 10, 6, 4, 20, 3, 20, 4, 10, 2, 12, 4, 8, 2, 0, 64, 32, 20, 5, 0, 0, 0,
            0, 0, 0, 0, 0, 8 };
    /** Wait between frames in ms. */
    private static int frameDelay = 25;
    /** Menu screen shown, or null while the game is on. */
    public MenuScreen menu = new MenuScreen(1);
    /** The game, shown while menu is null. */
    public BallGame game;

    /**
     * Returns a layout value: 0 logo start Y, 1 logo top gap, 2 line height,
     * 3 menu line gap, 4 text gap, 5 selection box margin, 6 selection padding,
     * 7 menu slide distance, 8 menu margin, 9 and 10 help line height and gap,
     * 11 help top and bottom margin, 12 title margin, 13 title bottom margin,
     * 14 gap that parts the menu from logo and title, 15 to 17 background colour R, G, B,
     * 18 splash time and 19 fade time in tenths of a second, 28 gap between
     * logo and title in the intro.
     */
    public static int config(int index) {
        return layout[index];
    }

    public static void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    public static int getFrameDelay() {
        return frameDelay;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // woken early: go on
        }
    }

    /** The frame loop, until the MIDlet is destroyed. */
    public void run() {
        // The loop ends once Game.device no longer holds this canvas, so a cleared or replaced
        // device stops its own thread.
        while (Game.device == this) {
            nextFrame();
            repaint();
            // serviceRepaints blocks until the paint is done, so each frame is drawn before the
            // wait.
            serviceRepaints();
            sleep(frameDelay);
        }
    }

    /** Opens the screen that the current one asks for, and counts the menu's frame. */
    public void nextFrame() {
        if (menu != null) {
            // 0 keeps the current screen, 5 starts the game, and any other number opens that menu
            // screen.
            int next = menu.getNextScreen();
            if (next == 5) {
                game = new BallGame();
                menu = null;
            } else if (next != 0) {
                menu = new MenuScreen(next);
            }
        } else if (game.getStatus() == 3) {
            menu = new MenuScreen(3);
        }
        if (menu != null) {
            // This is counted after any switch, so a screen opened in this frame counts the frame
            // too.
            menu.frameCounter++;
        }
    }

    protected void paint(Graphics g) {
        // Read once into a local: the frame thread can set menu to null between a test and the
        // call, since paint and keys come from another thread.
        MenuScreen screen = menu;
        if (screen != null) {
            screen.paint(g);
        } else {
            game.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        MenuScreen screen = menu;
        if (screen != null) {
            screen.handleKey(keyCode, getGameAction(keyCode));
        } else {
            game.onKeyPressed(keyCode, getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        MenuScreen screen = menu;
        if (screen != null) {
            screen.onKeyReleased(keyCode, getGameAction(keyCode));
        } else {
            game.onKeyReleased(keyCode, getGameAction(keyCode));
        }
    }

    /** The game being hidden pauses play. */
    protected void hideNotify() {
        // This only sets a flag, and play pauses when the frame thread reads it.
        TextRenderer.pauseRequested = true;
    }
}
