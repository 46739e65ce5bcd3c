import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The texts, the bitmap font, random numbers and the saved progress. */
public final class TextRenderer {
    private static final String[] texts = { "Continue", "New game", "Gallery", "Help", "Exit", "Level", "Press fire",
            "Level cleared!", "Level failed", "Loading...", "balls", "Paused", "Back", "Next", "Menu", "Yes", "No",
            "Start a new game? The level you have reached will be lost.", "",
            "Pot every ball but the white cue ball to clear the level. LEFT and RIGHT turn the cue, UP and DOWN "
                    + "change the strength, shown by the length of the cue line, and FIRE shoots. The counter "
                    + "in the corner shows the shots left: a shot that pots no ball uses one up, and the level "
                    + "is lost when none are left. The level is lost too when the cue ball drops into a pocket, "
                    + "or when ball 11 is potted while other balls are still on the table. Each level cleared "
                    + "adds its picture to the gallery. A soft key pauses the game." };
    /** Name of the RecordStore that keeps the level reached. */
    private static final String storeName = "pool";
    private static final Random generator = new Random();
    /** The bitmap font: frame c - 32 for character c. */
    public static Sprite font = Sprite.load("/k13.hex");
    /** The level reached. */
    public static int savedLevel = 1;
    /** Set when the game is hidden; play pauses. */
    public static boolean pauseRequested;

    static {
        try {
            // With false, a store that does not exist throws, which is caught below, so savedLevel
            // stays 1.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            if (store.getNumRecords() > 0) {
                // Record 1 holds the level as decimal text, for example "3", written by
                // saveProgress.
                savedLevel = Integer.parseInt(new String(store.getRecord(1)));
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // nothing saved yet
        }
    }

    public static String getText(int index) {
        return texts[index];
    }

    /**
     * Draws s with the font and returns its width; with g null it only
     * measures. x = 10000 centres the text on the screen.
     */
    public static int drawString(Graphics g, String s, int x, int y) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            // The width is summed before drawing so that centring can use it.
            width += font.frameWidths[s.charAt(i) - 32];
        }
        if (x == 10000) {
            // With a 176-pixel screen and 12-pixel text, x = (176 - 12) / 2 = 82.
            x = (MenuScreen.screenWidth - width) / 2;
        }
        // With g null the drawing loop never runs.
        for (int i = 0; g != null && i < s.length(); i++) {
            font.draw(g, s.charAt(i) - 32, x, y);
            x += font.frameWidths[s.charAt(i) - 32];
        }
        return width;
    }

    /** Cuts text at spaces into lines no wider than width. */
    public static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        String line = "";
        // The <= bound takes the word after the last space. Text with no spaces gives one line,
        // and empty text gives one empty line.
        for (int start = 0; start <= text.length();) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // The first word of a line is always kept, so a word wider than width gets a line of
            // its own and is not cut.
            if (line.length() > 0 && drawString(null, joined, 0, 0) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Returns 0 to n - 1. */
    public static int random(int n) {
        // n must be positive, because Random.nextInt throws otherwise.
        return generator.nextInt(n);
    }

    /** Saves the level reached. */
    public static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            byte[] data = String.valueOf(savedLevel).getBytes();
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // progress is not kept
        }
    }
}
