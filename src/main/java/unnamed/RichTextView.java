/*
 * Lays out and draws a bordered, scrollable text box on the owner canvas. Appended text has %n%
 * placeholders expanded, is wrapped to textWidth, and is kept as one growing string with per-line
 * start, length and style arrays; text added with labels also records blocks that handleKey
 * selects and paint highlights. init must come first, since it sets owner, colours and geometry;
 * setActive(false) hands the view back through owner.handleEvent.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable text box. Each display line is a start and length into text; blockStarts and blockEnds
 * hold the first and last line of each newline-ended block added with labels.
 */
public final class RichTextView implements Tables {

	/**
	 * Seven colours copied in init: 0 background, 1 outer border, 2 inner border, 3 scrollbar
	 * track, 4 thumb outline, 5 thumb fill, 6 selected-block highlight.
	 */
	public int[] colors;
	public int slot;
	public int padX, padY;
	public int lineSpacing;
	public int marginX, marginY;
	public int scrollbarWidth;
	public boolean active = false;
	public short[] lineStarts;
	public short[] lineLengths;
	public byte[] lineStyles;
	public int lineCount;
	public short[] blockStarts;
	public short[] blockEnds;
	public String[] labels;
	public int blockCount;
	/**
	 * Index of the highlighted block, or -1 after reset for none; paint only highlights when it is
	 * at least 0.
	 */
	public int selected;
	public int scrollTop = 0;
	public int mode;
	/**
	 * Bits: 1 is returned by handleKey, 2 makes handleKey ignore keys, 4 is returned by paint, 8
	 * is read by isFinished.
	 */
	public int stateFlags = 0;
	/**
	 * Bits: 1 fits the height to the text, 2 centres lines inside blocks, 4 shows the scrollbar, 8
	 * lets key -7 close the view, 0x10 hides the border.
	 */
	public int styleFlags = 0;
	public String text;
	public int posX = 0;
	public int posY = 0;
	public int width = 0;
	public int textWidth = 0;
	public int innerHeight = 0;
	public int height = 0;
	public int visibleLines;

	public final void updateFlags(int set, int clear) {
		stateFlags = (stateFlags | set) & ~clear;
	}

	public final void setActive(boolean value) {
		active = value;
		if (!active)
			owner.handleEvent(this);
	}

	/**
	 * Key -7 with style bit 8 stores 28672 in selected before deactivating; key -6 and FIRE both
	 * count as activation. The result is stateFlags bit 1, whatever the key did.
	 */
	public final boolean handleKey(int keyCode) {
		if ((stateFlags & 2) == 0) {
			boolean activateKey = false;
			if (keyCode == -7 && (styleFlags & 8) != 0) {
				selected = 28672;
				setActive(false);
			}
			if (keyCode == -6)
				activateKey = true;
			switch (owner.getGameAction(keyCode)) {
			// UP scrolls one line and, where blocks exist, moves the selection back a block,
			// scrolling only as far as needed to show that block's first line; from the first
			// block it wraps to the last and scrolls down towards it.
			case Canvas.UP: {
				int newTop = scrollTop;
				if (scrollTop > 0)
					newTop--;
				if (blockCount > 0)
					if (selected > 0) {
						if (blockStarts[selected] >= scrollTop
								&& blockStarts[selected] < scrollTop
										+ visibleLines) {
							// The previous block starts inside the window, so only the selection
							// moves; break skips the scrollTop update.
							if (blockEnds[selected - 1] >= scrollTop
									&& blockStarts[selected - 1] >= scrollTop) {
								selected--;
								break;
							}
							if (blockEnds[selected - 1] >= newTop) {
								selected--;
								for (; blockEnds[selected] <= newTop
										+ visibleLines
										&& blockStarts[selected] < newTop
										&& newTop > 0; newTop--)
									;
							}
						}
					} else {
						selected = blockCount - 1;
						for (; blockStarts[selected] > newTop
								&& blockEnds[selected] >= newTop
										+ visibleLines
								&& newTop + visibleLines < lineCount; newTop++)
							;
					}
				scrollTop = newTop;
				break;
			}

			case Canvas.DOWN: {
				int newTop = scrollTop;
				if (scrollTop + visibleLines < lineCount)
					newTop++;
				if (blockCount > 0)
					if (selected < blockCount - 1) {
						if (blockEnds[selected] >= scrollTop
								&& blockEnds[selected] < scrollTop
										+ visibleLines) {
							if (blockStarts[selected + 1] < scrollTop
									+ visibleLines
									&& blockEnds[selected + 1] < scrollTop
											+ visibleLines) {
								selected++;
								break;
							}
							// With 5 visible lines, 12 lines and blocks 0-1, 2-3, 4-9, at
							// scrollTop 0 with block 1 selected: block 1 ends on screen but block
							// 2 ends off it, so block 2 is selected and newTop climbs from 1 to 4,
							// where its first line reaches the top.
							if (blockStarts[selected + 1] < newTop
									+ visibleLines) {
								selected++;
								for (; blockStarts[selected] > newTop
										&& blockEnds[selected] >= newTop
												+ visibleLines
										&& newTop + visibleLines < lineCount; newTop++)
									;
							}
						}
					} else {
						// From the last block the selection wraps to the first, and newTop moves
						// up while that block's start is above the window and its end still fits.
						selected = 0;
						for (; blockEnds[selected] <= newTop
								+ visibleLines
								&& blockStarts[selected] < newTop
								&& newTop > 0; newTop--)
							;
					}
				scrollTop = newTop;
				break;
			}

			case Canvas.FIRE:
				activateKey = true;
				break;
			}
			if (activateKey)
				switch (mode) {
				case 0:
					setActive(false);
					break;
				}
		}
		if ((stateFlags & 1) != 0)
			return true;
		else
			return false;
	}

