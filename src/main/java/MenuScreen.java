/*
 * Drives a J2ME menu flow: a splash screen, an intro where the logo and title slide into place,
 * the main menu, a scrolling help text, a picture viewer and a reset-progress prompt. The screen
 * shown depends on screenState, and setScreen loads its sprites and text and sets start and target
 * positions. handleKey and onKeyReleased change the selection or animation phase. Each paint call
 * advances that screen's animation one frame and writes nextScreen when a destination is chosen.
 * Layout comes from Device.config values. The static pause fields let one screen hold back
 * painting of the next until a time has passed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * paint handles screenState 1, 2, 3, 6, 7 and 9; handleKey handles the same values except 1. Any
 * other value draws nothing and ignores keys.
 */
public final class MenuScreen
{
    // Positions and offsets ending in "Y", "X" or "Offset" are fixed-point values with 5 fractional bits.
    public static final int screenWidth = 176;
    public static final int screenHeight = 208;
    public static final int defaultLogoY = Device.config(0) << 5;
    public static final int logoTopGap = Device.config(1);
    public static final int lineHeight = Device.config(2);
    public static final int lineGap = Device.config(3);
    public static final int textGap = Device.config(4);
    public static final int edgeMargin = Device.config(5);
    public static final int doubleMargin = edgeMargin + edgeMargin;
    public static final int selectPadding = Device.config(6);
    public static final int doublePadding = selectPadding + selectPadding;
    public static final int menuSlide = Device.config(7);
    public static final int menuMargin = Device.config(8);
    public static final int helpLineHeight = Device.config(9);
    public static final int helpLineGap = Device.config(10);
    public static final int rowHeight = helpLineHeight + helpLineGap;
    public static final int scrollStep = rowHeight << 5;
    public static final int helpMargin = Device.config(11);
    public static final int titleMargin = Device.config(12);
    public static final int titleBottomMargin = Device.config(13);
    public static final int contentGap = Device.config(14);
    /**
     * Packs three config values into a 0xRRGGBB colour, red in the top byte.
     */
    public static final int backColor = (Device.config(15) << 16) + (Device.config(16) << 8) + Device.config(17);
    /**
     * Config values are in tenths of a second; multiplying by 100 gives milliseconds for
     * comparison with System.currentTimeMillis.
     */
    public static final long splashTime = Device.config(18) * 100;
    public static final long fadeTime = Device.config(19) * 100;
    public static final int logoTitleGap = Device.config(28) << 5;
    /**
     * Static, so it survives new MenuScreen instances: the main menu reopens with the row chosen
     * last time selected.
     */
    public static int lastChosen;
    /**
     * Static, so once the key sequence has been entered it is not checked again for later
     * instances.
     */
    public static boolean cheatMatched;
    /**
     * Compared against raw key codes, not game actions, one element per key press.
     */
    public static final int[] cheatCode;
    /**
     * An eight-step cycle. paint reads it at two points a quarter cycle apart, so the highlight
     * box grows and shrinks on X and Y out of step.
     */
    public static final int[] wobbleOffsets;
    /**
     * Pads the picture number to two digits, e.g. menuPicture 7 gives "/k07.hex" and 12 gives
     * "/k12.hex".
     */
    public static final String backgroundName = new StringBuffer().append("/k").append(Device.menuPicture < 10 ? "0" : "").append(Device.menuPicture).append(".hex").toString();
    /**
     * The role of each slot depends on the screen. On the picture screen, slot 1 holds a newly
     * loaded picture until paint moves it into slot 0.
     */
    public Sprite[] layers = new Sprite[2];
    public Sprite[] arrowSprites = new Sprite[2];
    public Sprite backdrop;
    public Sprite titleImage;
    public Sprite logoImage;
    public Sprite normalFont;
    public Sprite disabledFont;
    public String[] items;
    public int[] itemOffsets;
    /**
     * labels, enabled and labelWidths are parallel arrays indexed by menu row. The reset screen
     * reuses labels for its two soft-key captions.
     */
    private String[] labels;
    private boolean[] enabled;
    private int[] labelWidths;
    public String loadingText;
    public String subtitle;
    public int menuTop;
    public int headerY;
    public int headerTargetY;
    public int logoTargetY;
    public int logoY;
    /**
     * Extra fixed-point spacing added before each menu row. A large value pushes the rows off the
     * bottom, and zero packs them at their resting layout.
     */
    public int menuOffset;
    /**
     * Fixed-point vertical shift of the whole menu, adjusted in phase 2 to keep the selected row
     * inside the list area.
     */
    public int scrollOffset;
    /**
     * On the help screen, how far the text can scroll in fixed-point units; zero means it fits and
     * scrolling is off.
     */
    public int contentHeight;
    public int introLogoY;
    public int cheatIndex;
    public boolean flashPending;
    public int slideX;
    /**
     * Current fixed-point vertical position of the help text. It eases toward targetOffset, which
     * stays between -contentHeight and 0.
     */
    public int listOffset;
    public int targetOffset;
    /**
     * Fixed-point step of the help text's slide-out. It grows by 33 each frame, so the slide
     * accelerates.
     */
    public int slideSpeed;
    public boolean upHeld;
    public boolean downHeld;
    public static boolean pausing;
    /**
     * Shared by all instances: paint for screens 2 and 3 draws nothing while pausing is set and
     * this time has not been reached.
     */
    public static long pauseUntilMillis;
    public int nextScreen;
    public int screenState;
    public String leftSoftLabel;
    public String rightSoftLabel;
    public boolean blinkOn;
    public int pictureIndex;
    /**
     * In the main menu and help screens: 0 is sliding in, 2 is idle and accepting moves, 1 is
     * sliding out, and 3 (menu only) means the exit animation finished.
     */
    public int phase;
    public int frameCounter;
    public int selectedIndex;
    public static boolean firstEntry;
    /**
     * Pixel rows of the selected menu item, taken from the previous paint. The start value of 1000
     * keeps the highlight off-screen until the first frame has placed the rows.
     */
    public int selectedTop;
    public int selectedBottom;
    
