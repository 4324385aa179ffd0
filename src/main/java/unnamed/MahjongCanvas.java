package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mahjong.MyMIDlet;

// This file is one of eight parts of the class MahjongCanvas, a full-screen mahjong game canvas.
// This part holds the constant tables and fields, the message box and tile pool helpers, the round
// setup, resource loading, and the drawing of the seats, the hand and the player panels.
// Used here, declared in other parts:
//   private static short readShort(byte[] buffer, int offset)
//   private static String readString(byte[] data, int offset)
//   private boolean saveOptions()
//   private void loadOptions()
//   public static int measureText(String text)
//   clearScreen(Graphics, boolean)
//   drawField(Graphics, int, int, int, int, int)
public final class MahjongCanvas extends FullCanvas implements Runnable, Tables {
    public static final int[] palette = {30651, 10361, 4883398, 48085, 61183, 16744448, 19575, 5016319, 15790320, 8421504,
            5279920, 0, 2105376, 16777215, 16776960, 15790080, 8421408, 16777215, 0, 12566463, 15724288, 16776960,
            16777215, 0, 16777215, 0, 16776960, 12632256, 16777215, 16777215, 16777215, 0, 11320277, 14937855, 16776960,
            4210752, 12632256, 30651, 19575, 14737632, 16776960, 16777215, 16776960, 8421504, 16776960};
    public static final int[] highlightColors = {16777215, 15769600, 15728640, 16777215};
    public byte[] dataBuffer;
    public short packageSize;
    public short indexCount;
    public short offsetCount;
    public short[] indexTable;
    public short[] offsetTable;
    public String[] stringData;
    public static final String[] storeNames = {"save", "extra"};
    public int gameState;
    public int nextState;
    public int stateTimer;
    public int frameCount;
    public int lastKey;
    public FieldObjectText mainText;
    public int textScroll;
    public int textLines;
    public int textPage;
    public boolean textVisible;
    public FieldObjectText panelText;
    private FieldObjectText messageBox;
    private int messageAction = 0;
    public static final short[] buttonPositions = {104, 118, 104, 0};
    private int messageTimer;
    private boolean messageShown;
    public int[] keyStates = new int[8];
    private byte[] keyBuffer = new byte[8];
    private byte keyHead = 0;
    private byte keyTail = 0;
    private byte keyCount = 0;
    private int scrollX;
    private int scrollY;
    private int scrollWidth;
    private int scrollHeight;
    public int menuIndex = 0;
    public int menuPrev = -1;
    public int menuTop = 0;
    public boolean menuOpen = false;
    public static final int[][] menuLayouts = {{0, 1, 2, 3, 4, 5}, {6, 7, 2, 3, 8}, {6, 2, 3, 9, 10}};
    public static Font smallFont = Font.getFont(0, 1, 8);
    public static int smallFontHeight = smallFont.getHeight();
    public static Font titleFont = Font.getFont(0, 1, 8);
    public static int titleFontHeight = titleFont.getHeight();
    public int scrollOffset = 0;
    public int[] roundValues;
    public int[] seatIndexes;
    public int cursorX;
    public int cursorY;
    public boolean closed;
    public boolean waiting = false;
    public int waitTicks = 0;
    public int waitLimit = 0;
    public int turnCount;
    public Handler activeHandler = null;
    public int handlerState = 0;
    public int handlerArg = 0;
    public boolean[] flags;
    public int pendingFlags = 0;
    private boolean saveRequested = false;
    private boolean loadRequested = false;
    private int animFrame = 0;
    private int animTimer = 0;
    private int animX;
    private int animY;
    private boolean animating = false;
    private short animFrom;
    private short animTo;
    private int animStep;
    private Unit currentSeat = null;
    private int seatIndex;
    private byte[][] candidateTiles;
    private byte[][] candidateMelds;
    private byte[][] candidatePairs;
    private int[] candidateCounts;
    public Image backgroundImage = null;
    public Image[] tileImages = null;
    public Image titleImage = null;
    public Image logoImage = null;
    public Image buttonImage = null;
    public Image cursorImage = null;
    public Image frameImage = null;
    private int loadStep = 0;
    public static final short[] tileSpacing;
    public static final short[] scorePanelLayout;
    public static final short[] messageLayout;
    public static final byte[] moveTable;
    public static final short[] positionTable;
    private int dealIndex;
    private int dealCount;
    private String statusText = null;
    private int[] lineStarts;
    private int[] lineEnds;
    private int lineCount;
    private int handX = 128;
    public Random random;
    public MyMIDlet midlet;
    public static final byte[] flagMasks;
    public static final byte[] flagWeights;
    public static final byte[] flagCosts;
    public short baseScore = 0;
    public short bonusScore = 0;
    public short totalScore = 0;
    public short winScore = 0;
    public short loseScore = 0;
    public short bestScore;
    public int maxChoices;
    public byte menuSize;
    private byte menuOffset = 0;
    public byte[] roundCounts;
    public byte[] roundLimits;
    public byte[] roundBonus;
    public String caption;
    public short foundMask;
    public short foundCount;
    private byte discardTarget;
    private byte possibleDiscards;
    private static final byte[] levelSteps;
    public short expectedCount;
    public short menuY;
    public int gameType;
    public int gameLevel;
    public int gameRound;
    public short lastDiscardTile;
    public int difficulty;
    private int blinkTimer = 0;
    private String blinkText;
    private short scrollPos = 0;
    private short scrollMax = 0;
    public short refreshCount;
    public String roundText;
    public String[] texts;
    public short[] textArgs;
    public byte[] textKinds;
    public int[] textValues;
    public byte winnerSeat;
    public byte loserSeat;
    public byte dealerSeat;
    public byte turnSeat;
    public int roundNumber;
    public int handNumber;
    public int drawCount;
    public int discardCount;
    public int wallCount;
    public int wallIndex;
    public int handLength;
    public int deadWallCount;
    public int doraCount;
    public int rankPointTotal;
    private short[] tileCounts;
    private short[] handArray;
    private short[] tileBuffer;
    private short[][] seatTiles;
    private short[] seatTileCounts;
    private short[] claimedTiles;
    public volatile Thread gameThread = null;
    public Unit[] units = null;

