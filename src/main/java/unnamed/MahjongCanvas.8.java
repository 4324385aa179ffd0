package unnamed;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * One part of the MahjongCanvas class. It covers the dialog and menu handling, text
 * wrapping and measuring, and the painting of the stats, the ticker and the inventory.
 * Other members used here are declared in the other parts.
 */
public final class MahjongCanvas
        extends FullCanvas
        implements Runnable, Tables {

    /**
     * Palette entries 0 to 3, chosen in text by the tags backslash-0 to backslash-3.
     */
    public static final int[] palette = {0xFFFFFF, 0xF0A000, 0xF00000, 0xFFFFFF};
    public short fieldLeft;
    public short[] indexTable;
    public int boxY2;
    public int boxValue;
    public RichTextView dialog;

    public int[] amounts = new int[8];

    private byte[] buffer2 = new byte[8];

    private byte itemCount = 0;
    public int index = 0;

    public int currentMenu2 = -1;

    public static Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int fontHeight =
            font.getHeight();

    public static int bannerHeight = largeFont.getHeight();

    public int delayCount = 0;

    public int[] choices;

    public int activeSide;
    public int frameCount3;
    public boolean closed;
    public boolean dialogShown = false;
    public int cursor = 0;
    public int chosen;

    public Image equipImage = null;

    public static final short multipliers[];

    // for drawWrappedPage: scroll offset and scroll step
    private int cursorSpeed;
    private int scrollStep;
    private String statusText = null;    // for text display
    private int[] handIndices;
    private int[] lineLengths;
    private int lineCount;
    public byte chapterIndex;
    public String message;
    public short complete;

    public int mode;

    public int bestScore;
    public int kills;
    private int extraTiles = 0;

    private String currentText;
    private short textCode = 0;
    private short textLength = 0;
    public int active;
    public int drawCount;
    public int discardCount;
    public int handLength;
    public int choice;
    public int battles;
    public int infoIndex;
    private short[][] discardRows;

    public volatile Thread gameThread = null;
    public Unit[] units = null;

    public boolean paused = false;


    public int cursorItem = 0;

    // Sub-state within a screen
    public int subState = 0;
    public int screen = 0;
    public byte[] candidateIdx = new byte[9];
    public int cursorIndex = 0;
    public int amount = 0;
    public int direction = 0;

    /**
     * Acts on the item chosen in menu currentMenu2, where buffer2[index] holds the item code. The
     * menu is closed both before and after, whichever branch runs.
     */
    private void runTurn(boolean run) {
        closeMenu();
        if (run) {
            final byte doko = buffer2[index];
            switch (currentMenu2) {
            case 0:
                switch (doko) {
                case 0: {
                    bestScore = MahjongCanvas.readSaveSlot();
                    dialog = createMessageBox(dialog, 1, 0, 4, 27, 120, 74);
                    dialog.updateStyle(0, 4);
                    dialog.appendText(getString(104));
                    // This option is offered only when readSaveSlot returns 0.
                    if (bestScore == 0) {
                        final String s = getString(39);
                        dialog.appendWithLabels(s, s);
                    }
                    final String option11 = getString(100);
                    dialog.appendWithLabels(option11, option11);
                    final String option21 = getString(86);
                    dialog.appendWithLabels(option21, option21);
                    dialog.setActive(true);
                    dialog.updateStyle(1, 0);
                    break;
                }
                case 1:
                    bestScore = MahjongCanvas.readSaveSlot();
                    // When readSaveSlot returns 1, a dialog is shown instead of starting the
                    // round. The break leaves the switch before initRound.
                    if (bestScore == 1) {
                        dialog = createMessageBox(dialog, 9, 0, 4, 27, 120, 74);
                        dialog.updateStyle(0, 4);
                        dialog.appendText(getString(104));
                        final String option12 = getString(39);
                        dialog.appendWithLabels(option12, option12);
                        final String option22 = getString(86);
                        dialog.appendWithLabels(option22, option22);
                        dialog.setActive(true);
                        dialog.updateStyle(1, 0);
                        break;
                    }
                    initRound(1);
                    setScreen(5);
                    break;
                case 2:
                    returnToMenu();
                    break;
                case 3:
                    startDialog(true);
                    break;
                case 4:
                    startDialog(false);
                    break;
                case 5:
                    requestStop();
                    break;
                default:
                    break;
                }
                break;
            case 1:
                switch (doko) {
                case 2:
                    returnToMenu();
                    break;
                case 3:
                    startDialog(true);
                    break;
                case 6:
                    setScreen(9);
                    break;
                case 7:
                    setScreen(7);
                    break;
                case 8: {
                    dialog = createMessageBox(dialog, 11, 0, 4, 27, 120, 74);
                    dialog.updateStyle(0, 4);
                    dialog.appendText(getString(104));
                    final String option1 = getString(167);
                    dialog.appendWithLabels(option1, option1);
                    final String option2 = getString(130);
                    dialog.appendWithLabels(option2, option2);
                    final String option3 = getString(114);
                    dialog.appendWithLabels(option3, option3);
                    dialog.setActive(true);
                    dialog.updateStyle(1, 0);
                    break;
                }
                default:
                    break;
                }
                break;
            case 2:
                switch (doko) {
                case 2:
                    returnToMenu();
                    break;
                case 3:
                    startDialog(true);
                    break;
                case 6:
                    setScreen(48);
                    break;
                case 10: {
                    dialog = createMessageBox(dialog, 8, 0, 4, 22, 120, 84);
                    dialog.updateStyle(0, 4);
                    dialog.appendText(getString(129));
                    final String option1 = getString(127);
                    dialog.appendWithLabels(option1, option1);
                    final String option2 = getString(114);
                    dialog.appendWithLabels(option2, option2);
                    dialog.updateStyle(1, 0);
                    dialog.setActive(true);
                    break;
                }
                case 9: {
                    dialog = createMessageBox(dialog, 5, 0, 4, 22, 120, 84);
                    dialog.updateStyle(0, 4);
                    dialog.appendText(getString(142));
                    final String option1 = getString(127);
                    dialog.appendWithLabels(option1, option1);
                    final String option2 = getString(114);
                    dialog.appendWithLabels(option2, option2);
                    dialog.updateStyle(1, 0);
                    dialog.setActive(true);
                    break;
                }
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
        closeMenu();
    }

    /**
     * Removes every backslash-digit color tag. Other backslash pairs, such as "\%", are kept.
     */
    private static String stripTags(String text) {
        String result = "";
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '\\' && i < text.length() - 1 && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                i += 2;
                continue;
            }
            result += text.charAt(i);
            i++;
        }
        return result;
    }

    private static int measureWidth(
            Font font, String string) {
        int value;

        // If the font reports zero width, 8 pixels per character are assumed. An empty string
        // still gives 0.
        if ((value = font.stringWidth(stripTags(string))) == 0) {
            value = stripTags(string).length() * 8;
        }

        return value;
    }

    public static int measureText(String string) {
        return measureWidth(font, stripTags(string));
    }

    public static void drawText(
            Graphics graphics, String string, int x, int y, int color) {
        drawColoredText(
                graphics, font, string, x, y, color);
    }

    /**
     * Draws a string in segments. A backslash plus a digit ends the current segment and picks
     * palette[digit] for the text after it. A backslash plus '%' gives a literal '%'. Any other
     * backslash is printed as is. A color above 0xFFFFFF is taken as raw RGB with the top bits
     * masked off, so callers pass 0x1FFFFFF for white or OR 0x1000000 into an RGB color.
     */
    private static void drawColoredText(
            Graphics graphics, Font font, String string, int x, int y, int color) {
        String buffer = "";
        int index1 = 0;
        int index2 = 0;
        int color1 = color;

        graphics.setFont(font);

        while (index1 < string.length() && index2 >= 0) {
            boolean number = true;
            int index3 = index1;
            index2 = 0;

            while (number && index2 >= 0) {
                if ((index2 = string.indexOf(92, index3)) >= 0) {
                    if (index2 < string.length() - 1) {
                        if (string.charAt(index2 + 1) == '%') {
                            buffer += string.substring(index1, index2) + "%";

                            index1 = index2 + 2;

                            number = false;
                        } else if (string.charAt(index2 + 1) >= '0' && string.charAt(index2 + 1) <= '9') {
                            buffer += string.substring(index1, index2);

                            // An out-of-range color, raw RGB included, falls back to palette entry
                            // 0 before the first tagged segment is drawn. Only the untagged tail
                            // keeps a raw RGB color.
                            if (color1 >= palette.length || color1 < 0) {
                                color1 = 0;
                            }

                            graphics.setColor(color1 <= 0xFFFFFF ? palette[color1] : (0xFFFFFF & color1));

                            graphics.drawString(buffer, x, y,
                                    javax.microedition.lcdui.Graphics.LEFT |
                                            javax.microedition.lcdui.Graphics.TOP);

                            x += font.stringWidth(buffer);

                            // The digit after the backslash becomes the palette index for the next
                            // segment.
                            color1 = (byte) ((int) string.charAt(index2 + 1) - (int) '0');

                            buffer = "";

                            index1 = index2 + 2;

                            number = false;
                        } else {
                            index3 = index2 + 1;
                        }
                    } else {
                        // A backslash as the last character ends both loops. The rest of the text,
                        // backslash included, is drawn below.
                        index2 = -1;
                    }
                }
            }
        }

        if (index1 < string.length()) {
            graphics.setColor(color1 <= 0xFFFFFF ? palette[color1] : (0xFFFFFF & color1));

            graphics.drawString(buffer + string.substring(index1), x, y,
                    javax.microedition.lcdui.Graphics.LEFT |
                            javax.microedition.lcdui.Graphics.TOP);
        }
    }

    private void clearWrapBuffers() {
        statusText = null;
        handIndices = null;
        lineLengths = null;
    }

    /**
     * Splits the text into lines under 128 pixels wide, cutting mid-word if needed. A real newline
     * consumes one character and a literal backslash-n consumes two. A width break consumes none,
     * so the character that did not fit starts the next line. Start offsets and lengths go into
     * two arrays of 200 entries each. An empty string gives zero lines.
     */
    private void wrapText(String string) {
        int breakWidth = 0;
        int index3 = 0;
        statusText = string;

        handIndices = new int[200];
        int[] indices = handIndices;

        lineLengths = new int[200];
        int[] lengths = lineLengths;

        int i = 0;
        int wordWidth = 0;

        int wrapIndex = 0;

        while (i < statusText.length()) {
            int carriageReturnBreak = 0;

            if (string.charAt(i) == '\n') {
                carriageReturnBreak = 1;

                breakWidth = 1;
            }

            if (i < string.length() - 1 && string.charAt(i) == '\\' && string.charAt(i + 1) == 'n') {
                breakWidth = 2;

                carriageReturnBreak = 1;
            }

            // Widths are taken per character of the raw text, so tag characters count toward the
            // line width.
            int charWidth = font.charWidth(string.charAt(i));

            if (wordWidth + charWidth >= 128) {
                carriageReturnBreak = 1;

                breakWidth = 0;
            }

            if (carriageReturnBreak != 0) {
                indices[index3] = wrapIndex;

                lengths[index3] = i - wrapIndex;

                wrapIndex = i += breakWidth;

                index3++;

                wordWidth = 0;
            } else {
                wordWidth += charWidth;

                i++;
            }
        }

        // Text after the last break forms the final line.
        if (wrapIndex < string.length()) {
            indices[index3] = wrapIndex;

            lengths[index3] = string.length() - wrapIndex;

            index3++;
        }

        lineCount = index3;

        // A negative offset places the first line that many pixels below the top of the 98-pixel
        // viewport, so the text starts at its bottom edge and scrolls up.
        cursorSpeed = -97;

        scrollStep = 8;
    }

    /**
     * Draws the lines visible at scroll offset cursorSpeed in the band y 15..113. Returns false
     * once no line is left.
     */
    private boolean drawWrappedPage(
            Graphics graphics) {
        graphics.setFont(font);

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(colors[18]);
        graphics.fillRect(0, 0, 128, 128);

        graphics.setClip(0, 15, 128, 98);

        int lineHeight = fontHeight + 2;
        int currentLine = 0;

        int yPos = 0;

        int totalLines = 0;

        if (cursorSpeed < 0) {
            currentLine = 0;
            yPos = -cursorSpeed;
            // Rounds up so a partly visible last line is drawn. With cursorSpeed -97 and a line
            // height of 14, yPos is 97 and (98 - 97 + 13) / 14 = 1 line fits.
            totalLines = (98 - yPos + lineHeight - 1) / lineHeight;
        } else {
            yPos = -(cursorSpeed % lineHeight);
            currentLine = cursorSpeed / lineHeight;
            totalLines = (98 + cursorSpeed % lineHeight - 1 + lineHeight - 1) / lineHeight;
        }

        // Clamped at the end of the text. Past the end the count drops to zero or below and
        // nothing is drawn.
        if (currentLine + totalLines > lineCount) {
            totalLines = lineCount - currentLine;
        }

        graphics.setColor(colors[17]);

        int xPos = 0;

        for (int line = 0; line < totalLines; yPos += lineHeight, line++) {

            String string =
                    statusText.substring(handIndices[line +
                            currentLine], handIndices[line + currentLine] +
                            lineLengths[line + currentLine]);

            xPos = (128 - font.stringWidth(string)) / 2;

            graphics.drawString(string, xPos, yPos + 15,
                    javax.microedition.lcdui.Graphics.LEFT |
                            javax.microedition.lcdui.Graphics.TOP);
        }

        graphics.setColor(colors[18]);

        graphics.fillRect(0, 0, 128, 15);
        graphics.fillRect(0, 113, 128, 15);

        return totalLines > 0;
    }

    private void showHelp() {
        showCenteredMessage(
                getString(151), 45);
    }


    private void showMenu() {
        dialog = createMessageBox(dialog, 10, 0, 4, 27, 120, 74);
        dialog.updateStyle(0, 12);
        // complete must be at least 1 here, because the title is string 26 + complete - 1.
        setStringAt(0,
                getString(26 + complete - 1));
        dialog.appendText(getString(124));
        final String option3 = getString(150);
        dialog.appendWithLabels(option3, option3);
        final String option1 = getString(185);
        dialog.appendWithLabels(option1, option1);
        dialog.updateStyle(1, 0);
        dialog.setActive(true);
    }

    public final void hideNotify() {
        paused = true;
    }

    /**
     * closed is set so the first frame after the canvas is shown again skips the unit sprites.
     */
    public final void showNotify() {
        closed = true;

        paused = false;
    }


    private int mapKeyToAction(int keyCode) {
        int key = 0;
        int gameAction;

        gameAction = super.getGameAction(keyCode);

        return gameAction;
    }

    private void onAction(int action) {
        resetState2();
    }

    private void resetState2() {
        extraTiles = 0;
        cursorIndex = 0;
        loadEntryText();
    }

    /**
     * choices[0] indexes 14 positions, split into a lower range 0..sizes[0]-1 and an upper range
     * sizes[0]..13. Positions below units[active].maxValue * 3 are never selected; with maxValue 1
     * the lowest allowed position is 3.
     */
    private void moveCursor(int direction) {
        int place = choices[0];
        byte start = choices[0] < sizes[0] ? (byte) 0 : sizes[0];
        byte end = choices[0] < sizes[0] ? sizes[0] : 14;
        switch (direction) {
        case 1:
            // From the upper range, moves to the same column in the lower range, clamped to its
            // last slot. If that lands below the minimum, the minimum is used. If the minimum lies
            // in the current range, the cursor stays put.
            if (place >= sizes[0]) {

                place -= sizes[0];
                if (place >= sizes[0]) {
                    place = sizes[0] - 1;
                }
                if (place < units[active].maxValue *
                        3) {
                    if ((place = units[active].maxValue * 3)
                            >= start && place < end) {
                        place = choices[0];
                    }
                }
            }
            choices[0] = place;
            break;
        case 2:

            // Move up (previous value)
            if (--place < start || place < units[active].maxValue *
                    3) {
                place = end -
                        1;
            }
            choices[0] = place;
            break;
        case 6:
            // Only moves from the lower range to the same column of the upper range. From the
            // upper range this does nothing.
            if (choices[0] < sizes[0]) {
                choices[0] +=
                        sizes[0];
            }
            break;
        case 5:
            // Move down (next value)
            if (++place >= end) {
                place = start;
            }
            // After wrapping to the start of the range, the cursor is lifted to the minimum
            // position.
            if (place < units[active].maxValue *
                    3) {
                place =
                        units[active].maxValue * 3;
            }
            choices[0] = place;
            break;
        }
    }

    private void confirmSelection() {
        setScreen(14);

        units[active].value =
                choices[0];
    }

    /**
     * drawCount and discardCount are reset each frame and set only for screens 17, 21, 22 and 45.
     */
    private void paintScreen(Graphics graphics) {
        drawCount = 0;
        discardCount = 0;

        switch (screen) {
        case 17:
            drawCount = active;
            discardCount = 1;
            break;
        case 21:
            drawCount = active;
            discardCount = 4;
            break;
        case 22:
            drawCount = activeSide;
            discardCount = 2;
            break;
        case 45:
            drawCount = active;
            discardCount = 1;
            break;
        default:
            break;
        }

        clearScreen(graphics, true);

        paintSprites(graphics);

        drawHandTiles(graphics);
        drawSeats(graphics);

        // dialogShown lasts one frame: it is copied into closed for the next frame and then
        // cleared.
        closed = dialogShown;

        dialogShown = false;
    }

    private void paintSprites(Graphics graphics) {
        // While closed is set, the units' base sprites are skipped, but overlays and discards are
        // still drawn.
        if (!closed) {
            for (int i = 0; i < 2; i++) {
                units[i].paint(graphics);
            }
        }

        // The drawing order sets the layering: units[1] overlay, then discards, then units[0]
        // overlay on top.
        units[1].paintOverlay(graphics);
        drawDiscards(graphics);
        units[0].paintOverlay(graphics);
    }

    /**
     * Two blocks centered at y 32 and 96. Each shows a label, units[i].total and one icon per
     * non-empty slot, three icons to a line.
     */
    private void paintInventory(Graphics graphics) {
        clearScreen(graphics, true);

        int[] arrY = new int[2];
        int[] arr = arrY;
        arr[0] = 32;

        for (int i = 1; i < 2; i++) {
            arrY[i] = arrY[i - 1] + arr[0] * 2;
        }

        for (int i = 0; i < 2; i++) {
            int addition = 0;
            for (int j = 0; j < 9; j++) {
                if (units[i]
                        .slots[j] > 0) {
                    addition++;
                }
            }
            int irow = addition;

            // Line count rounded up: 7 slots give 3 lines.
            int nrow = (irow +
                    3 - 1) /
                    3;

            int height = 3 + equipImage.getHeight() *
                    nrow;

            drawText(graphics, getString(i == 0 ? 3 : 26 + kills), 0,
                    arrY[i] - fontHeight / 2, 0x1FFFFFF);

            int y = arrY[i] - height / 2 -
                    fontHeight / 2;
            int x = 65;
            drawText(graphics, Integer.toString(units[i].total), x,
                    y, 0x1FFFFFF);

            if (irow > 0) {
                y += 3 + fontHeight;
                int xx = y;

                int xxx = 0;

                int available = 0;

                // equipImage is a strip of 9 icons, one per slot, so one icon is a ninth of its
                // width.
                int xxy = equipImage.getWidth() / 9;

                for (int j = 0; j < 9; j++) {
                    if (xxx == 0) {
                        x = 65;

                        // Centers a short last line. With 7 slots the last line holds one icon and
                        // is shifted right by xxy * (3 + 6 - 7) / 2, one icon width.
                        if (irow - available < 3) {
                            x += xxy * (3 + available - irow) / 2;
                        }
                    }
                    if (units[i]
                            .slots[j] > 0) {
                        xxx++;
                        available++;
                        x += drawIconFrame(graphics, j, x, xx);

                        if (xxx == 3) {
                            xxx = 0;

                            xx += equipImage.getHeight();
                        }
                    }
                }
            }
        }
    }

    private void checkLevelEntry() {
        if (complete == 0) {
            setScreen(44);
        }

        // Valid levels are 1 to 7 in mode 0 and 1 to 6 otherwise. In mode 0, if
        // readTileFromData(63 + complete - 1) exceeds chapterIndex, a message is shown instead of
        // the dialog.
        if (complete >= 1 && complete <= (mode == 0 ? 7 : 6)) {
            if (chapterIndex < readTileFromData(63 +
                    complete - 1) && mode == 0) {
                showCenteredMessage(
                        getString(87), 60);
            } else {
                dialog = createMessageBox(dialog, 3, 0, 4,
                        27, 120, 74);

                dialog.updateStyle(0, 4);
                setStringAt(0, getString(26 + complete - 1));
                dialog.appendText(getString(125));

                final String option1 = getString(117);
                dialog.appendWithLabels(option1,
                        option1);

                final String option2 = getString(116);
                dialog.appendWithLabels(option2,
                        option2);

                dialog.updateStyle(1, 0);
                dialog.setActive(true);
            }
        }
    }

    private void paintPage(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);

        clearScreen(graphics, true);

        switch (subState) {
        case 6:
            drawList(graphics, 1, 1);

            paintTicker(graphics);
            break;
        case 8:
            drawList(graphics, 0, 0);

            paintTicker(graphics);
            break;
        case 9:
            paintStats(graphics);
            break;
        default:
            break;
        }
    }

    /**
     * Draws four centered rows at y 27, 51, 75 and 99: two titles, an amount picker with arrows,
     * and a total of amount times readTileFromData(137 + candidateIdx[extraTiles]).
     */
    private void paintStats(Graphics graphics) {
        int[] widths = new int[4];

        String[] strings = new String[4];
        String[] arr1 = strings;

        // The first two rows go through drawString, which does not interpret tags, so their tags
        // are stripped first.
        strings[0] = stripTags(getString(76 + candidateIdx[extraTiles]));
        String firstLine = arr1[0];

        widths[0] = font.stringWidth(firstLine);

        int[] arr2 = widths;

        arr1[1] = stripTags(getString(113));
        String nextLine = arr1[1];

        arr2[1] = font.stringWidth(nextLine);

        arr1[2] = getString(112);
        // Adds 14 pixels for the two arrows and 20 for the number box between them.
        arr2[2] = font.stringWidth(arr1[2]) +
                14 + 20;

        arr1[3] = getString(111);

        int value =
                amount * readTileFromData(137 +
                        candidateIdx[extraTiles]);

        int count = 0;

        // Counts decimal digits; zero or negative values count as one. For example, 250 gives 3.
        while (value > 0) {
            value /= 10;

            count++;
        }

        if (count == 0)
            count = 1;

        // The digits are estimated as count * multipliers[0] / 10 pixels wide.
        arr2[3] = font.stringWidth(arr1[3]) + count * multipliers[0] / 10 + 2;

        int spot = 0;

        graphics.setClip(0, 0, 128, 128);

        graphics.setFont(font);

        graphics.setColor(colors[37]);
        graphics.fillRect(0, 15, 128, 98);

        graphics.setColor(colors[39]);
        graphics.drawRect(0, 15, 127, 97);

        graphics.setColor(colors[41]);

        graphics.setClip(0, 0, 128, 128);

        graphics.drawString(firstLine, (128 - widths[0]) / 2, 12 + 15 -
                        fontHeight / 2,

                javax.microedition.lcdui.Graphics.LEFT |
                        javax.microedition.lcdui.Graphics.TOP);

        graphics.drawString(nextLine, (128 - widths[1]) / 2, 36 + 15 -
                        fontHeight / 2,

                javax.microedition.lcdui.Graphics.LEFT |
                        javax.microedition.lcdui.Graphics.TOP);

        int x = (128 - widths[2]) / 2;

        graphics.drawString(arr1[2], x, 60 + 15 -
                        fontHeight / 2,

                javax.microedition.lcdui.Graphics.LEFT |
                        javax.microedition.lcdui.Graphics.TOP);

        spot = x + font.stringWidth(arr1[2]) + 1;

        x = spot + 7 + 20 + 1;
        // The left arrow points left and the right arrow points right, each 5 pixels wide and up
        // to 9 high. The arrow matching direction (-1 or 1) is drawn in colors[42].
        for (int i = 0; i < 5; i++) {
            graphics.setColor(direction == -1 ? colors[42] : colors[41]);

            graphics.drawLine(spot + i, 60 + 15 - i, spot + i,
                    60 + 15 + i);


            graphics.setColor(
                    direction == 1 ? colors[42] :
                            colors[41]);

            graphics.drawLine(x + 5 - 1 -
                    i, 60 + 15 - i, x + 5 - 1 - i,
                    60 + 15 + i);
        }

        value = amount;

        count = 0;

        while (value > 0) {
            value /= 10;

            count++;
        }

        if (count == 0)
            count = 1;

        // Centers the number in the 20-pixel box by its estimated width. The string is then drawn
        // so it ends at this spot.
        spot = x - 1 -
                (20 - count * multipliers[0] / 10) / 2;

        drawText(graphics, Integer.toString(amount), spot -
                        measureText(
                                Integer.toString(amount)),

                60 + 15 -
                        fontHeight / 2, 0x1FFFFFF);

        x = (128 - widths[3]) / 2;

        graphics.setColor(colors[41]);

        graphics.setClip(0, 0, 128, 128);

        graphics.drawString(arr1[3], x, 84 + 15 -
                        fontHeight / 2,

                javax.microedition.lcdui.Graphics.LEFT |
                        javax.microedition.lcdui.Graphics.TOP);

        spot = x + (font.stringWidth(arr1[3]) + 1);

        drawText(graphics, Integer.toString(amount * readTileFromData(137 +
                candidateIdx[extraTiles])), spot,
                84 + 15 -
                        fontHeight / 2, 0x1FFFFFF);

    }

    /**
     * Scrolls currentText left by 8 pixels per frame, starting from the right edge. It restarts
     * once the offset passes textLength plus the 128-pixel width. The 0x1000000 bit makes
     * colors[17] a raw RGB color rather than a palette index.
     */
    private void paintTicker(Graphics graphics) {
        if (currentText != null) {
            graphics.setClip(0, 0, 128, 128);

            graphics.setColor(colors[0]);

            // The box is one pixel wider on each side so its side edges fall off screen.
            graphics.fillRect(-1, 83 + 15, 130, 30);

            drawText(graphics, currentText, 128 -
                            textCode,

                    98 + 15 -
                            fontHeight / 2, colors[17] | 0x1000000);

            textCode += 8;

            if (textCode > textLength + 128) {
                textCode = 0;
            }

            graphics.setColor(colors[39]);

            graphics.drawRect(-1, 83 + 15, 129, 29);
        }
    }
}
