package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas extends FullCanvas implements Runnable, Tables {
    public static final int[] palette = {16777215, 15769600, 15728640, 16777215};
    public short selectedId;
    public int offsetX;
    public int offsetY;
    public int state;
    public int[] amounts = new int[8];
    private byte[] buffer2 = new byte[8];
    private byte itemCount = 0;
    private byte ponFlag = 0;
    private byte visibleRows = 0;
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    public int index = 0;
    public int currentMenu2 = -1;
    public int frameCounter = 0;
    public boolean isDrawn = false;
    public static final int[][] meldPatterns = {{0, 1, 2, 3, 4, 5}, {6, 7, 2, 3, 8}, {6, 2, 3, 9, 10}};
    public static Font font = Font.getFont(0, 1, 8);
    public static int fontHeight = font.getHeight();
    public static Font largeFont = Font.getFont(0, 1, 8);
    public static int bannerHeight = largeFont.getHeight();
    public boolean closed;
    public int result = 0;
    public int turn;
    public Scene scene = null;
    private int frameTick = 0;
    private Unit activeUnit = null;
    private byte[][] levelData;
    public Image background = null;
    public Image equipImage = null;
    public Image backgroundImage = null;
    public static final short[] cursorOffsets;
    public int amount2;
    public byte chapterIndex;
    public byte[] counts2;
    public byte[] bonus;
    public String message;
    public short complete;
    public int baseValue;
    private int extraTiles = 0;
    public short messageTimer;
    public String message2;
    public String[] names;
    public short[] stats;
    public byte[] meldKinds;
    public int[] meldCounts;
    public byte cursorSlot;
    public byte inputState;
    public byte inputDirection;
    public byte chowIndex;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int areaType;
    public Unit[] units = null;
    public int screen = 0;
    public int lastAction;
    public int candidates = 0;
    public byte[] candidateIdx = new byte[9];
    public int cursorIndex = 0;
    public int menuCount = 0;
    public int afterPhase = 0;
    public static final int[] baseValues;
    public static final short[] columnOffsets;
    public static final short[] panelColorData;

    // Reads one saved record; returns false on a wrong tag or broken data.
    private boolean loadRecord(byte[] src, int[] offset, int index) {
        boolean returned = true;
        try {
            int tag;
            // The offset array is a shared cursor. Each read advances offset[0], so several
            // records can be read from one buffer in turn.
            if ((tag = readInt(src, offset)) == 256) {
                names[index] = readString(src, offset);
                // Six stats per record, shown by drawRecordPanel as a 4-digit/2/2 date and a 2:2:2
                // time.
                stats[6 * index] = readShort(src, offset);
                stats[6 * index + 1] = (short) readByte(src, offset);
                stats[6 * index + 2] = (short) readByte(src, offset);
                stats[6 * index + 3] = (short) readByte(src, offset);
                stats[6 * index + 4] = (short) readByte(src, offset);
                stats[6 * index + 5] = (short) readByte(src, offset);
                meldCounts[index] = readInt(src, offset);
                meldKinds[index] = readByte(src, offset);
            } else {
                returned = false;
            }
        } catch (Exception e) {
            returned = false;
        }
        return returned;
    }

    private void buildHeader() {
        setStringAt(3, message);
        setStringAt(6, getString(44 + chapterIndex));
    }

    private void clearSelection() {
        // A negative complete hides the board markers; a zero timer hides message2.
        complete = -1;
        messageTimer = 0;
    }

    private void drawLogo(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        // Anchor 17 is HCENTER | TOP, so the image is centred on x = 64.
        graphics.drawImage(background, 64, 0, 17);
    }

    private void resetState() {
        inputState = 0;
        cursorSlot = 0;
        chowIndex = 0;
        inputDirection = 1;
    }

    private static void drawArrows(Graphics graphics, int direction) {
        graphics.setClip(0, 0, 128, 128);

        int step;
        int x;
        int top;
        int bottom;
        // Background triangles on both edges go first, then the arrows are drawn over them.
        for (step = 0; step < 5; ++step) {
            x = 2 + step;
            top = 66 - step;
            bottom = 66 + step;
            graphics.setColor(colors[12]);
            graphics.drawLine(x, top, x, bottom);
            x = 127 - step;
            graphics.drawLine(x, top, x, bottom);
        }

        for (step = 0; step < 5; ++step) {
            // The arrow matching direction (-1 left, 1 right) gets colors[13] and a 2 px shift.
            // Any other value draws both arrows unshifted.
            int color = direction == -1 ? colors[13] : colors[14];
            int shift = direction == -1 ? 2 : 0;
            graphics.setColor(color);
            x = step + shift;
            top = 64 - step + shift;
            bottom = 64 + step + shift;
            graphics.drawLine(x, top, x, bottom);
            color = direction == 1 ? colors[13] : colors[14];
            shift = direction == 1 ? 2 : 0;
            graphics.setColor(color);
            x = 127 - step - (2 - shift);
            top = 64 - step + shift;
            bottom = 64 + step + shift;
            graphics.drawLine(x, top, x, bottom);
        }

    }

    private void drawRecordPanel(Graphics graphics, int mode, int slot, int x, int y, boolean selected) {
        graphics.setClip(x - 2, y - 2, 222, 226);
        graphics.setColor(colors[12]);
        int left = x - 2;
        int top = y - 2;
        // A 4 px shadow on the right and bottom edges, drawn before the panel so the panel covers
        // its overlap.
        graphics.fillRect(x + 110 - 2, y + 2, 4, 114);
        graphics.fillRect(x + 2, y + 114 - 2, 110, 4);
        graphics.setColor(selected ? colors[10] : colors[9]);
        graphics.fillRect(left, top, 110, 114);
        graphics.fillRect(left, top - 2 + 114, 110, 2);
        graphics.setColor(colors[8]);
        // The body below the 16 px title bar. Detail rows sit 19 px apart inside it.
        graphics.fillRect(left + 2, top + 16, 106, 96);
        String prefix = "";
        graphics.setFont(font);
        // Mode 1 adds a prefix before the slot title.
        if (mode == 1) {
            prefix = getString(132);
        }

        String title = prefix + getString(163) + (slot + 1);
        int titleWidth = font.stringWidth(title);
        graphics.setColor(colors[11]);
        graphics.drawString(title, left + (110 - titleWidth) / 2, top + (16 - fontHeight) / 2, 20);
        left += 2;
        top += 16;
        if (names[slot] == "") {
            String emptyLabel = getString(131);
            graphics.drawString(emptyLabel, left + (110 - font.stringWidth(emptyLabel)) / 2, top + (96 - fontHeight) / 2, 20);
        } else {
            int rowHeight = 20;
            graphics.setClip(x - 2, y - 2, 222, 226);
            int textY = top + (rowHeight - fontHeight) / 2;
            graphics.drawString(getString(149) + names[slot], left + 2, textY, 20);
            graphics.drawString(getString(143) + getString(43 + meldKinds[slot]), left + 2, textY += 19, 20);
            graphics.drawString(getString(138) + meldCounts[slot], left + 2, textY += 19, 20);
            graphics.drawString(getString(164) + zeroPad(stats[slot * 6 + 0], 4) + "/" + zeroPad(stats[slot * 6 + 1], 2) + "/" + zeroPad(stats[slot * 6 + 2], 2), left + 2, textY += 19, 20);
            graphics.drawString(getString(169) + zeroPad(stats[slot * 6 + 3], 2) + ":" + zeroPad(stats[slot * 6 + 4], 2) + ":" + zeroPad(stats[slot * 6 + 5], 2), left + 2, textY + 19, 20);
        }
    }

    private static String zeroPad(int value, int digits) {
        String zeros = "";

        for (int i = 0; i < digits; ++i) {
            zeros = zeros + "0";
        }

        String padded;
        // Keeps the last `digits` characters. zeroPad(7, 2) gives "07"; zeroPad(12345, 4) gives
        // "2345", so wider values lose leading digits.
        String result = (padded = zeros + value).substring(padded.length() - digits, padded.length());
        return result;
    }

    // The sprite strip holds 9 frames side by side.
    private int drawTileSprite(Graphics graphics, int frame, int x, int y) {
        int frameWidth = equipImage.getWidth() / 9;
        graphics.setClip(x, y, frameWidth, equipImage.getHeight());
        // Shifting the image left by frameWidth * frame under a one-frame clip shows only that
        // frame. A 90 px strip gives 10 px frames, and frame 3 is drawn at x - 30.
        graphics.drawImage(equipImage, x - frameWidth * frame, y, 20);
        // Callers use the returned width to place text after the sprite.
        return frameWidth;
    }

    // Bits of afterPhase choose the columns drawn for each row.
    private void drawList(Graphics graphics, int panel, int layout) {
        if (panel * 4 < panelColorData.length && layout * 4 < columnOffsets.length) {
            short panelX = panelColorData[panel * 4 + 0];
            short panelY = panelColorData[panel * 4 + 1];
            short panelWidth = panelColorData[panel * 4 + 2];
            short panelHeight = panelColorData[panel * 4 + 3];
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(colors[37]);
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            graphics.setColor(colors[39]);
            graphics.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
            byte margin = 5;
            int innerHeight = panelHeight - margin * 2;
            int innerWidth = panelWidth - margin * 2;
            menuCount = innerHeight / 22;
            // Rows split the inner height evenly and the leftover is centred. With panelHeight
            // 100: inner 90, 4 rows of 22, topOffset 5 + (90 - 88) / 2 = 6.
            int rowHeight = innerHeight / menuCount;
            int topOffset = margin + (innerHeight - menuCount * rowHeight) / 2;
            int drawn = 0;
            graphics.setFont(font);

            for (int row = cursorIndex; row < cursorIndex + menuCount && row < candidates; ++row) {
                int rowY = panelY + topOffset + (row - cursorIndex) * rowHeight;
                // extraTiles is the selected row and cursorIndex the first row shown.
                if (row == extraTiles) {
                    int highlightX = panelX + margin;
                    int highlightWidth = panelWidth - margin * 2;
                    graphics.setClip(highlightX, rowY, highlightWidth, rowHeight);
                    graphics.setColor(colors[38]);
                    graphics.fillRect(highlightX, rowY, highlightWidth, rowHeight);
                }

                int centerY = rowY + rowHeight / 2;
                // Bit 1 draws the item sprite in column 0.
                if ((afterPhase & 1) != 0) {
                    int spriteX = panelX + columnOffsets[layout * 4 + 0];
                    int spriteY = centerY - equipImage.getHeight() / 2;
                    int spriteWidth = drawTileSprite(graphics, candidateIdx[row], spriteX, spriteY);
                    // The count needs bit 1 too, because it is placed just right of the sprite. A
                    // stored count of 127 shows no count.
                    if ((afterPhase & 2) != 0) {
                        int countX = spriteX + (spriteWidth + 1);
                        int countY = centerY - fontHeight / 2;
                        if (counts2[candidateIdx[row]] != 127) {
                            graphics.setClip(0, 0, 128, 128);
                            drawText(graphics, "x" + Integer.toString(counts2[candidateIdx[row]]), countX, countY, 33554431);
                        }
                    }
                }

                // Bit 8 draws an 18 x 6 level bar in column 1.
                if ((afterPhase & 8) != 0) {
                    int barX = panelX + columnOffsets[layout * 4 + 1];
                    int barY = centerY - 3;
                    graphics.setClip(barX, barY, 18, 6);
                    graphics.setColor(colors[37]);
                    graphics.fillRect(barX, barY, 18, 6);
                    // Bar fill grows with bonus against the per-item limit read from the data.
                    // With bonus 1 and a limit of 4 it is 16 * 2 / 4 + 1 = 9 px.
                    int fill = 16 * (bonus[candidateIdx[row]] + 1) / readTileFromData(106 + candidateIdx[row]) + 1;
                    graphics.setColor(colors[44]);
                    graphics.fillRect(barX + 1, barY, fill, 6);
                    graphics.setColor(colors[39]);
                    graphics.drawRect(barX, barY, 17, 5);
                }

                // Mask 20 is bits 4 and 16. Bit 4 shows the fixed value from entry 137 + item in
                // column 2; otherwise bit 16 shows the entry picked by baseValues plus bonus, in
                // column 3.
                if ((afterPhase & 20) != 0) {
                    int fixedValue = (afterPhase & 4) != 0 ? 1 : 0;
                    int rightX = panelX + columnOffsets[layout * 4 + (fixedValue != 0 ? 2 : 3)];
                    short value = fixedValue != 0 ? readTileFromData(137 + candidateIdx[row]) : readTileFromData(baseValues[candidateIdx[row]] + bonus[candidateIdx[row]]);
                    String text = Integer.toString(value);
                    graphics.setClip(0, 0, 128, 128);
                    drawText(graphics, text, rightX - measureText(text), centerY - fontHeight / 2, 33554431);
                }
            }

            if (menuCount < candidates) {
                int barX = panelX + margin + innerWidth - margin;
                int barY = panelY + topOffset;
                graphics.setClip(barX, barY, margin, rowHeight * menuCount + 1);
                graphics.setColor(colors[3]);
                graphics.fillRoundRect(barX, barY, margin, rowHeight * menuCount, 3, 3);
                graphics.setColor(colors[4]);
                graphics.drawRoundRect(barX, barY, margin - 1, rowHeight * menuCount - 1, 2, 2);
                int thumbHeight = innerHeight * menuCount / candidates;
                // Only reached when menuCount < candidates, so candidates is at least 2 here and
                // the divisor is never zero. With innerHeight 90, menuCount 4 and candidates 8 the
                // thumb is 45 px; when extraTiles is 7 it sits (90 - 45) * 7 / 7 = 45 px down,
                // flush with the bottom.
                int thumbY = panelY + topOffset + (innerHeight - thumbHeight) * extraTiles / (candidates - 1);
                graphics.setColor(colors[5]);
                graphics.fillRoundRect(barX, thumbY, margin, thumbHeight, 3, 3);
            }
        }
    }

    public static void clearScreen(Graphics graphics, boolean quadros) {
        // When quadros is false the current clip stays and only that part is filled.
        if (quadros) {
            graphics.setClip(0, 0, 128, 128);
        }
        graphics.setColor(2769664);
        graphics.fillRect(0, 0, 128, 128);
    }

    private void drawSummary(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(colors[28]);
        drawText(graphics, getString(3), 5, 12, 33554431);
        graphics.drawString(getString(143) + getString(43 + chapterIndex), 42, 2, 20);
        int points;
        // Screen 9 shows amount2; other screens add the first unit's points to baseValue.
        if (screen == 9) {
            points = amount2;
        } else {
            points = baseValue + units[0].points;
        }

        String pointsText = Integer.toString(points);
        graphics.drawString(getString(138) + pointsText, 42, 22, 20);
        paintTicker(graphics);
        drawList(graphics, 2, 2);
    }

    private void drawBoard(Graphics graphics, int originX, int originY) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(colors[7]);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(backgroundImage, originX, originY, 20);
        if (complete >= 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(16711680);

            for (int i = 0; i < cursorOffsets.length / 2; ++i) {
                int markX = originX + cursorOffsets[i * 2];
                int markY = originY + cursorOffsets[i * 2 + 1];
                graphics.fillRect(markX - 1, markY - 2, 3, 5);
                graphics.fillRect(markX - 2, markY - 1, 5, 3);
            }

            // complete picks one x,y pair from cursorOffsets. Negative values hide all markers.
            int arrowX = originX + cursorOffsets[complete * 2];
            int arrowY = originY + cursorOffsets[complete * 2 + 1] - 12 - 5;
            // The lit band moves one step every two ticks and wraps over the three bands.
            int highlight = frameTick / 2 % 3;

            for (int band = 0; band < 3; ++band) {
                graphics.setColor(highlight == band ? 16776960 : 16711680);

                // Each band is a downward triangle of widths 7, 5, 3 and 1. Three bands are
                // stacked, starting 17 px above the mark.
                for (int half = 3; half >= 0; --half) {
                    graphics.drawLine(arrowX - half, arrowY, arrowX + half, arrowY);
                    ++arrowY;
                }
            }
        }

        if (messageTimer > 0) {
            int textWidth = font.stringWidth(message2);
            int textX = (128 - textWidth) / 2;
            int textY = 128 - fontHeight - 6;
            int frameX = textX - 2;
            int frameY = textY - 2;
            int frameWidth = textWidth + 4;
            int frameHeight = fontHeight + 4;
            graphics.setClip(frameX, frameY, frameWidth, frameHeight);
            graphics.setColor(colors[30]);
            graphics.drawRect(frameX, frameY, frameWidth - 1, frameHeight - 1);
            graphics.setColor(colors[31]);
            graphics.fillRect(frameX + 1, frameY + 1, frameWidth - 2, frameHeight - 2);
            graphics.setColor(colors[29]);
            graphics.setFont(font);
            graphics.drawString(message2, textX, textY, 20);
        }

    }

    private void drawMenu2(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);

        try {
            graphics.setColor(colors[0]);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            int textX = boxX + 3;
            int textY = boxY + 4;
            // Scroll so that the selected item stays visible.
            if (index < ponFlag) {
                ponFlag = (byte) index;
            }

            if (index >= ponFlag + visibleRows) {
                ponFlag = (byte) (index - visibleRows + 1);
            }

            int cursorY = textY + (index - ponFlag) * (bannerHeight + 1) + bannerHeight / 2;
            graphics.setClip(textX, cursorY - 4, 4, 8);
            graphics.setColor(16776960);

            for (int i = 0; i < 4; ++i) {
                graphics.drawLine(textX + 4 - 1 - i, cursorY - i, textX + 4 - 1 - i, cursorY + i);
            }

            textX += 7;
            graphics.setFont(largeFont);
            int widest = 0;

            for (int row = 0; row < visibleRows; ++row) {
                byte item = buffer2[row + ponFlag];
                // Clipping to frameCounter, the widest label found by layoutMenu, keeps text
                // inside the box.
                graphics.setClip(textX, textY, frameCounter, bannerHeight);
                int width = measureText(getString(89 + item));
                // widest only grows as rows are drawn, so each label is centred against the widest
                // label above it. The first row always starts at the left edge.
                drawColoredText(graphics, largeFont, getString(89 + item), textX + (widest > width ? (widest - width) / 2 : 0), textY, 33554431);
                if (widest < width) {
                    widest = width;
                }

                textY += bannerHeight + 1;
            }

            int centerX = boxX + boxWidth / 2;
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16776960);
            // The arrows show hidden items above and below the visible rows.
            if (ponFlag > 0) {
                int arrowY = boxY + 1;

                for (int i = 0; i < 3; ++i) {
                    graphics.drawLine(centerX - i, arrowY + i, centerX + i, arrowY + i);
                }
            }

            if (ponFlag + visibleRows < itemCount) {
                int arrowY = boxY + boxHeight - 1;

                for (int i = 0; i < 3; ++i) {
                    graphics.drawLine(centerX - i, arrowY - i, centerX + i, arrowY - i);
                }
            }
        } catch (Exception e) {
        }

    }

    private void setMenu(int menu) {
        if (menu < meldPatterns.length) {
            // The screen is kept in lastAction before the menu takes over.
            lastAction = screen;
            currentMenu2 = menu;
            index = 0;

            // Flags of 3 set bit 1, which layoutMenu uses to show an entry, so every entry starts
            // visible. Out-of-range menu numbers are ignored.
            for (int i = 0; i < meldPatterns[menu].length; ++i) {
                amounts[i] = 3;
            }
        }

    }

    private void resetMenu() {
        layoutMenu(-1, -1, 128 - 0);
    }

    private void layoutMenu(int centerX, int top, int height) {
        int shift = 0;
        itemCount = 0;
        frameCounter = 0;

        // Needs currentMenu2 set by setMenu first. buffer2 holds the visible entries packed in
        // order.
        for (int i = 0; i < meldPatterns[currentMenu2].length; ++i) {
            if ((amounts[i] & 1) != 0) {
                int width;
                if ((width = measureWidth(largeFont, getString(89 + meldPatterns[currentMenu2][i]))) > frameCounter) {
                    frameCounter = width;
                }

                buffer2[itemCount] = (byte) meldPatterns[currentMenu2][i];
                itemCount++;
            }
        }

        ponFlag = 0;
        boxWidth = 11;
        boxWidth += frameCounter + 4;
        visibleRows = itemCount;
        boxHeight = 8;
        boxHeight += (bannerHeight + 1) * visibleRows - 1;
        // Drop rows that do not fit into the given height.
        if (boxHeight > height - 0) {
            // The + 1 makes the box fit after trimming. With bannerHeight 15 and 6 items the box
            // is 103 px; at height 80, hidden = 23 / 16 + 1 = 2, leaving 71 px and 4 rows.
            int hidden = (boxHeight - (height - 0)) / (bannerHeight + 1) + 1;
            boxHeight -= (bannerHeight + 1) * hidden;
            visibleRows -= hidden;
        }

        // A top of -1 puts the box on the bottom edge; a centerX of -1 pins it 4 px from the left.
        if (top == -1) {
            boxY = 128 - boxHeight - 0;
        } else {
            boxY = top + (height - boxHeight) / 2;
        }

        if (centerX == -1) {
            boxX = 4;
        } else {
            boxX = centerX - boxWidth / 2;
        }

        isDrawn = true;
    }

    private void setItemFlag(int item, int flags) {
        // Ignored while no menu is set or for entries past the pattern length.
        if (currentMenu2 >= 0 && item < meldPatterns[currentMenu2].length) {
            amounts[item] = flags;
        }

    }

    private void closeMenu() {
        isDrawn = false;
        closed = true;
    }

    private void handleKey(int key) {
        int action;
        switch (action = mapKeyToAction(key)) {
            case 1:
                // Up and down wrap around the item list.
                --index;
                if (index < 0) {
                    index = itemCount - 1;
                }
                break;
            case 6:
                ++index;
                if (index >= itemCount) {
                    index = 0;
                }
                break;
            default:
                break;
        }

        // -7 is the FullCanvas right soft key. It answers false and returns before the fire check,
        // so it never also answers true.
        if (key == -7) {
            runTurn(false);
            return;
        }
        // Action 8 or the left soft key (-6) answers true.
        if (action == 8 || key == -6) {
            runTurn(true);
        }

    }
}