    // Screen/ui state
    public boolean paused = false;
    public int cursorItem = 0;

    public int subState = 0;

    public int lastDiscard = -1;
    public int screen = 0;

    public int lastAction;
    public int moveY;
    public int roundCount;
    public boolean roundOver;

    // Game rule variables
    public int candidates = 0;

    public byte[] candidateIdx = new byte[9];

    public int cursorIndex = 0;

    public int menuCount = 0;
    public int afterPhase = 0;

    public int maxX = 0;
    public int amount = 0;
    public int direction = 0;

    public int delayTicks = 0;

    public static final int[] matchLabelIdx;
    public static final int[] scoreLabelIdx;
    public static final short[] hutMenuLayout;
    public static final short[] drawMenuLayout;
    public static final short[] drawMenuLayoutA;
    public static final short[] drawMenuLayoutB;
    public static final short[] drawMenuLayoutC;
    public static final short[] drawMenuLayoutD;
    public static final short[] drawMenuLayoutE;
    public static final short[] drawMenuLayoutF;
    private static final byte[][] boxProbWeights;
    public int boxIndex;
    private int boxTimer = 0;
    public static final short[] drawMenuLayoutG;

    static {
        int[] spareColors = {16777215, 6039296, 15382340, 0};
        tileSpacing = new short[]{12};
        scorePanelLayout = new short[]{70, 8, 78, 10};
        messageLayout = new short[]{64, 100, 64, 28};
        moveTable = new byte[]{5, -1, 3, -1, 4, 3, -1, 5, 7, 0, 5, -1, 1, -1, 1, 0, 6, 1, -1, 5, 7, 0, 4, 2, -1, 1, 4, 7, -1,
                2, 6, -1};
        short[] spareOrder = {75, 98, 8, 85, 103, 55, 22, 103, 2, 52, 59, 73, 33, 38, 63, 44};
        positionTable = new short[]{94, 92, 21, 80, 115, 39, 51, 91, 29, 46, 76, 58, 40, 27, 95, 33};
        flagMasks = new byte[]{1, 2, 4, 8, 16, 63};
        flagWeights = new byte[]{1, 1, 2, 1, 1, 1};
        flagCosts = new byte[]{1, 2, 2, 1, 1, 3};
        levelSteps = new byte[]{2, 3, 3, 4, 4, 5, 6};
        matchLabelIdx = new int[]{
            91, 93, 95, 97, 99, 101, 103, 104, 105
        };
        scoreLabelIdx = new int[]{
            115, 118, 121, 124, 127, 130, 133, 134, 136
        };
        hutMenuLayout = new short[]{
            5, 0, 90, 90, 34,
            5, 90, 90, 5,
            70, 0, 0
        };
        drawMenuLayout = new short[]{
            -1, 22, 130, 76,
            -1, 22, 130, 76,
            -1, 66, 130, 32
        };
        drawMenuLayoutA = new short[]{
            1, 1, 1
        };
        drawMenuLayoutB = new short[]{
            1, 1, 1
        };
        drawMenuLayoutC = new short[]{
            1, 1, 1, 1, 1
        };
        drawMenuLayoutD = new short[]{
            1, 8, 8, 1
        };
        drawMenuLayoutE = new short[]{
            1, 8, 20, 200, 1
        };
        drawMenuLayoutF = new short[]{
            1, 20, 200, 200, 1
        };
        boxProbWeights = new byte[][]{
            {
                26, 32, 29
            }, {
                17, 23, 25
            }, {
                18, 19, 16
            }, {
                15, 7, 20
            }, {
                10, 8, 5, 4
            }, {
                12, 11, 3, 14
            }, {
                6
            }
        };
        drawMenuLayoutG = new short[]{
            -1, 98, 130, 30, -1, 98, 130, 30, -1, 98, 130, 30
        };
        byte[] spareBytes = {54, 40};
    }

