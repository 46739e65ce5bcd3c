import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Art loaded from a .hex resource: one byte, the number of frames; each
 * frame's width and height as unsigned bytes; then a PNG holding the frames
 * side by side from the left, each at the top.
 */
public final class Sprite {
    /** The whole picture; null when the resource is missing. */
    public Image image;
    /** One image a frame. */
    public Image[] frames;
    /** Size of the whole picture. */
    public int width;
    public int height;
    /** Size of frame 0. */
    public int frameWidth;
    public int frameHeight;
    /** Size of each frame. */
    public int[] frameWidths;
    public int[] frameHeights;

    public static Sprite load(String name) {
        return load(name, 0);
    }

    /** Loads level picture n, taken round the number of pictures. */
    public static Sprite load(int n, int flags) {
        // n must be 1 or more. For example, n = 12 gives 1 + 11 % 11 = 1 and n = 11 gives 11, but
        // n = 0 gives 0.
        n = 1 + (n - 1) % Device.pictureCount;
        // The number is padded to two digits, so 3 gives /k03.hex.
        return load("/k" + (n < 10 ? "0" : "") + n + ".hex", flags);
    }

    /**
     * Loads a resource; flag 0x20 mirrors every frame left to right, 0x400
     * top to bottom. A missing resource gives a sprite without an image.
     */
    public static Sprite load(String name, int flags) {
        Sprite sprite = new Sprite();
        InputStream in = Sprite.class.getResourceAsStream(name);
        if (in == null) {
            return sprite;
        }
        try {
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedByte();
            sprite.frames = new Image[count];
            sprite.frameWidths = new int[count];
            sprite.frameHeights = new int[count];
            for (int i = 0; i < count; i++) {
                sprite.frameWidths[i] = data.readUnsignedByte();
                sprite.frameHeights[i] = data.readUnsignedByte();
            }
            // The rest of the stream after the frame sizes is the PNG.
            sprite.image = Image.createImage(data);
            data.close();
        } catch (IOException e) {
            // A short or bad file stops loading with an unchecked exception that names the
            // resource.
            throw new RuntimeException(name + ": " + e);
        }
        int transform = 0;
        if ((flags & 0x20) != 0) {
            transform |= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        if ((flags & 0x400) != 0) {
            // When both flags are set, TRANS_MIRROR | TRANS_MIRROR_ROT180 is TRANS_ROT180, which
            // flips the frame both ways.
            transform |= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        int x = 0;
        for (int i = 0; i < sprite.frames.length; i++) {
            // Each frame is cut from the unflipped picture at the running x and flipped on its
            // own, so frames keep their order.
            sprite.frames[i] = Image.createImage(sprite.image, x, 0, sprite.frameWidths[i], sprite.frameHeights[i],
                    transform);
            x += sprite.frameWidths[i];
        }
        sprite.width = sprite.image.getWidth();
        sprite.height = sprite.image.getHeight();
        // This needs at least one frame: a count of 0 fails here.
        sprite.frameWidth = sprite.frameWidths[0];
        sprite.frameHeight = sprite.frameHeights[0];
        return sprite;
    }

    /** Draws a frame with its top-left corner at x, y. */
    public void draw(Graphics g, int frame, int x, int y) {
        g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
