/*
 * Runs the game's menu screens. Screen records, rows, column layouts and strings come from the
 * menu.bin table held in menuData; this class lays them out, paints them and acts on key bits, and
 * it keeps the lineup, player stats, unlocks and options in a record store. The constructor reads
 * the saved record. loadAssets then loads images and widgets and opens screen 0. paint takes the
 * pressed-key bits, repaints through drawRows while drawPending is positive, and sends key presses
 * through applyRowAction and handleKey, which may call openScreen. openScreen resets selection and
 * scroll state, runs the onScreenEnter hook, word-wraps any long text and precomputes row
 * positions, all in static fields that every method shares.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ManagerScreen {
    private static Image bgImage;
    private static Image glowImage;
    private static Image spotlightImage;
    /**
     * Contents of menu.bin. The code also writes into screen records: byte 4 holds the return
     * screen, byte 5 the last selected row, and byte 18 the text index of the first header item.
     */
    private static byte[] menuData;
    private static byte[] textBuffer;
    private static byte[] numBuffer;
    private static char[] charBuffer;
    /**
     * Scratch array shared per screen and cleared by openScreen. For option rows (kinds 4 and 9),
     * entry r is the chosen option of row r. For the 38/39 card rows, entries 0 and 1 are the
     * selected column. For wrapped text, entry n is the length of line n, with bit 16 set when
     * that line ends in a newline.
     */
    private static int[] lineLengths;
    private static int currentScreen;
    /**
     * Horizontal offset subtracted from every item x in drawRows; openScreen sets it to 0.
     */
    private static int scrollX;
    private static int rowOffset;
    /**
     * Set from bit 0 of the layout flags. When true, the selection wraps around at both ends of
     * the row list; when false, it stops at the first and last row.
     */
    private static boolean scrollDown;
    private static boolean dirty;
    /**
     * Coin toss state for item types 51 and 52. slideOffset is the coin's height above its rest
     * line, slideSpeed its vertical speed per frame, spinTimer the frames left to spin after
     * landing, and tossResult the side it stopped on (0 or 1).
     */
    private static int slideOffset;
    private static int slideSpeed;
    private static int tossResult = 0;
    private static int spinTimer = 0;
    private static boolean slideDone = false;
    private static boolean transitionDone = false;
    /**
     * When set, the next openScreen keeps the target screen's stored return screen instead of
     * recording the caller as its return screen. openScreen clears it again.
     */
    private static boolean refreshNeeded;
    /**
     * Length-prefixed names of the six lineup slots, 17 bytes each, filled by resetState from
     * table 14 and read by drawTitle up to their 0 byte.
     */
    private static byte[][] slotNames;
    /**
     * Six length-prefixed subtitles from table 17, drawn by drawOverlay for types 8..13.
     */
    private static byte[][] overlayTexts;
    public static byte[][] teamNames;
    public static byte[][] halfTitles;
    private static int ownTeam;
    public static int selectedTeam;
    private static MatchCanvas game;
    private static Font[] fonts;
    private static int[] fontHeights;
    private static int returnScreen;
    /**
     * First row of the focus column that is drawn. paint moves it so the selected row stays inside
     * the column height.
     */
    private static int topRow;
    private static int selectedRow;
    private static int rowScroll;
    /**
     * Set to 1 when content does not fit its column; drawRows then shows warnIcon in the bottom
     * bar.
     */
    private static int overflowed;
    private static int nextScreen;
    private static int rowCount;
    /**
     * Offset in menuData of the current screen's selectable rows. Each row has 4 bytes: text
     * index, kind, parameter, and a type/command byte used by both drawItem and handleKey.
     */
    private static int rowTable;
    private static int focusColumn;
    /**
     * Offset of the focus column's 18-byte layout block; its byte 13 gives the row font and byte
     * 17 the column height.
     */
    private static int rowBase;
    /**
     * Top y of each selectable row, relative to the column, with rowYs[rowCount] holding the total
     * height. The array has 100 entries, so a screen can have at most 99 rows.
     */
    private static short[] rowYs;
    private static int columnCount;
    /**
     * Offset of the current screen's first 4-byte header item (text index, kind, parameter, type),
     * 18 bytes into its screen record.
     */
    private static int headerOffset;
    private static Image warnIcon;
    private static Image[] headerImages;
    private static Image[] badgeImages;
    private static Image[] badgeFrames;
    private static Graphics[] badgeGraphics;
    /**
     * Per-badge frame table read from bdgs.bin, 6 bytes per frame: clip width, clip height, two
     * sheet offsets and two position offsets.
     */
    private static byte[][] badgeFrameData;
    private static byte[] badgeFrame;
    /**
     * For wrapped text, listStart is the first line shown and listCount is the number of lines.
     */
    private static int listStart;
    private static int listCount;
    /**
     * Repaint counter. paint does a full repaint while the counter is positive, and each drawRows
     * call decrements it. Setting it to 1 from a key handler gives one full repaint on the next
     * frame. When drawItem sets it to 2 during a full pass, an animation keeps repainting every
     * frame.
     */
    public static int drawPending;
    private static int transitionTimer;
    /**
     * Fourteen match counters, read in pairs by item types 46..50: the left side at the even index
     * and the right side at the odd one. resetState clears them. Entries 8 and 9 are percentages
     * computed from entries 10 and 11 when screen 15 opens.
     */
    public static int[] matchStats;
    /**
     * Profile figures shown by item types 41..45: 0 is the beaten percentage, 1 the current win
     * streak, 2 the best streak, 3 the owned count and 4 the unlocked count. Only entries 1 and 2
     * are saved; the others are recomputed when screen 14 opens.
     */
    private static int[] statValues;
    private static int soundOption;
    public static int foulsOption;
    public static int shotsInBoxOption;
    /**
     * Tile frame for each team item when it is unlocked, indexed by item number; locked items use
     * frame 2.
     */
    private static byte[] teamTileFrames = {12, 0, 7, 12, 5, 7, 3, 10, 7, 6, 12, 3, 9, 5, 4, 11, 4, 3, 13, 14, 8, 1};
    public static byte[] teamRatings = {-56, -61, -66, -71, -76, -81, -86, -88, -91, -91, -98, -101, -104, -105, -106, -108, -110,
            -112, -126, 125, 125, 125};
    public static byte[] plrStats;
    /**
     * Bit sets over item or player numbers, saved with the record. unlockedMask marks team items
     * that can be chosen, beatenMask items already won against, and ownedMask player numbers shown
     * by name and card.
     */
    private static int unlockedMask = 0;
    private static int beatenMask = 0;
    private static int ownedMask = 0;
    private static ProgressBar meterWidget;
    private static ImageWidget trackSprite;
    private static ImageWidget sliderSprite;
    private static ImageWidget selectSprite;
    private static ImageWidget highlightSprite;
    private static ImageWidget starSprite;
    private static ClippedSprite upperIndicator;
    private static ClippedSprite lowerIndicator;
    private static ClippedSprite arrowIndicator;
    private static ClippedSprite panelIndicator;
    private static ClippedSprite frameIndicator;
    private static AnimatedSprite playerCards;
    private static AnimatedSprite tileButton;
    private static AnimatedSprite coinSprite;
    private static boolean soundOn;
    private static boolean detailShown;
    private static boolean awaitingFirstSlot;
    private static boolean selectedUnlocked;
    /**
     * Progress of a lineup/reserve exchange: 0 means nothing chosen, 1 a lineup slot chosen, and 2
     * a reserve chosen with the confirmation box showing.
     */
    private static int pendingSteps;
    private static int fromSlot;
    private static int toSlot;
    /**
     * Word reveal state for item type 53. revealLine is the line being revealed, revealedWords how
     * many words of it beyond the first are shown (-1 for none), and lastRevealTime the
     * millisecond time of the last step.
     */
    private static int revealedWords;
    private static int revealLine;
    private static int lastRevealTime;
    /**
     * Font index of the column drawRows is painting, read by drawItem type 53 to space its lines.
     */
    private static int currentFontIndex;

    /**
     * Fonts are proportional: small plain, medium bold and large bold.
     */
    public ManagerScreen(MatchCanvas game) {
        // The fields are static, so each new instance replaces the shared arrays. statValues must
        // exist before loadRecords fills entries 1 and 2.
        this.fonts = new Font[3];
        this.fontHeights = new int[3];
        matchStats = new int[14];
        this.statValues = new int[5];
        this.slotNames = new byte[6][17];
        this.overlayTexts = new byte[6][16];
        this.halfTitles = new byte[2][16];
        this.teamNames = new byte[2][6];
        this.game = game;
        this.ownTeam = 22;
        this.selectedUnlocked = false;
        this.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        // Heights are cached because layout and scrolling code divides by them on every frame.
        for (int i = 0; i < 3; ++i) {
            this.fontHeights[i] = this.fonts[i].getHeight();
        }

        System.gc();
        // These are defaults for the streaks and the sound option; loadRecords overwrites them
        // when a saved record exists.
        this.statValues[1] = 0;
        this.statValues[2] = 0;
        this.soundOption = 1;
        loadRecords();
        // These bits are set after loading, so team items 19, 20 and 21 are unlocked even on a
        // saved profile that lacks them.
        unlockedMask |= 1 << 21;
        unlockedMask |= 1 << 20;
        unlockedMask |= 1 << 19;

        // Likewise, players 0..10 are always marked owned after loading.
        for (int i = 0; i < 11; i++) {
            ownedMask |= 1 << i;
        }

    }

    /**
     * Nearest-neighbour resize, returned as a new RGB image. Row and column maps are built with an
     * error accumulator over max(old, new) + 1 steps. Each output row then copies its mapped
     * pixels, or copies the previous output row when both map to the same source row.
     */
    public static Image scaleImage(Image image, int newWidth, int newHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] rowMap = new int[newHeight];
        int[] colMap = new int[newWidth];
        int source = 0;
        int target = 0;
        int sourceAcc = 0;
        int targetAcc = 0;
        // Example: for height 2 and newHeight 4, steps is 4 and the five passes write rowMap = {0,
        // 0, 1, 1}. For height 4 and newHeight 2 they write {1, 3}, keeping the last source row
        // mapped before target advances.
        int steps = height > newHeight ? height : newHeight;

        for (int step = 0; step <= steps; ++step) {
            rowMap[target] = source;
            sourceAcc += height;
            targetAcc += newHeight;
            if (sourceAcc > steps) {
                sourceAcc -= steps;
                ++source;
            }

            if (targetAcc > steps) {
                targetAcc -= steps;
                ++target;
            }
        }

        source = 0;
        target = 0;
        sourceAcc = 0;
        targetAcc = 0;
        // Columns are mapped the same way, using the width instead of the height.
        steps = width > newWidth ? width : newWidth;

        for (int step = 0; step <= steps; ++step) {
            colMap[target] = (short) source;
            sourceAcc += width;
            targetAcc += newWidth;
            if (sourceAcc > steps) {
                sourceAcc -= steps;
                ++source;
            }

            if (targetAcc > steps) {
                targetAcc -= steps;
                ++target;
            }
        }

        int[] scaled = new int[newWidth * newHeight];
        int out = 0;
        int sourceRow = -width;
        int lastRow = -1;

        for (int y = 0; y < newHeight; ++y) {
            // rowMap is never decreasing, so equal neighbours mean the previous output row can be
            // copied instead of sampled again.
            if (lastRow == rowMap[y]) {
                // same source row as before: repeat the previous output row
                System.arraycopy(scaled, out - newWidth, scaled, out, newWidth);
            } else {
                int col = 0;
                // sourceRow follows rowMap by adding whole source rows, based on how far the
                // mapped row moved since the last distinct one (from row -1, one row before 0).
                sourceRow += (rowMap[y] - lastRow) * width;

                for (int x = 0; x < newWidth; ++x) {
                    scaled[out + col] = pixels[sourceRow + colMap[x]];
                    ++col;
                }
            }

            lastRow = rowMap[y];
            out += newWidth;
        }

        // true keeps the alpha channel that getRGB returned.
        return Image.createRGBImage(scaled, newWidth, newHeight, true);
    }

    /**
     * Loads all menu resources, builds the widgets and opens screen 0. openScreen at the end reads
     * menuData and lineLengths, so everything above must be allocated before it runs, and this
     * must finish before the first paint.
     */
    public static void loadAssets() {
        System.gc();

        try {
            menuData = MatchCanvas.readResource("/menu.bin", 9256);
            plrStats = MatchCanvas.readResource("/plrstats.bin", 100);

            // plrStats holds 5 bytes per player for 20 players. The first byte of each record goes
            // into MatchCanvas.playerRoles, which is indexed by player number.
            for (int i = 0; i < 20; ++i) {
                // MatchCanvas.playerRoles must therefore hold at least 20 entries.
                MatchCanvas.playerRoles[i] = plrStats[i * 5];
            }

            meterWidget = new ProgressBar();
            highlightSprite = new ImageWidget();
            sliderSprite = new ImageWidget();
            trackSprite = new ImageWidget();
            selectSprite = new ImageWidget();
            starSprite = new ImageWidget();
            frameIndicator = new ClippedSprite();
            panelIndicator = new ClippedSprite();
            arrowIndicator = new ClippedSprite();
            upperIndicator = new ClippedSprite();
            lowerIndicator = new ClippedSprite();
            coinSprite = new AnimatedSprite();
            tileButton = new AnimatedSprite();
            playerCards = new AnimatedSprite();
            // Card frames are indexed by player number when drawItem paints the lineup and reserve
            // grids.
            playerCards.loadFrames("/squad.png", "/squad.bin", 80, 28, 42, 0, 0, 0, -1);
            playerCards.setFilled(true);
            System.gc();
            meterWidget.setup(100, 10, 70, 34, 16769792, 14979605, 0);
            highlightSprite.loadImage("/mghl.png", 39, 54, 0, 0, -1);
            arrowIndicator.loadWithOffset("/sbr.png", 13, 13, 0, 0, 0, -1);
            trackSprite.loadImage("/sb.png", 9, 12, 0, 0, -1);
            sliderSprite.loadImage("/sbb.png", 11, 27, 0, 0, -1);
            selectSprite.loadImage("/fgh.png", 37, 21, 0, 0, -1);
            starSprite.loadImage("/tk.png", 19, 14, 0, 0, -1);
            frameIndicator.loadWithOffset("/p_ins.png", 8, 4, 0, 0, 0, -1);
            panelIndicator.loadWithOffset("/pup.png", 8, 4, 0, 0, 0, -1);
            upperIndicator.loadWithOffset("/sg.png", 5, 13, 0, 0, 0, -1);
            lowerIndicator.loadWithOffset("/sy.png", 5, 13, 0, 0, 0, -1);
            tileButton.loadFrames("/tf.png", "/tf.bin", 60, 33, 28, 0, 0, 0, -1);
            coinSprite.loadFrames("/ct.png", "/ct.bin", 48, 28, 42, 0, 0, 0, -1);
            // This overrides the default per-frame size of 4 for the coin.
            coinSprite.frameSize = 6;
            // These buffers size the layouts: 100 rows or wrapped lines, 128 characters per
            // measured or drawn string, and 32 bytes of formatted number text.
            rowYs = new short[100];
            lineLengths = new int[100];
            headerImages = new Image[2];
            charBuffer = new char[128];
            textBuffer = new byte[32];
            numBuffer = new byte[16];
            bgImage = Image.createImage("/bg.png");
            // The background is rescaled only when the screen size differs from the image.
            if (Midlet.screenWidth != bgImage.getWidth() || Midlet.screenHeight != bgImage.getHeight()) {
                bgImage = scaleImage(bgImage, Midlet.screenWidth, Midlet.screenHeight);
            }

            warnIcon = Image.createImage("/mys.png");
            headerImages[0] = Image.createImage("/hd.png");
            glowImage = Image.createImage("/fge.png");
            spotlightImage = Image.createImage("/spe.png");
            System.gc();
            // Badge arrays are sized for one badge, so kind 11 items must use parameter 0.
            badgeImages = new Image[1];
            badgeFrames = new Image[1];
            badgeGraphics = new Graphics[1];
            badgeFrameData = new byte[1][];
            badgeFrame = new byte[1];

            // This loop runs once and starts the only badge's frame counter at 0.
            for (int i = 0; i >= 0; --i) {
                badgeFrame[0] = 0;
            }

            badgeImages[0] = Image.createImage("/bdgs.png");
            // A mutable 48 × 48 image. paint renders a full pass into it, and drawRows later draws
            // it under the animated badge.
            badgeFrames[0] = Image.createImage(48, 48);
            badgeGraphics[0] = badgeFrames[0].getGraphics();
            // 96 bytes give 16 frames of 6 bytes, matching the 16 values the frame counter in
            // drawRows cycles through.
            badgeFrameData[0] = MatchCanvas.readResource("/bdgs.bin", 96);
            MatchCanvas.roleIcon.color = 0;
            // Opening screen 0 from 0 records screen 0 as its own return screen.
            openScreen(0, 0);
            // If any step above fails, loading stops there without a report, and the resources
            // after that step stay unloaded.
            System.gc();
        } catch (Exception e) {
        }

    }

    /**
     * Drops the menu resources so the heap can reclaim them. Each widget's release() is called
     * before its field is nulled. After this, paint and openScreen need loadAssets to run again.
     */
    public static void releaseAssets() {
        menuData = null;
        plrStats = null;
        bgImage = null;
        warnIcon = null;
        headerImages[0] = null;
        headerImages[1] = null;
        headerImages = null;
        rowYs = null;
        lineLengths = null;
        charBuffer = null;
        textBuffer = null;
        numBuffer = null;
        glowImage = null;
        spotlightImage = null;
        upperIndicator.release();
        lowerIndicator.release();
        meterWidget.release();
        playerCards.release();
        highlightSprite.release();
        tileButton.release();
        arrowIndicator.release();
        sliderSprite.release();
        trackSprite.release();
        selectSprite.release();
        starSprite.release();
        coinSprite.release();
        frameIndicator.release();
        panelIndicator.release();
        upperIndicator = null;
        lowerIndicator = null;
        meterWidget = null;
        playerCards = null;
        highlightSprite = null;
        tileButton = null;
        arrowIndicator = null;
        sliderSprite = null;
        trackSprite = null;
        selectSprite = null;
        starSprite = null;
        coinSprite = null;
        frameIndicator = null;
        panelIndicator = null;
        System.gc();

        // This loop runs once, for the single badge slot.
        for (int i = 0; i <= 0; ++i) {
            badgeImages[0] = null;
            badgeFrames[0] = null;
            badgeGraphics[0] = null;
        }

        badgeImages = null;
        badgeFrames = null;
        badgeGraphics = null;
        badgeFrameData = null;
        badgeFrame = null;
        System.gc();
    }

    /**
     * Draws the subtitle for types 8 and up, from overlayTexts[type - 8], so type must lie in
     * 8..13. Types 11 and 12 first draw a coloured rounded card with the hand image.
     */
    public static void drawOverlay(Graphics g, int type) {
        // Type 11 draws a red card (0xFF0000) and type 12 a yellow one (0xFFFF00). The subtitle
        // then sits 45 px lower, below the card.
        int y = Midlet.screenHeight / 2 - (MatchCanvas.fontData[273] + 2);
        if (type == 11 || type == 12) {
            if (type == 11) {
                g.setColor(16711680);
            } else {
                g.setColor(16776960);
            }

            // The clip is reset so that a clip left by earlier drawing does not cut the card.
            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            y += 45;
            g.fillRoundRect((Midlet.screenWidth >> 1) - 22 + 10, (Midlet.screenHeight >> 1) - 30 - 15 - 18, 45, 60, 10, 10);
            g.drawImage(MatchCanvas.refHandImage, (Midlet.screenWidth >> 1) - 22, (Midlet.screenHeight >> 1) - 30 + 30 - 15, 20);
        }

        // overlayTexts entries store their length in byte 0, so the text starts at index 1.
        MatchCanvas.drawText(g, overlayTexts[type - 8], 1, overlayTexts[type - 8][0] & 255, Midlet.screenWidth >> 1, y, 17);
    }

    // Copies a length-prefixed string into out, storing the length in out[0].
    private static void readEntry(int table, int index, byte[] out) {
        // out needs room for length + 1 bytes, and only the low 8 bits of the length fit in
        // out[0]. For example, a 5-character name fills out[1..5] and sets out[0] to 5.
        int offset = findSubEntry(table, index);
        int length = menuData[offset] & 255 | (menuData[offset + 1] & 255) << 8;
        System.arraycopy(menuData, offset + 2, out, 1, length);
        out[0] = (byte) length;
    }

    // Little-endian 32-bit value from menu.bin.
    private static int readInt(int offset) {
        return menuData[offset] & 255 | (menuData[offset + 1] & 255) << 8 | (menuData[offset + 2] & 255) << 16 | (menuData[offset + 3] & 255) << 24;
    }

    // Finds the table of the given type in the menu.bin directory and returns the offset of its entry.
    private static int findEntry(int index, int type) {
        // The directory starts with the table count, followed by one 8-byte pair per table: its
        // type and its offset. A table starts with its entry count, followed by one 4-byte offset
        // per entry. In this code, type 0 tables hold length-prefixed strings, type 1 lists of
        // string offsets, type 2 screen records and type 4 column layouts.
        int tableCount = readInt(0);
        int i = 0;
        int position = 4;

        int table;
        while (true) {
            if (i >= tableCount) {
                table = -1;
                break;
            }

            if (readInt(position) == type) {
                table = readInt(position + 4);
                break;
            }

            ++i;
            position += 8;
        }

        // An index at or past the table's entry count returns -1 instead of an offset.
        if (index < readInt(table)) {
            return readInt(table + (index << 2) + 4);
        }

        return -1;
    }

    /**
     * Looks up entry index in the list table (type 1) and returns the offset of its subIndex-th
     * string, or -1 when subIndex is past the end of the list.
     */
    private static int findSubEntry(int index, int subIndex) {
        int list = findEntry(index, 1);
        if (subIndex < readInt(list)) {
            return readInt(list + (subIndex << 2) + 4);
        }

        return -1;
    }

    /**
     * Number of strings in list index. Callers use it as the number of options of a row or the
     * number of tiles in a team row.
     */
    private static int getListCount(int index) {
        return readInt(findEntry(index, 1));
    }

    // Returns the text item of kind 1 as its row index in the high half and its column layout offset in the low half.
    private static int findWrappedText(int screenEntry) {
        int result = -1;
        int row = 0;

        for (int column = 0; column < 4; ++column) {
            int rows = menuData[screenEntry + 6 + column] & 255;

            for (int i = 0; i < rows; ++row) {
                if ((menuData[headerOffset + (row << 2) + 1] & 255) == 1) {
                    result = findEntry(menuData[screenEntry + 2] & 255, 4) + 8 + column * 18 | row << 16;
                }

                ++i;
            }
        }

        return result;
    }

    /**
     * Switches to screen and remembers fromScreen as its return screen unless refreshNeeded is
     * set. It then resets selection and scroll, reads the screen and layout record fields, runs
     * the entry hook, wraps any kind 1 text into lineLengths, and fills rowYs for the focus
     * column.
     */
    public static void openScreen(int screen, int fromScreen) {
        int entry = findEntry(fromScreen, 2);
        // Stored into the screen being left, before selectedRow is reset below.
        menuData[entry + 5] = (byte) selectedRow;
        entry = findEntry(screen, 2);
        // Back navigation sets refreshNeeded, so returning to a screen keeps the return screen it
        // was first opened from instead of pointing back at the child. For example, going 0 → 2 →
        // 3 and then back from 3 leaves screen 2 still returning to 0.
        if (!refreshNeeded) {
            menuData[entry + 4] = (byte) fromScreen;
        }

        // returnScreen is the screen that the back command and soft keys return to.
        returnScreen = menuData[entry + 4];
        currentScreen = screen;
        selectedRow = 0;
        listStart = 0;
        topRow = 0;
        rowScroll = 0;
        scrollX = 0;
        rowOffset = 0;
        entry = findEntry(screen, 2);
        // Screen record layout: byte 0 is the number of 4-byte header items starting at byte 18,
        // byte 1 the number of selectable rows stored after them, byte 2 the layout index, byte 3
        // the focus column, bytes 6..9 the header items per column, and bytes 10 and 14 the two
        // soft-key actions.
        columnCount = menuData[entry] & 255;
        headerOffset = entry + 18;
        rowCount = menuData[entry + 1] & 255;
        rowTable = entry + 18 + (columnCount << 2);
        focusColumn = menuData[entry + 3] & 255;
        // Layout record layout: the column count at offset 0, a flag byte at 4, the scroll step at
        // 5 and the scroll column at 6, then one 18-byte block per column from offset 8.
        int layout = findEntry(menuData[entry + 2] & 255, 4) + 8;
        scrollDown = true;
        if ((menuData[layout - 4] & 1) != 0) {
            scrollDown = false;
        }

        rowBase = layout + focusColumn * 18;
        drawPending = 1;

        // Option choices and line lengths left by the previous screen are cleared before
        // onScreenEnter seeds this screen's values.
        for (int i = 0; i < 100; ++i) {
            lineLengths[i] = 0;
        }

        onScreenEnter(screen, 2);
        overflowed = 0;
        listCount = 0;
        int wrapped;
        // Only one wrapped text per screen is laid out: the last kind 1 item that findWrappedText
        // finds.
        if ((wrapped = findWrappedText(findEntry(currentScreen, 2))) >= 0) {
            int row = wrapped >> 16;
            int layoutEntry = wrapped & 0xffff;
            Font font = fonts[menuData[layoutEntry + 13]];
            int text = findEntry(menuData[headerOffset + (row << 2)] & 255, 0);
            int maxWidth = menuData[layoutEntry + 16] & 255;
            // Two pixels of the column width are kept free, so wrapped lines never touch its edge.
            maxWidth -= 2;
            int length = menuData[text] & 255 | (menuData[text + 1] & 255) << 8;
            text += 2;
            int lineStart = 0;
            int breakAt = -1;
            int lines = 0;
            boolean wrap = false;

            // word-wrap the text into lineLengths; bit 16 marks a line ending in '\n'
            for (int pos = 0; pos < length; ++pos) {
                char ch = (char) (menuData[text + pos] & 255);
                if (pos == length - 1 || ch == ' ' || ch == '\n') {
                    int width = font.charsWidth(charBuffer, 0, pos - lineStart);
                    if (pos == length - 1) {
                        if (width >= maxWidth) {
                            wrap = true;
                        }
                    } else if (width < maxWidth) {
                        breakAt = pos;
                    } else {
                        wrap = true;
                    }
                }

                if (ch == '\n') {
                    wrap = true;
                }

                charBuffer[pos - lineStart] = ch;
                if (wrap) {
                    // If no space fit on this line, pos backs up until the characters through pos
                    // fit, and the line is broken there in the middle of a word.
                    if (breakAt == -1) {
                        while (font.charsWidth(charBuffer, 0, pos - lineStart + 1) >= maxWidth) {
                            --pos;
                        }

                        breakAt = pos;
                    }

                    lineLengths[lines] = breakAt - lineStart + 1;
                    if (ch == '\n') {
                        lineLengths[lines] |= 65536;
                    }

                    // Setting pos to the break makes the loop continue with the first character of
                    // the next line, which charBuffer then holds from index 0.
                    lineStart = breakAt + 1;
                    pos = breakAt;
                    ++lines;
                    breakAt = -1;
                    wrap = false;
                }
            }

            // Characters after the last break form the final line, without the newline flag.
            if (length - lineStart > 0) {
                lineLengths[lines] = length - lineStart;
                ++lines;
            }

            listCount = lines;
            // If the lines need more height than the column holds, the screen is marked as
            // overflowing. For a 66-pixel column and a 10-pixel font, 6 lines fit.
            int visibleLines = (menuData[layoutEntry + 17] & 255) / (fontHeights[menuData[layoutEntry + 13]] + 1);
            if (listCount > visibleLines) {
                overflowed = 1;
            }
        }

        int y = 0;
        // Row heights use the focus column's font. Each row takes the font height plus 4, and kind
        // 4 rows take one more font height for the option line drawn under the label. For a
        // 12-pixel font, rows of kinds 0, 4 and 0 start at 0, 16 and 44.
        byte fontIndex = menuData[rowBase + 13];

        for (int row = 0; row < rowCount; ++row) {
            measureText(fonts[fontIndex], findEntry(menuData[rowTable + (row << 2)] & 255, 0));
            rowYs[row] = (short) y;
            if ((menuData[rowTable + (row << 2) + 1] & 255) == 4) {
                y += fontHeights[fontIndex];
            }

            y += fontHeights[fontIndex] + 4;
        }

        // Rows taller than the column height plus 1 mark the screen as overflowing.
        if (y > (menuData[rowBase + 17] & 255) + 1) {
            overflowed = 1;
        }

        // This end entry lets paint measure the selected row's bottom through rowYs[selectedRow +
        // 1], even for the last row.
        rowYs[rowCount] = (short) y;
        refreshNeeded = false;
    }

    /**
     * Draws length bytes from data as text, stopping early at a 0 byte; nothing is drawn for an
     * empty string. It fills the shared charBuffer, so length must stay at or below 128.
     */
    private static void drawText(Graphics g, byte[] data, int offset, int length, int x, int y, int anchor) {
        int count = 0;

        while (count < length) {
            if (data[offset] == 0) {
                length = count;
                break;
            }

            charBuffer[count] = (char) (data[offset] & 255);
            ++count;
            ++offset;
        }

        if (length > 0) {
            String text = new String(charBuffer, 0, length);
            try {
                // Each char holds one raw byte (0..255). getBytes() encodes them again with the
                // platform default encoding, and the result is decoded as UTF-8, so multi-byte
                // UTF-8 text in menu.bin displays correctly when the default encoding turns each
                // such char back into its byte.
                text = new String(text.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // On an encoding failure, a fixed marker string is drawn in place of the text.
                text = "CNERR";
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            g.drawString(text, x, y, anchor);
        }
    }

    private static void drawEntryText(Graphics g, int index, int x, int y, int anchor) {
        // index is a string number in the type 0 table; drawEntryLine takes a direct offset
        // instead.
        drawEntryLine(g, findEntry(index, 0), x, y, anchor);
    }

    private static void drawEntryLine(Graphics g, int offset, int x, int y, int anchor) {
        int length = menuData[offset] & 255 | (menuData[offset + 1] & 255) << 8;
        drawText(g, menuData, offset + 2, length, x, y, anchor);
    }

    /**
     * Returns the pixel width of a length-prefixed menu.bin string, cut at its first 0 byte. As a
     * side effect, it leaves the characters in charBuffer.
     */
    private static int measureText(Font font, int offset) {
        int length = menuData[offset] & 255 | (menuData[offset + 1] & 255) << 8;
        int position = offset + 2;
        int count = 0;

        while (count < length) {
            if (menuData[position] == 0) {
                length = count;
                break;
            }

            charBuffer[count] = (char) (menuData[position] & 255);
            ++count;
            ++position;
        }

        return font.charsWidth(charBuffer, 0, length);
    }

    /**
     * Draws a filled triangle one column at a time, each column 2 px shorter and 1 px lower than
     * the last, so height 7 gives columns of 7, 5, 3 and 1. With step -1 each column moves left
     * and the tip points left; with step 1 it points right.
     */
    private static void drawArrow(Graphics g, int x, int y, int height, int step) {
        while (height > 0) {
            g.drawRect(x, y, 1, height);
            x += step;
            ++y;
            height -= 2;
        }

    }

    /**
     * Paints the current screen. A full pass clears the screen and draws the background, every
     * header item and every row not taken by drawItem. A non-full pass skips everything except
     * kind 11 items, the bottom bar and the soft-key labels; paint runs one each frame, which
     * animates the badges. animate lets drawItem advance its animations, so only one of paint's
     * two full passes moves them.
     */
    private static void drawRows(Graphics g, boolean full, boolean animate) {
        --drawPending;
        int screenEntry = findEntry(currentScreen, 2);
        g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        g.setColor(0);
        if (full) {
            g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            // The background is drawn 20 px down, anchored at its top-left (Graphics.TOP |
            // Graphics.LEFT = 20).
            g.drawImage(bgImage, 0, 20, 20);
        }

        int column = findEntry(menuData[screenEntry + 2] & 255, 4);
        int columns = readInt(column);
        column += 8;
        byte scrollColumn = menuData[column - 2];
        int item = headerOffset;

        for (int c = 0; c < columns; ++c) {
            // Column block: bytes 0..3 hold the background colour (negative for none), 4..7 the
            // text colour, 8..11 the selected-row colour, 12 the anchor, 13 the font index, 14 and
            // 15 the left and top, 16 the width and 17 the height.
            int anchor = menuData[column + 12] & 255;
            int fontIndex;
            currentFontIndex = fontIndex = menuData[column + 13] & 255;
            int clipX = menuData[column + 14] & 255;
            int clipY = menuData[column + 15] & 255;
            int clipW = Midlet.screenWidth;
            int clipH = Midlet.screenHeight;
            // The clip runs from the column's corner with screen-size width and height, not the
            // column's own size, so items can draw past the column's right and bottom edges.
            g.setClip(clipX, clipY, clipW, clipH);
            int background;
            if ((background = readInt(column)) >= 0 && full) {
                g.setColor(background);
                g.fillRect(clipX, clipY, clipW, clipH);
            }

            g.setColor(readInt(column + 4));
            g.setFont(fonts[fontIndex]);
            int left = clipX;
            int x;
            // Anchor 17 is HCENTER | TOP and 24 is RIGHT | TOP. Other anchors keep the left edge
            // and shift it by half the width beyond 176 px, which centres a 176-pixel layout; on a
            // 240-pixel screen the shift is 32 px.
            if (anchor == 17) {
                x = left + (clipW >> 1);
            } else if (anchor == 24) {
                x = left + clipW;
            } else {
                x = clipX += (Midlet.screenWidth - 176) / 2;
            }

            int y = clipY + 1;
            int rows = menuData[screenEntry + 6 + c] & 255;
            int itemX = x - scrollX;

            for (int r = 0; r < rows; ++r) {
                if (y > clipH) {
                    overflowed = 1;
                }

                // Items of the scroll column before rowScroll are skipped, which scrolls that
                // column. item still advances past them below, so later columns stay aligned.
                if (c != scrollColumn || r >= rowScroll) {
                    int kind = menuData[item + 1] & 255;
                    int param = menuData[item + 2] & 255;
                    int text = findEntry(menuData[item] & 255, 0);
                    int handled;
                    // A nonzero result from drawItem means it drew the item itself, so the default
                    // drawing below is skipped.
                    if (full) {
                        handled = drawItem(g, currentScreen, menuData[item + 3] & 255, text, itemX, y, false, animate);
                        if (kind == 11) {
                            handled = 1;
                        }
                    } else if (kind == 11) {
                        handled = 0;
                    } else {
                        handled = 1;
                    }

                    if (kind == 1) {
                        if (handled == 0) {
                            for (int line = 0; line < listStart; ++line) {
                                text += lineLengths[line] & '\uffff';
                            }

                            int visible = clipH / (fontHeights[fontIndex] + 1);

                            for (int line = listStart; line < listCount && visible != 0; ++line) {
                                int lineLength;
                                // A line ending in a newline has bit 16 set, and its length is cut
                                // by one so the newline is not drawn. For a stored value of
                                // 0x10005, 4 characters are drawn and the text pointer still
                                // advances by 5.
                                if (((lineLength = lineLengths[line]) & 65536) != 0) {
                                    lineLength = (lineLength & '\uffff') - 1;
                                }

                                // text holds the string's 2-byte length-prefix offset plus the
                                // lengths of the lines already passed, so text + 2 is the first
                                // character of the current line.
                                drawText(g, menuData, text + 2, lineLength, Midlet.screenWidth / 2, y, 17);
                                text += lineLengths[line] & '\uffff';
                                y += fontHeights[fontIndex] + 1;
                                --visible;
                            }
                        }
                    } else if (kind == 2) {
                        if (handled == 0) {
                            // Header image 0 is repeated across the screen, with one tile more
                            // than fits so the partial tile at the right edge is covered. For a
                            // 176-pixel screen and a 50-pixel image, 4 tiles are drawn.
                            if (param == 0) {
                                int width = headerImages[param].getWidth();
                                int tiles = Midlet.screenWidth / (width > 0 ? width : 1);
                                ++tiles;
                                g.setClip(0, 1, Midlet.screenWidth, headerImages[param].getHeight() + 1);
                                itemX = 0;

                                for (r = 0; r < tiles; ++r) {
                                    g.drawImage(headerImages[param], 0 + r * width, y, anchor);
                                }
                            } else {
                                g.drawImage(headerImages[param], itemX, y, anchor);
                            }
                        }
                    } else if (kind == 11) {
                        if (handled == 0) {
                            --itemX;
                            --y;
                            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                            // The 48 × 48 snapshot is drawn first, anchored at its bottom centre
                            // (33 = HCENTER | BOTTOM), and one frame of the badge sheet is drawn
                            // over it.
                            g.drawImage(badgeFrames[param], itemX, y, 33);
                            // The counter runs 1..15 and then 0, so each badge uses 16 frames of 6
                            // bytes. It advances once per non-full pass, which paint runs every
                            // frame.
                            if ((badgeFrame[param]++ & 15) >= 15) {
                                badgeFrame[param] = 0;
                            }

                            int frame = badgeFrame[param] * 6;
                            // Frame bytes 4 and 5 move the frame up and left, bytes 0 and 1 size
                            // the clip, and bytes 2 and 3 place the frame within the sheet.
                            itemX -= badgeFrameData[param][frame + 4] & 255;
                            y -= badgeFrameData[param][frame + 5] & 255;
                            g.setClip(itemX, y, badgeFrameData[param][frame] & 255, badgeFrameData[param][frame + 1] & 255);
                            g.drawImage(badgeImages[param], itemX - (badgeFrameData[param][frame + 2] & 255), y - (badgeFrameData[param][frame + 3] & 255),
                                    20);
                        }
                    } else {
                        if (handled == 0) {
                            g.setColor(readInt(column + 4));
                            if (Midlet.screenWidth >= 240 && Midlet.screenHeight >= 319) {
                                if (itemX == 140) {
                                    drawEntryLine(g, text, Midlet.screenWidth >> 1, y, anchor);
                                } else {
                                    drawEntryLine(g, text, itemX, y, anchor);
                                }
                            } else {
                                drawEntryLine(g, text, itemX, y, anchor);
                            }
                        }

                        // Each text item advances y by its font height plus 1. Header images and
                        // badges leave y unchanged.
                        y += fontHeights[fontIndex] + 1;
                    }
                }

                item += 4;
            }

            // Selectable rows are drawn after the focus column's header items, starting at topRow,
            // until y passes the bottom of the clip.
            if (c == focusColumn) {
                int entry = rowTable + (topRow << 2);

                for (int row = topRow; row < rowCount; ++row) {
                    int kind = menuData[entry + 1] & 255;
                    int text = menuData[entry] & 255;
                    int param = menuData[entry + 2] & 255;
                    int colorOffset;
                    // The selected row is drawn with the layout colour at bytes 8..11, and other
                    // rows with the colour at bytes 4..7.
                    if (row == selectedRow) {
                        g.setColor(14483456);
                        colorOffset = 8;
                    } else {
                        colorOffset = 4;
                    }

                    // For kind 9, text becomes the offset of the list's first string. Kinds 9 and
                    // 10 get no label below, so only kind 4 rows show both a label and an option.
                    if (kind == 9) {
                        text = findSubEntry(param, 0);
                    }

                    int handled;
                    if (full) {
                        handled = drawItem(g, currentScreen, menuData[entry + 3] & 255, text, itemX, y, row == selectedRow, animate);
                        if (kind == 11) {
                            handled = 1;
                        }
                    } else if (kind == 11) {
                        handled = 0;
                    } else {
                        handled = 1;
                    }

                    if (handled == 0 && kind != 9 && kind != 10) {
                        g.setColor(0);
                        // A black copy drawn 1 px right and down gives the label a shadow.
                        drawEntryText(g, text, itemX + 1, y + 1, anchor);
                        g.setColor(readInt(column + colorOffset));
                        drawEntryText(g, text, itemX, y, anchor);
                    }

                    // The chosen option, lineLengths[row], picks a string from list param. It is
                    // centred at itemX, with arrows on both sides placed half the option width
                    // plus about one "x" width apart. Kind 4 draws it one line below its label.
                    if (handled == 0 && (kind == 4 || kind == 9)) {
                        if (kind == 4) {
                            y += fontHeights[fontIndex];
                        }

                        g.setColor(readInt(column + colorOffset));
                        int option = findSubEntry(param, lineLengths[row]);
                        int optionWidth = measureText(fonts[fontIndex], option) + fonts[fontIndex].stringWidth("x");
                        drawEntryLine(g, option, itemX, y + 1, 17);
                        g.setGrayScale(255);
                        drawArrow(g, itemX - ((optionWidth >> 1) + 2), y + (fontHeights[fontIndex] - 7) / 2, 7, -1);
                        drawArrow(g, itemX + ((optionWidth >> 1) + 1), y + (fontHeights[fontIndex] - 7) / 2, 7, 1);
                    }

                    // drawItem may have changed the clip, so it is restored before the next row.
                    g.setClip(clipX, clipY, clipW, clipH);
                    if ((y += fontHeights[fontIndex] + 4) > clipY + clipH) {
                        break;
                    }

                    entry += 4;
                }
            }

            column += 18;
        }

        g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        g.setColor(0);
        // A black 16-pixel band at the bottom holds the soft-key labels and the overflow icon.
        g.fillRect(0, Midlet.screenHeight - 16, Midlet.screenWidth, 16);
        if (overflowed != 0) {
            g.setColor(0);
            g.fillRect(0, Midlet.screenHeight - 16, Midlet.screenWidth, 16);
            // The clip limits warnIcon to the 9 centre pixels of its width.
            g.setClip((Midlet.screenWidth - 9) / 2, 0, 9, Midlet.screenHeight);
            g.drawImage(warnIcon, Midlet.screenWidth / 2, Midlet.screenHeight, 33);
            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        }

        g.setColor(255, 255, 255);
        g.setFont(fonts[0]);

        // soft key labels
        for (int key = 0; key < 2; ++key) {
            byte label;
            // A negative label byte means the key has no label. The left label is anchored BOTTOM
            // | LEFT (36) and the right one BOTTOM | RIGHT (40), each 1 px in from the corner.
            if ((label = menuData[screenEntry + 10 + (key << 2)]) >= 0) {
                if (key == 0) {
                    drawEntryText(g, label, 1, Midlet.screenHeight - 1, 36);
                } else {
                    drawEntryText(g, label, Midlet.screenWidth - 1, Midlet.screenHeight - 1, 40);
                }
            }
        }
    }

    /**
     * Runs the 4-byte action record (label, action, parameter, command) at offset, in the form
     * stored for the soft keys. A negative action does nothing. Action 8 takes the selected row's
     * record instead, so the key acts on the focused row.
     */
    private static void applyRowAction(int screen, int offset) {
        byte action;
        if ((action = menuData[offset + 1]) >= 0) {
            if (action == 8) {
                offset = rowTable + (selectedRow << 2);
                action = menuData[offset + 1];
            }

            int command = menuData[offset + 3] & 255;
            // Action 3 moves to another screen. nextScreen is read first; handleKey then runs the
            // command and may rewrite nextScreen (commands 5, 15 and 16 do). The leave hook of the
            // old screen runs next, and finally openScreen switches screens.
            if (action == 3) {
                nextScreen = menuData[offset + 2];
                handleKey(screen, command, 0);
                onScreenEnter(screen, 3);
                openScreen(nextScreen, screen);
                return;
            }

            // Other actions only run the command and request a full repaint.
            handleKey(screen, command, 0);
            drawPending = 1;
        }
    }

    /**
     * Takes the pressed-key bits. Repaints fully while drawPending is positive and always runs the
     * badge pass. It then handles the soft keys, then scrolling or row selection and option
     * changes, and finally the detail toggle of screen 11.
     */
    public static void paint(Graphics g, int keys) {
        MatchCanvas.nextRandom();
        if (drawPending > 0) {
            // The first full pass fills the 48 × 48 badge snapshot without animating; the second
            // draws the screen and advances the animations.
            drawRows(badgeGraphics[0], true, false);
            drawRows(g, true, true);
        }

        drawRows(g, false, false);
        int screenEntry = findEntry(currentScreen, 2);
        // Bits 16 and 64 (mask 80) run the action at byte 10 of the screen record, whose label is
        // drawn on the left. Bit 32 runs the action at byte 14, whose label is drawn on the right.
        if ((keys & 80) != 0) {
            Midlet.tileRowsShown = false;
            applyRowAction(currentScreen, screenEntry + 10);
        }

        if ((keys & 32) != 0) {
            Midlet.tileRowsShown = false;
            applyRowAction(currentScreen, screenEntry + 14);
        }

        // Screens without selectable rows scroll instead: header items move by the layout's step,
        // or wrapped text moves a page at a time.
        if (rowCount == 0) {
            int wrapped;
            if ((wrapped = findWrappedText(screenEntry)) < 0) {
                int maxScroll = 0;
                int column = findEntry(menuData[screenEntry + 2] & 255, 4);
                int columns = readInt(column);
                column += 8;
                byte step = menuData[column - 3];
                byte scrollColumn = menuData[column - 2];

                for (int c = 0; c < columns; ++c) {
                    int fontIndex = menuData[column + 13] & 255;
                    int height = menuData[column + 17] & 255;
                    int rows = menuData[screenEntry + 6 + c] & 255;
                    // For the scroll column, maxScroll is its item count minus the lines that fit.
                    // For example, 12 items in a 66-pixel column with a 10-pixel font give 12 - 66
                    // / 11 = 6, and a negative result becomes 0.
                    if (c == scrollColumn && (maxScroll = rows - height / (fontHeights[fontIndex] + 1)) < 0) {
                        maxScroll = 0;
                    }

                    column += 18;
                }

                if ((keys & 4) != 0) {
                    rowScroll -= step;
                    drawPending = 1;
                }

                if ((keys & 8) != 0) {
                    rowScroll += step;
                    drawPending = 1;
                }

                // The clamps run after both keys, so a step past either end stops at 0 or
                // maxScroll.
                if (rowScroll < 0) {
                    rowScroll = 0;
                }

                if (rowScroll > maxScroll) {
                    rowScroll = maxScroll;
                }
            } else {
                int layoutEntry = wrapped & '\uffff';
                // With 10 lines and a page of 4, listStart goes 0, 4, 8 and then stops, since 8 <
                // 10 - 4 is false. Going up from 8 gives 4 and then 0.
                int page = (menuData[layoutEntry + 17] & 255) / (fontHeights[menuData[layoutEntry + 13]] + 1);
                if ((keys & 4) != 0 && listStart > 0) {
                    listStart -= page;
                    drawPending = 1;
                }

                if ((keys & 8) != 0 && listStart < listCount - page) {
                    listStart += page;
                    drawPending = 1;
                }
            }
        } else {
            int entry = rowTable + (selectedRow << 2);
            // Kinds 4 and 9 cycle their option with bits 1 and 2, wrapping at both ends of the
            // list; with 3 options, going down from 0 gives 2. The change is reported to handleKey
            // as source 1 (down) or 4 (up).
            if ((menuData[entry + 1] & 255) == 4 || (menuData[entry + 1] & 255) == 9) {
                int options = getListCount(menuData[entry + 2] & 255);
                int command = menuData[entry + 3] & 255;
                if ((keys & 1) != 0) {
                    --lineLengths[selectedRow];
                    if (lineLengths[selectedRow] < 0) {
                        lineLengths[selectedRow] = options - 1;
                    }

                    handleKey(currentScreen, command, 1);
                    drawPending = 1;
                }

                if ((keys & 2) != 0) {
                    ++lineLengths[selectedRow];
                    if (lineLengths[selectedRow] >= options) {
                        lineLengths[selectedRow] = 0;
                    }

                    handleKey(currentScreen, command, 4);
                    drawPending = 1;
                }
            }

            int wrapUp;
            int wrapDown;
            // With 5 rows and scrollDown set, bit 4 on row 0 selects row 4, and bit 8 on row 4
            // selects row 0. Without it, the selection stays at row 0 or row 4.
            if (scrollDown) {
                wrapUp = rowCount - 1;
                wrapDown = 0;
            } else {
                wrapUp = 0;
                wrapDown = rowCount - 1;
            }

            if ((keys & 12) != 0) {
                if ((keys & 4) != 0) {
                    if (--selectedRow < 0) {
                        selectedRow = wrapUp;
                    }
                } else if (++selectedRow > rowCount - 1) {
                    selectedRow = wrapDown;
                }

                // On large screens topRow follows the selection only while Midlet.tileRowsShown is set.
                // drawItem sets that flag for tile rows.
                if (Midlet.screenWidth >= 240 && Midlet.screenHeight >= 319) {
                    if (Midlet.tileRowsShown) {
                        if (selectedRow < topRow) {
                            topRow = selectedRow;
                        }

                        while (rowYs[selectedRow + 1] - rowYs[topRow] > (menuData[rowBase + 17] & 255) + 1) {
                            ++topRow;
                        }
                    }
                } else {
                    // topRow drops to the selection when the selection moves above it, and rises
                    // until the rows from topRow through the selected one fit within the column
                    // height plus 1. With 14-pixel rows and a 41-pixel column, selecting row 3
                    // gives rowYs[4] - rowYs[0] = 56 > 42, so topRow becomes 1, since 56 - 14 = 42
                    // fits.
                    if (selectedRow < topRow) {
                        topRow = selectedRow;
                    }

                    while (rowYs[selectedRow + 1] - rowYs[topRow] > (menuData[rowBase + 17] & 255) + 1) {
                        ++topRow;
                    }
                }

                drawPending = 1;
            }
        }

        // On screen 11, bits 1 and 2 open or close the player detail box, except while the
        // exchange confirmation is showing.
        if ((keys & 3) != 0 && currentScreen == 11 && pendingSteps != 2) {
            detailShown = !detailShown;
            drawPending = 1;
        }

    }

    /**
     * Loads slot names and subtitles for the current lineup. With fullSetup it also clears the
     * match stats, loads both team names and squads, and moves the match to phase 4. tossResult 1
     * swaps which team is home.
     */
    private static void resetState(boolean fullSetup) {
        int side;
        int homeTeam;
        int awayTeam;
        if (tossResult == 1) {
            side = 1;
            homeTeam = selectedTeam;
            awayTeam = ownTeam;
        } else {
            side = 0;
            homeTeam = ownTeam;
            awayTeam = selectedTeam;
        }

        for (int slot = 0; slot < 6; ++slot) {
            // overlayTexts takes strings 0..5 of table 17, which drawOverlay draws for types
            // 8..13.
            readEntry(17, slot, overlayTexts[slot]);

            // The name bytes are cleared first because drawTitle scans each name up to a 0 byte.
            for (int i = 0; i < 17; ++i) {
                slotNames[slot][i] = 0;
            }

            // Each slot takes the name, role and player number of the player that lineup places
            // in it.
            readEntry(14, MatchCanvas.lineup[slot], slotNames[slot]);
            MatchCanvas.roles[slot] = MatchCanvas.playerRoles[MatchCanvas.lineup[slot]];
            MatchCanvas.playerStates[0][slot][32] = MatchCanvas.lineup[slot];
        }

        if (fullSetup) {
            for (int i = 13; i >= 0; --i) {
                matchStats[i] = 0;
            }

            MatchCanvas.newHalf = true;
            MatchCanvas.tickMs = 12000;
            MatchCanvas.setTeam(side);

            // Bytes 0..4 are set to spaces before readEntry writes the length at byte 0 and the
            // name from byte 1. A name shorter than four characters therefore keeps spaces after
            // it up to byte 4, and a name must fit in the 5 bytes after the length.
            for (int i = 0; i < 5; ++i) {
                teamNames[0][i] = 32;
                teamNames[1][i] = 32;
            }

            readEntry(13, homeTeam, teamNames[0]);
            readEntry(13, awayTeam, teamNames[1]);
            MatchCanvas.buildScoreText();

            for (int i = 0; i < 2; ++i) {
                readEntry(18, i, halfTitles[i]);
            }

            MatchCanvas.returnPhase = 5;
            MatchCanvas.setPhase(4);
        }

        // Both sides' stats are reloaded even without fullSetup, after the slot roles above are
        // set.
        MatchCanvas.loadPlayerStats(0);
        MatchCanvas.loadPlayerStats(1);
        dirty = false;
    }

    /**
     * Comparing with 1 << bit, rather than testing for nonzero, also works for bit 31. Java masks
     * the shift count to 5 bits, so bit 32 would test bit 0.
     */
    private static boolean isBitSet(int mask, int bit) {
        if ((mask & 1 << bit) == 1 << bit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hook that openScreen calls with phase 2 when a screen opens, and applyRowAction calls with
     * phase 3 before leaving one. Each branch sets up the state that the items of that screen
     * read.
     */
    private static void onScreenEnter(int screen, int phase) {
        if (phase == 2) {
            if (screen == 1) {
                // The three option rows of screen 1 start at the current settings.
                lineLengths[0] = soundOption;
                lineLengths[1] = foulsOption;
                lineLengths[2] = shotsInBoxOption;
            }

            if (screen == 6) {
                resetState(true);
            }

            if (screen == 7) {
                resetState(false);
                MatchCanvas.returnReason = 3;
                MatchCanvas.setPhase(4);
            }

            if (screen == 10) {
                // openScreen zeroed these values just before calling the hook, so the values set
                // here are the ones kept.
                returnScreen = 0;
                topRow = 6;
                selectedRow = 9;
            }

            if (screen == 16) {
                // Resets the coin for a new toss; the first animated frame raises it by 17 px.
                slideOffset = 0;
                slideSpeed = 17;
                slideDone = false;
                transitionDone = false;
                tossResult = 0;
            }

            if (screen == 5 || screen == 8 || screen == 9) {
                pendingSteps = 0;
                detailShown = false;
            }

            if (screen == 11) {
                awaitingFirstSlot = true;
            }

            if (screen == 14) {
                // Unlocked and beaten bits are counted over the 22 team items, and owned bits over
                // the 20 players.
                int unlocked = 0;

                for (int bit = 0; bit < 22; ++bit) {
                    if (isBitSet(unlockedMask, bit)) {
                        ++unlocked;
                    }
                }

                statValues[4] = unlocked;
                int beaten = 0;

                for (int bit = 0; bit < 22; ++bit) {
                    if (isBitSet(beatenMask, bit)) {
                        ++beaten;
                    }
                }

                // Fixed-point percent, to avoid dividing before multiplying. For example, 11 of 22
                // beaten: (11 << 16) / 22 = 32768, times 100 then >> 16 gives 50.
                statValues[0] = (beaten << 16) / 22 * 100 >> 16;
                int owned = 0;

                for (int bit = 0; bit < 20; ++bit) {
                    if (isBitSet(ownedMask, bit)) {
                        ++owned;
                    }
                }

                statValues[3] = owned;
            }

            if (screen == 15) {
                int total;
                // The two shares of matchStats[10] and matchStats[11] are stored as percentages that sum
                // to 100. For example, 30 and 10 give 75 and 25. With no total or no play, both
                // are 0.
                if ((total = matchStats[10] + matchStats[11]) > 0 && (MatchCanvas.elapsed > 0 || MatchCanvas.newHalf)) {
                    matchStats[8] = matchStats[10] * 100 / total;
                    matchStats[9] = 100 - matchStats[8];
                } else {
                    matchStats[8] = 0;
                    matchStats[9] = 0;
                }
            }

            if (screen == 18) {
                int goalDiff;
                int outcome;
                // Outcomes by side 0's goal difference: 0 is a win by more than 5, 1 a win by 1 to
                // 5, 2 a scoring draw, 3 a goalless draw, 4 a loss by 1 to 4, and 5 a loss by 5 or
                // more.
                if ((goalDiff = MatchCanvas.teamState[0][4] - MatchCanvas.teamState[1][4]) < 0) {
                    if (goalDiff <= -5) {
                        outcome = 5;
                    } else {
                        outcome = 4;
                    }
                } else if (goalDiff == 0) {
                    if (MatchCanvas.teamState[0][4] == 0) {
                        outcome = 3;
                    } else {
                        outcome = 2;
                    }
                } else if (goalDiff > 5) {
                    outcome = 0;
                } else {
                    outcome = 1;
                }

                returnScreen = 0;
                revealedWords = 0;
                revealLine = 0;
                // Only the low 32 bits of the time are kept. drawItem compares times by
                // subtraction, which stays correct when those bits wrap.
                lastRevealTime = (int) System.currentTimeMillis();
                int entry = findEntry(18, 2);
                // Screen 18's first header item is pointed at one of four strings per outcome,
                // counting from string 65. For example, a 1-3 loss (outcome 4) picks one of
                // strings 81..84.
                menuData[entry + 18] = (byte) (65 + (outcome << 2) + (MatchCanvas.nextRandom() & 3));
            }
        }

        // Leaving screen 1 copies the option rows back into the settings and saves the record.
        if (phase == 3 && screen == 1) {
            soundOption = lineLengths[0];
            foulsOption = lineLengths[1];
            shotsInBoxOption = lineLengths[2];
            saveRecords();
        }

    }

    /**
     * Carries out command for screen. Source 0 is a confirmed row or soft-key action; sources 1
     * and 4 report an option that paint moved down or up. Some commands open screens themselves,
     * and others only set nextScreen for applyRowAction to open.
     */
    private static void handleKey(int screen, int command, int source) {
        boolean swap = false;
        if (source == 0) {
            if (command != 15 && command != 5) {
                if (command == 37) {
                    // Back first closes an open detail box, then undoes one selection step, and
                    // only then returns to the return screen.
                    if (detailShown) {
                        detailShown = false;
                    } else if (pendingSteps > 0) {
                        // Stepping back from the reserves screen while a lineup slot is chosen
                        // reopens screen 12.
                        if (screen == 13 && pendingSteps == 1) {
                            nextScreen = 12;
                            refreshNeeded = true;
                            openScreen(nextScreen, screen);
                        }

                        --pendingSteps;
                    } else {
                        refreshNeeded = true;
                        openScreen(returnScreen, screen);
                        soundOn = false;
                    }

                    // The next slot press then starts a new pick.
                    awaitingFirstSlot = true;
                } else if (command == 13) {
                    // Saves the record before MatchCanvas moves to phase 8.
                    saveRecords();
                    MatchCanvas.setPhase(8);
                } else if (command != 38 && command != 39) {
                    // Commands 27..36 pick two lineup slots over two presses. The first press
                    // stores fromSlot and the second swaps the two lineup entries.
                    if (command >= 27 && command <= 36) {
                        if (awaitingFirstSlot) {
                            awaitingFirstSlot = false;
                            fromSlot = command - 27;
                        } else {
                            toSlot = command - 27;
                            awaitingFirstSlot = true;
                            swap = true;
                        }

                        if (swap) {
                            byte player = MatchCanvas.lineup[fromSlot];
                            MatchCanvas.lineup[fromSlot] = MatchCanvas.lineup[toSlot];
                            MatchCanvas.lineup[toSlot] = player;
                        }
                    } else if (command == 16) {
                        MatchCanvas.clearAssets(true);
                        nextScreen = 0;
                        MatchCanvas.returnReason = 7;
                    } else if (command >= 17 && command <= 26) {
                        // Only an unlocked team opens screen 5, as recorded by drawItem when it
                        // drew the selected tile.
                        if (selectedUnlocked) {
                            openScreen(5, screen);
                        }
                    } else if (command >= 6 && command <= 12) {
                        // Commands 6..12 point screen 3's first header item at one of seven
                        // strings counting from 42; command 8, for example, picks string 44.
                        returnScreen = 2;
                        int entry = findEntry(3, 2);
                        menuData[entry + 18] = (byte) (42 + (command - 6));
                    }
                } else {
                    if (screen == 12) {
                        // On screen 12 the next screen is 13, where drawItem shows the reserve
                        // cards.
                        nextScreen = 13;
                    }

                    // The first confirmation stores the lineup slot from the selected card column:
                    // row 38 gives slots 0..4 and row 39 gives slots 5..9. The second stores the
                    // reserve slot the same way.
                    if (pendingSteps == 0) {
                        fromSlot = command == 38 ? lineLengths[0] : 5 + lineLengths[1];
                    } else if (pendingSteps == 1) {
                        toSlot = command == 38 ? lineLengths[0] : 5 + lineLengths[1];
                        // A reserve player who is not owned is refused. pendingSteps drops back to
                        // 0, and the increment below returns it to 1, so the reserve must be
                        // picked again.
                        if (!isBitSet(ownedMask, MatchCanvas.reserves[toSlot])) {
                            swap = false;
                            --pendingSteps;
                        }
                    }

                    // The third confirmation completes the exchange between lineup and
                    // reserves and returns to screen 12.
                    if (++pendingSteps > 2) {
                        swap = true;
                        pendingSteps = 0;
                        nextScreen = 12;
                    }

                    drawPending = 1;
                    if (swap) {
                        byte player = MatchCanvas.lineup[fromSlot];
                        MatchCanvas.lineup[fromSlot] = MatchCanvas.reserves[toSlot];
                        MatchCanvas.reserves[toSlot] = player;
                    }

                    // The screen is reopened after every step, keeping its return screen.
                    refreshNeeded = true;
                    openScreen(nextScreen, screen);
                }
            } else {
                // Commands 15 and 5 first close screen 11's detail box. Otherwise they aim
                // nextScreen at the return screen and set refreshNeeded, and the caller opens that
                // screen.
                if (screen == 11 && detailShown) {
                    detailShown = false;
                    return;
                }

                nextScreen = returnScreen;
                refreshNeeded = true;
            }
        }

        // The two card rows share one column: moving the choice in row 38 copies it to row 39, and
        // the reverse.
        if (source == 1 || source == 4) {
            if (command == 38) {
                lineLengths[1] = lineLengths[0];
                return;
            }

            if (command == 39) {
                lineLengths[0] = lineLengths[1];
            }
        }

    }

    /**
     * Draws the custom item types and returns 1 when it did, so drawRows skips its plain text.
     * screen is the current screen, text the offset of the item's string, and selected tells
     * whether the item is the selected row. Types 53, 38/39, 27..36, 17..26, 51/52, 41..45 and
     * 46..50 are drawn here; other types return 0.
     */
    private static int drawItem(Graphics g, int screen, int type, int text, int x, int y, boolean selected, boolean animate) {
        boolean allBeaten = true;
        int handled = 0;
        if (type == 53) {
            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            g.setColor(0);
            g.fillRoundRect(x - 4, y - 4, (Midlet.screenWidth - (x - 4 << 1)) / 2 + 2, fontHeights[0] * 3 + 8, 5, 5);
            g.setColor(16777215);
            g.fillRoundRect(x - 2, y - 2, (Midlet.screenWidth - (x - 2 << 1)) / 2, fontHeights[0] * 3 + 4, 5, 5);
            g.setColor(0);
            g.drawImage(spotlightImage, 35, fontHeights[0] * 3 + y + 2, 20);
            g.drawImage(glowImage, 0, Midlet.screenHeight - 66, 20);
            int now;
            // One more word is revealed every 200 ms.
            if ((now = (int) System.currentTimeMillis()) - lastRevealTime > 200) {
                ++revealedWords;
                lastRevealTime = now;
            }

            for (int skip = 0; skip < listStart; ++skip) {
                text += lineLengths[skip] & '\uffff';
            }

            // The number of lines that fit comes from the clip height.
            int visible = g.getClipHeight() / (fontHeights[currentFontIndex] + 1);
            int line = listStart;
            int drawn = 0;

            // reveal the text word by word, keeping at most three lines on screen
            while (line < listCount && visible != 0) {
                int length = lineLengths[line];
                int shown;
                // Before the line end, revealedWords n shows the characters through the (n + 1)-th
                // space. With n = 0 and the line "go team go", the 3 characters "go " are shown.
                if (line == revealLine) {
                    int words = 0;
                    shown = 0;

                    // Characters are shown up to the revealedWords-th space of the current line. At
                    // the line's end, revealedWords becomes -1 and the reveal moves to the next
                    // line.
                    for (int ch = 0; ch < length && words <= revealedWords; ++ch) {
                        ++shown;
                        if (menuData[text + 2 + ch] == 32) {
                            ++words;
                        }

                        if (ch == length - 1) {
                            revealedWords = -1;
                            ++revealLine;
                        }
                    }
                } else if (line < revealLine) {
                    shown = length;
                } else {
                    shown = 0;
                }

                if ((shown & 65536) != 0) {
                    shown = (shown & '\uffff') - 1;
                }

                // Only the line being revealed and up to two lines before it are drawn, so at most
                // three lines show and older ones scroll away.
                if (drawn > revealLine - 3 && drawn <= revealLine) {
                    drawText(g, menuData, text + 2, shown, x, y, 20);
                    y += fontHeights[currentFontIndex] + 1;
                }

                text += lineLengths[line] & '\uffff';
                ++line;
                --visible;
                ++drawn;
            }

            // This keeps a full repaint running every frame while the text is shown.
            drawPending = 2;
            handled = 1;
        }

        if (type == 38 || type == 39) {
            // Card grid of two rows of five cards, 35 px apart, centred as a 170-pixel-wide block;
            // on a 176-pixel screen, left is 3.
            int left = Midlet.screenWidth - 170 >> 1;
            int slot = 0;
            // Only the type 38 row draws the cards, for both grid rows; type 39 draws only its
            // highlight.
            if (type == 38) {
                for (int i = 0; i < 10; ++i) {
                    int cardX;
                    int cardY;
                    if (i < 5) {
                        cardX = left + i * 35;
                        cardY = 65;
                    } else {
                        cardX = left + (i - 5) * 35;
                        cardY = 114;
                    }

                    // Screen 13 shows the reserves and screen 12 the lineup.
                    if (screen == 12 || screen == 13) {
                        byte player;
                        if (screen == 13) {
                            player = MatchCanvas.reserves[i];
                        } else {
                            player = MatchCanvas.lineup[i];
                        }

                        if (isBitSet(ownedMask, player)) {
                            playerCards.setPosition(cardX, cardY);
                            playerCards.frame = player;
                            playerCards.paint(g);
                        } else {
                            g.setColor(4544103);
                            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                            g.fillRect(cardX, cardY, 30, 43);
                        }
                    }
                }
            }

            left -= 4;
            // While the confirmation box is up, the highlight is hidden and slot stays 0.
            if (pendingSteps != 2) {
                if (type == 38 && selected) {
                    highlightSprite.setPosition(left + lineLengths[0] * 35, 61);
                    highlightSprite.paint(g);
                    slot = lineLengths[0];
                } else if (type == 39 && selected) {
                    highlightSprite.setPosition(left + lineLengths[1] * 35, 110);
                    highlightSprite.paint(g);
                    slot = 5 + lineLengths[1];
                }
            }

            int rowHeight = fontHeights[2];
            g.setColor(0);
            g.setFont(fonts[0]);
            // The selected row shows the chosen player's name from table 15 (entry 20 when the
            // player is not owned) and the role icon, in a frame at the top.
            if (selected) {
                g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                drawFrame(g, frameIndicator, 51, 30, 8, 4, 118, 18, 11211059);
                byte player;
                if (screen == 12) {
                    player = MatchCanvas.lineup[slot];
                } else {
                    player = MatchCanvas.reserves[slot];
                }

                g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                g.setColor(16777215);
                if (player != -1 && isBitSet(ownedMask, player)) {
                    drawEntryLine(g, findSubEntry(15, player), 74 + Midlet.screenWidth - 176, 27 + (rowHeight - fontHeights[0] >> 1), 20);
                } else {
                    drawEntryLine(g, findSubEntry(15, 20), 74 + Midlet.screenWidth - 176, 27 + (rowHeight - fontHeights[0] >> 1), 20);
                }

                MatchCanvas.roleIcon.setFilled(true);
                MatchCanvas.roleIcon.column = MatchCanvas.playerRoles[player];
                MatchCanvas.roleIcon.setPosition(150 + Midlet.screenWidth - 176, 31);
                MatchCanvas.roleIcon.paint(g);
            }

            if (pendingSteps == 2) {
                int boxY = Midlet.screenHeight - (fontHeights[0] + 1) * 6 >> 1;
                drawFrame(g, panelIndicator, 10, boxY, 8, 4, Midlet.screenWidth - 20, (fontHeights[0] + 1) * 6, 11211059);
                g.setColor(16777215);
                g.setFont(fonts[0]);
                drawEntryLine(g, findSubEntry(15, MatchCanvas.lineup[fromSlot]), Midlet.screenWidth >> 1, boxY + (fontHeights[0] << 1), 17);
                drawEntryLine(g, findSubEntry(15, MatchCanvas.reserves[toSlot]), Midlet.screenWidth >> 1, boxY + (fontHeights[0] << 2), 17);
                drawEntryLine(g, findSubEntry(19, 0), Midlet.screenWidth >> 1, boxY + fontHeights[0], 17);
                drawEntryLine(g, findSubEntry(19, 1), Midlet.screenWidth >> 1, boxY + fontHeights[0] * 3, 17);
            }

            handled = 1;
        }

        // One row per lineup slot, with slot = type - 27. Slots 0..5 use the upper sprite and
        // colours, and slots 6..9 the lower ones.
        if (type >= 27 && type <= 36) {
            int rowHeight = fontHeights[2];
            g.setColor(0);
            g.setClip(2, y - 1, Midlet.screenWidth - 4, rowHeight + 3);
            g.fillRect(2, y - 1, Midlet.screenWidth - 4, rowHeight + 3);
            ClippedSprite edge;
            int outerColor;
            int innerColor;
            if (type <= 32) {
                edge = upperIndicator;
                outerColor = 15527148;
                innerColor = 10724259;
            } else {
                edge = lowerIndicator;
                outerColor = 16574612;
                innerColor = 15374592;
            }

            // Outer and inner fills come first, then the edge pieces: sprite column 0 at the left
            // end, column 1 repeated every 5 px, and column 2 at the right end.
            g.setColor(outerColor);
            g.fillRect(3, y, Midlet.screenWidth - 6, rowHeight + 1);
            g.setColor(innerColor);
            g.fillRect(4, y + 1, Midlet.screenWidth - 8, rowHeight - 1);
            edge.column = 0;
            edge.setPosition(3, y);
            edge.paint(g);
            edge.column = 1;

            for (int tileX = 3; tileX <= Midlet.screenWidth - 3 - 5 - 2; tileX += 5) {
                edge.setPosition(tileX, y);
                edge.paint(g);
            }

            edge.column = 2;
            edge.setPosition(Midlet.screenWidth - 3 - 5 - 2, y);
            edge.paint(g);
            // Red for the selected row, black otherwise, and yellow for the slot already picked as
            // the first of a swap.
            if (selected) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }

            if (!awaitingFirstSlot && fromSlot == type - 27) {
                g.setColor(16776960);
            }

            g.setFont(fonts[0]);
            g.setClip(x - 14, y - 1, Midlet.screenWidth - 2, rowHeight + 2);
            byte player;
            if ((player = MatchCanvas.lineup[type - 27]) != -1 && isBitSet(ownedMask, player)) {
                drawEntryLine(g, findSubEntry(14, player), x, y + (rowHeight - fontHeights[0] >> 1), 20);
            } else {
                drawEntryLine(g, findSubEntry(14, 20), x, y + (rowHeight - fontHeights[0] >> 1), 20);
            }

            MatchCanvas.roleIcon.setFilled(true);
            MatchCanvas.roleIcon.column = MatchCanvas.playerRoles[player];
            MatchCanvas.roleIcon.setPosition(Midlet.screenWidth - 14 - 6, y + ((rowHeight >> 1) - 8));
            MatchCanvas.roleIcon.paint(g);
            if (selected) {
                // energy is scaled so that 65536 is full; 49152 gives 49152 × 100 >> 16 = 75 %.
                meterWidget.setPercent(MatchCanvas.energy[player] * 100 >> 16);
                g.setClip(Midlet.screenWidth - 14 - 6 - 12, y + (rowHeight >> 1) - 3, 6, 7);
                g.drawImage(warnIcon, Midlet.screenWidth - 14 - 6 - 12, y + (rowHeight >> 1) - 5, 20);
                g.setClip(Midlet.screenWidth - 14 - 6 - 6, y + (rowHeight >> 1) - 3, 6, 7);
                g.drawImage(warnIcon, Midlet.screenWidth - 14 - 6 - 8 - 12, y + (rowHeight >> 1) - 5, 20);
            }

            // The shared top panel is drawn with the last row, or when fewer than two row heights
            // plus 12 px remain above the 16-pixel bottom bar. That way it is painted after the
            // rows drawn before it.
            if (Midlet.screenHeight - 16 - y - 12 < rowHeight << 1 || type - 27 == rowCount - 1) {
                g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                drawFrame(g, frameIndicator, 51, 30, 8, 4, 122, 18, 11211059);
                MatchCanvas.roleIcon.setFilled(false);
                MatchCanvas.roleIcon.column = 4;
                MatchCanvas.roleIcon.setPosition(53, 32);
                MatchCanvas.roleIcon.paint(g);
                meterWidget.paint(g);
                if (pendingSteps == 2) {
                    int boxY = Midlet.screenHeight - (fontHeights[0] + 1) * 6 >> 1;
                    drawFrame(g, panelIndicator, 10, boxY, 8, 4, Midlet.screenWidth - 20, (fontHeights[0] + 1) * 6, 11211059);
                    g.setColor(16777215);
                    g.setFont(fonts[0]);
                    drawEntryLine(g, findSubEntry(19, 0), Midlet.screenWidth >> 1, boxY + (fontHeights[0] + 1), 17);
                    drawEntryLine(g, findSubEntry(15, MatchCanvas.lineup[fromSlot]), Midlet.screenWidth >> 1, boxY + (fontHeights[0] + 1 << 1), 17);
                    drawEntryLine(g, findSubEntry(15, MatchCanvas.reserves[toSlot]), Midlet.screenWidth >> 1, boxY + (fontHeights[0] + 1 << 2), 17);
                    drawEntryLine(g, findSubEntry(19, 1), Midlet.screenWidth >> 1, boxY + (fontHeights[0] + 1) * 3, 17);
                }

                if (detailShown) {
                    int boxY = Midlet.screenHeight - (fontHeights[0] + 1) * 5 >> 1;
                    drawFrame(g, panelIndicator, 10, boxY, 8, 4, Midlet.screenWidth - 20, (fontHeights[0] + 1) * 5, 11211059);
                    g.setColor(16777215);
                    g.setFont(fonts[0]);
                    // The player shown is lineup[selectedRow], the slot whose number equals the
                    // selected row.
                    byte shownPlayer = MatchCanvas.lineup[selectedRow];
                    int count;
                    // The first row (the keeper) shows the save count and the other rows the goal count.
                    if (selectedRow == 0) {
                        count = MatchCanvas.saveCounts[shownPlayer];
                    } else {
                        count = MatchCanvas.goalCounts[shownPlayer];
                    }

                    // Counts are read with the real player number, before a player who is not
                    // owned is replaced by the placeholder name entry 20.
                    int appearances = MatchCanvas.appearanceCounts[shownPlayer];
                    if (!isBitSet(ownedMask, shownPlayer)) {
                        shownPlayer = 20;
                    }

                    drawEntryLine(g, findSubEntry(15, shownPlayer), Midlet.screenWidth >> 1, boxY + (fontHeights[0] + 1), 17);
                    g.drawString(new StringBuffer().append(" ").append(count).toString(), (Midlet.screenWidth >> 1) + 28,
                            boxY + (fontHeights[0] + 1 << 1), 17);
                    g.drawString(new StringBuffer().append(" ").append(appearances).toString(), (Midlet.screenWidth >> 1) + 28,
                            boxY + (fontHeights[0] + 1) * 3, 17);
                    int label;
                    if (selectedRow == 0) {
                        label = 4;
                    } else {
                        label = 2;
                    }

                    drawEntryLine(g, findSubEntry(19, label), Midlet.screenWidth >> 2, boxY + (fontHeights[0] + 1 << 1), 20);
                    drawEntryLine(g, findSubEntry(19, 3), Midlet.screenWidth >> 2, boxY + (fontHeights[0] + 1) * 3, 20);
                }
            }

            handled = 1;
        }

        if (type >= 17 && type <= 26) {
            int markerY = 60;
            int firstType = menuData[rowTable + (topRow << 2) + 3] & 255;
            int tiles = getListCount(menuData[rowTable + (type - 17 << 2) + 2] & 255);
            // Example on a 176 × 208 screen: rows sit (208 - 78) / 4 = 32 px apart, from y 48.
            // With three tiles, gap is (166 - 99) >> 2 = 16, the row is 3 × 33 + 2 × 16 = 131 px
            // wide, and startX is 83 - 65 = 18.
            int rowY = 48 + (type - firstType) * ((Midlet.screenHeight - 48 - 30) / 4);
            int areaWidth = Midlet.screenWidth - 10;
            int gap = areaWidth - 99 >> 2;
            int center = areaWidth >> 1;
            int startX = center - (tiles * 33 + (tiles - 1) * gap >> 1);
            // Rows more than three below topRow are not drawn but still count as handled.
            if (type - firstType > 3) {
                return 1;
            }

            // Only the first visible row draws the scrollbar track, in 12-pixel steps from y 60.
            // On a 208-pixel screen that is 9 pieces at 60..156. The loop still runs for every
            // row, which leaves markerY at 168 for the lower arrow and the slider.
            do {
                if (type == firstType) {
                    trackSprite.setPosition(162 + Midlet.screenWidth - 176, markerY);
                    trackSprite.paint(g);
                }

                markerY += 12;
            } while (markerY < 164 + Midlet.screenHeight - 208);

            if (type == firstType) {
                arrowIndicator.column = 0;
                arrowIndicator.setPosition(160 + Midlet.screenWidth - 176, 47);
                arrowIndicator.paint(g);
                arrowIndicator.column = 1;
                arrowIndicator.setPosition(160 + Midlet.screenWidth - 176, markerY + 3);
                arrowIndicator.paint(g);
            }

            // the label holds the first item number as one or two ASCII digits
            int length = menuData[text] & 255 | (menuData[text + 1] & 255) << 8;
            int itemIndex = menuData[text + 2] - 48;
            if (length > 1) {
                // For the label "19", itemIndex = 1 × 10 + 9 = 19.
                itemIndex = itemIndex * 10 + (menuData[text + 3] - 48);
            }

            if (selected) {
                // On a 208-pixel screen the slider moves (168 - 84) / 9 = 9 px per row from y 60.
                sliderSprite.setPosition(161 + Midlet.screenWidth - 176, (type - 17) * ((markerY - 12 - 60 - 12) / 9) + 60);
                sliderSprite.paint(g);
                drawFrame(g, frameIndicator, 6, 170 + Midlet.screenHeight - 208, 8, 4, 150, fontHeights[0] + 2, 11211059);
                g.setColor(16777215);
                g.setFont(fonts[0]);
                g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                // The info line names the team under the cursor from table 12, or shows entry 23
                // when that team is locked. selectedTeam records the item number either way.
                if (!isBitSet(unlockedMask, itemIndex + lineLengths[type - 17])) {
                    drawEntryLine(g, findSubEntry(12, 23), Midlet.screenWidth >> 1, Midlet.screenHeight - 208 + 170 + (fontHeights[0] >> 1) - 8, 17);
                } else {
                    drawEntryLine(g, findSubEntry(12, itemIndex + lineLengths[type - 17]), Midlet.screenWidth >> 1, 170 + Midlet.screenHeight - 208 + (fontHeights[0] >> 1) - 8, 17);
                }

                selectedTeam = itemIndex + lineLengths[type - 17];
            }

            Midlet.tileRowsShown = true;

            for (int i = 0; i < tiles; ++i) {
                boolean unlocked = isBitSet(unlockedMask, itemIndex);
                allBeaten &= isBitSet(beatenMask, itemIndex);
                tileButton.frame = unlocked ? teamTileFrames[itemIndex] : 2;
                tileButton.setPosition(startX + i * (gap + 33), rowY);
                tileButton.paint(g);
                // selectedUnlocked is only updated while the selected row is drawn; handleKey
                // reads it for commands 17..26.
                if (selected && lineLengths[type - 17] == i) {
                    selectedUnlocked = unlocked;
                    selectSprite.setPosition(startX + i * (gap + 33) - 2, rowY - 2);
                    selectSprite.paint(g);
                }

                if (isBitSet(beatenMask, itemIndex)) {
                    starSprite.setPosition(startX + i * (gap + 33) + 14 + 1, rowY + 14 + 1 - 10);
                    starSprite.paint(g);
                }

                ++itemIndex;
            }

            // When every tile in a row has been beaten, unlockItems runs for the previous row.
            if (allBeaten) {
                unlockItems(type - 17 - 1, text);
            }

            handled = 1;
        }

        if (type == 51 || type == 52) {
            int frame = coinSprite.frame;
            if (!transitionDone && animate) {
                // Bounce: the coin rises by a shrinking speed. Each time it falls back to 30 px,
                // the speed is reversed and scaled by 73/256. The bounce stops once |speed| < 4.
                slideOffset += slideSpeed--;
                if (slideSpeed < 0 && slideOffset <= 30) {
                    slideOffset = 30;
                    if (!slideDone) {
                        // The spin length, 8..23 frames, is drawn once, at the first landing.
                        spinTimer = 8 + (MatchCanvas.nextRandom() & 15);
                    }

                    slideDone = true;
                    if (slideSpeed * slideSpeed < 16) {
                        slideSpeed = 0;
                    } else {
                        // Example: landing with a speed of -20 gives 400 ≥ 16, so the speed
                        // becomes -(-1460 >> 8) = 6 and the coin rises again.
                        slideSpeed = -(slideSpeed * 73 >> 8);
                    }
                }

                if (slideDone) {
                    // After landing, the coin steps backwards through its 8 frames. Once the timer
                    // has run out, it stops at frame 0 or 4: frame 4 gives tossResult 0 and frame
                    // 0 gives 1.
                    if (spinTimer-- < 0 && (frame == 0 || frame == 4)) {
                        transitionDone = true;
                        tossResult = frame > 0 && frame <= 4 ? 0 : 1;
                        transitionTimer = 0;
                    } else {
                        if (--frame < 0) {
                            frame = 7;
                        }

                        coinSprite.frame = frame & 7;
                    }
                } else {
                    int speed;
                    if (slideSpeed >= 0) {
                        speed = slideSpeed;
                    } else {
                        speed = -slideSpeed;
                    }

                    // While the coin is in the air, its frame is |speed| & 7, which changes by one
                    // each tick as the speed changes by one.
                    coinSprite.frame = speed & 7;
                }

                drawPending = 2;
            }

            if (animate) {
                coinSprite.setPosition((Midlet.screenWidth >> 1) - 18, Midlet.screenHeight - 18 - slideOffset);
                coinSprite.paint(g);
            }

            if (transitionDone) {
                drawPending = 2;
                if (animate) {
                    --transitionTimer;
                }

                // For type 51, the first animated pass after the toss ends moves to screen 17 and
                // sets drawPending to 4 for the new screen's repaints. Type 52 instead shows the
                // result text, string tossResult of table 16, in a box.
                if (transitionTimer < 0 && type == 51) {
                    openScreen(17, screen);
                    transitionTimer = 2;
                    drawPending = 4;
                } else {
                    int boxY = Midlet.screenHeight - (fontHeights[0] + 1) * 5 >> 1;
                    drawFrame(g, panelIndicator, 5, boxY, 8, 4, Midlet.screenWidth - 10, fontHeights[0] * 5, 11211059);
                    g.setColor(16777215);
                    g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                    drawEntryLine(g, findSubEntry(16, tossResult), Midlet.screenWidth >> 1, boxY + (fontHeights[0] << 1), 17);
                }
            }

            handled = 1;
        }

        if (type >= 41 && type <= 45) {
            g.setGrayScale(255);
            int stat = type - 41;
            int centerX = Midlet.screenWidth >> 1;
            // Shows statValues[type - 41]. Type 41 appends '%', type 44 appends "/20" after the
            // owned count, and type 45 appends "/22" after the unlocked count.
            int end = formatNumber(statValues[stat], 0, 3, false, false);
            if (type == 41) {
                textBuffer[end] = 37;
                ++end;
            }

            if (type == 44) {
                textBuffer[end++] = 47;
                end = formatNumber(20, end, 3, false, false);
            }

            if (type == 45) {
                textBuffer[end++] = 47;
                end = formatNumber(22, end, 3, false, false);
            }

            drawText(g, textBuffer, 0, end, centerX, y, 17);
            handled = 1;
        }

        if (type >= 46 && type <= 50) {
            g.setGrayScale(255);
            int pair = type - 46 << 1;

            for (int side = 0; side < 2; ++side) {
                int end = formatNumber(matchStats[pair + side], 0, 3, false, false);
                if (type == 50) {
                    textBuffer[end] = 37;
                    ++end;
                }

                // Values sit on both sides of the bar. On a 176-pixel screen, quarter is 39: the
                // left value is right-aligned at 39, the right value starts at 137, and the bar
                // spans 44..132.
                int quarter = (Midlet.screenWidth >> 2) - 5;
                int anchor;
                if (side == 0) {
                    anchor = 24;
                } else {
                    anchor = 20;
                }

                drawText(g, textBuffer, 0, end, quarter + (side << 1) * quarter + (side * 5 << 2), y - 2, anchor);
            }

            g.setColor(8786210);
            g.fillRect((Midlet.screenWidth >> 2) - 1, y - 1, (Midlet.screenWidth >> 1) + 2, fontHeights[1] + 2);
            g.setColor(16777215);
            g.fillRect(Midlet.screenWidth >> 2, y, Midlet.screenWidth >> 1, fontHeights[1]);
            g.setColor(16755217);
            // Equal values, including two zeros, fill half the bar without any division.
            if (matchStats[pair] == matchStats[pair + 1]) {
                int half = Midlet.screenWidth >> 2;
                g.fillRect(Midlet.screenWidth >> 2, y, half, fontHeights[1]);
            } else {
                int share;
                if (pair != 5) {
                    int total = matchStats[pair] + matchStats[pair + 1];
                    // share is the left value's part in 256ths. For 3 against 1, 300 / 4 = 75, (75
                    // << 8) / 100 = 192, and on a 176-pixel screen the bar is 192 × 88 >> 8 = 66
                    // px.
                    share = (matchStats[pair] * 100 / total << 8) / 100;
                } else {
                    share = (matchStats[pair] << 8) / 100;
                }

                int barWidth = share * (Midlet.screenWidth >> 1) >> 8;
                g.fillRect(Midlet.screenWidth >> 2, y, barWidth, fontHeights[1]);
            }

            handled = 1;
        }

        return handled;
    }

    // Writes up to three decimal digits into textBuffer at offset and returns the end offset.
    private static int formatNumber(int value, int offset, int digits, boolean padded, boolean leadingZeros) {
        // A negative value is written with a leading '-'.
        if (value < 0) {
            textBuffer[offset++] = 45;
            value = -value;
        }

        // Only the lowest three decimal digits are written. 42 gives numBuffer {0, 4, 2} and the
        // text "42", and 1234 gives "234".
        for (int i = 0; i < 3; ++i) {
            numBuffer[2 - i] = (byte) (value % 10);
            value /= 10;
        }

        for (int i = 0; i < 3; ++i) {
            // Leading zeros are skipped until the first nonzero digit, but the last digit is
            // always written, so 0 gives "0".
            if (leadingZeros || numBuffer[i] > 0 || i == 2) {
                textBuffer[offset++] = (byte) (numBuffer[i] + 48);
                leadingZeros = true;
            }
        }

        // The 0 terminator is not counted in the returned offset, so a following call can append
        // over it.
        textBuffer[offset] = 0;
        return offset;
    }

    /**
     * Unlocks the team row above a fully beaten row. text is the beaten row's label, whose number
     * N is its first item, and group is the row above, with T tiles. The loop sets bits N - T .. N
     * - 1, each only when that bit number minus 1 is not negative or group is 0. It then marks
     * player 19 - group as owned.
     */
    private static void unlockItems(int group, int text) {
        int tiles = getListCount(menuData[rowTable + (group << 2) + 2] & 255);
        int length = menuData[text] & 255 | (menuData[text + 1] & 255) << 8;
        int itemIndex = menuData[text + 2] - 48;
        if (length > 1) {
            itemIndex = itemIndex * 10 + (menuData[text + 3] - 48);
        }

        for (int i = 0; i < tiles; ++i) {
            // Example: a beaten row starting at item 19, with T = 3, unlocks items 16, 17 and 18.
            if (itemIndex - 1 - tiles >= 0 || group == 0) {
                unlockedMask |= 1 << itemIndex - tiles;
                drawPending = 1;
            }

            ++itemIndex;
        }

        ownedMask |= 1 << 19 - group;
    }

    /**
     * The record store uses big-endian ints, while menu.bin is read little-endian by readInt.
     */
    private static int readIntBigEndian(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private static void writeIntBigEndian(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Record layout, 292 bytes: 10 lineup bytes, 10 reserve bytes, 20 ints each for goal, save and
     * appearance counts, then 8 ints: the three options, the three masks, and the current and best
     * streaks. Returns 1 when the store opened, even if reading failed part way.
     */
    private static int loadRecords() {
        RecordStore store = null;
        int offset = 0;

        try {
            // With false, a missing store throws, and the defaults set before the call are kept.
            store = RecordStore.openRecordStore("manufb", false);
            byte[] data = new byte[292];
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // saveRecords keeps exactly one record, so the first id in the enumeration is that
            // record.
            store.getRecord(records.nextRecordId(), data, 0);
            System.arraycopy(data, 0, MatchCanvas.lineup, 0, 10);
            offset += 10;
            System.arraycopy(data, 10, MatchCanvas.reserves, 0, 10);
            offset += 10;

            for (int i = 0; i < 20; ++i) {
                MatchCanvas.goalCounts[i] = readIntBigEndian(data, offset);
                offset += 4;
            }

            for (int i = 0; i < 20; ++i) {
                MatchCanvas.saveCounts[i] = readIntBigEndian(data, offset);
                offset += 4;
            }

            for (int i = 0; i < 20; ++i) {
                MatchCanvas.appearanceCounts[i] = readIntBigEndian(data, offset);
                offset += 4;
            }

            soundOption = readIntBigEndian(data, offset);
            foulsOption = readIntBigEndian(data, offset + 4);
            shotsInBoxOption = readIntBigEndian(data, offset + 8);
            unlockedMask = readIntBigEndian(data, offset + 12);
            beatenMask = readIntBigEndian(data, offset + 16);
            ownedMask = readIntBigEndian(data, offset + 20);
            statValues[1] = readIntBigEndian(data, offset + 24);
            statValues[2] = readIntBigEndian(data, offset + 28);
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Writes the same 292-byte layout that loadRecords reads. The store is deleted and created
     * again so it holds a single record, the one loadRecords reads back.
     */
    private static void saveRecords() {
        RecordStore store = null;
        int offset = 0;
        System.gc();
        byte[] data = new byte[292];
        System.arraycopy(MatchCanvas.lineup, 0, data, 0, 10);
        offset += 10;
        System.arraycopy(MatchCanvas.reserves, 0, data, 10, 10);
        offset += 10;

        for (int i = 0; i < 20; ++i) {
            writeIntBigEndian(data, offset, MatchCanvas.goalCounts[i]);
            offset += 4;
        }

        for (int i = 0; i < 20; ++i) {
            writeIntBigEndian(data, offset, MatchCanvas.saveCounts[i]);
            offset += 4;
        }

        for (int i = 0; i < 20; ++i) {
            writeIntBigEndian(data, offset, MatchCanvas.appearanceCounts[i]);
            offset += 4;
        }

        writeIntBigEndian(data, offset, soundOption);
        writeIntBigEndian(data, offset + 4, foulsOption);
        writeIntBigEndian(data, offset + 8, shotsInBoxOption);
        writeIntBigEndian(data, offset + 12, unlockedMask);
        writeIntBigEndian(data, offset + 16, beatenMask);
        writeIntBigEndian(data, offset + 20, ownedMask);
        writeIntBigEndian(data, offset + 24, statValues[1]);
        writeIntBigEndian(data, offset + 28, statValues[2]);
        // offset ends at 292, the full buffer, so the whole layout is stored.
        offset += 32;

        try {
            RecordStore.deleteRecordStore("manufb");
        } catch (Exception e) {
        }

        try {
            store = RecordStore.openRecordStore("manufb", true);
            store.addRecord(data, 0, offset);
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }
    }

    public static void drawTitle(Graphics g, int slot) {
        int length = 1;

        // Byte 0 holds the length (readEntry), so the name starts at 1. length ends one past the
        // 0 terminator, so length - 2 is the name length.
        while (slotNames[slot][length++] != 0) {
        }

        // The slot name is drawn centred (17 = HCENTER | TOP) near the bottom of the screen.
        MatchCanvas.drawText(g, slotNames[slot], 1, length - 2, Midlet.screenWidth >> 1,
                Midlet.screenHeight - ((Midlet.screenHeight >> 5) + 21 + MatchCanvas.fontData[273]), 17);
    }

    // Draws a framed panel from the eight edge and corner pieces of the sprite, then fills its inside.
    private static void drawFrame(Graphics g, ClippedSprite sprite, int x, int y, int tileWidth, int tileHeight, int width, int height, int fillColor) {
        x = x - 1;

        // Sprite columns 0..7 are the pieces: 0 top-left, 1 top edge, 2 top-right, 3 left edge, 4
        // right edge, 5 bottom-left, 6 bottom edge and 7 bottom-right. Edges repeat every 8 px
        // across and every 4 px down, and the right side moves right by screenWidth - 176 on wider
        // screens.
        for (int part = 0; part <= 7; part = part + 1) {
            sprite.column = part;
            switch (part) {
                case 0:
                    sprite.setPosition(x, y);
                    sprite.paint(g);
                    break;
                case 1: {
                    int tileX = x + 8;
                    int end = x + (width - 8) + Midlet.screenWidth - 176;
                    do {
                        sprite.setPosition(tileX, y);
                        sprite.paint(g);
                    } while ((tileX += 8) < end);

                    // A last piece ends exactly at the corner, overlapping the previous one when
                    // the length is not a multiple of 8. For x 51 (50 after the shift) and width
                    // 118 on a 176-pixel screen, pieces sit at 58..154 and the last one at 152.
                    sprite.setPosition(end - 8, y);
                    sprite.paint(g);
                    break;
                }
                case 2:
                    sprite.setPosition(x + (width - 8) + Midlet.screenWidth - 176, y);
                    sprite.paint(g);
                    break;
                case 3: {
                    int tileY = y + 4;
                    int end = y + (height - 4);
                    do {
                        sprite.setPosition(x, tileY);
                        sprite.paint(g);
                    } while ((tileY += 4) < end);

                    sprite.setPosition(x, end - 4);
                    sprite.paint(g);
                    break;
                }
                case 4: {
                    int tileY = y + 4;
                    int right = x + (width - 8) + Midlet.screenWidth - 176;
                    int end = y + (height - 4);
                    do {
                        sprite.setPosition(right, tileY);
                        sprite.paint(g);
                    } while ((tileY += 4) < end);

                    sprite.setPosition(right, end - 4);
                    sprite.paint(g);
                    break;
                }
                case 5:
                    sprite.setPosition(x + Midlet.screenWidth - 176, y + (height - 4));
                    sprite.paint(g);
                    break;
                case 6: {
                    int tileX = x + 8;
                    int bottom = y + (height - 4);
                    int end = x + (width - 8) + Midlet.screenWidth - 176;
                    do {
                        sprite.setPosition(tileX, bottom);
                        sprite.paint(g);
                    } while ((tileX += 8) < end);

                    sprite.setPosition(end - 8, bottom);
                    sprite.paint(g);
                    break;
                }
                case 7:
                    sprite.setPosition(x + (width - 8) + Midlet.screenWidth - 176, y + (height - 4));
                    sprite.paint(g);
                    break;
                default:
                    break;
            }
        }

        // The inside is filled 9 px in from the left and 5 px in from the top, with the clip kept
        // to the same rectangle.
        g.setClip(x + 8 + 1, y + 4 + 1, width + Midlet.screenWidth - 176 - 16, height - 8);
        g.setColor(fillColor);
        g.fillRect(x + 8 + 1, y + 4 + 1, width + Midlet.screenWidth - 176 - 16, height - 8);
    }

    /**
     * A win sets the selected team's beaten bit and extends the current streak in statValues[1], raising
     * the best streak in statValues[2] if needed. Any other result resets the streak. The record
     * is saved after the result screen opens.
     */
    public static void finishMatch() {
        if (MatchCanvas.teamState[0][4] > MatchCanvas.teamState[1][4]) {
            beatenMask |= 1 << selectedTeam;
            ++statValues[1];
            if (statValues[1] > statValues[2]) {
                statValues[2] = statValues[1];
            }
        } else {
            statValues[1] = 0;
        }

        // Cleared so that openScreen records screen 18 as the return screen of screen 15, and
        // screen 15's entry hook recomputes the share percentages.
        refreshNeeded = false;
        openScreen(15, 18);
        saveRecords();
    }
}
