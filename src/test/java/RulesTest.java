/*
 * Checks the single rules that the jobs rest on, mostly on a BallGame driven without a Device:
 * collisions, rails, pockets, shots, losing, and also the cheat keys, gallery wrap, sprite loading
 * and text layout. table sets up a level in play at known positions, and shoot runs physics steps
 * until the balls stop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends EmulatorTest {
    /**
     * place shifts by 16, so positions and velocities are fixed point with 16 fraction bits and
     * ONE is one pixel.
     */
    static final long ONE = 1 << 16;

    /** A level in play: the cue ball in the middle aimed up at the least strength, the other balls in two rows below it. */
    static BallGame table(int level) {
        TextRenderer.savedLevel = level;
        BallGame game = new BallGame();
        game.state = 2;
        game.angle = 0;
        game.shotStrength = -327680;
        place(game, 0, 88, 104);
        for (int i = 1; i < game.ballCount; i++) {
            // Six balls to a row, 20 pixels apart: ball 7 sits at x 30 + 20 * 1 = 50, y 140 + 20 *
            // 1 = 160.
            place(game, i, 30 + 20 * (i % 6), 140 + 20 * (i / 6));
        }
        return game;
    }

    /** FIRE, then frames until every ball has stopped. */
    static void shoot(BallGame game) {
        // Called with the Canvas.FIRE action as Device would pass it; the do-while runs at least
        // one physics step before phase is checked.
        game.onKeyPressed(FIRE, Canvas.FIRE);
        do {
            game.updatePhysics(0);
        } while (game.phase != 0);
    }

    static boolean opaque(Image image, int x, int y) {
        return pixel(image, x, y) >>> 24 != 0;
    }

    @Test
    public void ballsMeetingHeadOnTradeSpeedsAndBallsMovingApartDoNotCollide() {
        BallGame game = table(1);
        // 16 pixels apart and closing, ball 1 at 2 and ball 2 at -1 swap speeds, within ONE / 50
        // for fixed-point rounding.
        place(game, 1, 60, 60);
        place(game, 2, 76, 60);
        game.velocities[1][0] = 2 * ONE;
        game.velocities[2][0] = -ONE;
        assertTrue(game.collideBalls(1, 2));
        assertEquals(-ONE, game.velocities[1][0], ONE / 50);
        assertEquals(2 * ONE, game.velocities[2][0], ONE / 50);
        // Moving apart, collideBalls reports no hit and leaves the velocity exactly as set.
        game.velocities[1][0] = -2 * ONE;
        game.velocities[2][0] = ONE;
        assertFalse(game.collideBalls(1, 2));
        assertEquals(-2 * ONE, game.velocities[1][0]);
    }

    @Test
    public void ballsBounceOffTheRails() {
        BallGame game = table(1);
        place(game, 1, 19, 60);
        game.velocities[1][0] = -ONE;
        place(game, 2, 60, BallGame.maxY);
        game.velocities[2][1] = ONE;
        game.updatePhysics(0);
        assertTrue(game.velocities[1][0] > 0);
        assertTrue(game.velocities[2][1] < 0);
    }

    @Test
    public void aBallNearAPocketDropsAndStopsThere() {
        BallGame game = table(1);
        // Beside the pocket halfway down the left side, ball 1 drops, is set at x 12 and stopped,
        // and ballsLeft falls from 3 to 2.
        place(game, 1, 20, 104);
        game.velocities[1][0] = -ONE;
        game.updatePhysics(0);
        assertTrue(game.pocketed[1]);
        assertEquals(2, game.ballsLeft);
        assertEquals(12 * ONE, game.positions[1][0]);
        assertEquals(104 * ONE, game.positions[1][1]);
        assertEquals(0, game.velocities[1][0]);
    }

    @Test
    public void aShotThatPocketsNothingUsesUpAShotAndTheLastOneLosesTheLevel() {
        BallGame game = table(1);
        // The cue ball shot up at the least strength pots nothing, so shots fall from 4 to 3.
        shoot(game);
        assertEquals(3, game.shotsLeft);
        assertEquals(2, game.state);
        game.shotsLeft = 1;
        shoot(game);
        assertEquals("level failed", 8, game.state);
        game.onKeyPressed(FIRE, Canvas.FIRE);
        game.paint(screen.getGraphics());
        assertEquals("the same level again", 0, game.state);
        assertEquals(1, game.level);
        assertEquals(4, game.shotsLeft);
    }

    @Test
    public void theCueBallOrBall11PocketedEarlyLosesTheLevel() {
        BallGame game = table(1);
        place(game, 0, 14, 14);
        shoot(game);
        assertEquals(8, game.state);
        game = table(10);
        place(game, 11, 14, 194);
        shoot(game);
        assertEquals(8, game.state);
    }

    @Test
    public void aWrongKeyStartsTheCheatSequenceAgain() {
        Device device = openMenu(1);
        // The 0 key after star breaks the run, and the 6, 9, star after it are not the whole
        // sequence.
        for (int key : new int[] { 42, 54, 57, 48, 54, 57, 42 }) {
            press(device, key);
        }
        assertFalse(MenuScreen.cheatMatched);
    }

    @Test
    public void theGalleryWrapsRound() {
        Device device = openMenu(4);
        choose(device, 2);
        // With level 4 reached the gallery holds pictures 1 to 3, so LEFT from 1 wraps to 3 and
        // RIGHT_SOFT from 3 wraps to 1.
        press(device, LEFT);
        assertEquals(3, device.menu.pictureIndex);
        press(device, RIGHT_SOFT);
        assertEquals(1, device.menu.pictureIndex);
    }

    @Test
    public void spritesLoadTheirFramesMirroredAsAsked() {
        Sprite rails = Sprite.load("/k23.hex");
        // Two frames side by side, 12 by 128 and 128 by 12, make a picture 12 + 128 = 140 wide and
        // 128 high.
        assertEquals(140, rails.width);
        assertEquals(128, rails.height);
        assertEquals(12, rails.frameWidth);
        assertEquals(128, rails.frameHeight);
        assertEquals(128, rails.frameWidths[1]);
        assertEquals(12, rails.frameHeights[1]);
        // the rails are cut at the ends on the table side
        assertTrue(opaque(rails.frames[0], 0, 5));
        assertFalse(opaque(rails.frames[0], 11, 5));
        // 0x20 mirrors frame 0 so its solid edge moves from column 0 to column 11.
        Image right = Sprite.load("/k23.hex", 0x20).frames[0];
        assertTrue(opaque(right, 11, 5));
        assertFalse(opaque(right, 0, 5));
        Image bottom = Sprite.load("/k23.hex", 0x400).frames[1];
        assertTrue(opaque(bottom, 5, 11));
        assertFalse(opaque(bottom, 5, 0));
        assertNull(Sprite.load("/k50.hex").image);
    }

    @Test
    public void textIsMeasuredCentredAndWrappedAtSpaces() {
        // "ab" measures 12 pixels, so centring starts it at (176 - 12) / 2 = 82 and ends it at 93,
        // leaving columns 81 and 94 black.
        assertEquals(12, TextRenderer.drawString(null, "ab", 0, 0));
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        TextRenderer.drawString(g, "ab", 10000, 0);
        assertEquals(0, pixel(screen, 81, 0) & 0xFFFFFF);
        assertTrue((pixel(screen, 82, 0) & 0xFFFFFF) != 0);
        assertTrue((pixel(screen, 93, 0) & 0xFFFFFF) != 0);
        assertEquals(0, pixel(screen, 94, 0) & 0xFFFFFF);
        // "aaa bbb" fits in 42 pixels but adding " ccc" does not, so the line breaks at that
        // space.
        assertArrayEquals(new String[] { "aaa bbb", "ccc" }, TextRenderer.wrap("aaa bbb ccc", 42));
    }
}
