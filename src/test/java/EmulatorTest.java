import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the game on MicroEmulator's classes, set up as its Headless launcher does, and drives its frames and keys. */
public abstract class EmulatorTest {
    /**
     * Key codes of the emulated default device, passed to Device as it would receive them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Common emulator;
    static Image screen;

    @BeforeClass
    public static void startEmulator() {
        // @BeforeClass runs for each test class, but the emulator is set up once for the whole
        // JVM.
        if (emulator != null) {
            return;
        }
        emulator = new Common(new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return EmulatorTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        // Stores are kept in memory: nothing reaches disk, and a store one test writes is still
        // there for later tests.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        ArrayList<String> params = new ArrayList<String>();
        // The game is loaded from the test class path, so tests and emulator share the same static
        // fields.
        params.add("--usesystemclassloader");
        params.add("Game");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        // This is an off-screen image of the 176x208 size the layout is made for, and frame paints
        // go here.
        screen = Image.createImage(176, 208);
    }

    /** Shared state that one test's screens leave behind. */
    @Before
    public void resetScreens() {
        // Static fields survive from one test to the next, so they are reset here.
        MenuScreen.pausing = false;
        MenuScreen.lastChosen = 0;
        MenuScreen.cheatMatched = false;
        TextRenderer.pauseRequested = false;
        Device.setFrameDelay(25);
    }

    /** One turn of Device's loop, the paint included. */
    static void frame(Device device) {
        // paint is called directly instead of through repaint, so screen holds this frame when the
        // call returns.
        device.nextFrame();
        device.paint(screen.getGraphics());
    }

    static void frameUntil(Device device, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // The limit makes a state that is never reached fail the test instead of hanging it.
            if (i == 2000) {
                throw new AssertionError("not reached in 2000 frames");
            }
            frame(device);
        }
    }

    static void press(Device device, int keyCode) {
        device.keyPressed(keyCode);
        device.keyReleased(keyCode);
    }

    /** A device on the main menu, as Device opens it after the intro, the list slid in. */
    static Device openMenu(int savedLevel) {
        TextRenderer.savedLevel = savedLevel;
        Device device = new Device();
        device.menu = new MenuScreen(3);
        frameUntil(device, () -> device.menu.phase == 2);
        return device;
    }

    /** Moves down to a menu item and chooses it; returns when the next screen is open. */
    static void choose(Device device, int item) {
        MenuScreen menu = device.menu;
        for (int i = 0; i < item; i++) {
            press(device, DOWN);
        }
        press(device, FIRE);
        // Compared by identity: a new MenuScreen object, or null when the game starts, means the
        // next screen is open.
        frameUntil(device, () -> device.menu != menu);
    }

    static void place(BallGame game, int ball, int x, int y) {
        // Positions are 16.16 fixed point, so 88 is stored as 88 * 65536.
        game.positions[ball][0] = (long) x << 16;
        game.positions[ball][1] = (long) y << 16;
    }

    /** Plays the level shown to its end: every object ball dropped into a pocket, the cue ball shot up the table. */
    static void clearLevel(Device device) {
        BallGame game = device.game;
        press(device, FIRE);
        frame(device);
        for (int i = 1; i < game.ballCount; i++) {
            // The object balls go next to the top-left pocket.
            place(game, i, 14, 14 + i);
        }
        place(game, 0, 88, 104);
        // Angle 0 aims the cue ball up the table.
        game.angle = 0;
        press(device, FIRE);
        frameUntil(device, () -> game.state == 4);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // getRGB gives ARGB, so callers mask the alpha off when they only want the colour.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