    public MenuScreen(final int screen) {
        this.nextScreen = 0;
        this.selectedIndex = 0;
        this.pictureIndex = 0;
        this.scrollOffset = 0;
        this.selectedTop = 1000;
        this.introLogoY = MenuScreen.defaultLogoY;
        this.cheatIndex = 0;
        this.flashPending = false;
        this.slideX = 0;
        this.listOffset = 0;
        this.targetOffset = 0;
        // Start speed of 32 fixed-point units, one pixel per frame, for the help text slide-out.
        this.slideSpeed = 32;
        this.upHeld = false;
        this.downHeld = false;
        this.blinkOn = false;
        this.frameCounter = 0;
        // Must run last, because setScreen reads introLogoY, layers and the other fields set
        // above.
        this.setScreen(screen);
    }
    
    /**
     * The bottom of the list area, menuMargin above the bottom of the visible area. Phase 2
     * scrolls so the selected row's bottom stays above it.
     */
    public final int listBottom() {
        return this.contentTop() + this.visibleHeight() - MenuScreen.menuMargin;
    }
    
    /**
     * Shift binds looser than +, so the whole sum is converted to fixed-point: a Y just below the
     * screen, where the title slides out to.
     */
    public final int hiddenBottom() {
        return MenuScreen.screenHeight + MenuScreen.titleMargin << 5;
    }
    
    public final int hiddenTop() {
        // The whole negative sum is shifted, placing the logo fully above the screen. logoImage
        // must be loaded first.
        return 0 - this.logoImage.height - MenuScreen.titleMargin << 5;
    }
    
    public final int titleTargetY() {
        // Whole-pixel Y at which the title image rests, titleBottomMargin above the screen bottom.
        return MenuScreen.screenHeight - this.titleImage.height - MenuScreen.titleBottomMargin;
    }
    
    public final int visibleHeight() {
        // The band between the logo and the title, with contentGap left clear at each end. paint
        // clips the menu rows and highlight to it.
        return this.titleTargetY() - this.contentTop() - MenuScreen.contentGap;
    }
    
    public final int contentTop() {
        // Requires logoImage to be loaded; screen 1 loads only titleImage, so these layout helpers
        // are not used there.
        return MenuScreen.logoTopGap + this.logoImage.height + MenuScreen.contentGap;
    }
    