    private void resetUnits() {
        for (int i = 0; i < 2; i++) {
            this.units[i].reset();
        }
    }

    public final void showMessage(int x, int y, String text, int action, int anchor) {
        int lineStart = 0;
        int maxWidth = 0;
        // Each line between '\n' characters is measured on its own. The final line, which has no
        // newline, is handled after the loop.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                int width;
                if ((width = measureText(text.substring(lineStart, i))) > maxWidth) {
                    maxWidth = width;
                }
                i++;
                lineStart = i;
            }
        }
        int width;
        if (lineStart < text.length() && (width = measureText(text.substring(lineStart, text.length()))) > maxWidth) {
            maxWidth = width;
        }
        // Horizontal anchor bits: 1 centres on x, 4 puts the left edge at x, and 8 puts the right
        // edge at x. With no bit set, the left edge stays at x.
        int boxX = x;
        int boxY = y;
        // The box is 8 pixels wider than the longest line and at most 128 wide. For example, a
        // longest line of 60 gives 68.
        maxWidth += 8;
        if (maxWidth > 128) {
            maxWidth = 128;
        }
        if ((anchor & 1) != 0) {
            boxX = x - maxWidth / 2;
        } else if ((anchor & 4) != 0) {
            boxX = x;
        } else if ((anchor & 8) != 0) {
            boxX = x - maxWidth;
        }
        this.messageBox = createFieldMap(this.messageBox, 0, 0, boxX, boxY, maxWidth, 40);
        this.messageBox.setMode(0, 4);
        this.messageBox.clearText();
        this.messageBox.setText(text);
        this.messageBox.setMode(1, 0);
        // the vertical position needs the box height, known only after the text is set
        if ((anchor & 2) != 0) {
            boxY = y - this.messageBox.height / 2;
        } else if ((anchor & 0x10) != 0) {
            boxY = y;
        } else if ((anchor & 0x20) != 0) {
            boxY = y - this.messageBox.height;
        }
        this.messageBox.setPosition(boxX, boxY);
        this.messageAction = action;
        this.messageBox.setVisible(true);
    }

    private void showCenteredMessage(String text, int action) {
        // Anchor 3 sets bits 1 and 2, so the box is centred both ways on the point (64, 64).
        showMessage(64, 64, text, action, 3);
    }

    /**
     * Does nothing if no box is open. Setting closed stops drawPlayers from painting the units,
     * though their info panels are still drawn.
     */
    private void closeMessage() {
        if (this.messageBox != null) {
            this.messageBox.setVisible(false);
            this.messageBox.dispose();
            this.closed = true;
            this.messageBox = null;
            System.gc();
        }
    }

    private void requestSave() {
        // The flag is set before saveOptions runs.
        this.saveRequested = true;
        saveOptions();
    }

    private void drawPanel(Graphics g) {
        this.panelText.paint(g);
        g.setClip(0, 0, 128, 128);
        // Two nested frames, the inner one 2 pixels inside the outer, border the lower panel from
        // y=44 to the bottom of the 128-pixel screen.
        g.setColor(palette[1]);
        g.drawRect(0, 44, 127, 83);
        g.setColor(palette[2]);
        g.drawRect(2, 46, 123, 79);
        this.panelText.setMode(4, 0);
    }

    private FieldObjectText createFieldMap(FieldObjectText previous, int kind, int option, int x, int y, int w, int h) {
        FieldObjectText b = new FieldObjectText();
        b.init(this, kind, option, x, y, w, h);
        return b;
    }

    private static FieldObjectText destroyFiObText(FieldObjectText text) {
        return null;
    }

    /**
     * With two seats the next and the previous seat are the same: 0 gives 1, and 1 gives 0.
     */
    private static int getNextPlayer(int a) {
        return (a + 2 - 1) % 2;
    }

    private static int getPrePlayer(int a) {
        return (a + 2 - 1) % 2;
    }

    /**
     * Removes only the first tile equal to a, and returns it, or -1 when the hand has none.
     */
    private short mapItem(int a) {
        short s = -1;
        for (int i = 0; i < this.handLength; i++) {
            if (this.handArray[i] == a) {
                s = removeTileAt(i);
                break;
            }
        }

        return s;
    }

    private boolean containsTile(int a) {
        for (int i = 0; i < this.handLength; i++) {
            if (this.handArray[i] == a) {
                return true;
            }
        }

        return false;
    }

    // removes the tile at the given index, or at a random index when it is negative
    public final short removeTileAt(int a) {
        short s = -1;
        int index;
        if (this.handLength > 0 && (index = a < 0 ? Math.abs(this.random.nextInt()) % this.handLength : a) < this.handLength) {
            s = this.handArray[index];
            for (int i = index; i < this.handLength - 1; i++) {
                this.handArray[i] = this.handArray[i + 1];
            }

            this.handArray[this.handLength - 1] = 0;
            this.handLength--;
        }
        return s;
    }

    /**
     * Makes b*3 random swaps, all within indexes a to a+b-1. For example, a=10 and b=20 gives 60
     * swaps over indexes 10-29. A b of 0 makes the modulo throw ArithmeticException.
     */
    public final void shuffleTiles(short[] array, int a, int b) {
        int swaps = b * 3;
        for (int i = 0; i < swaps; i++) {
            int first = Math.abs(this.random.nextInt()) % b + a;
            int second = Math.abs(this.random.nextInt()) % b + a;
            short s = array[first];
            array[first] = array[second];
            array[second] = s;
        }
    }

    public final boolean addTile(short tile) {
        // There is no bounds check: a 137th tile throws ArrayIndexOutOfBoundsException. The result
        // is always true.
        this.handArray[this.handLength++] = tile;
        return true;
    }

    /**
     * counts must hold at least 35 entries, and hand tiles must be 1-34. Slot 0 is neither cleared
     * nor counted.
     */
    private void setCountToArray(int[/* 35 */] counts) {
        for (int i = 1; i <= 34; i++) {
            counts[i] = 0;
        }

        for (int i = 0; i < this.handLength; i++) {
            counts[this.handArray[i]]++;
        }

    }

    /**
     * Rebuilds the hand in ascending tile order from tileCounts. For example, tileCounts[3]=2 and
     * tileCounts[7]=1 give {3, 3, 7}.
     */
    private void addCountFromArray() {
        this.handLength = 0;
        for (int i = 1; i <= 34; i++) {
            for (int j = 0; j < this.tileCounts[i]; j++) {
                this.handArray[this.handLength++] = (short) i;

            }
        }

    }

    /**
     * Values are two-byte shorts laid out from the start of entry 4. For example, a = 13 reads at
     * offsetTable[indexTable[4]] + 26.
     */
    public final short readShortAt(int a) {
        short entry = this.indexTable[4];
        int offset = this.offsetTable[entry] + a * 2;
        return readShort(this.dataBuffer, offset);
    }

    private void setString(int a, String value) {
        this.stringData[a] = value;
    }

    // replaces "%n%" with string n and "%%" with a percent sign
    private String replaceVars(String value) {
        String result = "";
        int length = value.length();
        int start = 0;
        int open = 0;
        while (start < length && open >= 0) {
            if ((open = value.indexOf('%', start)) >= 0) {
                result = new StringBuffer().append(result).append(value.substring(start, open)).toString();
                int close;
                if ((close = value.indexOf('%', open + 1)) < 0) {
                    open = -1;
                    continue;
                }
                if (close == open + 1) {
                    result = new StringBuffer().append(result).append("%").toString();
                    start = close + 1;
                    continue;
                }
                result = new StringBuffer().append(result).append(getString(Integer.parseInt(value.substring(open + 1, close))))
                        .toString();
                start = close + 1;
            }
        }

        if (start < length) {
            result = new StringBuffer().append(result).append(value.substring(start, length)).toString();
        }
        return result;
    }

    public final String readStringAt(int a) {
        int entry = this.indexTable[1] + a;
        short offset = this.offsetTable[entry];
        return readString(this.dataBuffer, offset);
    }

    /**
     * Indexes below stringData.length come from the strings decoded at load time. Higher ones are
     * read from entry 1 of dataBuffer when asked for. For example, with 50 preloaded strings,
     * index 52 reads readStringAt(2).
     */
    public final String getString(int a) {
        String value;
        if (a < this.stringData.length) {
            value = this.stringData[a];
        } else {
            value = readStringAt(a - this.stringData.length);
        }
        return replaceVars(value);
    }

    /**
     * The number of offsets in entry a is the gap to the next entry's start, so a + 1 must be
     * below indexCount.
     */
    private int getEntryLength(int a) {
        return this.indexTable[a + 1] - this.indexTable[a];
    }

    private void initRound(int type) {
        this.gameType = type;
        this.expectedCount = -1;
        this.roundText = "";
        this.refreshCount = 0;
        this.foundMask = 0;
        this.foundCount = 0;
        this.possibleDiscards = -1;
        this.discardTarget = -1;
        this.menuSize = 0;
        // This needs the package tables and the round arrays from loadResources. Slot 13 gives
        // maxChoices; slots 23-31 give round counts, and 32-40 give the bonuses.
        this.maxChoices = readShortAt(13);
        this.lastDiscardTile = 0;
        this.menuY = 0;

        for (int i = 0; i < 9; i++) {
            this.roundCounts[i] = (byte) readShortAt(23 + i);
            // The limit is looked up in two steps: the value at 14+i picks which slot after 78 is
            // read.
            this.roundLimits[i] = (byte) readShortAt(78 + readShortAt(14 + i));
            this.roundBonus[i] = (byte) readShortAt(32 + i);
        }

        // Strings 3 and 6 are stored already expanded, so later changes to the strings they refer
        // to don't reach them.
        setString(3, getString(40));
        setString(6, getString(43));
        setString(0, "");
        setString(7, "");
        setString(4, "");
        setString(1, "");
    }

    private void loadResources() {
        this.flags = new boolean[6];
        // Tile slots in the count arrays run from 1 to 34, which is why tileCounts has 35 entries.
        // Each seat keeps up to 31 tiles.
        this.handArray = new short[136];
        this.tileBuffer = new short[136];
        this.seatTiles = new short[2][];
        for (int i = 0; i < 2; i++) {
            this.seatTiles[i] = new short[31];
        }
        this.seatTileCounts = new short[2];
        this.claimedTiles = new short[136];
        this.tileCounts = new short[35];
        this.roundCounts = new byte[9];
        this.roundLimits = new byte[9];
        this.roundBonus = new byte[9];

        for (int i = 0; i < 9; i++) {
            this.roundCounts[i] = 0;
            this.roundLimits[i] = 0;
            this.roundBonus[i] = 0;
        }

        this.rankPointTotal = 0;
        // Adds only the odd-index elements, which are the second value of each pair in rankPoints.
        for (int i = 1; i < Tables.rankPoints.length; i += 2) {
            this.rankPointTotal += Tables.rankPoints[i];
        }

        this.random = new Random();
        this.seatIndexes = new int[2];
        this.roundValues = new int[4];
        this.units = new Unit[2];
        for (int i = 0; i < 2; i++) {
            this.units[i] = new Unit(this, i, i != 0);
        }

        // The package is read strictly in order: a header of size, index count and offset count;
        // then a start and a size for each index entry; then the offset table, the string block
        // and the data block. Any exception ends the read here, and loadOptions and the text
        // arrays below are still set up.
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/1.pkg"));
            this.packageSize = dis.readShort();
            this.indexCount = dis.readShort();
            this.offsetCount = dis.readShort();
            this.offsetTable = new short[this.offsetCount];
            this.indexTable = new short[this.indexCount];
            short stringBytes = 0;
            for (int i = 0; i < this.indexCount; i++) {
                this.indexTable[i] = dis.readShort();
                short size = dis.readShort();
                // Only the size of entry 0 is kept. It is the byte length of the string block read
                // after the offset table.
                if (i == 0) {
                    stringBytes = size;
                }
            }

            // Entry 0 holds the strings that are decoded up front. Its count depends on
            // indexTable, so this must follow the index loop.
            this.stringData = new String[getEntryLength(0)];
            for (int i = 0; i < this.offsetCount; i++) {
                this.offsetTable[i] = dis.readShort();
            }

            byte[] tmpStrings = new byte[stringBytes];
            dis.read(tmpStrings);
            for (int i = 0; i < getEntryLength(0); i++) {
                this.stringData[i] = readString(tmpStrings, this.offsetTable[this.indexTable[0] + i]);
            }

            // The data block is what remains of the package after the counted index and offset
            // shorts and the string block. For example, a packageSize of 1000 with 6 index
            // entries, 100 offsets and 300 string bytes leaves 1000 - 2*(100+6) - 300 = 488 bytes.
            this.dataBuffer = new byte[this.packageSize - 2 * (this.offsetCount + this.indexCount) - stringBytes];
            dis.read(this.dataBuffer);
            dis.close();
        } catch (Exception ex) {
        }

        loadOptions();
        this.texts = new String[3];
        this.textArgs = new short[18];
        this.textKinds = new byte[3];
        this.textValues = new int[3];
    }

    /**
     * Returns null when the image can't be created, so callers must check before drawing.
     */
    private static Image loadImage(String name) {
        Image img;
        try {
            img = Image.createImage(name);
        } catch (Exception ex) {
            img = null;
        }
        return img;
    }

    /**
     * A range of zero or less gives 0 instead of throwing.
     */
    public final int randomInt(int range) {
        if (range <= 0) {
            return 0;
        }
        return Math.abs(this.random.nextInt()) % range;

    }

    /**
     * buttonPositions holds an x,y pair for each seat: seat 0 at (104, 118) and seat 1 at (104,
     * 0). The clip shows one frame-wide window, and shifting the image left by frame*width picks
     * that frame from the strip. Frames other than 0 clear the area instead.
     */
    private void drawButton(Graphics g, int seat, int frame) {
        int width = this.buttonImage.getWidth() / 1;
        int height = this.buttonImage.getHeight();
        g.setClip(buttonPositions[seat * 2], buttonPositions[seat * 2 + 1], width, height);
        if (frame >= 0 && frame < 1) {
            g.drawImage(this.buttonImage, buttonPositions[seat * 2] - frame * width, buttonPositions[seat * 2 + 1], 20);
            return;
        }
        clearScreen(g, false);
    }

    private void drawSeats(Graphics g) {
        for (int i = 0; i < 2; i++) {
            // A seat's button is shown while it has an action pending, when actionIndex is zero or
            // more, or while it is highlighted.
            if (this.units[i].actionIndex >= 0 || this.units[i].highlighted) {
                drawButton(g, i, 0);
            }
        }

    }

    private void drawHandTiles(Graphics g) {
        int x = this.handX;
        // The tile sheet is split into 9 columns and 4 rows.
        int tileWidth = this.tileImages[1].getWidth() / 9;
        int tileHeight = this.tileImages[1].getHeight() / 4;
        g.setClip(x, 74 - tileHeight + Tables.xOffsets[1], tileWidth * 2, tileHeight - Tables.xOffsets[5]);
        for (int i = 0; i < 2; i++) {
            drawField(g, x, 74 - tileHeight, 1, 0, 2);
            int tile;
            int row;
            // Only the second of the two tiles can show lastDiscard. Otherwise both tiles show
            // tile 1 with row argument 2.
            if (this.lastDiscard != -1 && i == 1) {
                tile = this.lastDiscard;
                row = 1;
            } else {
                tile = 1;
                row = 2;
            }
            drawField(g, x, 74 - tileHeight + Tables.xOffsets[1], tile, 0, row);
            x += tileWidth;
        }

    }

    private void drawPlayers(Graphics g) {
        if (!this.closed) {
            for (int i = 0; i < 2; i++) {
                this.units[i].paint(g);
            }

        }
        this.units[0].paintInfo(g);
        this.units[1].paintInfo(g);
    }

}
