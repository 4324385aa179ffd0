package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends FullCanvas implements Runnable, Tables {
    public static final int[] palette = {0xffffff, 0xf0a000, 0xf00000, 0xffffff};
    public byte[] buffer;

    public short fieldLeft;
    public short[] discards;

    public static final String[] menuItems = {"save", "extra"};

    public int count;
    public int boxWidth2;
    public int boxX2;
    public int boxY2;

    public RichTextView dialog;
    public int cursorX;
    public int cursorY;
    public int count2;

    public boolean busy;

    private byte[] buffer2 = new byte[8];

    private byte itemCount = 0;

    public int index = 0;
    public int currentMenu2 = -1;

    public int frameCounter = 0;

    public static Font font = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    public static int bannerHeight = largeFont.getHeight();

    public int delayCount = 0;

    public int[] choices;
    public boolean closed;

    // drawing offsets subtracted from tile positions
    public int cursor = 0;
    public int cursor2 = 0;
    public int chosen;
    public int pendingAction = 0;

    public boolean[] flags;
    public int menuIndex = 0;
    private Unit currentSeat = null;
    private byte[][] candidates2;
    private byte[][] handTiles;
    private byte[][] discardTiles2;
    private int[] candidateCounts;
    public Image[] tileImages = null;
    public Image backImage = null;
    private int alpha = 128;
    public MyMIDlet midlet;
    public int amount2;
    public String message;

    public short stageMask;
    public short claimedMask;

    private byte claimTile;
    private byte claimPlayer;

    private static final byte[] fanTable;

    public short bestProgress;
    public int mode;

    public int bestScore;

    public int baseValue;
    public short lastDiscardTile;
    public int kills;
    public int discardTurn;
    public int attacker;

    public int damage;
    public int active;
    public int drawCount;
    public int discardCount;
    public int handLength;

    public int choice;

    private short[] counts;

    private short[] discardTiles;
    private short[][] discardRows;
    private short[] claimArray;
    private short[] rowOf;

    public volatile Thread gameThread = null;
    public Unit[] units = null;

    public int lastDiscard = -1;

    public static final short[] columnOffsets;
    private static final byte[][] tileGroups;

    public final void drawTile(Graphics g, int x, int y, int tile, int state, int visibility) {
        int typeIdx = Unit.unitKind(tile);

        // Visibility 3 draws nothing. A face-up tile (state 0) shown at visibility 1 is drawn in
        // the state-2 style.
        if (visibility == 3) return;
        if (state == 0 && visibility == 1) {
            state = 2;
        }

        int imgIdx = state;
        // Only tileImages[0] and tileImages[1] are ever used, because state 2 shares sheet 1 with
        // state 1.
        if (imgIdx == 2) imgIdx = 1;

        // The tile sheet is a grid of nine cells across and four down, so one cell is a ninth of
        // the width and a quarter of the height.
        int tW = tileImages[imgIdx].getWidth() / 9;
        int tH = tileImages[imgIdx].getHeight() / 4;

        int texCol = 0;
        int texRow = 0;
        boolean useBiosTexture = false;

        // Visibility 2, and visibility 0 in any non-zero state, draw a fixed back cell of sheet 0
        // in place of the tile face.
        if (visibility == 2) {
            imgIdx = 0;
            useBiosTexture = true;
            texCol = 3;
            texRow = 8;
        } else if (visibility == 0 && state != 0) {
            imgIdx = 0;
            useBiosTexture = true;
            texCol = 3;
            texRow = 7;
        } else {
            switch (typeIdx) {
                case 10: texCol = 1; break;
                case 19: texCol = 2; break;
                case 1: texCol = 0; break;
            }
            // Kinds from 28 up sit on the fourth sheet row, indexed by tile - 28. Other tiles are
            // placed by their offset from their kind's first tile.
            if (typeIdx >= 28) {
                texRow = tile - 28;
                texCol = 3;
            } else {
                texRow = tile - typeIdx;
            }
        }

        // texRow picks the horizontal cell and texCol the vertical one, so the names are crossed
        // with the axes they move.
        int tex1X = texRow * tW;
        int tex1Y = texCol * tH;

        int tex2X = tex1X;
        int tex2Y = tex1Y;

        // Sheet 1 is drawn flipped both ways in state 1, so the cell is read from the mirrored
        // corner. With width 180 and tW 20, tex1X 40 becomes tex2X 120.
        if (state == 1 && !useBiosTexture) {
            tex2X = tileImages[imgIdx].getWidth() - tex1X - tW;
            tex2Y = tileImages[imgIdx].getHeight() - tex1Y - tH;
        }

        int backH = backImage.getHeight();
        boolean handled = false;

        if (!useBiosTexture) {
            switch (state) {
                case 1:
                    // A state-1 or state-2 tile is drawn in two clipped parts: the face,
                    // rowOffsetsA[3] - backH tall, then a backImage strip of height backH just
                    // below it.
                    g.setClip(x - cursor, y - cursor2, tW, rowOffsetsA[3] - backH);
                    DirectUtils.getDirectGraphics(g).drawImage(tileImages[1], x - tex2X - cursor, y - tex2Y - cursor2, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                    g.setClip(x - cursor, y - cursor2 + rowOffsetsA[3] - backH, tW, backH);
                    g.drawImage(backImage, x - cursor, y - cursor2 + rowOffsetsA[3] - backH, Graphics.LEFT | Graphics.TOP);
                    handled = true;
                    break;
                case 2:
                    g.setClip(x - cursor, y - cursor2, tW, rowOffsetsA[3] - backH);
                    // Unlike state 1, this draws unflipped and moves the cell up by rowOffsetsA[3]
                    // - rowOffsetsB[3], so the upper part of the cell shows.
                    g.drawImage(tileImages[1], x - tex2X - cursor, y - (rowOffsetsA[3] - rowOffsetsB[3]) - tex2Y - cursor2, Graphics.LEFT | Graphics.TOP);
                    g.setClip(x - cursor, y - cursor2 + rowOffsetsA[3] - backH, tW, backH);
                    g.drawImage(backImage, x - cursor, y - cursor2 + rowOffsetsA[3] - backH, Graphics.LEFT | Graphics.TOP);
                    handled = true;
                    break;
            }
        }

        // Back cells and state 0 use one clip of a single full cell.
        if (!handled) {
            g.setClip(x - cursor, y - cursor2, tW, tH);
            g.drawImage(tileImages[imgIdx], x - tex2X - cursor, y - tex2Y - cursor2, Graphics.LEFT | Graphics.TOP);
        }
    }

    private static int adjustOffset(int value, boolean up) {
        if (up) {
            return value + 2;
        }
        return value - 2;
    }

    private void startRound() {
        if (claimPlayer == kills) {
            units[0].score = 0;
            units[1].score = 0;
            units[1].scoreDisplay = 0;
        } else {
            // Starting scores are read from data at index 71 + kills for seat 0 and at kills for
            // seat 1. When claimPlayer equals kills, both start at zero instead.
            units[0].score = readTileFromData(71 + kills);
            units[1].score = readTileFromData(0 + kills);
            units[1].scoreDisplay = units[1].score;
        }
        units[0].mark = 1;
        // Seat 0 can never start above amount2.
        if (units[0].score > amount2) {
            units[0].score = amount2;
        }
        units[0].scoreDisplay = units[0].score;
        units[1].mark = adjustOffset(kills, true);
        // baseValue keeps the rest of amount2 so that baseValue + score gives it back later. With
        // amount2 100 and score 30, baseValue is 70, and a final score of 45 makes amount2 115.
        baseValue = amount2 - units[0].score;
        lastDiscardTile = 0;
        discardTurn = 0;
    }

    private void clearSelected() {
        for (int i = 0; i < 6; i++) {
            flags[i] = false;
        }
    }

    private void resetCounts() {
        // Thirty-four tile kinds with four copies each give 136 tiles. Index 0 is not counted.
        for(int i = 1; i <= 34; i++) {
            counts[i] = 4;
        }
        handLength = 136;
    }

    private void showDrawResult() {
        showCenteredMessage(getString(230), 0x2d);
        setScreen(1);
    }

    private void startTurn() {
        attacker = active;
        setScreen(23);
        units[active].setFace(units[active].ready ? 3 : 4);
    }

    private void markClaimed() {
        if(mode == 0) {
            // Bit n of stageMask and claimedMask stands for stage n, where n is kills.
            stageMask |= 1 << kills;
            if(claimPlayer == kills) {
                claimedMask |= 1 << kills;
                claimPlayer = -1;
                claimTile = -1;
            }
        }
    }

    private void finishCheck() {
        if(mode == 0) {
            stageMask |= 1 << kills;
        }
        if(amount2 <= 0) {
            showDrawResult();
            return;
        }
        setScreen(6);
    }

    private void updateRound() {
        // The claim stage is checked before the score tests. It may send play to screen 0x1a while
        // seat 0 still holds claimTile.
        if(mode == 0 && claimPlayer == kills) {
            if(attacker == 0 && units[0].wallCounts[claimTile] > 0) {
                setScreen(0x1a);
                return;
            }
            amount2 = baseValue + units[0].score;
            showCenteredMessage(getString(229), 0x2d);
            finishCheck();
            return;
        }
        if(mode == 0 && kills == 6) {
            if(attacker == 0) {
                lastDiscardTile++;
                if(bestProgress < lastDiscardTile) {
                    bestProgress = lastDiscardTile;
                }
            } else if(attacker == 1) {
                lastDiscardTile = 0;
            }
        }
        if(units[0].score <= 0) {
            amount2 = baseValue;
            finishCheck();
            return;
        }
        if(units[1].score <= 0) {
            amount2 = baseValue + units[0].score;
            if((claimedMask & 1 << kills) != 0) {
                setScreen(0x1a);
                return;
            }
            setScreen(0x1b);
            return;
        }
        // The discard turn passes to the other seat only when it differs from the attacker.
        if(attacker != discardTurn) {
            discardTurn = otherSeat(discardTurn);
        }
        setScreen(0xb);
    }

    private void resetRound(boolean fresh) {
        setFocusMode(0);
        int i = 0;
        updateSeatViews();
        if (fresh) {
            // fanTable is read only on a fresh round.
            units[0].wind = fanTable[kills];
            units[0].windDisplay = units[0].wind;
        }
        for(i = 0; i < 2; i++) {
            units[i].reset();
        }
        resetCounts();
        choice = 0;
        for(i = 0; i < 2; i++) {
            claimArray[i] = 0;
        }
        attacker = -1;
        damage = 0;
        alpha = 0x80;
        lastDiscard = -1;
        discardCount = 0;
        drawCount = 0;
    }

    // discards of both seats, in rows of eight tiles
    private void drawDiscards(Graphics g) {
        try {
            int i;
            for (i = 1; i >= 0; i--) {
                int rowCount;
                int adj = 0;
                // rowCount is the number of rows of eight, rounded up, but adj cuts it to one, so
                // only the newest row is drawn. With 19 discards that is tiles 16 to 18. With
                // none, nothing is drawn.
                if ((rowCount = (claimArray[i] + 8 - 1) / 8) > 1) {
                    adj = rowCount - 1;
                }
                rowCount -= adj;
                int x;
                int y;
                int k;
                int l;
                // Each seat has four cornerTable entries: start x, start y, x step sign and row
                // direction. A negative row direction draws from the last row backwards.
                if (cornerTable[i * 4 + 3] < 0) {
                    // This is the first index of the last row: 19 gives 16, and 16 gives 8.
                    k = claimArray[i] % 8 == 0 ? claimArray[i] - 8 : claimArray[i] - claimArray[i] % 8;
                    y = cornerTable[i * 4 + 1] - (rowCount - 1) * (rowOffsetsB[5] + 1);
                    l = -8;
                } else {
                    k = (short) (adj * 8);
                    y = cornerTable[i * 4 + 1];
                    l = 8;
                }
                for(int j = 0; j < rowCount; y += rowOffsetsB[5] + 1) {
                    x = cornerTable[i * 4];

                    for(int col = 0; col < 8; x += rowOffsetsA[4] * cornerTable[i * 4 + 2]) {
                        if (k + col < claimArray[i]) {
                            drawTile(g, x, y, discardRows[i][k + col], 2, 1);
                        }
                        col++;
                    }
                    k += l;
                    j++;
                }

            }
        } catch (Exception ex) {
        }
    }

    private int randomCount() {
        int n = randomInt(0x0b) + 4;
        // A roll of 4 becomes 3, so 4 is never returned.
        if (n == 4) {
            n = 3;
        }
        return n;
    }

    private byte randomTile(int group) {
        return tileGroups[group][randomInt(tileGroups[group].length)];
    }

    private void generateHands(int[] hands, int seat) {
        int tries = 0;
        // The pool is reset from hands each time, so every candidate is drawn from the same tiles.
        for(int i = 0; i <= 34; i++) {
            counts[i] = (short)hands[i];
        }
        currentSeat.fillCandidates(randomCount());
        // This loop has no upper bound. Every fourth failed check refills the candidates with a
        // new random count.
        while(!currentSeat.isComplete()) {
            tries++;
            if (tries > 3) {
                tries = 0;
                currentSeat.fillCandidates(randomCount());
            }
        }
        rebuildDeck();
        int swaps = randomInt(1) + 3;
        // Each swap puts a deck tile into a random slot and returns the old tile to the deck, so
        // the tile totals stay the same.
        for(int i = 0; i < swaps; i++) {
            int x = randomInt(14);
            short tmp = removeTileAt(-1);
            returnTile(currentSeat.tiles[x]);
            currentSeat.tiles[x] = tmp;
        }
        Unit.shuffleTiles(currentSeat.tiles, 0, 14);
        candidateCounts[seat] = currentSeat.handValue;
        for(int i = 0; i < 14; i++) {
            candidates2[seat][i] = (byte)currentSeat.tiles[i];
        }
        for(int i = 0; i < 5; i++) {
            handTiles[seat][i] = (byte)currentSeat.claimKinds[i];
            discardTiles2[seat][i] = (byte)currentSeat.claimSizes[i];
        }
    }

    private void applyHand(int seat, int count) {
        units[active].handValue = candidateCounts[seat];
        units[active].fanCount = Unit.fanScore(candidateCounts[seat]);
        short tile;
        // The chosen candidate is copied into the active seat's hand, and each tile is taken out
        // of counts.
        for(int i = 0; i < 14; tile = candidates2[seat][i], units[active].tiles[i] = tile, counts[tile]--, i++) {
        }
        for(int i = 0; i < 5; i++) {
            units[active].claimKinds[i] = handTiles[seat][i];
            units[active].claimSizes[i] = discardTiles2[seat][i];
        }
        rebuildDeck();
        units[active].flagBits = 0;
        units[active].sortHand();
        units[active].updateHandState();
        units[active].applyCount(14, true);
        currentSeat = null;
        // count must match the one given to buildCandidates. All candidate buffers are released
        // here.
        for(int i = 0; i < count; i++) {
            candidates2[i] = null;
            handTiles[i] = null;
            discardTiles2[i] = null;
        }
        candidates2 = null;
        candidateCounts = null;
        handTiles = null;
        discardTiles2 = null;
    }

    private void buildCandidates(int count) {
        candidates2 = new byte[count][];
        handTiles = new byte[count][];
        discardTiles2 = new byte[count][];
        for(int i = 0; i < count; i++) {
            candidates2[i] = new byte[14];
            handTiles[i] = new byte[5];
            discardTiles2[i] = new byte[5];
        }
        candidateCounts = new int[count];
        currentSeat = new Unit(this, discardTurn, units[discardTurn].seatData);
        currentSeat.prepare();
        int[] hands = new int[35];
        // The active seat's hand is added back to the pool before candidates are generated.
        countTiles(hands);
        for(int i = 0; i < 14; i++) {
            hands[units[active].handTiles[i]]++;
        }

        // a candidate hand is kept only if it differs from the earlier ones
        int made = 0;
        while (made < count) {
            boolean dup = false;
            generateHands(hands, made);
            for(int j = 0; j < made - 1; j++) {
                boolean same = true;
                for(int k = 0; k < 14; k++) {
                    if(candidates2[made][k] != candidates2[j][k]) {
                        same = false;
                        break;
                    }
                }
                if(same) {
                    dup = true;
                    break;
                }
            }
            // A duplicate is not counted, so the next try overwrites the same slot.
            if(!dup) made++;
        }
        // counts is left as the shared pool again, because applyHand takes its tiles from it.
        for(int i = 0; i <= 34; i++) {
            counts[i] = (short)hands[i];
        }
    }

    private boolean dealRound(int seat) {
        int i;
        int tmp;
        int[] order = new int[2];

        for(i = 0; i < 2; i++) {
            units[i].fillCandidates(i == 0 ? seat : -1);
            order[i] = i;
        }
        // This orders the two seats by handValue, lowest first, so the weaker hand is completed
        // first.
        do {
            tmp = 0;
            for(i = 0; i < 1; i++) {
                if (units[order[i]].handValue > units[order[i + 1]].handValue) {
                    tmp = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = tmp;
                    tmp = 1;
                }
            }
        } while (tmp != 0);

        for(i = 0; i < 2; i++) {
            int tries = 0;
            int[] snapshot = new int[35];
            for(int tile2 = 1; tile2 <= 34; tile2++) {
                snapshot[tile2] = counts[tile2];
            }

            while(!units[order[i]].isComplete()) {
                tries++;
                if (tries > 3) {
                    tries = 0;
                    units[order[i]].fillCandidates(-1);
                }
            }
        }
        rebuildDeck();
        for(i = 0; i < 2; i++) {
            units[i].sortHand();
            // The active seat holds 14 tiles and the other holds 13.
            units[i].applyCount(i == active ? 14 : 13, true);
        }

        for(i = 1; i < 34; i++) {
            counts[i] = 0;
        }

        active = discardTurn;
        return true;
    }

    private int popDiscard() {
        // Returns -1 when no discards are left. closed is set so the view redraws.
        if(choice == 0) {
            return -1;
        }
        short s = discardTiles[choice - 1];
        claimArray[rowOf[choice - 1]]--;
        choice--;
        closed = true;
        return s;
    }

    public final void pushDiscard(int tile, int seat) {
        // At most 60 discards are kept. Further calls are ignored.
        if(choice < 60) {
            discardTiles[choice] = (short)tile;
            rowOf[choice] = (short)seat;
            discardRows[seat][claimArray[seat]] = (short)tile;
            claimArray[seat]++;
            choice++;
            // closed is set each time a seat fills a row of eight.
            if(((claimArray[seat] % 8) == 0) && claimArray[seat] >= 8) {
                closed = true;
            }
        }
    }

    public final boolean takeMeld(int kind, int tile, short[] out, int outIndex, boolean apply) {
        boolean ok = true;
        switch(kind) {
        default:
            break;

        // Kind 1 is a run of tile, tile+1 and tile+2. Kind 5 is a pair, kind 2 is three of a kind
        // and kind 6 is a single tile.
        case 1:
            if(counts[tile] < 1 || counts[tile + 1] < 1 || counts[tile + 2] < 1) {
                ok = false;
            } else if(apply) {
                counts[tile]--;
                counts[tile + 1]--;
                counts[tile + 2]--;
                out[outIndex] = (short)tile;
                out[outIndex + 1] = (short)(tile + 1);
                out[outIndex + 2] = (short)(tile + 2);
            }
            break;

        case 5:
            if(counts[tile] < 2) {
                ok = false;
            } else if(apply) {
                counts[tile] -= 2;
                out[outIndex + 1] = (short)tile;
                out[outIndex] = (short)tile;
            }
            break;

        case 6:
            if(counts[tile] < 1) {
                ok = false;
            } else {
                counts[tile]--;
                out[outIndex] = (short)tile;
            }
            break;

        case 2:
            if(counts[tile] < 3) {
                ok = false;
            } else if(apply) {
                counts[tile] -= 3;
                out[outIndex + 2] = (short)tile;
                out[outIndex + 1] = (short)tile;
                out[outIndex] = (short)tile;
            }
            break;
        }
        return ok;
    }

    public final void restoreMeld(int kind, int tile) {
        // Tiles outside 1 to 34 are ignored. Each kind puts back what takeMeld removed.
        if(tile < 1 || tile >= 35) {
            return;
        }
        switch(kind) {
        default:
            break;

        case 1:
            counts[tile]++;
            counts[tile + 1]++;
            counts[tile + 2]++;
            break;

        case 6:
            counts[tile]++;
            break;

        case 5:
            counts[tile] += 2;
            break;

        case 2:
            counts[tile] += 3;
            break;
        }
    }

    public MahjongCanvas(MyMIDlet midlet) {
        this.midlet = midlet;
    }

    public final synchronized void startGame() {
        // Every call starts a new thread and replaces gameThread.
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void drawMenu(Graphics g) {
        int m = 0;
        int i = 0;
        int h = fontHeight + 10;
        // The menu width is the sum of all six label widths plus 0x23 for padding and gaps.
        for (i = 0; i < 6; i++) {
            m += measureText(getString(0x21 + i));
        }
        m += 0x23;
        g.setClip(0, 0x3a, m, h);
        g.setColor(0x4a23);
        g.fillRect(2, 0x3c, m - 4, h - 4);
        g.setColor(0x00);
        g.drawRect(0, 0x3a, m - 1, h - 1);
        g.setColor(0xdcdcdc);
        g.drawRect(1, 0x3b, m - 3, h - 3);

        int x = 5;
        g.setFont(font);
        for (i = 0; i < 6; i++) {
            String label = getString(0x21 + i);
            // Labels whose flag is set are drawn white. The label at menuIndex gets an orange box.
            g.setColor(flags[i] ? 0xffffff : 0x629b80);
            g.drawString(label, x, 0x3f, Graphics.TOP | Graphics.LEFT);
            if (menuIndex == i) {
                m = measureText(label);
                g.setColor(0xff8d04);
                g.drawRect(x - 2, 0x3d, m + 3, fontHeight + 3);
            }
            x += measureText(label) + 2;
        }

    }

}
