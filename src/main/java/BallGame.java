import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen of the pool game.
 * <p>
 * Handles ball physics (ball-ball collisions, wall bounces, pockets), the
 * screen state machine, drawing of the table, balls, cue line and overlay
 * text, and key input passed in through {@link #onKeyPressed} and
 * {@link #onKeyReleased}.
 * </p>
 */
public final class BallGame {
    /** Number of balls in each level, indexed by level - 1. */
    public static final byte[] maxBalls = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 };
    /** Shots allowed without pocketing a ball, indexed by level - 1. */
    public static final byte[] shotLimits = { 4, 5, 6, 7, 8, 9, 10, 11, 11, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };

    /** Graphics of the off-screen table image. */
    public static Graphics offGraphics;
    /** Off-screen image holding the pre-drawn table. */
    public static Image backBuffer;
    /** Screen width in pixels. */
    public static final int screenWidth = 176;
    /** Screen height in pixels. */
    public static final int screenHeight = 208;
    /** Largest ball centre X before bouncing off the right rail. */
    public static final int maxX = screenWidth - 12 - 7;
    /** Largest ball centre Y before bouncing off the bottom rail. */
    public static final int maxY = screenHeight - 12 - 7;
    /** Number of table background variants the level number cycles through. */
    public static final int pictureCount = Device.pictureCount;
    /** Quarter sine wave in 64 steps, values up to 126. */
    public static final byte[] sineTable = { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 51, 54,
            57, 59, 62, 65, 67, 70, 73, 75, 78, 80, 82, 85, 87, 89, 91, 94, 96, 98, 100, 102, 103, 105, 107, 108, 110,
            112, 113, 114, 116, 117, 118, 119, 120, 121, 122, 123, 123, 124, 125, 125, 126, 126, 126, 126, 126 };
    /** Half of the screen height. */
    public static final int halfHeight = screenHeight >> 1;
    /** Pocket centre coordinates as x, y pairs. */
    public static final int[] pocketCentres = { 14, 14, 12, halfHeight, 14, screenHeight - 14, screenWidth - 14, 14,
            screenWidth - 12, halfHeight, screenWidth - 14, screenHeight - 14 };

    /** Sprite used to render the pool table background. */
    public Sprite tableSprite = null;
    /** Sprite used to render the individual balls. */
    public Sprite ballSprite = null;
    /** Sprites used to draw the rails of the table. */
    public Sprite[] railSprites = new Sprite[3];
    /** Sprite used to render the six pockets. */
    public Sprite pocketSprite = null;
    /** Ball shadow (frame 0) and aim marker at the end of the cue line (frame 1). */
    public Sprite shadowSprite = null;
    /** Sprite font for the remaining shot counter. */
    public Sprite digitSprite = null;
    /** Full-screen image shown between levels. */
    public Sprite levelImage;
    /** Set whenever the screen should be redrawn. */
    public boolean needsRepaint = true;
    /** Status value read by the caller through {@link #getStatus()}. */
    public int status = 0;
    /** Current screen state. */
    public int state;
    /** Shot phase: 0 = aiming, 1 = shot requested, 2 = balls moving. */
    public int phase;
    /** Current level number (1-based). */
    public int level = TextRenderer.savedLevel;
    /** Frame delay saved when pausing, restored on resume. */
    public int savedFrameDelay;
    /** Blink toggle for prompt text. */
    public boolean blinkOn;
    /** State to return to when leaving the pause screen. */
    public int savedState;
    /** Number of balls in the current level. */
    public int ballCount;
    /** Shots left that may pocket nothing before the level is lost. */
    public int shotsLeft;
    /** Balls still on the table. */
    public int ballsLeft;
    /** Balls on the table when the current shot started, used to detect a shot that pocketed nothing. */
    public int ballsAtShot;
    /** Cue angle; bits 16 to 23 index the sine table. */
    public int angle;
    /** Shot strength in 16.16 fixed point, always negative. */
    public int shotStrength;
    /** X,Y position of each ball in fixed-point 16.16 format. */
    public long[][] positions;
    /** X,Y velocity of each ball in fixed-point 16.16 format. */
    public long[][] velocities;
    /** Index of the last ball each ball collided with (255 for none). */
    public int[] lastCollision;
    /** Per-ball pocketed flag. */
    public boolean[] pocketed;
    /** Time (ms) until which a pocketed ball is still drawn. */
    public long[] pocketTime;
    /** True while the left key is held (turns the cue one way). */
    public boolean leftHeld;
    /** Turning speed while the right key is held. */
    public int rightSpeed;
    /** True while the right key is held (turns the cue the other way). */
    public boolean rightHeld;
    /** Turning speed while the left key is held. */
    public int leftSpeed;
    /** Strength change rate while the up key is held. */
    public int upSpeed;
    /** True while the up key is held (increases the shot strength). */
    public boolean upHeld;
    /** Strength change rate while the down key is held. */
    public int downSpeed;
    /** True while the down key is held (decreases the shot strength). */
    public boolean downHeld;
    /** Scratch vector: collision normal. */
    public long[] collisionNormal;
    /** Scratch vector: normal component of the first ball's velocity. */
    public long[] firstNormal;
    /** Scratch vector: tangential component of the first ball's velocity. */
    public long[] firstTangent;
    /** Scratch vector: tangential component of the second ball's velocity. */
    public long[] secondTangent;
    /** Scratch vector: normal component of the second ball's velocity. */
    public long[] secondNormal;
    /** Text shown at the bottom left of the pause screen. */
    public String resumeLabel;
    /** Text shown when the level is lost. */
    public String failedLabel;
    /** Text shown before the level number on the level start screen. */
    public String levelLabel;
    /** Text shown after the level is cleared. */
    public String clearedLabel;
    /** Text loaded with the other labels but not drawn here. */
    public String pauseLabel;
    /** Text shown over the level image before the next level starts. */
    public String loadingLabel;
    /** Text shown after the number of balls on the level start screen. */
    public String ballsLabel;
    /** Text shown at the bottom right of the pause screen. */
    public String menuLabel;
    /** Blinking prompt text. */
    public String promptLabel;

    /**
     * Constructs the game screen and initializes the first level.
     */
    public BallGame() {
        // Two-component scratch vectors used by the collision code
        collisionNormal = new long[2];
        firstNormal = new long[2];
        firstTangent = new long[2];
        secondTangent = new long[2];
        secondNormal = new long[2];

        // Initialize the first level
        initLevel(true);
    }

    /**
     * Resolves a collision between two balls when they are closer than 17 pixels,
     * exchanging the velocity components along the line between their centres.
     *
     * @return true if a collision occurred and was resolved, false otherwise.
     */
    public final boolean collideBalls(int first, int second) {
        long dx = positions[first][0] - positions[second][0];
        long dy = positions[first][1] - positions[second][1];
        // 18939904 is 289 << 16, so in 16.16 this compares the squared distance with 17 * 17
        // pixels. Balls closer than 17 pixels touch.
        if (multiplyFixed(dx, dx) + multiplyFixed(dy, dy) > 18939904L)
            return false;

        // The normal points from the second ball to the first.
        collisionNormal[0] = positions[first][0] - positions[second][0];
        collisionNormal[1] = positions[first][1] - positions[second][1];
        normalize(collisionNormal);
        project(velocities[first], collisionNormal, firstNormal);
        project(velocities[second], collisionNormal, secondNormal);

        // Both projections lie along the normal, so this x product has the sign of their
        // difference along it. Negative means the balls already move apart, and they are left
        // alone. A vertical normal gives zero here and the collision proceeds.
        if (multiplyFixed(secondNormal[0] - firstNormal[0], collisionNormal[0]) < 0L)
            return false;

        firstTangent[0] = velocities[first][0] - firstNormal[0];
        firstTangent[1] = velocities[first][1] - firstNormal[1];
        secondTangent[0] = velocities[second][0] - secondNormal[0];
        secondTangent[1] = velocities[second][1] - secondNormal[1];

        // Swapping the normal components while keeping the tangents is an elastic collision
        // between equal masses. The sum of the two velocities is unchanged.
        velocities[first][0] = firstTangent[0] + secondNormal[0];
        velocities[first][1] = firstTangent[1] + secondNormal[1];
        velocities[second][0] = secondTangent[0] + firstNormal[0];
        velocities[second][1] = secondTangent[1] + firstNormal[1];

        return true;
    }

    /**
     * Returns the cosine of the given angle.
     */
    public final int cosOf(int angleValue) {
        // 0x400000 is 64 in bits 16 to 23, a quarter of the 256-step turn, so the cosine is the
        // sine a quarter turn ahead.
        return sinOf(angleValue + 0x400000);
    }

    /**
     * Divides two 16.16 fixed-point numbers.
     */
    private static final long fixedDiv(long numerator, long denominator) {
        // The numerator is shifted first to keep 16 fraction bits, so its magnitude must stay
        // below 2^47.
        return (numerator << 16) / denominator;
    }

    /**
     * Switches to the screen shown when the level is lost.
     */
    public final void failLevel() {
        state = 8;
    }

    /**
     * Advances all balls by one frame: applies cue input, resolves ball-ball
     * collisions, checks pockets and rails, moves the balls with friction, and
     * decides the outcome of the shot once all balls have stopped.
     *
     * @param currentTime current system time in milliseconds, used for pocket fade timing
     */
    public final void updatePhysics(long currentTime) {
        if (phase == 1) {
            // Moving to phase 2 at once makes the cue velocity apply only once per shot.
            phase = 2;

            // Remember the ball count to tell whether the shot pocketed anything
            ballsAtShot = ballsLeft;

            for (int i = 0; i < ballCount; i++) {
                // Each shot starts with an empty collision history.
                lastCollision[i] = 0xFF;
            }

            // Apply initial velocity to the cue ball in the cue direction
            velocities[0][0] = shotStrength * sinOf(angle) >> 9;
            velocities[0][1] = shotStrength * cosOf(angle) >> 9;
        }

        // Update the cue angle and shot strength from the held keys
        if (leftHeld) {
            // The turn rate grows by 6553, about 0.1 step, each frame the key is held. It is
            // capped at 6 << 16, six of the 256 steps per turn each frame, and resets to zero on
            // release.
            leftSpeed = Math.min(leftSpeed + 6553, 393216);
            angle += leftSpeed;
        }
        if (rightHeld) {
            rightSpeed = Math.min(rightSpeed + 6553, 393216);
            angle -= rightSpeed;
        }
        if (upHeld) {
            upSpeed += 6553;
            // The rate grows without limit, but the strength stays between -45 << 16 and -5 << 16.
            // A more negative value gives a faster shot.
            shotStrength = Math.max(shotStrength - upSpeed, -2949120);
        }
        if (downHeld) {
            downSpeed += 6553;
            shotStrength = Math.min(shotStrength + downSpeed, -327680);
        }

        // Resolve ball-ball collisions, skipping a pair that has just collided
        for (int i = 0; i < ballCount; i++) {
            for (int j = i + 1; j < ballCount; j++) {
                // Pocketed balls sit at a pocket centre and take no part in collisions.
                if (pocketed[i] || pocketed[j])
                    continue;
                // A pair that just collided is skipped until one of them bounces off a rail or
                // hits another ball. Otherwise, while they still overlap on the next frames, a
                // further exchange could swap the velocities back.
                if (lastCollision[i] == j && lastCollision[j] == i)
                    continue;
                if (collideBalls(i, j)) {
                    lastCollision[i] = j;
                    lastCollision[j] = i;
                }
            }
        }

        // Update ball position, velocity, and handle wall/pocket interactions
        int stillCount = 0;
        for (int i = 0; i < ballCount; i++) {
            // Current pixel position of the ball centre
            int currentX = (int) (positions[i][0] >> 16);
            int currentY = (int) (positions[i][1] >> 16);

            // Check if the ball is within 10 pixels of a pocket
            for (int j = 0; j < pocketCentres.length; j += 2) {
                long dx = positions[i][0] - (pocketCentres[j] << 16);
                long dy = positions[i][1] - (pocketCentres[j + 1] << 16);
                long distSq = multiplyFixed(dx, dx) + multiplyFixed(dy, dy);
                // 100 * 256 * 256 is 100 << 16, a squared distance of 10 pixels. The ball snaps to
                // the pocket centre and stops. The flag keeps ballsLeft from dropping twice for
                // one ball.
                if (!pocketed[i] && distSq <= 100L * 256L * 256L) {
                    ballsLeft--;
                    pocketed[i] = true;
                    // The pocketed ball is still drawn for 1000 ms after this.
                    pocketTime[i] = currentTime + 1000;
                    positions[i][0] = pocketCentres[j] << 16;
                    positions[i][1] = pocketCentres[j + 1] << 16;
                    velocities[i][0] = 0;
                    velocities[i][1] = 0;
                    break;
                }
            }

            // Bounce off the rails
            if (!pocketed[i]) {
                // 19 and maxX are the 12-pixel rail plus the 7-pixel ball radius. Flipping only
                // when the ball moves toward the rail keeps a ball past the limit from reversing
                // every frame.
                if ((currentX <= 19 && velocities[i][0] < 0)
                        || (currentX >= maxX && velocities[i][0] > 0)) {
                    velocities[i][0] = -velocities[i][0];
                    // Clearing the history lets the ball collide again with the ball it last hit.
                    lastCollision[i] = 0xFF;
                }
                if ((currentY <= 19 && velocities[i][1] < 0)
                        || (currentY >= maxY && velocities[i][1] > 0)) {
                    velocities[i][1] = -velocities[i][1];
                    lastCollision[i] = 0xFF;
                }
            }

            // Apply velocity to position
            positions[i][0] += velocities[i][0];
            positions[i][1] += velocities[i][1];

            // Apply friction to gradually slow the ball
            velocities[i][0] = multiplyFixed(velocities[i][0], 64225L);
            velocities[i][1] = multiplyFixed(velocities[i][1], 64225L);

            // Check if ball has effectively stopped moving
            if (Math.abs(velocities[i][0]) < 6553L && Math.abs(velocities[i][1]) < 6553L) {
                velocities[i][0] = 0;
                velocities[i][1] = 0;
                stillCount++;
            }
        }

        // Once all balls have stopped, return to aiming and judge the shot
        if (phase == 2 && stillCount == ballCount) {
            phase = 0;

            // A shot that pocketed nothing uses up one of the remaining shots
            if (ballsAtShot == ballsLeft) {
                shotsLeft--;
                if (shotsLeft == 0) {
                    failLevel();
                }
            }

            // Won when no balls or only the cue ball remain; lost when the cue ball
            // or ball 11 is pocketed while other balls remain
            if (ballsLeft != 0 && (ballsLeft != 1 || pocketed[0])) {
                if (pocketed[0]) {
                    failLevel();
                }
                if (ballCount > 11 && pocketed[11] && ballsLeft > 1) {
                    failLevel();
                }
            } else {
                advanceLevel();
            }
        }
    }

    /**
     * Leaves the pause screen, restoring the frame delay and the previous state.
     */
    public final void resumeState() {
        Device.setFrameDelay(savedFrameDelay);
        // The frame delay saved on entering pause is restored.
        state = savedState;
        requestRepaint();
    }

    /**
     * Restores the saved frame delay and sets the status to 3 for the caller.
     */
    public final void returnToMenu() {
        Device.setFrameDelay(savedFrameDelay);
        // The caller reads 3 through getStatus.
        this.status = 3;
    }

    /**
     * Initializes the current level.
     * <p>
     * Sets the ball count and shot limit for the level, resets the cue and
     * input state, loads the sprites, draws the table into the off-screen
     * image and places the balls at random non-overlapping positions.
     * </p>
     *
     * @param toMenu unused
     */
    public final void initLevel(boolean toMenu) {
        // Set initial game state
        state = 0;
        phase = 0;

        blinkOn = true;
        needsRepaint = true;

        // Levels past the end of the tables reuse the last entry: level 25 uses index 19, with 12
        // balls and 1 shot.
        int levelIndex = Math.min(level - 1, maxBalls.length - 1);

        // Ball count and shot limit for the current level
        ballCount = maxBalls[levelIndex];
        shotsLeft = shotLimits[levelIndex];
        ballsLeft = ballCount;

        // Reset cue angle and strength
        angle = 0;
        shotStrength = -1310720;
        positions = new long[ballCount][2];
        velocities = new long[ballCount][2];
        lastCollision = new int[ballCount];
        pocketed = new boolean[ballCount];
        pocketTime = new long[ballCount];

        // Reset input states
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        leftSpeed = 0;
        rightSpeed = 0;
        upSpeed = 0;
        downSpeed = 0;

        // Load sprite graphics
        levelImage = null;
        System.gc();
        // The table is reloaded only when tableSprite is null. advanceLevel clears it, while a
        // restart after failing keeps the same table. The picture cycles with the level, so levels
        // 1 and 1 + pictureCount share picture 1.
        if (tableSprite == null) {
            tableSprite = Sprite.load(1 + ((level - 1) % pictureCount), 2112);
        }

        // The off-screen image is static, so it is created once and kept for every level.
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            offGraphics = backBuffer.getGraphics();
        }

        ballSprite = Sprite.load("/k20.hex", 0);
        pocketSprite = Sprite.load("/k21.hex", 0);
        shadowSprite = Sprite.load("/k22.hex", 0);
        digitSprite = Sprite.load("/k24.hex", 0);
        railSprites[0] = Sprite.load("/k23.hex", 0);
        railSprites[1] = Sprite.load("/k23.hex", 0x20);
        railSprites[2] = Sprite.load("/k23.hex", 0x400);

        // Draw the table onto the off-screen image
        int railThickness = railSprites[0].frames[0].getWidth();
        int railLength = railSprites[0].frameHeight;
        int pocketSize = pocketSprite.frameWidth;

        // Table background and two 2-pixel lines
        tableSprite.draw(offGraphics, 0, 0, 0);
        offGraphics.setColor(0x3A4D3A);
        offGraphics.fillRect(railThickness, 0, 2, screenHeight);
        offGraphics.fillRect(0, railThickness, screenWidth, 2);

        // Rails
        railSprites[0].draw(offGraphics, 1, pocketSize, 0);
        railSprites[2].draw(offGraphics, 1, screenWidth - railLength - pocketSize,
                screenHeight - railSprites[2].frameHeights[1]);
        // upper half
        setClipRect(offGraphics, 0, 0, screenWidth, screenHeight >> 1);
        railSprites[0].draw(offGraphics, 0, 0, 0);
        railSprites[1].draw(offGraphics, 0, screenWidth - railSprites[1].frameWidths[0], pocketSize);
        // lower half
        setClipRect(offGraphics, 0, screenHeight >> 1, screenWidth, screenHeight >> 1);
        railSprites[0].draw(offGraphics, 0, 0, screenHeight - railLength);
        railSprites[1].draw(offGraphics, 0, screenWidth - railSprites[1].frameWidths[0],
                screenHeight - railLength - pocketSize);
        // The full clip must be back before the pockets are drawn.
        setClipRect(offGraphics, 0, 0, screenWidth, screenHeight);

        // Draw the six pockets at the corners and edges
        pocketSprite.draw(offGraphics, 0, 0, 0);
        pocketSprite.draw(offGraphics, 1, screenWidth - pocketSize, 0);
        pocketSprite.draw(offGraphics, 2, 0, (screenHeight - pocketSize) >> 1);
        pocketSprite.draw(offGraphics, 3, screenWidth - pocketSize, (screenHeight - pocketSize) >> 1);
        pocketSprite.draw(offGraphics, 4, 0, screenHeight - pocketSize);
        pocketSprite.draw(offGraphics, 5, screenWidth - pocketSize, screenHeight - pocketSize);

        // Place balls at random positions on the table, avoiding overlaps
        for (int i = 0; i < ballCount; i++) {
            boolean overlaps = true;
            velocities[i][0] = 0;
            velocities[i][1] = 0;

            while (overlaps) {
                // Placement starts 26 pixels in from each edge. The overlap test uses the same
                // 17-pixel limit as collideBalls, so no two balls start touching. The loop retries
                // until a free spot is found.
                positions[i][0] = (26 + TextRenderer.random(maxX - 19 - 15)) << 16;
                positions[i][1] = (26 + TextRenderer.random(maxY - 19 - 15)) << 16;
                overlaps = false;
                for (int j = 0; j < i; j++) {
                    long dx = positions[i][0] - positions[j][0];
                    long dy = positions[i][1] - positions[j][1];
                    if (multiplyFixed(dx, dx) + multiplyFixed(dy, dy) <= 18939904L) {
                        overlaps = true;
                    }
                }
            }

            // Initialize ball's collision history and pocket status
            lastCollision[i] = 0xFF;
            pocketed[i] = false;
            pocketTime[i] = 0;
        }

        // The labels are read once and kept for later levels.
        if (promptLabel == null) {
            loadingLabel = TextRenderer.getText(9);
            resumeLabel = TextRenderer.getText(0);
            menuLabel = TextRenderer.getText(14);
            promptLabel = TextRenderer.getText(6);
        }

        if (ballsLabel == null) {
            levelLabel = TextRenderer.getText(5);
            clearedLabel = TextRenderer.getText(7);
            failedLabel = TextRenderer.getText(8);
            pauseLabel = TextRenderer.getText(11);
            ballsLabel = TextRenderer.getText(0xA);
        }

        // Play runs at 25. Text screens switch to 200 in paint.
        Device.setFrameDelay(25);
    }

    /**
     * Handles a key press.
     * <p>
     * Soft keys open or leave the pause screen; key code 42 skips the level
     * when the cheat is active; the directional keys start turning the cue or
     * changing the shot strength; fire advances the current screen or shoots.
     * </p>
     *
     * @param keyCode the pressed key code
     * @param gameAction the game action of the pressed key
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if (isLeftSoftKey(keyCode)) {
            // Soft keys do nothing on the cleared screen or the level image.
            if (state != 4 && state != 5) {
                // On the pause screen the left soft key resumes and the right one returns to the
                // menu. On other screens both pause.
                if (state == 3) {
                    resumeState();
                } else {
                    enterPause(true);
                }
            }
            return;
        }
        if (isRightSoftKey(keyCode)) {
            if (state != 4 && state != 5) {
                if (state == 3) {
                    returnToMenu();
                } else {
                    enterPause(false);
                }
            }
            return;
        }

        switch (keyCode) {
            // Star skips the level only when MenuScreen.cheatMatched is set.
            case Canvas.KEY_STAR:
                if (MenuScreen.cheatMatched) {
                    advanceLevel();
                }
                break;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                        upHeld = true;
                        break;
                    case Canvas.LEFT:
                        leftHeld = true;
                        break;
                    case Canvas.RIGHT:
                        rightHeld = true;
                        break;
                    case Canvas.DOWN:
                        downHeld = true;
                        break;
                    case Canvas.FIRE:
                        switch (state) {
                            case 0:
                                state = 1;
                                break;
                            case 2:
                                if (phase == 0) {
                                    // A shot can be requested only while aiming. updatePhysics
                                    // applies it on the next frame.
                                    phase = 1;
                                }
                                break;
                            case 4:
                                levelImage = null;
                                System.gc();
                                // advanceLevel has already incremented level, so level - 2 picks
                                // the picture of the level just cleared. Example: after clearing
                                // level 1, level is 2 and picture 1 is loaded, the same as level
                                // 1's table.
                                levelImage = Sprite.load(1 + (((level - 1) - 1) % pictureCount), 0x40);
                                state = 5;
                                break;
                            case 5:
                                state = 7;
                                break;
                            // State 9 makes the next paint restart the same level.
                            case 8:
                                state = 9;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Checks for the left soft key (key code -6).
     */
    public final boolean isLeftSoftKey(int keyCode) {
        return keyCode == -6;
    }

    /**
     * Checks for the right soft key (key code -7).
     */
    public final boolean isRightSoftKey(int keyCode) {
        return keyCode == -7;
    }

    /**
     * Handles a key release.
     * <p>
     * Clears the held flag and its rate for the released directional key.
     * </p>
     *
     * @param keyCode the released key code
     * @param gameAction the game action of the released key
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        // Soft key releases need no handling.
        if (isLeftSoftKey(keyCode) || isRightSoftKey(keyCode))
            return;

        switch (gameAction) {
            case Canvas.UP:
                upHeld = false;
                upSpeed = 0;
                break;
            case Canvas.LEFT:
                leftHeld = false;
                leftSpeed = 0;
                break;
            case Canvas.RIGHT:
                rightHeld = false;
                rightSpeed = 0;
                break;
            case Canvas.DOWN:
                downHeld = false;
                downSpeed = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Multiplies two 16.16 fixed-point numbers.
     */
    private static final long multiplyFixed(long a, long b) {
        // The arithmetic shift rounds toward negative infinity.
        return (a * b) >> 16;
    }

    /**
     * Scales a 2D 16.16 fixed-point vector to unit length in place.
     *
     * @param vec the vector to normalize
     */
    private static final void normalize(long[] vec) {
        long mag = sqrtFixed(multiplyFixed(vec[0], vec[0]) + multiplyFixed(vec[1], vec[1]));
        vec[0] = fixedDiv(vec[0], mag);
        vec[1] = fixedDiv(vec[1], mag);
    }

    /**
     * Draws the current frame and advances the screen state.
     * <p>
     * State 7 shows the level image with the start text once; states 5 and 6
     * show only the level image or nothing; all other states draw the table,
     * shadows, balls, and, while aiming, the shot counter and cue line, and
     * then the overlay of the current state.
     * </p>
     *
     * @param g the Graphics context to paint with
     */
    public final void paint(Graphics g) {
        // State 7 draws the loading text once. State 6 then draws nothing, so the text stays on
        // screen while the next paint calls initLevel, which lands in state 0.
        if (state == 7) {
            levelImage.draw(g, 0, 0, 0);
            TextRenderer.drawString(g, loadingLabel,
                    10000,
                    ((screenHeight - TextRenderer.font.height) >> 1)
                            - (MenuScreen.lineHeight >> 1));
            state = 6;
        } else {
            if (state != 6) {
                if (state != 5) {
                    long now = System.currentTimeMillis();
                    // Physics advances only from paint in state 2, one step per frame, so the
                    // balls freeze on every other screen.
                    if (state == 2) {
                        updatePhysics(now);
                    }

                    // Draw the table from the off-screen image
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                    // Draw the ball shadows inside the rails
                    setClipRect(g, 12, 12, screenWidth - 24, screenHeight - 24);
                    // Drawing from the last ball to the first puts the cue ball on top, over the
                    // start of the cue line.
                    for (int i = ballCount - 1; i >= 0; i--) {
                        if (!pocketed[i]) {
                            // The cast to int happens before the shift, which gives the pixel
                            // coordinate while the 16.16 value fits in an int. Subtracting the
                            // 7-pixel radius gives the sprite's top-left corner.
                            int x = ((int) positions[i][0] >> 16) - 7;
                            int y = ((int) positions[i][1] >> 16) - 7;
                            shadowSprite.draw(g, 0, x + 2, y + 7);
                        }
                    }
                    // restore the full screen clip.
                    setClipRect(g, 0, 0, screenWidth, screenHeight);

                    // Draw each ball, plus the shot counter and cue line while aiming
                    for (int i = ballCount - 1; i >= 0; i--) {
                        // A pocketed ball stays visible until its pocketTime.
                        if (pocketed[i] && pocketTime[i] <= now) {
                            continue;
                        } else {
                            int posX = ((int) positions[i][0] >> 16) - 7;
                            int posY = ((int) positions[i][1] >> 16) - 7;
                            if (i == 0 && state == 2 && phase == 0 && !pocketed[i]) {
                                // The counter shows shotsLeft - 1 as two digits followed by frames
                                // 10 and 11, so 11 shots left shows 10. It is drawn only while
                                // aiming, when shotsLeft is at least 1.
                                int tens = (shotsLeft - 1) / 10;
                                int ones = (shotsLeft - 1) - (tens * 10);
                                int counterX = screenWidth - pocketSprite.frameWidth - 21;
                                int counterY = screenHeight - 9;
                                digitSprite.draw(g, tens, counterX, counterY);
                                digitSprite.draw(g, ones, counterX + 4, counterY);
                                digitSprite.draw(g, 10, counterX + 8, counterY);
                                digitSprite.draw(g, 11, counterX + 12, counterY);
                                // The >> 22 makes the cue line up to about 126 * 45 / 64 = 88
                                // pixels long. The starting strength of 20 << 16 gives about 39
                                // pixels. The line starts at the ball centre.
                                int endX = posX + (shotStrength * sinOf(angle) >> 22) + 7;
                                int endY = posY + (shotStrength * cosOf(angle) >> 22) + 7;
                                g.setColor(0xFFFFFF);
                                g.drawLine(posX + 7, posY + 7, endX, endY);
                                shadowSprite.draw(g, 1, endX - 2, endY - 2);
                            }
                            ballSprite.draw(g, i, posX, posY);
                        }
                    }
                } else {
                    levelImage.draw(g, 0, 0, 0);
                }
            }

            switch (state) {
                case 0:
                    Device.setFrameDelay(200);
                    // min(level + 1, 11) is the ball count minus the cue ball: level 3 has 5 balls
                    // and shows 4.
                    drawMenuText(g, levelLabel + " " + level, "" +
                            (Math.min(level + 1, 11)) + " " + ballsLabel, false);
                    blinkOn = !blinkOn;
                    requestRepaint();
                    break;
                case 1:
                    Device.setFrameDelay(25);
                    // Clearing a pending pause request keeps play from pausing on its first frame.
                    TextRenderer.pauseRequested = false;
                    state = 2;
                    break;
                case 2:
                    if (TextRenderer.pauseRequested) {
                        TextRenderer.pauseRequested = false;
                        savedState = state;
                        this.savedFrameDelay = Device.getFrameDelay();
                        state = 3;
                    }
                    break;
                case 3:
                    Device.setFrameDelay(200);
                    if (blinkOn) {
                        TextRenderer.drawString(g, resumeLabel, 1,
                                screenHeight - MenuScreen.lineHeight - 1);
                        TextRenderer.drawString(g, menuLabel,
                                screenWidth - TextRenderer
                                        .drawString(null, menuLabel, 0, 0) - 1,
                                screenHeight - MenuScreen.lineHeight - 1);
                    }
                    blinkOn = !blinkOn;
                    requestRepaint();
                    break;
                case 4:
                    Device.setFrameDelay(200);
                    drawMenuText(g, clearedLabel, null, false);
                    blinkOn = !blinkOn;
                    requestRepaint();
                    break;
                case 5:
                    // The prompt goes to the bottom. No repaint is requested in this state.
                    drawMenuText(g, "", null, true);
                    blinkOn = !blinkOn;
                    break;
                case 6:
                    initLevel(false);
                    break;
                case 8:
                    Device.setFrameDelay(200);
                    drawMenuText(g, failedLabel, null, false);
                    blinkOn = !blinkOn;
                    requestRepaint();
                    break;
                case 9:
                    initLevel(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one or two centred lines of text and, when the blink toggle is on,
     * the prompt below them or at the bottom of the screen.
     *
     * @param g the Graphics context
     * @param line1 the first (or only) line of text
     * @param line2 the second line of text, or null for one line
     * @param bottom true to draw the prompt at the bottom of the screen
     */
    public final void drawMenuText(Graphics g, String line1, String line2, boolean bottom) {
        // With one line the spacing is halved, so the line and the prompt sit half a step above
        // and below the centre. With two lines, line2 is at the centre.
        int lineSpacing = (MenuScreen.lineHeight + MenuScreen.lineGap)
                / (line2 == null ? 2 : 1);
        int baseY = (screenHeight - MenuScreen.lineHeight) >> 1;
        TextRenderer.drawString(g, line1, 10000,
                baseY - lineSpacing);
        if (line2 != null) {
            TextRenderer.drawString(g, line2, 10000, baseY);
        }
        if (blinkOn) {
            int promptY = baseY + lineSpacing;
            if (bottom) {
                promptY = screenHeight - MenuScreen.lineHeight - 1;
            }
            TextRenderer.drawString(g, promptLabel, 10000, promptY);
        }
    }

    /**
     * Projects a vector onto a unit normal: {@code result = (vector . normal) * normal}.
     *
     * @param vector the vector to project
     * @param normal the unit normal
     * @param result receives the projected vector
     */
    private static final void project(long[] vector, long[] normal, long[] result) {
        long dot = multiplyFixed(vector[0], normal[0])
                + multiplyFixed(vector[1], normal[1]);
        result[0] = multiplyFixed(normal[0], dot);
        result[1] = multiplyFixed(normal[1], dot);
    }

    /**
     * Marks the screen for redrawing.
     */
    public final void requestRepaint() {
        needsRepaint = true;
    }

    /**
     * Sets the clip rectangle of the given Graphics.
     *
     * @param g the Graphics context
     * @param x clip X origin
     * @param y clip Y origin
     * @param width clip width
     * @param height clip height
     */
    public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * Enters the pause screen, saving the current state and frame delay.
     */
    public final void enterPause(boolean leftSoftKey) {
        // leftSoftKey is not used.
        this.savedState = state;
        savedFrameDelay = Device.getFrameDelay();
        state = 3;
    }

    /**
     * Returns the sine of an angle whose bits 16 to 23 give 256 steps per turn,
     * using the quarter-wave table with quadrant symmetry.
     *
     * @param angleValue the angle
     * @return the sine, scaled to at most 126
     */
    public final int sinOf(int angleValue) {
        // Take the 8-bit step from the angle
        int baseIdx = (angleValue >> 16) & 0xFF;
        // Look up the quarter-wave table using quadrant symmetry
        if (baseIdx < 64)
            return sineTable[baseIdx];
        // Example: step 64 reads sineTable[63] = 126 and step 127 reads sineTable[0] = 0. Steps
        // 128 to 255 repeat 0 to 127 with the sign flipped.
        if (baseIdx < 128)
            return sineTable[127 - baseIdx];
        if (baseIdx < 192)
            return 0 - sineTable[baseIdx - 128];
        return 0 - sineTable[63 - (baseIdx - 192)];
    }

    /**
     * Computes the square root of a 16.16 fixed-point number bit by bit.
     */
    private static final long sqrtFixed(long fixedVal) {
        long num = fixedVal;
        long result = 0;
        // The loop runs 23 rounds, from bit 30 down to bit 8.
        for (long bit = 1L << 30; bit >= (1 << 8); bit >>= 1) {
            long trial = result + bit;
            if (num >= trial) {
                num -= trial;
                result = trial + bit;
            }
            num <<= 1;
        }
        return result >> 8;
    }

    /**
     * Returns the current status value.
     *
     * @return the current status flag
     */
    public final int getStatus() {
        return status;
    }

    /**
     * Advances to the next level and shows the level cleared screen.
     */
    public final void advanceLevel() {
        // Both the saved and the current level advance, and the progress is saved before the
        // cleared screen.
        TextRenderer.savedLevel++;
        level++;
        TextRenderer.saveProgress();
        // State 4 shows the cleared text. Clearing tableSprite makes initLevel load the next
        // level's picture.
        state = 4;
        // Reload the table sprite for the new level
        tableSprite = null;
    }
}