    public final int listTop() {
        return this.contentTop() + MenuScreen.menuMargin;
    }
    
    public final void setScreen(final int screen) {
        this.screenState = screen;
        this.scrollOffset = 0;
        this.loadingText = TextRenderer.getText(9);
        this.subtitle = TextRenderer.getText(10);
        // Each case loads only what its screen draws. Sprites from an earlier screen, such as
        // layers on the menu, are kept when already loaded.
        switch (screen) {
            case 1: {
                this.titleImage = Sprite.load("/k50.hex");
                // Falls back to a second image when the first load yields no image data.
                if (this.titleImage.image == null) {
                    this.titleImage = Sprite.load("/k14.hex");
                    break;
                }
                break;
            }
            case 3: {
                this.phase = 0;
                // The null checks keep the backgrounds loaded by an earlier visit or the intro
                // instead of loading them again.
                if (this.layers[0] == null) {
                    this.layers[0] = Sprite.load(MenuScreen.backgroundName, 80);
                }
                if (this.layers[1] == null) {
                    this.layers[1] = this.loadBackground();
                }
                this.selectedIndex = MenuScreen.lastChosen;
                this.labels = new String[5];
                this.labelWidths = new int[this.labels.length];
                this.enabled = new boolean[this.labels.length];
                this.normalFont = TextRenderer.font;
                this.disabledFont = Sprite.load("/k13.hex", 512);
                this.logoImage = Sprite.load("/k16.hex");
                this.titleImage = Sprite.load("/k14.hex");
                for (int i = 0; i < this.labels.length; ++i) {
                    this.labels[i] = TextRenderer.getText(i);
                    // The return value of drawString with a null Graphics serves as the text width
                    // here, used later to centre each label.
                    this.labelWidths[i] = TextRenderer.drawString(null, this.labels[i], 0, 0);
                    this.enabled[i] = true;
                }
                // With savedLevel below 2, rows 0 and 2 are drawn in disabledFont, and FIRE on
                // them is ignored.
                if (TextRenderer.savedLevel < 2) {
                    this.enabled[2] = false;
                    this.enabled[0] = false;
                }
                // Total menu height including both margins. For example, 5 rows with lineHeight
                // 12, lineGap 4 and menuMargin 6 give 5*16 - 4 + 12 = 88, and with visibleHeight
                // 120 the menu is centred 16 pixels below listTop.
                final int menuHeight = this.labels.length * (MenuScreen.lineHeight + MenuScreen.lineGap) - MenuScreen.lineGap + MenuScreen.menuMargin + MenuScreen.menuMargin;
                if (menuHeight < this.visibleHeight()) {
                    this.menuTop = this.listTop() + (this.visibleHeight() - menuHeight) / 2;
                }
                else {
                    this.menuTop = this.listTop();
                }
                // The menu starts pushed down by the distance from its top to below the screen, so
                // phase 0 eases it up into place.
                this.menuOffset = MenuScreen.screenHeight - this.menuTop + MenuScreen.menuSlide << 5;
                this.logoTargetY = MenuScreen.logoTopGap << 5;
                this.headerTargetY = this.titleTargetY() << 5;
                // firstEntry is set only by the intro screen. After the intro, the logo stays
                // where the intro left it. On later visits, logo and title slide in from
                // off-screen, and the logo target sits one pixel (32 units) lower.
                if (MenuScreen.firstEntry) {
                    this.logoY = this.introLogoY;
                    this.headerY = this.titleTargetY() << 5;
                }
                else {
                    this.logoY = this.hiddenTop();
                    this.headerY = this.hiddenBottom();
                    this.logoTargetY += 32;
                }
                MenuScreen.firstEntry = false;
                break;
            }
            case 2: {
                MenuScreen.firstEntry = true;
                this.logoImage = Sprite.load("/k16.hex");
                this.titleImage = Sprite.load("/k14.hex");
                this.backdrop = Sprite.load("/k12.hex");
                this.layers[0] = Sprite.load(MenuScreen.backgroundName, 64);
                // Logo and title both start at the bottom edge and ease upward to their targets in
                // paint.
                this.headerY = MenuScreen.screenHeight << 5;
                this.headerTargetY = this.titleTargetY() << 5;
                // A zero config gap keeps the defaultLogoY set in the constructor. Otherwise the
                // logo rests logoTitleGap above the title's resting position.
                if (MenuScreen.logoTitleGap != 0) {
                    this.introLogoY = this.headerTargetY - MenuScreen.logoTitleGap - (this.logoImage.height << 5);
                }
                this.logoY = MenuScreen.screenHeight << 5;
                this.logoTargetY = this.introLogoY;
                break;
            }
            case 7: {
                this.phase = 0;
                this.arrowSprites[0] = Sprite.load("/k15.hex");
                this.arrowSprites[1] = Sprite.load("/k15.hex", 1024);
                this.layers[1] = this.loadBackground();
                this.items = TextRenderer.wrap(TextRenderer.getText(19), 168);
                this.itemOffsets = new int[this.items.length];
                for (int i = 0; i < this.items.length; ++i) {
                    this.itemOffsets[i] = (MenuScreen.screenWidth - TextRenderer.drawString(null, this.items[i], 0, 0)) / 2;
                }
                // The whole difference is shifted: wrapped text height minus the area between the
                // two helpMargins, in fixed-point. A negative result means the text fits.
                this.contentHeight = this.items.length * MenuScreen.rowHeight - MenuScreen.helpLineGap - (MenuScreen.screenHeight - MenuScreen.helpMargin - MenuScreen.helpMargin) << 5;
                this.slideX = MenuScreen.screenWidth << 5;
                if (this.contentHeight < 0) {
                    // Half the spare space centres short text vertically, e.g. contentHeight -3520
                    // gives listOffset 1760, 55 pixels down. Zeroing contentHeight then turns off
                    // scrolling and the arrows.
                    this.listOffset = 0 - (this.contentHeight >> 1);
                    this.contentHeight = 0;
                    break;
                }
                this.listOffset = 0;
                break;
            }
            case 6: {
                Device.sleep(200);
                this.pictureIndex = 1;
                this.layers[0] = Sprite.load(1, 64);
                // Clearing slot 1 means paint shows picture 1 without a pending swap.
                this.layers[1] = null;
                this.leftSoftLabel = TextRenderer.getText(12);
                this.rightSoftLabel = TextRenderer.getText(13);
                break;
            }
            case 9: {
                Device.sleep(200);
                this.layers[1] = this.loadBackground();
                this.labels = new String[2];
                this.labels[0] = TextRenderer.getText(15);
                this.labels[1] = TextRenderer.getText(16);
                this.items = TextRenderer.wrap(TextRenderer.getText(17), 168);
                this.itemOffsets = new int[this.items.length];
                for (int i = 0; i < this.items.length; ++i) {
                    // The subtraction is done before the shift, so each line is centred: (176 -
                    // width) / 2.
                    this.itemOffsets[i] = MenuScreen.screenWidth - TextRenderer.drawString(null, this.items[i], 0, 0) >> 1;
                }
                break;
            }
        }
    }
    
