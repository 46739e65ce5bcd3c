/*
 * Drives whole jobs of the game, from menu keys to saved progress. start and exit launch the real
 * MIDlet, whose own thread runs Device's loop, and watch it from the test thread by polling. Every
 * other test builds a Device with openMenu and runs its frames by hand with frame and press, so
 * each step happens in a known order. Screens are told apart by screenState: 3 is the main menu, 9
 * the new-game question, 6 the gallery and 7 help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of shared/JOBS.md. */
public class JobsTest extends EmulatorTest {
    /** Starts the MIDlet Game in the emulator, its own thread running the frames. */
    static Game launch() {
        // startEmulator named Game as the MIDlet class, so the current MIDlet is a Game; its
        // startApp opens the Device and starts the frame thread.
        emulator.initMIDlet(true);
        return (Game) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Polls every 2 ms for up to 20 s and records each screenState that differs from the last one
     * recorded, stopping once the main menu has slid in.
     */
    static List<Integer> screensUntilMenu() throws InterruptedException {
        List<Integer> seen = new ArrayList<Integer>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
            // Read once into a local, since the frame thread can replace Device.menu between the
            // two checks below.
            MenuScreen menu = Game.device.menu;
            if (seen.isEmpty() || seen.get(seen.size() - 1) != menu.screenState) {
                seen.add(menu.screenState);
            }
            if (menu.screenState == 3 && menu.phase == 2) {
                break;
            }
            Thread.sleep(2);
        }
        return seen;
    }