	/**
	 * With bit 1 the height becomes lines times line pitch plus margins and padding, capped at 128
	 * with posY reset to 0; otherwise posY moves up by half the growth, so height 40 growing to 60
	 * moves posY up 10. recalculate runs again because textWidth depends on scrollbarWidth.
	 */
	public final void updateStyle(int set, int clear) {
		styleFlags = (styleFlags | set) & ~clear;
		if ((styleFlags & 1) != 0) {
			int h = lineCount
					* (MahjongCanvas.fontHeight + lineSpacing)
					+ marginY * 2 + padY * 2;
			if (h > 128) {
				posY = 0;
				height = 128;
			} else {
				posY -= (h - height) / 2;
				height = h;
			}
			recalculate();
		}
		if ((styleFlags & 4) != 0)
			scrollbarWidth = 3;
		else
			scrollbarWidth = 0;
		recalculate();
	}

	public final boolean paint(Graphics g) {
		g.setClip(posX, posY, width, height);
		g.setColor(colors[0]);
		g.fillRect(posX, posY, width, height);
		g.setFont(MahjongCanvas.font);
		g.setClip(posX, posY, width, height);
		int block = 0;
		// Centres the visible rows in innerHeight: with innerHeight 42, fontHeight 12 and no
		// spacing, 3 rows fit and the 6 spare pixels give txtY 3.
		int txtY = (innerHeight - visibleLines
				* (MahjongCanvas.fontHeight + lineSpacing)) / 2;
		try {
			// first labelled block containing the top visible line
			if ((styleFlags & 2) != 0 && blockCount > 0
					&& blockStarts[0] <= scrollTop) {
				// block starts at blockCount, meaning none, unless some block covers scrollTop; if
				// the first block starts below scrollTop, block stays 0.
				block = blockCount;
				for (int ci = 0; ci < blockCount; ci++)
					if (blockStarts[ci] <= scrollTop
							&& scrollTop <= blockEnds[ci]) {
						block = ci;
						break;
					}
			}

			for (int li = 0; li < visibleLines && li + scrollTop < lineCount; li++) {
				int lineX = 0;
				String rightPart = text.substring(
						lineStarts[li + scrollTop],
						lineStarts[li + scrollTop] + lineLengths[li + scrollTop]);
				String leftPart = rightPart;
				boolean hasTab = false;
				if (selected >= 0
						&& li + scrollTop >= blockStarts[selected]
						&& li + scrollTop <= blockEnds[selected]) {
					g.setColor(colors[6]);
					g.fillRect(posX + marginX + padX, posY + txtY + marginY
							+ padY + li
							* (MahjongCanvas.fontHeight + lineSpacing), width
							- marginX * 2 - padX * 2 - scrollbarWidth,
							MahjongCanvas.fontHeight + lineSpacing);
				}
				// a tab splits the line into a left part and a right-aligned part
				for (int ci = 0; ci < rightPart.length(); ci++)
					if (rightPart.charAt(ci) == '\t') {
						hasTab = true;
						leftPart = rightPart.substring(0, ci);
						rightPart = rightPart.substring(ci + 1, rightPart.length());
						break;
					}

				lineX = posX + marginX + padX;
				// With style bit 2, lines inside a block are centred; block only moves forward
				// because lines are visited top to bottom.
				if ((styleFlags & 2) != 0 && block < blockCount
						&& blockCount > 0)
					for (; block < blockCount; block++) {
						if (li + scrollTop < blockStarts[block])
							break;
						if (li + scrollTop >= blockStarts[block]
								&& li + scrollTop <= blockEnds[block]) {
							lineX += (textWidth - MahjongCanvas.measureText(leftPart)) / 2;
							break;
						}
					}

				MahjongCanvas.drawText(g, leftPart, lineX, posY + txtY
						+ marginY + padY + li
						* (MahjongCanvas.fontHeight + lineSpacing)
						+ lineSpacing / 2, lineStyles[li + scrollTop]);
				if (hasTab) {
					int rightWidth = MahjongCanvas.measureText(rightPart);
					MahjongCanvas.drawText(
							g,
							rightPart,
							posX + width - marginX - padX - rightWidth,
							posY + txtY + marginY
									+ padY
									+ li
									* (MahjongCanvas.fontHeight + lineSpacing)
									+ lineSpacing / 2, lineStyles[li + scrollTop]);
				}
			}

		} catch (Exception e) {
		}
		// The thumb is sized and placed in proportion to lines: with sh 42, 12 lines, 3 visible
		// and scrollTop 6, it starts 21 pixels down and is 10 tall.
		if (lineCount > visibleLines && (styleFlags & 4) != 0) {
			int sx = posX + width - marginX - scrollbarWidth - padX;
			int sy = posY + marginY + padY;
			int sh = height - marginY * 2 - padY * 2;
			g.setColor(colors[3]);
			g.fillRect(sx, sy, scrollbarWidth, sh);
			if (sh >= 0) {
				g.setColor(colors[5]);
				g.fillRect(sx - 1, sy + sh * scrollTop / lineCount,
						scrollbarWidth + 1, sh * visibleLines / lineCount);
				g.setColor(colors[4]);
				g.drawRect(sx - 1, sy + sh * scrollTop / lineCount,
						scrollbarWidth + 1, sh * visibleLines / lineCount);
			}
		}
		if ((styleFlags & 0x10) == 0) {
			g.setColor(colors[1]);
			g.drawRect(posX, posY, width - 1, height - 1);
			g.setColor(colors[2]);
			g.drawRect(posX + 2, posY + 2, width - 5, height - 5);
		}
		if ((stateFlags & 4) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Only visibleLines is recomputed; lines already wrapped keep their layout and innerHeight is
	 * not updated.
	 */
	public final void setLineSpacing(int spacing) {
		lineSpacing = spacing;
		visibleLines = (height - marginY * 2 - padY * 2)
				/ (MahjongCanvas.fontHeight + lineSpacing);
	}

	public final boolean isFinished() {
		return (stateFlags & 8) != 0;
	}

	private void reset() {
		scrollTop = 0;
		lineCount = 0;
		blockCount = 0;
		lineStarts = null;
		lineLengths = null;
		lineStyles = null;
		blockStarts = null;
		blockEnds = null;
		labels = null;
		text = "";
		selected = -1;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public MahjongCanvas owner;
	public int newlineCount = 0;

	/**
	 * Must run before any append, since wrapping needs visibleLines and textWidth and placeholders
	 * need owner. stateFlags 13 sets bits 1, 4 and 8; styleFlags ends as 14, enabling centring,
	 * the scrollbar and the -7 exit.
	 */
	public final void init(final MahjongCanvas canvas, int slotIndex, int mode, int x, int y, int w,
			int h) {
		slot = slotIndex;
		owner = canvas;
		this.mode = mode;
		posX = x;
		posY = y;
		lineSpacing = 0;
		colors = null;
		colors = new int[7];
		System.arraycopy(MahjongCanvas.colors, 0, colors, 0, 7);
		stateFlags = 13;
		styleFlags = 2;
		styleFlags |= 0xc;
		scrollbarWidth = 3;
		reset();
		width = w;
		height = h;
		marginY = 1;
		marginX = 1;
		padX = 3;
		padY = 3;
		recalculate();
	}

	/**
	 * With width 100 and the init defaults, textWidth is 100 - 2 - 3 = 95, less 5 for the
	 * scrollbar, giving 90; padX is taken off once only.
	 */
	public final void recalculate() {
		visibleLines = (height - marginY * 2 - padY * 2)
				/ (MahjongCanvas.fontHeight + lineSpacing);
		textWidth = width - marginX * 2 - padX;
		if ((styleFlags & 4) != 0)
			textWidth -= (scrollbarWidth + 2);
		innerHeight = height - marginY * 2 - padY * 2;
	}

	/**
	 * Every block added by one call gets the same label, so labels stays parallel to blockStarts;
	 * the first block becomes selected if none was.
	 */
	public final void appendWithLabels(String s, String label) {
		int initialBlockCount = blockCount;
		appendParsed(s, true);
		int newBlockCount = blockCount;
		// Labels are rebuilt only when blocks were added, so a call that adds no block drops its
		// label.
		if (initialBlockCount != newBlockCount) {
			String[] newLabels = new String[newBlockCount];
			for (int i = 0; i < initialBlockCount; i++) {
				newLabels[i] = new String();
				newLabels[i] = labels[i];
			}

			for (int i = initialBlockCount; i < newBlockCount; i++) {
				newLabels[i] = new String();
				newLabels[i] = label;
			}

			labels = newLabels;
		}
		if (blockCount > 0 && selected < 0)
			selected = 0;
	}

	public final void appendText(String str) {
		appendParsed(str, false);
	}

	/**
	 * Advances scrollTop towards the new lines without passing the old line count or the bottom:
	 * 10 old lines plus 3 new with 5 visible end at scrollTop 8.
	 */
	public final void appendKeepScroll(String str) {
		int oldLineCount = lineCount;
		appendParsed(str, false);
		for (; scrollTop < oldLineCount && scrollTop + visibleLines < lineCount; scrollTop++)
			;
	}

	// replaces each %n% with the owner's string n
	private String expandPlaceholders(String str) {
		String result = "";
		int cp = 0;
		int lastPos = 0;
		while (cp < str.length()) {
			for (; cp < str.length() && str.charAt(cp) != '%'; cp++)
				;
			result = result + str.substring(lastPos, cp);
			lastPos = cp;
			if (cp < str.length()) {
				String idx;
				for (idx = ""; ++cp < str.length() && str.charAt(cp) != '%';)
					idx += str.charAt(cp);

				// An index that is empty or not a number makes parseInt throw; appendParsed
				// catches it and adds nothing. Example: a%3%b gives a, then string 3, then b.
				result += owner.readStringAt(Integer.parseInt(idx));
				lastPos = ++cp;
			}
		}
		if (lastPos < str.length())
			result = result + str.substring(lastPos, str.length());
		return result;
	}

	/**
	 * Runs wrapLines twice, first with null arrays to count lines and blocks, then to fill arrays
	 * of exactly those sizes; the fields change only after both passes.
	 */
	private void appendParsed(String str, boolean linkWords) {
		try {
			int len = (str = expandPlaceholders(str)).length();
			if (len == 0)
				return;
			if (str.charAt(len - 1) != '\n')
				str += "\n";
			newlineCount = 0;
			int addedLines = 0;
			if ((addedLines = wrapLines(str, linkWords, null, null, null, null, null)) > 0) {
				short[] lines = new short[addedLines];
				short[] lengths = new short[addedLines];
				byte[] styles = new byte[addedLines];
				short[] firstLines = new short[newlineCount];
				short[] lastLines = new short[newlineCount];
				wrapLines(str, linkWords, lines, lengths, styles, firstLines, lastLines);
				int ofs = text.length();
				short[] nlines = new short[addedLines + lineCount];
				short[] nlengths = new short[addedLines + lineCount];
				byte[] nstyles = new byte[addedLines + lineCount];
				for (int i = 0; i < lineCount; i++) {
					nlines[i] = lineStarts[i];
					nlengths[i] = lineLengths[i];
					nstyles[i] = lineStyles[i];
				}

				for (int i = 0; i < addedLines; i++) {
					// Starts are shifted by the old text length because they index the combined
					// text, and are stored as short, so the text must stay below 32768 characters.
					nlines[i + lineCount] = (short) (lines[i] + ofs);
					nlengths[i + lineCount] = lengths[i];
					nstyles[i + lineCount] = styles[i];
				}

				if (linkWords) {
					// Block arrays are sized by the old line count, which is at least the old
					// block count since each block has one line or more; new block lines are
					// shifted by that count.
					short[] newBlockStarts = new short[lineCount + newlineCount];
					short[] newBlockEnds = new short[lineCount + newlineCount];
					for (int i = 0; i < blockCount; i++) {
						newBlockStarts[i] = blockStarts[i];
						newBlockEnds[i] = blockEnds[i];
					}

					for (int i = 0; i < newlineCount; i++) {
						newBlockStarts[i + blockCount] = (short) (firstLines[i] + lineCount);
						newBlockEnds[i + blockCount] = (short) (lastLines[i] + lineCount);
					}

					blockStarts = newBlockStarts;
					blockEnds = newBlockEnds;
					blockCount += newlineCount;
				}
				lineStarts = null;
				lineLengths = null;
				lineStyles = null;
				lineStarts = nlines;
				lineLengths = nlengths;
				lineStyles = nstyles;
				text += str;
				lineCount += addedLines;
			}
		} catch (Exception e) {
		}
	}

	// Splits the text into display lines; "\d" sets the style of the
	// following lines, "\\" is a literal backslash. With null arrays it
	// only counts the lines.
	private int wrapLines(String s, boolean linkWords, short[] starts,
			short[] lens, byte[] styles, short[] firstLines,
			short[] lastLines) {
		if (visibleLines <= 0)
			return 0;
		short textLen = (short) s.length();
		byte state = 0;
		short i = 0;
		short lineStart = 0;
		short blockIndex = 0;
		boolean firstOfBlock = true;
		while (i < textLen) {
			int currentLineWidth = 0;
			if (styles != null)
				styles[lineStart] = state;
			if (starts != null)
				starts[lineStart] = i;
			if (linkWords && firstOfBlock && firstLines != null) {
				firstLines[blockIndex] = lineStart;
				firstOfBlock = false;
			}
			int initialTextIndex = i;
			char ch;
			while (i < textLen && (ch = s.charAt(i)) != '\n') {
				if (ch == '\\' && i < textLen - 1) {
					char ch1;
					if ((ch1 = s.charAt(i + 1)) == '\\')
						i++;
					else if (ch1 >= '0' && ch1 <= '9') {
						state = (byte) (ch1 - 48);
						i += 2;
						continue;
					}
				}
				int charWidth;
				// A character the font reports as zero wide counts as 12 pixels. With textWidth 90
				// and 12-pixel characters, 7 fit (84) and the 8th would reach 96, so it opens the
				// next line.
				if ((charWidth = MahjongCanvas.font.charWidth(s.charAt(i))) == 0)
					charWidth = 12;
				// A line ends before the character that would reach textWidth, unless that is its
				// first character; the newline itself belongs to no line.
				if (charWidth + currentLineWidth < textWidth || currentLineWidth == 0) {
					currentLineWidth += charWidth;
					i++;
				} else
					break;
			}

			int length = i - initialTextIndex;
			if (i < textLen && s.charAt(i) == '\n') {
				i++;
				if (lastLines != null) {
					// lastLines takes the last line of the block just closed.
					lastLines[blockIndex] = lineStart;
					firstOfBlock = true;
				}
				blockIndex++;
			}
			if (lens != null)
				lens[lineStart] = (short) length;
			lineStart++;
		}
		newlineCount = blockIndex;
		return lineStart;
	}

	public final void release() {
		colors = null;
		reset();
	}

}