    public final Sprite loadBackground() {
        return Sprite.load(MenuScreen.backgroundName, 320);
    }
    
    public final void handleKey(final int code, final int action) {
        switch (this.screenState) {
            case 2: {
                if (action == Canvas.FIRE) {
                    this.nextScreen = 3;
                    break;
                }
                break;
            }
            case 3: {
                if (!MenuScreen.cheatMatched) {
                    // A key that breaks the sequence resets the match to its start. After the last
                    // key matches, the next paint flashes the screen white once.
                    if (MenuScreen.cheatCode[this.cheatIndex] == code) {
                        if (++this.cheatIndex == MenuScreen.cheatCode.length) {
                            MenuScreen.cheatMatched = true;
                            this.flashPending = true;
                        }
                    }
                    else {
                        this.cheatIndex = 0;
                    }
                }
                switch (action) {
                    case Canvas.UP: {
                        // Moves are taken only while the menu slides in (0) or rests (2), not
                        // during or after the exit slide.
                        if (this.phase != 2 && this.phase != 0) {
                            break;
                        }
                        // Clamped, with no wraparound at either end.
                        this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
                        break;
                    }
                    case Canvas.DOWN: {
                        if (this.phase != 2 && this.phase != 0) {
                            break;
                        }
                        this.selectedIndex = Math.min(this.selectedIndex + 1, this.labels.length - 1);
                        break;
                    }
                    case Canvas.FIRE: {
                        if (!this.enabled[this.selectedIndex]) {
                            break;
                        }
                        this.phase = 1;
                        // Phase 1 grows menuOffset by a quarter of itself, which would stay at
                        // zero, so a resting menu gets one pixel to start from.
                        if (this.menuOffset == 0) {
                            this.menuOffset = 32;
                        }
                        // The logo and title slide off-screen at the same time as the menu rows
                        // fall away.
                        this.logoTargetY = this.hiddenTop();
                        this.headerTargetY = this.hiddenBottom();
                        break;
                    }
                }
                break;
            }
            case 6: {
                if (this.isOkKey(code, action)) {
                    this.nextScreen = 3;
                    break;
                }
                boolean changed = false;
                if (action == Canvas.LEFT) {
                    changed = true;
                    --this.pictureIndex;
                    // Picture indexes cycle from 1 to savedLevel - 1. For example, with savedLevel
                    // 4, LEFT from 1 wraps to 3 and RIGHT or code -7 from 3 wraps to 1.
                    if (this.pictureIndex < 1) {
                        this.pictureIndex = TextRenderer.savedLevel - 1;
                    }
                }
                if (this.isBackKey(code, action)) {
                    changed = true;
                    ++this.pictureIndex;
                    if (this.pictureIndex >= TextRenderer.savedLevel) {
                        this.pictureIndex = 1;
                    }
                }
                if (changed) {
                    // Only loaded into slot 1 here; paint moves it into slot 0 on the next frame.
                    this.layers[1] = Sprite.load(this.pictureIndex, 64);
                    break;
                }
                break;
            }
            case 7: {
                switch (action) {
                    case Canvas.UP: {
                        // Only the held state is recorded here. paint moves targetOffset one row
                        // per frame while a key is down, and onKeyReleased clears the flag.
                        this.upHeld = true;
                        break;
                    }
                    case Canvas.DOWN: {
                        this.downHeld = true;
                        break;
                    }
                    case Canvas.FIRE: {
                        // FIRE starts the slide-out only once the text has finished sliding in.
                        if (this.phase == 2) {
                            this.phase = 1;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                if (this.isOkKey(code, action)) {
                    // Sets savedLevel back to 1 and saves it before moving on.
                    this.resetProgress();
                    this.nextScreen = 5;
                }
                if (this.isBackKey(code, action)) {
                    this.nextScreen = 3;
                    break;
                }
                break;
            }
        }
    }
    
    public final boolean isOkKey(final int code, final int action) {
        // Code -6 or the FIRE action counts, except when the code is -7, so one key cannot count
        // as both OK and back.
        return (code == -6 || action == Canvas.FIRE) && code != -7;
    }
    
    public final boolean isBackKey(final int code, final int action) {
        return code == -7 || action == Canvas.RIGHT;
    }
    
    public final void onKeyReleased(final int code, final int action) {
        switch (this.screenState) {
            case 7: {
                switch (action) {
                    case Canvas.UP: {
                        this.upHeld = false;
                        break;
                    }
                    case Canvas.DOWN: {
                        this.downHeld = false;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Screens 2 and 3 break out of the switch to the shared logo/title animation at the end. Every
     * other screen returns from inside its case.
     */
    public final void paint(final Graphics g) {
        switch (this.screenState) {
            case 1: {
                g.setColor(MenuScreen.backColor);
                g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                this.titleImage.draw(g, 0, (MenuScreen.screenWidth - this.titleImage.width) / 2, (MenuScreen.screenHeight - this.titleImage.height) / 2);
                // The splash draws once, then hands over to screen 2 with a pause of splashTime,
                // during which screen 2's paint draws nothing.
                this.nextScreen = 2;
                MenuScreen.pausing = true;
                MenuScreen.pauseUntilMillis = System.currentTimeMillis() + MenuScreen.splashTime;
                return;
            }
            case 2: {
                if (MenuScreen.pausing && System.currentTimeMillis() < MenuScreen.pauseUntilMillis) {
                    return;
                }
                MenuScreen.pausing = false;
                this.layers[0].draw(g, 0, 0, 0);
                if (this.backdrop.image != null) {
                    this.backdrop.draw(g, 0, 0, 0);
                    break;
                }
                break;
            }
            case 3: {
                if (MenuScreen.pausing && System.currentTimeMillis() < MenuScreen.pauseUntilMillis) {
                    return;
                }
                MenuScreen.pausing = false;
                this.layers[1].draw(g, 0, 0, 0);
                switch (this.phase) {
                    case 0: {
                        if (this.menuOffset >> 5 > 0) {
                            // Eases the rows up by a quarter of the remaining offset each frame.
                            // It stops once less than one pixel remains, so the /4 step never
                            // stalls at zero.
                            this.menuOffset -= this.menuOffset / 4;
                            break;
                        }
                        this.phase = 2;
                        break;
                    }
                    case 1: {
                        // Grows by a quarter each frame, e.g. 32, 40, 50, 62, until the first row
                        // has been pushed past the screen bottom, allowing for the current scroll.
                        if (this.menuOffset >> 5 < MenuScreen.screenHeight - this.menuTop - (this.scrollOffset >> 5) + MenuScreen.menuSlide) {
                            this.menuOffset += this.menuOffset / 4;
                            break;
                        }
                        this.phase = 3;
                        break;
                    }
                    case 2: {
                        if (this.selectedTop < this.listTop()) {
                            // A fifth of the pixel gap, in fixed-point: a selected row 10 pixels
                            // above listTop scrolls down by 320 / 5 = 64 units, 2 pixels, this
                            // frame.
                            this.scrollOffset += (this.listTop() - this.selectedTop << 5) / 5;
                        }
                        if (this.selectedBottom > this.listBottom()) {
                            this.scrollOffset -= (this.selectedBottom - this.listBottom() << 5) / 5;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // Remembered so the menu reopens on this row. A row index of 1 goes to
                        // screen 5 instead of 9 while savedLevel is below 2.
                        MenuScreen.lastChosen = this.selectedIndex;
                        switch (this.selectedIndex) {
                            case 0: {
                                this.nextScreen = 5;
                                break;
                            }
                            case 1: {
                                this.nextScreen = 9;
                                if (TextRenderer.savedLevel < 2) {
                                    this.nextScreen = 5;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                this.nextScreen = 6;
                                break;
                            }
                            case 3: {
                                this.nextScreen = 7;
                                break;
                            }
                            case 4: {
                                Game.quit();
                                break;
                            }
                        }
                        // Uses TextRenderer.font as the previous frame's row loop left it.
                        final int centreY = MenuScreen.screenHeight - TextRenderer.font.height >> 1;
                        TextRenderer.drawString(g, this.loadingText, 10000, centreY - (MenuScreen.lineHeight >> 1));
                        break;
                    }
                }
                // Fixed-point Y of the first row. Each row adds another menuOffset, so row i is i
                // + 1 offsets down and the rows fan apart while sliding.
                int itemY = this.menuOffset + (this.menuTop << 5) + this.scrollOffset;
                g.setClip(0, this.contentTop(), MenuScreen.screenWidth, this.visibleHeight());
                final int wobbleX = MenuScreen.wobbleOffsets[this.frameCounter % MenuScreen.wobbleOffsets.length];
                // Adding a quarter of the table length makes Y lag X by two steps. For example, at
                // frameCounter 0, X is 1 and Y is 2.
                final int wobbleY = MenuScreen.wobbleOffsets[(this.frameCounter + MenuScreen.wobbleOffsets.length / 4) % MenuScreen.wobbleOffsets.length];
                final int clipTop = this.selectedTop - MenuScreen.selectPadding - wobbleY;
                // Skipped while the stored selection is below the screen, such as the start value
                // of 1000 before the first frame. The highlight reveals layer 0 through a clip
                // around the selected row.
                if (clipTop < MenuScreen.screenHeight) {
                    g.clipRect(MenuScreen.edgeMargin - wobbleX, clipTop, MenuScreen.screenWidth - MenuScreen.doubleMargin + wobbleX + wobbleX, MenuScreen.lineHeight + MenuScreen.doublePadding + wobbleY + wobbleY);
                    this.layers[0].draw(g, 0, 0, 0);
                    g.setClip(0, this.contentTop(), MenuScreen.screenWidth, this.visibleHeight());
                }
                for (int i = 0; i < this.labels.length; ++i) {
                    final int rowY = itemY >> 5;
                    if (this.selectedIndex == i) {
                        // Recorded for the next frame's highlight and phase 2 scrolling, so both
                        // lag the drawn rows by one frame.
                        this.selectedTop = rowY;
                        this.selectedBottom = rowY + MenuScreen.lineHeight;
                    }
                    // Leaves TextRenderer.font set to the last row's font. That row is never
                    // disabled in setScreen, so this is normalFont.
                    TextRenderer.font = (this.enabled[i] ? this.normalFont : this.disabledFont);
                    TextRenderer.drawString(g, this.labels[i], (MenuScreen.screenWidth - this.labelWidths[i]) / 2, rowY);
                    itemY += this.menuOffset + (MenuScreen.lineHeight + MenuScreen.lineGap << 5);
                }
                g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                break;
            }
            case 7: {
                this.layers[1].draw(g, 0, 0, 0);
                switch (this.phase) {
                    case 0: {
                        if (this.slideX >> 5 > 0) {
                            // Eases in by a fifth of the remaining slide each frame, until less
                            // than a pixel is left.
                            this.slideX -= this.slideX / 5;
                            break;
                        }
                        this.phase = 2;
                        break;
                    }
                    case 1: {
                        if (this.slideX < MenuScreen.screenWidth << 5) {
                            this.slideX += this.slideSpeed;
                            this.slideSpeed += 33;
                            break;
                        }
                        this.nextScreen = 3;
                        break;
                    }
                    case 2: {
                        if (this.contentHeight > 0) {
                            if (this.listOffset < this.targetOffset) {
                                // Adding 3 before dividing rounds the step up, so a gap of 1 to 3
                                // units still moves 1 and the text reaches targetOffset exactly.
                                this.listOffset += (this.targetOffset - this.listOffset + 3) / 4;
                            }
                            if (this.listOffset > this.targetOffset) {
                                this.listOffset -= (this.listOffset - this.targetOffset + 3) / 4;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                // Clips to the band between the two helpMargins and translates so that lineY 0 is
                // the band's top.
                g.setClip(0, MenuScreen.helpMargin, MenuScreen.screenWidth, MenuScreen.screenHeight - MenuScreen.helpMargin * 2);
                int i = 0;
                int lineY = this.listOffset >> 5;
                final int xOffset = this.slideX >> 5;
                g.translate(0, MenuScreen.helpMargin);
                while (lineY < MenuScreen.screenHeight - MenuScreen.helpMargin - MenuScreen.helpMargin && i < this.items.length) {
                    // Lines entirely above the band are skipped; the loop ends at the first line
                    // starting below it.
                    if (lineY + MenuScreen.helpLineHeight >= 0) {
                        TextRenderer.drawString(g, this.items[i], this.itemOffsets[i] + xOffset, lineY);
                    }
                    lineY += MenuScreen.rowHeight;
                    ++i;
                }
                g.translate(0, -MenuScreen.helpMargin);
                g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                if (this.phase == 2 && this.contentHeight > 0) {
                    if (this.upHeld) {
                        // One row per frame while held, clamped to 0 (text top) and -contentHeight
                        // (text end).
                        this.targetOffset = Math.min(this.targetOffset + MenuScreen.scrollStep, 0);
                    }
                    if (this.downHeld) {
                        this.targetOffset = Math.max(this.targetOffset - MenuScreen.scrollStep, -this.contentHeight);
                    }
                    // The arrows are visible on frameCounter values 4 to 7 of every 8, and each
                    // shows only if there is more text in its direction.
                    if ((this.frameCounter & 0x7) > 3) {
                        if (this.targetOffset >> 5 < 0) {
                            this.arrowSprites[0].draw(g, 0, (MenuScreen.screenWidth - this.arrowSprites[0].width) / 2, 3);
                        }
                        if (this.targetOffset > -this.contentHeight) {
                            this.arrowSprites[1].draw(g, 0, (MenuScreen.screenWidth - this.arrowSprites[0].width) / 2, MenuScreen.screenHeight - 3 - this.arrowSprites[0].height);
                            return;
                        }
                        return;
                    }
                    return;
                }
                else {
                    return;
                }
            }
            case 6: {
                g.setColor(16777215);
                g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                if (this.layers[1] != null) {
                    // A picture loaded by handleKey becomes current here, and the slot is cleared
                    // so the swap happens once.
                    this.layers[0] = this.layers[1];
                    this.layers[1] = null;
                }
                this.layers[0].draw(g, 0, 0, 0);
                // Captions show on odd frames only. The right caption also needs savedLevel above
                // 2, when more than one picture can be cycled.
                if ((this.frameCounter & 0x1) == 0x1) {
                    TextRenderer.drawString(g, this.leftSoftLabel, 1, MenuScreen.screenHeight - MenuScreen.lineHeight - 1);
                    if (TextRenderer.savedLevel > 2) {
                        TextRenderer.drawString(g, this.rightSoftLabel, MenuScreen.screenWidth - TextRenderer.drawString(null, this.rightSoftLabel, 0, 0) - 1, MenuScreen.screenHeight - MenuScreen.lineHeight - 1);
                        return;
                    }
                    return;
                }
                else {
                    return;
                }
            }
            case 9: {
                this.layers[1].draw(g, 0, 0, 0);
                // Subtraction before the shift: the block of wrapped lines is centred vertically.
                int lineY = MenuScreen.screenHeight - MenuScreen.rowHeight * this.items.length >> 1;
                for (int k = 0; k < this.items.length; ++k) {
                    TextRenderer.drawString(g, this.items[k], this.itemOffsets[k], lineY);
                    lineY += MenuScreen.rowHeight;
                }
                if (this.blinkOn) {
                    TextRenderer.drawString(g, this.labels[0], 1, MenuScreen.screenHeight - MenuScreen.lineHeight - 1);
                    TextRenderer.drawString(g, this.labels[1], MenuScreen.screenWidth - TextRenderer.drawString(null, this.labels[1], 0, 0) - 1, MenuScreen.screenHeight - MenuScreen.lineHeight - 1);
                }
                // Toggled every paint, so the captions blink on alternate frames.
                this.blinkOn = !this.blinkOn;
                return;
            }
            default: {
                return;
            }
        }
        // Only screens 2 and 3 reach here. Each frame closes a fifth of the remaining fixed-point
        // gap, e.g. from 6656 to 640 moves by -1203.
        this.logoY += (this.logoTargetY - this.logoY) / 5;
        this.headerY += (this.headerTargetY - this.headerY) / 5;
        this.logoImage.draw(g, 0, (MenuScreen.screenWidth - this.logoImage.width) / 2, this.logoY >> 5);
        this.titleImage.draw(g, 0, (MenuScreen.screenWidth - this.titleImage.width) / 2, this.headerY >> 5);
        // The intro ends when both images match their targets to the pixel. Screen 3 then waits
        // fadeTime before it draws.
        if (this.screenState == 2 && (this.logoY >> 5) == (this.logoTargetY >> 5) && (this.headerY >> 5) == (this.headerTargetY >> 5)) {
            this.nextScreen = 3;
            MenuScreen.pausing = true;
            MenuScreen.pauseUntilMillis = System.currentTimeMillis() + MenuScreen.fadeTime;
        }
        // Drawn after everything else, so the white fill covers the whole frame once when the key
        // sequence is completed.
        if (this.flashPending) {
            this.flashPending = false;
            g.setColor(16777215);
            g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        }
    }
    
    public final void resetProgress() {
        TextRenderer.savedLevel = 1;
        TextRenderer.saveProgress();
    }
    
    public final int getNextScreen() {
        return this.nextScreen;
    }
    
    static {
        // Symmetric about zero, so the highlight box grows by up to two pixels and then shrinks by
        // the same.
        wobbleOffsets = new int[] { 1, 2, 2, 1, -1, -2, -2, -1 };
        cheatCode = new int[] { Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR };
        MenuScreen.lastChosen = 0;
        MenuScreen.cheatMatched = false;
        MenuScreen.firstEntry = false;
        MenuScreen.pausing = false;
        MenuScreen.pauseUntilMillis = 0L;
    }
}