    /**
     * Record 1 of the "pool" store is where TextRenderer.saveProgress writes the level as decimal
     * text; opening without create throws when nothing was saved.
     */
    static String savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("pool", false);
        String record = new String(store.getRecord(1));
        store.closeRecordStore();
        return record;
    }

    @Test
    public void start() throws Exception {
        Game midlet = launch();
        try {
            // Each screen names the next through getNextScreen, so the intro passes screens 1 and
            // 2 before the main menu, 3.
            assertEquals("[1, 2, 3]", screensUntilMenu().toString());
            assertSame(Game.device, Display.getDisplay(midlet).getCurrent());
            assertEquals("full screen", 220, Game.device.getHeight());
        } finally {
            // Quitting nulls Game.device, which ends Device's loop; the sleep lets the frame
            // thread finish its last turn before the next test.
            Game.quit();
            Thread.sleep(300);
        }
    }

    @Test
    public void mainMenu() {
        Device device = openMenu(1);
        press(device, DOWN);
        press(device, DOWN);
        press(device, UP);
        assertEquals(1, device.menu.selectedIndex);
        press(device, UP);
        // With savedLevel 1 Continue is off, so FIRE leaves the list in phase 2 instead of sliding
        // it out.
        press(device, FIRE);
        frame(device);
        assertEquals("Continue is off", 2, device.menu.phase);
        press(device, DOWN);
        press(device, DOWN);
        press(device, FIRE);
        frame(device);
        assertEquals("Gallery is off", 2, device.menu.phase);
        // choose counts DOWN presses from the current selection, so one DOWN from Gallery, item 2,
        // reaches Help, item 3.
        choose(device, 1);
        assertEquals(7, device.menu.screenState);
    }

    @Test
    public void newGameAsksFirstWhenALevelWasCleared() throws Exception {
        Device device = openMenu(4);
        choose(device, 1);
        assertEquals(9, device.menu.screenState);
        press(device, RIGHT_SOFT);
        frame(device);
        assertEquals(3, device.menu.screenState);
        frameUntil(device, () -> device.menu.phase == 2);
        // With no DOWN presses, FIRE picks the item the reopened menu selects; getting screen 9
        // again shows it is New game, not Continue.
        choose(device, 0);
        assertEquals(9, device.menu.screenState);
        // LEFT_SOFT answers Yes: the level reached drops to 1 and is saved, and the next frame
        // starts the game.
        press(device, LEFT_SOFT);
        frame(device);
        assertEquals(1, TextRenderer.savedLevel);
        assertEquals("1", savedRecord());
        assertNull(device.menu);
        assertEquals(1, device.game.level);
    }

    @Test
    public void continueStartsTheSavedLevel() {
        Device device = openMenu(3);
        choose(device, 0);
        assertEquals(3, device.game.level);
        assertEquals(0, device.game.state);
    }

    @Test
    public void playLevel() throws Exception {
        Device device = openMenu(1);
        choose(device, 1);
        BallGame game = device.game;
        assertEquals(0, game.state);
        press(device, FIRE);
        frame(device);
        assertEquals(2, game.state);
        int angle = game.angle;
        // press releases a key before any frame runs, so a key that acts while held needs a frame
        // between press and release.
        device.keyPressed(LEFT);
        frame(device);
        device.keyReleased(LEFT);
        frame(device);
        assertTrue(game.angle > angle);
        int strength = game.shotStrength;
        device.keyPressed(UP);
        frame(device);
        device.keyReleased(UP);
        frame(device);
        assertTrue(game.shotStrength < strength);
        clearLevel(device);
        assertEquals(1, game.ballsLeft);
        assertEquals(2, TextRenderer.savedLevel);
        // After the clear, FIRE shows the level picture, FIRE again the loading state, and one
        // more frame starts level 2.
        press(device, FIRE);
        frame(device);
        assertEquals("level picture", 5, game.state);
        press(device, FIRE);
        frame(device);
        assertEquals("loading", 6, game.state);
        frame(device);
        assertEquals(0, game.state);
        assertEquals(2, game.level);
        assertEquals(4, game.ballCount);
    }

    @Test
    public void pause() {
        Device device = openMenu(1);
        choose(device, 1);
        BallGame game = device.game;
        press(device, FIRE);
        frame(device);
        press(device, LEFT_SOFT);
        frame(device);
        assertEquals(3, game.state);
        press(device, LEFT_SOFT);
        frame(device);
        assertEquals(2, game.state);
        // hideNotify only sets TextRenderer.pauseRequested; the game turns it into a pause on the
        // next frame.
        device.hideNotify();
        frame(device);
        assertEquals(3, game.state);
        press(device, RIGHT_SOFT);
        frame(device);
        assertEquals(3, device.menu.screenState);
    }

    /** The level reached is read back as TextRenderer loads: a fresh copy of the class stands for a new start. */
    @Test
    public void progressKept() throws Exception {
        Device device = openMenu(2);
        choose(device, 0);
        clearLevel(device);
        // Every class but TextRenderer loads as usual; TextRenderer is defined anew from its class
        // file, so its static block runs again and reads the level that clearLevel's save wrote.
        ClassLoader restarted = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("TextRenderer")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] code = getResourceAsStream("TextRenderer.class").readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        assertEquals(3, restarted.loadClass("TextRenderer").getField("savedLevel").getInt(null));
    }

    @Test
    public void gallery() {
        Device device = openMenu(4);
        choose(device, 2);
        assertEquals(6, device.menu.screenState);
        frame(device);
        assertEquals(pixel(Sprite.load(1, 0).image, 0, 0), pixel(screen, 0, 0));
        press(device, RIGHT);
        frame(device);
        assertEquals(2, device.menu.pictureIndex);
        assertEquals(pixel(Sprite.load(2, 0).image, 0, 0), pixel(screen, 0, 0));
        press(device, LEFT);
        assertEquals(1, device.menu.pictureIndex);
        press(device, FIRE);
        frame(device);
        assertEquals(3, device.menu.screenState);
    }

    @Test
    public void help() {
        Device device = openMenu(1);
        choose(device, 3);
        MenuScreen help = device.menu;
        frameUntil(device, () -> help.phase == 2);
        assertTrue("the text is longer than the screen", help.contentHeight > 0);
        int arrowShown = 0;
        // The down-arrow pixel must be lit in exactly four of eight frames, so the arrow blinks
        // every other frame.
        for (int i = 0; i < 8; i++) {
            frame(device);
            arrowShown += (pixel(screen, 87, 202) & 0xFFFFFF) == 0xF0F0F0 ? 1 : 0;
        }
        assertEquals("the down arrow blinks", 4, arrowShown);
        device.keyPressed(DOWN);
        frame(device);
        device.keyReleased(DOWN);
        frameUntil(device, () -> help.listOffset == help.targetOffset);
        assertTrue(help.listOffset < 0);
        device.keyPressed(UP);
        frame(device);
        device.keyReleased(UP);
        frameUntil(device, () -> help.listOffset == help.targetOffset);
        assertEquals(0, help.listOffset);
        press(device, FIRE);
        frameUntil(device, () -> device.menu != help);
        assertEquals(3, device.menu.screenState);
    }

    @Test
    public void cheat() {
        Device device = openMenu(1);
        // Canvas key codes for star, 6 and 9 form the cheat; the next frame flashes the screen
        // white.
        for (int key : new int[] { 42, 54, 57, 54, 57, 42 }) {
            press(device, key);
        }
        frame(device);
        assertEquals("flash", 0xFFFFFF, pixel(screen, 0, 0) & 0xFFFFFF);
        choose(device, 1);
        press(device, FIRE);
        frame(device);
        press(device, 42);
        assertEquals(4, device.game.state);
        assertEquals(2, device.game.level);
    }

    @Test
    public void exit() throws Exception {
        Game midlet = launch();
        screensUntilMenu();
        for (int i = 0; i < 4; i++) {
            press(Game.device, DOWN);
        }
        press(Game.device, FIRE);
        // The emulator drops the MIDlet after notifyDestroyed, so a change of current MIDlet shows
        // the exit happened; the wait gives up after 5 s.
        for (long end = System.currentTimeMillis() + 5000; MIDletBridge.getCurrentMIDlet() == midlet
                && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(Game.device);
        Thread.sleep(300);
    }
}
