/*
 * Runs a two-seat mahjong game on a 128 by 128 full-screen canvas. A game thread repaints and then
 * calls updateState about every 250 ms, holding the canvas lock, while key handlers change the
 * same fields between ticks. The fields screen and subState drive both updateState and drawScene,
 * and setScreen does the clean-up and set-up for each change of screen and resets subState and
 * frameTick. Texts and numbers come from a package resource that loadResources reads once, and
 * getString and readNumber look them up. The tile wall lives in wallTiles, with a per-kind counts
 * array used while hands are built, and options and saves are stored as big-endian records in
 * record stores.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mahjong.MyMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

// MahjongCanvas, the full-screen mahjong game canvas: the constant tables and fields, the message box
// and tile pool helpers, the round setup, resource loading, the screens, their keys and their drawing.
public final class MahjongCanvas extends FullCanvas implements Runnable, Tables {
    /**
     * Fixed RGB colours, picked by index in the drawing code. Boxes follow one pattern: index 0
     * fills, 1 draws the outer frame and 2 an inner frame two pixels in, as in paintFrame and the
     * mark box of screen 45.
     */
    public static final int[] colors = {30651, 10361, 4883398, 48085, 61183, 16744448, 19575, 5016319, 15790320, 8421504,
            5279920, 0, 2105376, 16777215, 16776960, 15790080, 8421408, 16777215, 0, 12566463, 15724288, 16776960,
            16777215, 0, 16777215, 0, 16776960, 12632256, 16777215, 16777215, 16777215, 0, 11320277, 14937855, 16776960,
            4210752, 12632256, 30651, 19575, 14737632, 16776960, 16777215, 16776960, 8421504, 16776960};
    /**
     * The four colours that drawColoredText selects with the escapes \0 to \3. A colour value of
     * 0xFFFFFF or less passed to it is read as an index into this array, not as RGB.
     */
    public static final int[] palette = {0xffffff, 0xf0a000, 0xf00000, 0xffffff};
    /**
     * Package bytes that follow the string block, read once by loadResources. readNumber and
     * readStringAt reach into it through offsetTable.
     */
    public byte[] dataBuffer;
    public short packageSize;
    public short indexCount;
    public short offsetCount;
    /**
     * indexTable[e] is the first offsetTable slot of package entry e, so entry e owns slots
     * indexTable[e] to indexTable[e + 1] - 1. Entry 0 holds the preloaded strings, entry 1 the
     * other strings and entry 4 the numbers.
     */
    public short[] indexTable;
    /**
     * Byte offsets of package items. The offsets of entry 0 point into the string block, which is
     * decoded into stringData and then dropped; all other offsets point into dataBuffer.
     */
    public short[] offsetTable;
    /**
     * Strings of entry 0, kept in memory so that setStringAt can overwrite them; replaceVars reads
     * slot n for each %n% in a message.
     */
    public String[] stringData;
    public static final String[] saveStoreNames = {"save", "extra"};
	/**
	 * Refills left on screen 46. Each refill that gives no win uses one, and at zero the round
	 * ends as a drawn game.
	 */
	public int drawsLeft = 0;
    /**
     * Geometry of the box drawn over the hand on screen 45, computed once in its subState 0 from
     * the width of string 119.
     */
    public int markBoxWidth;
    public int markBoxX;
    public int markBoxHeight;
	/**
	 * Tiles that can still be marked on screen 45. FIRE on an unmarked tile spends one, and FIRE
	 * on a marked tile gives it back.
	 */
	public int marksLeft;
    /**
     * The current modal dialog. keyPressed offers keys to it before the screen, and its choice
     * comes back through handleEvent, keyed on the kind it was created with.
     */
    public RichTextView dialog;
    /**
     * Copied from the handler at the start of handleEvent: dialogKind is the kind, dialogChoice
     * the chosen row and dialogChoiceCount the number of rows.
     */
    public int dialogKind;
    public int dialogChoice;
    public int dialogChoiceCount;
    /**
     * While set, activeHandler receives every key, keyReleased does nothing, and drawScene draws
     * the handler in paintFrame over the scene.
     */
    public boolean busy;
	public RichTextView activeHandler;
	/**
	 * The timed message box made by showMessage. While it is active, updateState only counts
	 * alertTimer down and then closes it, so no screen advances.
	 */
	private RichTextView alert;
	/**
	 * Ticks left before the alert closes. A key press sets it to 0, so the alert closes on the
	 * next tick.
	 */
	private int alertTimer = 0;
    public static final short[] riichiStickPositions = {104, 118, 104, 0};
	/**
	 * Seat whose stick animation screen 37 shows. Case 37 of updateState returns to screen 17 for
	 * seat 0 and goes on to screen 14 for seat 1.
	 */
	private int riichiSeat;
	/**
	 * Result of finishDiscard, kept from subState 1 to subState 2 of screen 14, where it chooses
	 * screen 47 over 38.
	 */
	private boolean hasResult;
	/**
	 * Flags of each entry of the open menu. layoutMenu shows only entries with bit 1 set; setMenu
	 * sets every entry to 3, and setItemFlag can change one before the layout.
	 */
	public int[] menuEntryFlags = new int[8];
    /**
     * Item codes of the shown entries, packed in order by layoutMenu; drawPopupMenu and
     * chooseMenuEntry index it by row.
     */
    private byte[] shownMenuEntries = new byte[8];
    /**
     * itemCount is the number of shown entries, menuScrollTop the first one drawn and visibleRows
     * how many fit in the box.
     */
    private byte itemCount = 0;
    private byte menuScrollTop = 0;
    private byte visibleRows = 0;
    /**
     * Popup menu box in screen pixels, set by layoutMenu and read by drawPopupMenu.
     */
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    /**
     * Row of the popup menu under the cursor; handleKey wraps it between 0 and itemCount - 1.
     */
    public int index = 0;
    /**
     * Menu chosen by setMenu and a row of menuEntryLists: 0 is opened on the title screen, 1 on
     * the map screen 6 and 2 during play on screen 17.
     */
    public int menuId = -1;
    public int menuLabelWidth = 0;
	public boolean menuOpen = false;
	/**
	 * Item codes per menu. The label of code c is string 89 + c. chooseMenuEntry acts on the code
	 * within the menu: codes 2 and 3 open the options and the help form in all three menus, while
	 * code 6 opens screen 9 from menu 1 and screen 48 from menu 2.
	 */
	public static final int[][] menuEntryLists = {
		{0, 1, 2, 3, 4, 5},
		{6, 7, 2, 3, 8},
		{6, 2, 3, 9, 10}
	};
    /**
     * Both fonts are the same small bold system font; fontHeight and menuFontHeight cache their
     * heights for layout.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int menuFontHeight = menuFont.getHeight();
    /**
     * Counts the draws attempted on screen 16, random or forced.
     */
    public int tilesDrawn = 0;
    /**
     * choices[0] is the hand cursor moved by moveCursor. Screens set it to 13 before handing
     * control to the player, which is the slot that screen 16 fills with the drawn tile.
     */
    public int[] choices;
	/**
	 * Seats in claim order, starting with the seat that just discarded; filled by initTurnOrder
	 * and walked by endTurn through activeSlot.
	 */
	public int[] seatIndex;
	/**
	 * Seat that won a claim in endTurn; screens 20 and 22 act on it.
	 */
	public int activeSide;
	public int claimResult;
    /**
     * A repaint flag set by many steps. drawPlayers and paintSprites skip the units' paint while
     * it is set, and screens 9 and 31 draw the whole summary while it is set and only the list
     * otherwise. drawPlayers clears it after use and paintScreen replaces it with helpFormShown.
     */
    public boolean closed;
	public boolean helpFormShown = false;
    /**
     * Subtracted from every position drawTile draws at, including its clip rectangles.
     */
    public int drawOffsetX = 0;
    public int drawOffsetY = 0;
    /**
     * Item chosen by the isComputer seat on screen 39 and applied on screen 32.
     */
    public int chosen;
    /**
     * drawScene skips the whole frame while bit 4 is set. When it equals 4, updateState reloads
     * the images needed by screens 1, 6 and 17 and clears it.
     */
    public int pendingAction = 0;
	/**
	 * 0 means no action menu, 1 is the turn menu from openActionMenu and 2 the claim menu from
	 * setOptionMask. While it is not 0, keys go to handleSubmenuKey, updateState does nothing, and
	 * drawScene draws only the menu bar.
	 */
	public int actionMenuMode = 0;
    /**
     * Enabled options of the action menu. Option i is labelled with string 0x21 + i and drawn
     * white while enabled.
     */
    public boolean[] flags;
	/**
	 * Option under the cursor in the action menu, or -1 for none; handleSubmenuKey moves it only
	 * between enabled options.
	 */
	public int actionMenuCursor = 0;
	/**
	 * Set by requestStop. run then leaves its loop and calls notifyDestroyed on the MIDlet.
	 */
	private boolean stopRequested = false;
	/**
	 * Set when the save chosen from the map menu should end at the title screen. It is cleared
	 * after one save, on cancelling the save, and whenever screen 6 is entered.
	 */
	private boolean titleAfterSave = false;
	/**
	 * Ticks spent in the current screen state. setScreen and setMenuState reset it to 0, and most
	 * states compare it with a phase limit, or with 1 to act only on their first tick.
	 */
	private int frameTick = 0;
	/**
	 * Ticks spent on the payment screen, reset when it is entered.
	 */
	private int paymentScreenFrames = 0;
	/**
	 * Set to yakuPhaseTicks[2] when the yaku list opens and to 1 by FIRE in its subState 2; the
	 * value 1 makes each later line wait for the phase's tick limit.
	 */
	private int blinkState;
	/**
	 * Next scores index that the yaku list examines, from 0 up to 42.
	 */
	private int yakuIndex;
	/**
	 * Set once a listed score index lies below pointRanges[1]. From then on the lines carry no
	 * values, the total line is string 186 and the payment comes from entry 169.
	 */
	private boolean isYakuman = false;
	/**
	 * Hand slot and replacement tile chosen on screen 35; savedHandState keeps the slot's state,
	 * or the hand's first state on screen 36, while it is changed for the animation.
	 */
	private short swapSlot;
	private short swapTile;
	private int savedHandState;
    /**
     * Scratch Unit that builds candidate hands. buildCandidates creates it and applyHand drops it.
     */
    private Unit candidateMaker = null;
	/**
	 * Row chosen among the three candidate hands on screen 34.
	 */
	private int candidateCursor;
    /**
     * candidateHands[i] holds the 14 tiles of candidate i, candidateClaimKinds and
     * candidateClaimSizes its five takenKinds and takenTiles, and candidateValues its targetYaku.
     */
    private byte[][] candidateHands;
    private byte[][] candidateClaimKinds;
    private byte[][] candidateClaimSizes;
    private int[] candidateValues;
	/**
	 * Images are loaded lazily by setScreen, restoreState and loadImages and set to null to free
	 * memory once a screen no longer needs them.
	 */
	public Image titleImage = null;
    /**
     * Two tile sheets of 9 columns by 4 rows. drawTile uses sheet 0 for state 0 and sheet 1 for
     * states 1 and 2, drawing sheet 1 flipped in state 1.
     */
    public Image[] tileImages = null;
    public Image backImage = null;
	public Image equipImage = null;
	public Image riichiStickImage = null;
	public Image splashImage = null;
	public Image mapImage = null;
	/**
	 * Index of the splash image on screen 100; it also indexes loadDelays.
	 */
	private int dataIndex = 0;
	/**
	 * Ticks each splash image stays on screen 100, one entry per image. With one entry only the
	 * image /l0 is shown before the title.
	 */
	public static final short[] loadDelays;
    /**
     * multipliers[0] / 10 is the width allowed per digit in paintQuantityPicker: 70 / 10 gives 7
     * pixels.
     */
    public static final short multipliers[];
    public static final short[] messageLayout;
	/**
	 * 32 bytes give four neighbours to each of the 8 places in placePositions.
	 */
	public static final byte[] neighbourTable;
    /**
     * x, y pairs of the 8 places marked on the map; place p is at index 2p.
     */
    public static final short[] placePositions;
	/**
	 * scrollOffset is the pixel position of the scrolling text. updateState adds scrollStep each
	 * tick, 8 normally and 32 while FIRE or the left soft key is held on screens 4 and 40.
	 */
	private int scrollOffset;
	private int scrollStep;
    /**
     * Text split by wrapText: line n is wrappedText from lineOffsets[n] for lineLengths[n]
     * characters, for lineCount lines.
     */
    private String wrappedText = null;
    private int[] lineOffsets;
    private int[] lineLengths;
    private int lineCount;
    /**
     * x of the two dead-wall tiles. It is reset to 128, just past the right edge, and moved left 8
     * pixels a tick on screen 13.
     */
    private int deadWallX = 128;
    /**
     * Shared random source for dealing, shuffling, swaps and the chances taken on screens 46 and
     * 3.
     */
    public Random random;
    public MyMIDlet midlet;
    public static final byte[] flagMasks;
    public static final byte[] flagWeights;
    public static final byte[] flagCosts;
	/**
	 * optionRow is the option row under the cursor. The saved pair is what saveOptions stores and
	 * play reads; the edited pair is the copy changed on screen 2, copied back only by the left
	 * soft key.
	 */
	public short optionRow = 0;
	public short savedOptionValue = 0;
	public short savedOptionFlags = 0;
	public short editedOptionFlags = 0;
	public short editedOptionValue = 0;
	/**
	 * Stored with the options. Bit 2 is set on screen 29, and while it is clear the title menu
	 * hides entry 1.
	 */
	public short progressFlags;
    /**
     * Money carried between rounds. A stage plays with units[0].score taken from it, and the rest
     * waits in baseValue.
     */
    public int playerMoney;
	/**
	 * Rank bought in the shop. String 43 + playerRank is its name and entry 42 + playerRank the
	 * price of reaching it.
	 */
	public byte playerRank;
	private byte handState;
	/**
	 * Count, limit and upgrade level of each of the 9 items. A count of 127 is left alone by
	 * applyEffect and stage rewards and is not shown by drawList, and a limit of 0 keeps the item
	 * out of the status and shop lists.
	 */
	public byte[] itemCounts;
	public byte[] limits;
	public byte[] itemLevels;
    /**
     * Name restored by readHeader and copied into string 3 by buildHeader; writeHeader saves
     * string 3.
     */
    public String playerName;
	/**
	 * Bit n marks stage n as played; challengePassedMask marks the stages whose challenge was
	 * passed.
	 */
	public short playedMask;
    public short challengePassedMask;
    /**
     * Yaku demanded by the current challenge and the stage it belongs to, both -1 while no
     * challenge runs.
     */
    private byte challengeYaku;
    private byte challengeOpponent;
    /**
     * Deal swaps given to seat 0 on a fresh round, one entry per stage 0 to 6.
     */
    private static final byte[] opponentDealSwaps;
	/**
	 * Place under the map cursor. Place 0 opens the shop and places from 1 start stage
	 * selectedPlace - 1; -1 hides the markers.
	 */
	public short selectedPlace;
    /**
     * Longest run of wins against stage 6 in mode 0.
     */
    public short bestWinStreak;
    /**
     * Game mode, 0 or 1. It chooses the save store, and mode 1 may switch a chosen stage to 6,
     * skips the challenge checks and has no shop.
     */
    public int mode;
    /**
     * Mode stored in the quick save record, or -1 when there is none.
     */
    public int quickSaveMode;
    /**
     * Money held back from the stage; banking sets playerMoney to baseValue + units[0].score.
     */
    public int baseValue;
    public short winStreak;
    /**
     * Current stage, 0 to 6; it indexes the per-stage data, strings and masks.
     */
    public int opponentIndex;
	/**
	 * Row selected in the item list; listTopRow is the first row shown.
	 */
	private int listSelection = 0;
	/**
	 * Description of the selected list item, scrolled by paintTicker from tickerOffset; textLength
	 * is its width in pixels.
	 */
	private String currentText;
	private short tickerOffset = 0;
	private short textLength = 0;
	/**
	 * Ticks left for the place name box on the map, set to 60 each time the cursor moves.
	 */
	public short messageTimer;
	public String placeName;
	/**
	 * Summary of each of the three save slots for the slot picker: names, six date fields per slot
	 * in stats, rank and money, filled by loadRecord. An empty slot keeps the empty string
	 * literal.
	 */
	public String[] names;
    public short[] stats;
    public byte[] slotRanks;
    public int[] slotMoney;
	/**
	 * Slot picker state. cursorSlot is the slot shown; inputState is 0 idle, 2 while an arrow
	 * flashes and 1 while the panels slide; inputDirection is -1 or 1; slideFrame counts the
	 * frames of either animation.
	 */
	public byte cursorSlot;
	public byte inputState;
	public byte inputDirection;
	public byte slideFrame;
    /**
     * Seat that moves first in a deal. It keeps that role after its own win and passes it on after
     * the other seat's win or a drawn game.
     */
    public int dealerSeat;
    /**
     * Seat that won the deal, -1 until a win.
     */
    public int winningSeat;
    /**
     * Sum of the scores listed on screen 24; screen 25 uses it to pick the payment entry.
     */
    public int fanTotal;
    /**
     * Seat whose turn it is.
     */
    public int active;
    /**
     * Which seat's hand shows a cursor, and in which style; paintScreen sets them per screen.
     */
    public int cursorSeat;
    public int cursorStyle;
    /**
     * Number of tiles in wallTiles; slots at and above it hold no tile.
     */
    public int wallCount;
    /**
     * Discards made in the deal, at most 60, counted over both seats.
     */
    public int discardTotal;
	public int discardsMade;
    public int rankPointTotal;
    /**
     * Tiles per kind 1 to 34, used while hands are built. takeMeld and restoreMeld move counts,
     * and rebuildDeck turns them into wallTiles.
     */
    private short[] counts;
    /**
     * The live wall: tile kinds in slots 0 to wallCount - 1. Draws take from it and swaps put
     * tiles back into it.
     */
    private short[] wallTiles;
    /**
     * All discards in order, with the discarding seat in discardSeats, so popDiscard can take back
     * the newest one.
     */
    private short[] discardTiles;
    /**
     * Each seat's discards in its own order, drawn by drawDiscards; seatDiscardCounts says how
     * many are valid.
     */
    private short[][] discardRows;
    private short[] seatDiscardCounts;
    private short[] discardSeats;
    /**
     * Thread running run; the loop continues only while this still names it.
     */
    public volatile Thread gameThread = null;
    public Unit[] units = null;
    /**
     * Set by hideNotify; run then neither paints nor updates.
     */
    public boolean paused = false;
    /**
     * Tile kind chosen on screen 33 to take from the wall.
     */
    public int chosenWallTile = 0;
    /**
     * Step within the current screen; setScreen resets it to 0.
     */
    public int subState = 0;
    /**
     * Tile taken from the wall on screen 13 and shown face up in the dead wall, -1 until then.
     */
    public int doraIndicator = -1;
    /**
     * Current screen; updateState and drawScene both switch on it.
     */
    public int screen = 0;
    /**
     * Copy of screen, subState and frameTick made by saveState and put back by restoreState.
     */
    public int savedScreen;
    public int savedSubState;
	public int savedTick;
	/**
	 * Set when the player cancels the save on screen 7; screen 30 then asks about returning to the
	 * title.
	 */
	public boolean exitRequested;
    /**
     * The first listLength entries of listItems are valid.
     */
    public int listLength = 0;
    public byte[] listItems = new byte[9];
    public int listTopRow = 0;
    public int listRowCount = 0;
    public int listColumns = 0;
    /**
     * Largest amount allowed on the quantity picker; amount is the current value and direction the
     * held arrow, -1, 0 or 1.
     */
    public int maxAmount = 0;
    public int amount = 0;
    public int direction = 0;
    /**
     * Ticks before amount moves again while an arrow is held.
     */
    public int delayTicks = 0;
	/**
	 * Data entry of the level-0 upgrade price of each item; the price at level L is at that entry
	 * + L.
	 */
	public static final int[] upgradePriceEntries;
	/**
	 * Data entry of the level-0 effect value of each item; applyEffect and the item screens add
	 * the level to it.
	 */
	public static final int[] itemValueEntries;
    /**
     * x offsets of list columns, read at layout * 4 + column: 0 the sprite, 1 the level bar, 2 the
     * fixed value and 3 the upgrade price.
     */
    public static final short[] columnOffsets;
    /**
     * x, y, width and height of each list panel, read at panel * 4.
     */
    public static final short[] panelRects;
	/**
	 * Tick limits per subState: a state waits until frameTick passes its entry.
	 */
	public static final short[] statusPhaseTicks;
	public static final short[] slotPhaseTicks;
	public static final short[] dealPhaseTicks;
	public static final short[] winPhaseTicks;
	public static final short[] yakuPhaseTicks;
	public static final short[] paymentPhaseTicks;
    /**
     * Possible challenge yaku per stage; randomChallengeYaku picks one of the stage's group
     * uniformly.
     */
    private static final byte[][] challengeYakuGroups;
	/**
	 * Position in seatIndex whose claim answer endTurn is waiting for.
	 */
	public int activeSlot;
    private int boxTimer = 0;
    public static final short[] lowerPanelRects;
    public short fieldLeft;
    public short[] discards;
	public short originX;
	public short originY;
	public int tick = 0;
	public int turnCount;
	public int step;
	public int roundCount;
	public short delay;
	public String[] labels;
	public short textCount;
	public short tableCount;
	public short statusCode;
	public String textLines[];
	public int limitLow;
	public int limitHigh;
	public int selection;
	public int repeatCount = 0;
	public int scrollPos;
	public int stepCount = 0;
	public int stepLimit = 0;
	public boolean markers[];
	public int viewIndex = 0;
	public HelpForm helpForm = null;
	private int loopCount = 0;
    public short selectedId;
    public int offsetX;
    public int offsetY;
    public int state;
    public int result = 0;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int areaType;
    public int infoIndex;


    static {
        int[] spareColors = {16777215, 6039296, 15382340, 0};
        loadDelays = new short[]{12};
        multipliers = new short[]{70, 8, 78, 10};
        messageLayout = new short[]{64, 100, 64, 28};
        neighbourTable = new byte[]{5, -1, 3, -1, 4, 3, -1, 5, 7, 0, 5, -1, 1, -1, 1, 0, 6, 1, -1, 5, 7, 0, 4, 2, -1, 1, 4, 7, -1,
                2, 6, -1};
        short[] spareOrder = {75, 98, 8, 85, 103, 55, 22, 103, 2, 52, 59, 73, 33, 38, 63, 44};
        placePositions = new short[]{94, 92, 21, 80, 115, 39, 51, 91, 29, 46, 76, 58, 40, 27, 95, 33};
        flagMasks = new byte[]{1, 2, 4, 8, 16, 63};
        flagWeights = new byte[]{1, 1, 2, 1, 1, 1};
        flagCosts = new byte[]{1, 2, 2, 1, 1, 3};
        opponentDealSwaps = new byte[]{2, 3, 3, 4, 4, 5, 6};
        upgradePriceEntries = new int[]{
            91, 93, 95, 97, 99, 101, 103, 104, 105
        };
        itemValueEntries = new int[]{
            115, 118, 121, 124, 127, 130, 133, 134, 136
        };
        columnOffsets = new short[]{
            5, 0, 90, 90, 34,
            5, 90, 90, 5,
            70, 0, 0
        };
        panelRects = new short[]{
            -1, 22, 130, 76,
            -1, 22, 130, 76,
            -1, 66, 130, 32
        };
        statusPhaseTicks = new short[]{
            1, 1, 1
        };
        slotPhaseTicks = new short[]{
            1, 1, 1
        };
        dealPhaseTicks = new short[]{
            1, 1, 1, 1, 1
        };
        winPhaseTicks = new short[]{
            1, 8, 8, 1
        };
        yakuPhaseTicks = new short[]{
            1, 8, 20, 200, 1
        };
        paymentPhaseTicks = new short[]{
            1, 20, 200, 200, 1
        };
        challengeYakuGroups = new byte[][]{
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
        lowerPanelRects = new short[]{
            -1, 98, 130, 30, -1, 98, 130, 30, -1, 98, 130, 30
        };
        byte[] spareBytes = {54, 40};
    }

    private void resetUnits() {
        for (int i = 0; i < 2; i++) {
            this.units[i].reset();
        }
    }

    /**
     * Measures the widest line, sizes a box to it plus 8 pixels, at most 128, and places it by
     * anchor. Example: a widest line of 60 pixels with HCENTER at x 64 gives a box 68 wide at x
     * 30.
     */
    public final void showMessage(int x, int y, String text, int frames, int anchor) {
        int lineStart = 0;
        int maxWidth = 0;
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
        // The last line has no newline after it and is measured here.
        if (lineStart < text.length() && (width = measureText(text.substring(lineStart, text.length()))) > maxWidth) {
            maxWidth = width;
        }
        int boxX = x;
        int boxY = y;
        maxWidth += 8;
        // The box never grows past the 128-pixel screen width.
        if (maxWidth > 128) {
            maxWidth = 128;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            boxX = x - maxWidth / 2;
        } else if ((anchor & Graphics.LEFT) != 0) {
            boxX = x;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            boxX = x - maxWidth;
        }
        // 40 is only a starting height; the real height is read back from the view after the text
        // is appended. Text is added between updateStyle(0, ...) and updateStyle(1, 0), as in
        // every dialog built here.
        this.alert = createMessageBox(this.alert, 0, 0, boxX, boxY, maxWidth, 40);
        this.alert.updateStyle(0, 4);
        this.alert.appendText(text);
        this.alert.updateStyle(1, 0);
        // the vertical position needs the box height, known only after the text is set
        if ((anchor & Graphics.VCENTER) != 0) {
            boxY = y - this.alert.height / 2;
        } else if ((anchor & Graphics.TOP) != 0) {
            boxY = y;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            boxY = y - this.alert.height;
        }
        this.alert.setPosition(boxX, boxY);
        // updateState counts alertTimer down one per tick and then closes the alert; 0 makes it
        // close on the next tick.
        this.alertTimer = frames;
        this.alert.setActive(true);
    }

    private void showCenteredMessage(String text, int frames) {
        // HCENTER and VCENTER together centre the box both ways on the point (64, 64).
        showMessage(64, 64, text, frames, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Deactivates and releases the alert and drops it. closed makes the next frame skip the units'
     * paint, and System.gc asks the VM to reclaim the box.
     */
    private void closeAlert() {
        if (this.alert != null) {
            this.alert.setActive(false);
            this.alert.release();
            this.closed = true;
            this.alert = null;
            System.gc();
        }
    }

    /**
     * The options are stored before run leaves its loop and destroys the MIDlet.
     */
    private void requestStop() {
        this.stopRequested = true;
        saveOptions();
    }

    /**
     * Draws activeHandler and a double frame around the lower area from y 44 to 127, then calls
     * updateStyle(4, 0) on the handler.
     */
    private void paintFrame(Graphics g) {
        this.activeHandler.paint(g);
        g.setClip(0, 0, 128, 128);
        g.setColor(colors[1]);
        g.drawRect(0, 44, 127, 83);
        g.setColor(colors[2]);
        g.drawRect(2, 46, 123, 79);
        this.activeHandler.updateStyle(4, 0);
    }

    /**
     * Returns a newly initialised view each call. handleEvent switches on handler.slot, and the
     * kinds passed here, 1 to 15, match its cases.
     */
    private RichTextView createMessageBox(RichTextView previous, int kind, int option, int x, int y, int w, int h) {
        RichTextView b = new RichTextView();
        b.init(this, kind, option, x, y, w, h);
        return b;
    }

    /**
     * Always returns null; callers assign the result to drop their reference to the box.
     */
    private static RichTextView releaseMessageBox(RichTextView text) {
        return null;
    }

    /**
     * With two seats both nextSeat and otherSeat give (seat + 1) % 2: 0 becomes 1 and 1 becomes 0.
     */
    private static int nextSeat(int seat) {
        return (seat + 2 - 1) % 2;
    }

    private static int otherSeat(int seat) {
        return (seat + 2 - 1) % 2;
    }

    /**
     * Removes only the first hand tile equal to tile, and returns it, or -1 when the hand has none.
     */
    private short takeTile(int tile) {
        short removed = -1;
        // Searches from the front, so of several equal tiles the earliest is taken; removeTileAt
        // keeps the rest in order.
        for (int i = 0; i < this.wallCount; i++) {
            if (this.wallTiles[i] == tile) {
                removed = removeTileAt(i);
                break;
            }
        }

        return removed;
    }

    /**
     * Linear search of the live wall, slots 0 to wallCount - 1.
     */
    private boolean containsTile(int tile) {
        for (int i = 0; i < this.wallCount; i++) {
            if (this.wallTiles[i] == tile) {
                return true;
            }
        }

        return false;
    }

    // removes the tile at the given index, or at a random index when it is negative
    public final short removeTileAt(int position) {
        short removed = -1;
        int index;
        // A negative position picks abs(nextInt) % wallCount, a random slot from 0 to wallCount -
        // 1. An empty wall, or a position at or past wallCount, returns -1 and leaves the wall
        // unchanged.
        if (this.wallCount > 0 && (index = position < 0 ? Math.abs(this.random.nextInt()) % this.wallCount : position) < this.wallCount) {
            removed = this.wallTiles[index];
            // Shifting the tail down one slot keeps the remaining tiles in order, so a wall made
            // by rebuildDeck stays sorted.
            for (int i = index; i < this.wallCount - 1; i++) {
                this.wallTiles[i] = this.wallTiles[i + 1];
            }

            // The freed last slot is set to 0, which is outside the tile kinds 1 to 34.
            this.wallTiles[this.wallCount - 1] = 0;
            this.wallCount--;
        }
        return removed;
    }

    /**
     * Makes length*3 random swaps, all within indexes start to start+length-1. For example, start=10
     * and length=20 gives 60 swaps over indexes 10-29. A length of 0 makes the modulo throw
     * ArithmeticException.
     */
    public final void shuffleTiles(short[] array, int start, int length) {
        int swaps = length * 3;
        for (int i = 0; i < swaps; i++) {
            int first = Math.abs(this.random.nextInt()) % length + start;
            int second = Math.abs(this.random.nextInt()) % length + start;
            short s = array[first];
            array[first] = array[second];
            array[second] = s;
        }
    }

    public final boolean addTile(short tile) {
        // Appends at wallCount and reports true in every case.
        this.wallTiles[this.wallCount++] = tile;
        return true;
    }

    /**
     * Fills counts[1..34] with how many of each kind the live wall holds; counts[0] is not
     * touched. buildCandidates uses it to get the wall by kind before adding the hand back.
     */
    private void countTiles(int[/* 35 */] counts) {
        for (int i = 1; i <= 34; i++) {
            counts[i] = 0;
        }

        for (int i = 0; i < this.wallCount; i++) {
            counts[this.wallTiles[i]]++;
        }

    }

    /**
     * Rebuilds the hand in ascending tile order from counts. For example, counts[3]=2 and
     * counts[7]=1 give {3, 3, 7}.
     */
    private void rebuildDeck() {
        this.wallCount = 0;
        for (int i = 1; i <= 34; i++) {
            for (int j = 0; j < this.counts[i]; j++) {
                this.wallTiles[this.wallCount++] = (short) i;

            }
        }

    }

    /**
     * Values are two-byte shorts laid out from the start of entry 4. For example, slot = 13 reads
     * at offsetTable[indexTable[4]] + 26.
     */
    public final short readNumber(int slot) {
        short entry = this.indexTable[4];
        int offset = this.offsetTable[entry] + slot * 2;
        return readShortAt(this.dataBuffer, offset);
    }

    /**
     * Overwrites a preloaded string. The ids set this way, 0 to 7, act as the %n% variables that
     * replaceVars fills in: after setStringAt(1, "5"), a message containing %1% shows 5.
     */
    private void setStringAt(int id, String value) {
        this.stringData[id] = value;
    }

    // replaces "%n%" with string n and "%%" with a percent sign
    private String replaceVars(String value) {
        String result = "";
        int length = value.length();
        int start = 0;
        int open = 0;
        while (start < length && open >= 0) {
            // Example: for Cost %4% gold with string 4 set to 30, the text before the first % is
            // copied, 4 is parsed and replaced by getString(4), itself expanded, and the tail is
            // copied after the loop, giving Cost 30 gold.
            if ((open = value.indexOf('%', start)) >= 0) {
                result = new StringBuffer().append(result).append(value.substring(start, open)).toString();
                int close;
                // An unmatched % ends the scan with start on it, so the % and everything after it
                // are copied unchanged after the loop.
                if ((close = value.indexOf('%', open + 1)) < 0) {
                    start = open;
                    open = -1;
                    continue;
                }
                // Two adjacent percent signs give one literal %.
                if (close == open + 1) {
                    result = new StringBuffer().append(result).append("%").toString();
                    start = close + 1;
                    continue;
                }
                // The text between the signs must be a number; anything else makes
                // Integer.parseInt throw NumberFormatException.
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

    /**
     * String number position of entry 1, read from dataBuffer; getString calls it for ids past the
     * preloaded strings.
     */
    public final String readStringAt(int position) {
        int entry = this.indexTable[1] + position;
        short offset = this.offsetTable[entry];
        return readStringAt(this.dataBuffer, offset);
    }

    /**
     * Example: with 40 preloaded strings, id 12 comes from stringData, including any value
     * setStringAt put there, and id 45 is string 5 of entry 1. Both pass through replaceVars.
     */
    public final String getString(int id) {
        String value;
        if (id < this.stringData.length) {
            value = this.stringData[id];
        } else {
            value = readStringAt(id - this.stringData.length);
        }
        return replaceVars(value);
    }

    /**
     * The number of offsets in an entry is the gap to the next entry's start, so entry + 1 must be
     * below indexCount.
     */
    private int getEntryLength(int entry) {
        return this.indexTable[entry + 1] - this.indexTable[entry];
    }

    /**
     * Resets the progress to starting values from the number table: money from entry 13 and, for
     * item i, the count from 23 + i, the level from 32 + i and the limit through entry 14 + i.
     */
    private void initGame(int type) {
        this.mode = type;
        this.selectedPlace = -1;
        this.placeName = "";
        this.messageTimer = 0;
        this.playedMask = 0;
        this.challengePassedMask = 0;
        this.challengeOpponent = -1;
        this.challengeYaku = -1;
        this.playerRank = 0;
        this.playerMoney = readNumber(13);
        this.winStreak = 0;
        this.bestWinStreak = 0;

        for (int i = 0; i < 9; i++) {
            this.itemCounts[i] = (byte) readNumber(23 + i);
            // The limit is read in two steps: entry 14 + i holds an offset k, and the limit is
            // entry 78 + k. Entry 14 holding 1 gives limits[0] the value of entry 79.
            this.limits[i] = (byte) readNumber(78 + readNumber(14 + i));
            this.itemLevels[i] = (byte) readNumber(32 + i);
        }

        // Variable 3 gets string 40 and variable 6 string 43, the name of rank 0, and the others
        // are blanked; buildHeader sets 3 and 6 again for a loaded game.
        setStringAt(3, getString(40));
        setStringAt(6, getString(43));
        setStringAt(0, "");
        setStringAt(7, "");
        setStringAt(4, "");
        setStringAt(1, "");
    }

    /**
     * Allocates the tile, discard and item arrays, makes the two seats, reads the package and then
     * the options. A failure while reading the package is ignored and leaves the tables as far as
     * they were filled.
     */
    private void loadResources() {
        this.flags = new boolean[6];
        // Tile slots in the count arrays run from 1 to 34, which is why counts has 35 entries.
        // Each seat keeps up to 31 tiles.
        this.wallTiles = new short[136];
        // Discards have room for all 136 tiles, although pushDiscard stops at 60.
        this.discardTiles = new short[136];
        this.discardRows = new short[2][];
        for (int i = 0; i < 2; i++) {
            this.discardRows[i] = new short[31];
        }
        this.seatDiscardCounts = new short[2];
        this.discardSeats = new short[136];
        this.counts = new short[35];
        this.itemCounts = new byte[9];
        this.limits = new byte[9];
        this.itemLevels = new byte[9];

        for (int i = 0; i < 9; i++) {
            this.itemCounts[i] = 0;
            this.limits[i] = 0;
            this.itemLevels[i] = 0;
        }

        this.rankPointTotal = 0;
        // Adds only the odd-index elements, which are the second value of each pair in pointTable.
        for (int i = 1; i < Tables.pointTable.length; i += 2) {
            this.rankPointTotal += Tables.pointTable[i];
        }

        this.random = new Random();
        this.seatIndex = new int[2];
        this.choices = new int[4];
        this.units = new Unit[2];
        for (int i = 0; i < 2; i++) {
            this.units[i] = new Unit(this, i, i != 0);
        }

        try {
            // Package layout: three shorts (total size, entry count, offset count), then per entry
            // a start index and a size, of which only entry 0's size is kept, then the offset
            // table, the string block of entry 0 and the rest of the data.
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
                if (i == 0) {
                    stringBytes = size;
                }
            }

            // One preloaded string per offset of entry 0, decoded from the string block in the
            // same length-prefixed format as readStringAt.
            this.stringData = new String[getEntryLength(0)];
            for (int i = 0; i < this.offsetCount; i++) {
                this.offsetTable[i] = dis.readShort();
            }

            byte[] tmpStrings = new byte[stringBytes];
            dis.readFully(tmpStrings);
            for (int i = 0; i < getEntryLength(0); i++) {
                this.stringData[i] = readStringAt(tmpStrings, this.offsetTable[this.indexTable[0] + i]);
            }

            // dataBuffer takes the bytes after the string block. readFully fills it completely or
            // throws, and the catch below then leaves it unfilled.
            this.dataBuffer = new byte[this.packageSize - 2 * (this.offsetCount + this.indexCount) - stringBytes];
            dis.readFully(this.dataBuffer);
            dis.close();
        } catch (Exception ex) {
        }

        // When no options are stored, loadOptions sets the defaults.
        loadOptions();
        // Three save slots: names, six date fields each in stats, rank and money.
        this.names = new String[3];
        this.stats = new short[18];
        this.slotRanks = new byte[3];
        this.slotMoney = new int[3];
    }

    private static Image loadImage(String name) {
        Image img;
        try {
            // Any failure, a missing resource included, gives null, so callers check before
            // drawing, as screen 100 does.
            img = Image.createImage(name);
        } catch (Exception ex) {
            img = null;
        }
        return img;
    }

    public final int randomInt(int range) {
        // Gives 0 to range - 1, and 0 for a range of zero or less; randomInt(1) is always 0.
        if (range <= 0) {
            return 0;
        }
        return Math.abs(this.random.nextInt()) % range;

    }

    /**
     * riichiStickPositions holds an x,y pair for each seat: seat 0 at (104, 118) and seat 1 at (104,
     * 0). The clip shows one frame-wide window, and shifting the image left by frame*width picks
     * that frame from the strip. Frames other than 0 clear the area instead.
     */
    private void drawRiichiStick(Graphics g, int seat, int frame) {
        int width = this.riichiStickImage.getWidth() / 1;
        int height = this.riichiStickImage.getHeight();
        g.setClip(riichiStickPositions[seat * 2], riichiStickPositions[seat * 2 + 1], width, height);
        if (frame >= 0 && frame < 1) {
            g.drawImage(this.riichiStickImage, riichiStickPositions[seat * 2] - frame * width, riichiStickPositions[seat * 2 + 1], Graphics.TOP | Graphics.LEFT);
            return;
        }
        clearScreen(g, false);
    }

    private void drawRiichiSticks(Graphics g) {
        for (int i = 0; i < 2; i++) {
            // A seat's button is shown while it has an action pending, when riichiIndex is zero or
            // more, or while riichiPending is set.
            if (this.units[i].riichiIndex >= 0 || this.units[i].riichiPending) {
                drawRiichiStick(g, i, 0);
            }
        }

    }

    private void drawDeadWall(Graphics g) {
        // Each tile draws the fixed back cell at y 74 - tileHeight and then, xOffsets[1] lower,
        // the back cell again or, for the second tile once doraIndicator is set, that tile's face.
        // Cells are a ninth of the sheet wide and a quarter high, as in drawTile.
        int x = this.deadWallX;
        int tileWidth = this.tileImages[1].getWidth() / 9;
        int tileHeight = this.tileImages[1].getHeight() / 4;
        g.setClip(x, 74 - tileHeight + Tables.xOffsets[1], tileWidth * 2, tileHeight - Tables.xOffsets[5]);
        for (int i = 0; i < 2; i++) {
            drawTile(g, x, 74 - tileHeight, 1, 0, 2);
            int tile;
            int row;
            // Only the second of the two tiles can show doraIndicator. Otherwise both tiles show
            // tile 1 with row argument 2.
            if (this.doraIndicator != -1 && i == 1) {
                tile = this.doraIndicator;
                row = 1;
            } else {
                tile = 1;
                row = 2;
            }
            drawTile(g, x, 74 - tileHeight + Tables.xOffsets[1], tile, 0, row);
            x += tileWidth;
        }

    }

    private void drawPlayers(Graphics g) {
        if (!this.closed) {
            for (int i = 0; i < 2; i++) {
                this.units[i].paint(g);
            }

        }
        // As in paintScreen, closed skips the units for one frame only.
        this.closed = false;
        this.units[0].paintInfo(g);
        this.units[1].paintInfo(g);
    }

    public final void drawTile(Graphics g, int x, int y, int tile, int state, int visibility) {
        // Example: tile 12, in the kind starting at 10, uses row 1 and column 12 - 10 = 2, so the
        // cell starts at (2 * tW, tH). Kinds from 28 use row 3 with column tile - 28.
        int typeIdx = Unit.kindStart(tile);

        if (visibility == 3) return;
        // A face-up tile in state 0 is drawn as state 2, with the face and the back strip below.
        if (state == 0 && visibility == 1) {
            state = 2;
        }

        // Sheet 0 serves state 0 and sheet 1 states 1 and 2; the cell size is taken from the sheet
        // chosen.
        int imgIdx = state;
        if (imgIdx == 2) imgIdx = 1;

        int tW = tileImages[imgIdx].getWidth() / 9;
        int tH = tileImages[imgIdx].getHeight() / 4;

        int cellRow = 0;
        int cellColumn = 0;
        boolean useBackCell = false;

        // Visibility 2, and visibility 0 with a non-zero state, ignore the tile and use a fixed
        // cell of sheet 0: row 3, column 8 or 7.
        if (visibility == 2) {
            imgIdx = 0;
            useBackCell = true;
            cellRow = 3;
            cellColumn = 8;
        } else if (visibility == 0 && state != 0) {
            imgIdx = 0;
            useBackCell = true;
            cellRow = 3;
            cellColumn = 7;
        } else {
            switch (typeIdx) {
                case 10: cellRow = 1; break;
                case 19: cellRow = 2; break;
                case 1: cellRow = 0; break;
            }
            if (typeIdx >= 28) {
                cellColumn = tile - 28;
                cellRow = 3;
            } else {
                cellColumn = tile - typeIdx;
            }
        }

        int cellX = cellColumn * tW;
        int cellY = cellRow * tH;

        int sourceX = cellX;
        int sourceY = cellY;

        // Sheet 1 is drawn flipped both ways in state 1, so the cell is read from the mirrored
        // corner. With width 180 and tW 20, cellX 40 becomes sourceX 120.
        if (state == 1 && !useBackCell) {
            sourceX = tileImages[imgIdx].getWidth() - cellX - tW;
            sourceY = tileImages[imgIdx].getHeight() - cellY - tH;
        }

        int backH = backImage.getHeight();
        boolean handled = false;

        if (!useBackCell) {
            // States 1 and 2 draw only the top rowOffsetsA[3] - backH pixels of the face and
            // backImage in the strip below, rowOffsetsA[3] pixels in all. State 2 also lifts the
            // face by rowOffsetsA[3] - rowOffsetsB[3].
            switch (state) {
                case 1:
                    g.setClip(x - drawOffsetX, y - drawOffsetY, tW, rowOffsetsA[3] - backH);
                    DirectUtils.getDirectGraphics(g).drawImage(tileImages[1], x - sourceX - drawOffsetX, y - sourceY - drawOffsetY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                    g.setClip(x - drawOffsetX, y - drawOffsetY + rowOffsetsA[3] - backH, tW, backH);
                    g.drawImage(backImage, x - drawOffsetX, y - drawOffsetY + rowOffsetsA[3] - backH, Graphics.LEFT | Graphics.TOP);
                    handled = true;
                    break;
                case 2:
                    g.setClip(x - drawOffsetX, y - drawOffsetY, tW, rowOffsetsA[3] - backH);
                    g.drawImage(tileImages[1], x - sourceX - drawOffsetX, y - (rowOffsetsA[3] - rowOffsetsB[3]) - sourceY - drawOffsetY, Graphics.LEFT | Graphics.TOP);
                    g.setClip(x - drawOffsetX, y - drawOffsetY + rowOffsetsA[3] - backH, tW, backH);
                    g.drawImage(backImage, x - drawOffsetX, y - drawOffsetY + rowOffsetsA[3] - backH, Graphics.LEFT | Graphics.TOP);
                    handled = true;
                    break;
            }
        }

        // Every other case, the fixed cells included, draws one whole cell clipped to tW by tH.
        if (!handled) {
            g.setClip(x - drawOffsetX, y - drawOffsetY, tW, tH);
            g.drawImage(tileImages[imgIdx], x - sourceX - drawOffsetX, y - sourceY - drawOffsetY, Graphics.LEFT | Graphics.TOP);
        }
    }

    private static int adjustOffset(int value, boolean up) {
        if (up) {
            return value + 2;
        }
        return value - 2;
    }

    private void startRound() {
        if (challengeOpponent == opponentIndex) {
            units[0].score = 0;
            units[1].score = 0;
            units[1].startScore = 0;
        } else {
            // Starting scores are read from data at index 71 + opponentIndex for seat 0 and at opponentIndex for
            // seat 1. When challengeOpponent equals opponentIndex, both start at zero instead.
            units[0].score = readNumber(71 + opponentIndex);
            units[1].score = readNumber(0 + opponentIndex);
            units[1].startScore = units[1].score;
        }
        units[0].mark = 1;
        // Seat 0 can never start above playerMoney.
        if (units[0].score > playerMoney) {
            units[0].score = playerMoney;
        }
        units[0].startScore = units[0].score;
        // Seat 1's mark is opponentIndex + 2, so the score board labels it with string 26 + mark -
        // 2, the same string that names seat 1 in paintInventory. opponentIndex 3 gives mark 5 and
        // string 29.
        units[1].mark = adjustOffset(opponentIndex, true);
        // baseValue keeps the rest of playerMoney so that baseValue + score gives it back later. With
        // playerMoney 100 and score 30, baseValue is 70, and a final score of 45 makes playerMoney 115.
        baseValue = playerMoney - units[0].score;
        winStreak = 0;
        dealerSeat = 0;
    }

    private void clearActionFlags() {
        for (int i = 0; i < 6; i++) {
            flags[i] = false;
        }
    }

    private void resetCounts() {
        for(int i = 1; i <= 34; i++) {
            // A full set: four of each of the 34 kinds, 136 in all. wallTiles itself is rebuilt
            // from these counts by rebuildDeck once dealRound has built the hands.
            counts[i] = 4;
        }
        wallCount = 136;
    }

    private void showGameOver() {
        // Shown for 45 ticks over the title screen.
        showCenteredMessage(getString(230), 0x2d);
        setScreen(1);
    }

    private void declareSelfDrawWin() {
        // Used for a win on one's own tile: the winner is the seat to move, so screen 23 does not
        // take a discard back.
        winningSeat = active;
        setScreen(23);
        units[active].showCallout(units[active].riichiPending ? 3 : 4);
    }

    private void markStageCleared() {
        if(mode == 0) {
            // Bit n of playedMask and challengePassedMask stands for stage n, where n is opponentIndex.
            playedMask |= 1 << opponentIndex;
            if(challengeOpponent == opponentIndex) {
                challengePassedMask |= 1 << opponentIndex;
                challengeOpponent = -1;
                challengeYaku = -1;
            }
        }
    }

    private void finishCheck() {
        // Reached when the money leaves the stage. In mode 0 the stage is marked played whatever
        // the result, and then an empty purse ends the game.
        if(mode == 0) {
            playedMask |= 1 << opponentIndex;
        }
        if(playerMoney <= 0) {
            showGameOver();
            return;
        }
        setScreen(6);
    }

    private void updateRound() {
        // The claim stage is checked before the score tests. It may send play to screen 0x1a while
        // seat 0 still holds challengeYaku.
        if(mode == 0 && challengeOpponent == opponentIndex) {
            if(winningSeat == 0 && units[0].scores[challengeYaku] > 0) {
                setScreen(0x1a);
                return;
            }
            // A challenge that ends without the demanded yaku still banks seat 0's score before
            // the failure message.
            playerMoney = baseValue + units[0].score;
            showCenteredMessage(getString(229), 0x2d);
            finishCheck();
            return;
        }
        if(mode == 0 && opponentIndex == 6) {
            if(winningSeat == 0) {
                winStreak++;
                if(bestWinStreak < winStreak) {
                    bestWinStreak = winStreak;
                }
            } else if(winningSeat == 1) {
                winStreak = 0;
            }
        }
        // Seat 0 out of points keeps only baseValue and loses what it brought to the table.
        if(units[0].score <= 0) {
            playerMoney = baseValue;
            finishCheck();
            return;
        }
        // The opponent out of points wins the stage. A stage whose challenge was already passed
        // goes straight to the clear screen 26; any other goes to screen 27, which sets up its
        // challenge.
        if(units[1].score <= 0) {
            playerMoney = baseValue + units[0].score;
            if((challengePassedMask & 1 << opponentIndex) != 0) {
                setScreen(0x1a);
                return;
            }
            setScreen(0x1b);
            return;
        }
        // The discard turn passes to the other seat only when it differs from the winning seat.
        if(winningSeat != dealerSeat) {
            dealerSeat = otherSeat(dealerSeat);
        }
        // Otherwise the next deal of the same stage starts on screen 11.
        setScreen(0xb);
    }

    private void resetRound(boolean fresh) {
        // Closes any action menu, resets both seats and the tile counts, and clears the discards,
        // winner and dead wall for a new deal.
        setActionMenuMode(0);
        int i = 0;
        resetUnits();
        // fresh is true only when screen 11 is entered from screen 27, the challenge setup.
        if (fresh) {
            // opponentDealSwaps is read only on a fresh round.
            units[0].dealSwaps = opponentDealSwaps[opponentIndex];
            units[0].startDealSwaps = units[0].dealSwaps;
        }
        for(i = 0; i < 2; i++) {
            units[i].reset();
        }
        resetCounts();
        discardTotal = 0;
        for(i = 0; i < 2; i++) {
            seatDiscardCounts[i] = 0;
        }
        winningSeat = -1;
        fanTotal = 0;
        // 0x80 puts the dead wall just past the right edge, from where screen 13 slides it in.
        deadWallX = 0x80;
        doraIndicator = -1;
        cursorStyle = 0;
        cursorSeat = 0;
    }

    // discards of both seats, in rows of eight tiles
    private void drawDiscards(Graphics g) {
        try {
            int i;
            // Seat 1 first, then seat 0, so seat 0's row is painted over seat 1's where they
            // overlap.
            for (i = 1; i >= 0; i--) {
                int rowCount;
                int adj = 0;
                // Rows hold eight tiles and only the newest row is drawn: 11 discards give 2 rows,
                // adj 1 and a single row, starting at tile 8.
                if ((rowCount = (seatDiscardCounts[i] + 8 - 1) / 8) > 1) {
                    adj = rowCount - 1;
                }
                rowCount -= adj;
                int x;
                int y;
                int rowStart;
                int rowStep;
                // cornerTable holds four values per seat: x, y, the multiplier of the x step and
                // the row direction. A negative direction starts from the last, possibly partial,
                // row: 16 discards and 11 discards both start at 8.
                if (cornerTable[i * 4 + 3] < 0) {
                    rowStart = seatDiscardCounts[i] % 8 == 0 ? seatDiscardCounts[i] - 8 : seatDiscardCounts[i] - seatDiscardCounts[i] % 8;
                    y = cornerTable[i * 4 + 1] - (rowCount - 1) * (rowOffsetsB[5] + 1);
                    rowStep = -8;
                } else {
                    // Rows growing the other way start after the skipped rows, at adj * 8.
                    rowStart = (short) (adj * 8);
                    y = cornerTable[i * 4 + 1];
                    rowStep = 8;
                }
                for(int j = 0; j < rowCount; y += rowOffsetsB[5] + 1) {
                    x = cornerTable[i * 4];

                    for(int col = 0; col < 8; x += rowOffsetsA[4] * cornerTable[i * 4 + 2]) {
                        // Slots past the seat's count are left empty, so a partial row shows only
                        // its tiles.
                        if (rowStart + col < seatDiscardCounts[i]) {
                            drawTile(g, x, y, discardRows[i][rowStart + col], 2, 1);
                        }
                        col++;
                    }
                    rowStart += rowStep;
                    j++;
                }

            }
        } catch (Exception ex) {
        }
    }

    private int randomCount() {
        // randomInt(11) + 4 gives 4 to 14, and 4 becomes 3, so the result is 3 or 5 to 14.
        int n = randomInt(0x0b) + 4;
        if (n == 4) {
            n = 3;
        }
        return n;
    }

    private byte randomChallengeYaku(int group) {
        // A uniform pick within the group of the given stage.
        return challengeYakuGroups[group][randomInt(challengeYakuGroups[group].length)];
    }

    private void generateHands(int[] hands, int seat) {
        // Starts from the given per-kind counts, builds a hand for a random target and retries;
        // after four failures in a row a new target is drawn.
        int tries = 0;
        for(int i = 0; i <= 34; i++) {
            counts[i] = (short)hands[i];
        }
        candidateMaker.chooseTarget(randomCount());
        while(!candidateMaker.buildHand()) {
            tries++;
            if (tries > 3) {
                tries = 0;
                candidateMaker.chooseTarget(randomCount());
            }
        }
        // The counts left after buildHand become the wall, so the swaps below trade with tiles the
        // candidate did not use.
        rebuildDeck();
        // randomInt(1) is always 0, so three swaps are made. Each puts a random wall tile into a
        // random hand slot and returns the slot's tile to the wall.
        int swaps = randomInt(1) + 3;
        for(int i = 0; i < swaps; i++) {
            int slot = randomInt(14);
            short tmp = removeTileAt(-1);
            addTile(candidateMaker.hand[slot]);
            candidateMaker.hand[slot] = tmp;
        }
        // The 14 tiles are then shuffled in place, so the stored hand is in random order.
        shuffleTiles(candidateMaker.hand, 0, 14);
        // The target is stored first, then the hand and its five taken groups are copied into the
        // candidate's row.
        candidateValues[seat] = candidateMaker.targetYaku;
        for(int i = 0; i < 14; i++) {
            candidateHands[seat][i] = (byte)candidateMaker.hand[i];
        }
        for(int i = 0; i < 5; i++) {
            candidateClaimKinds[seat][i] = candidateMaker.takenKinds[i];
            candidateClaimSizes[seat][i] = candidateMaker.takenTiles[i];
        }
    }

    private void applyHand(int seat, int count) {
        // Gives the active seat the chosen candidate's target and fan count, takes its tiles out
        // of counts and rebuilds the wall from what is left.
        units[active].targetYaku = candidateValues[seat];
        units[active].fanCount = Unit.fanScore(candidateValues[seat]);
        short tile;
        // All work is in the loop header: tile is read, stored in the hand and its count lowered,
        // for slots 0 to 13.
        for(int i = 0; i < 14; tile = candidateHands[seat][i], units[active].hand[i] = tile, counts[tile]--, i++) {
        }
        for(int i = 0; i < 5; i++) {
            units[active].takenKinds[i] = candidateClaimKinds[seat][i];
            units[active].takenTiles[i] = candidateClaimSizes[seat][i];
        }
        rebuildDeck();
        // The hand is then sorted and refreshed, and applySwaps is given 14 as for a full hand.
        units[active].swapCount = 0;
        units[active].sortHand();
        units[active].updateHandState();
        units[active].applySwaps(14, true);
        // The candidate arrays are freed; count must not exceed the number built, or the loop runs
        // past the arrays.
        candidateMaker = null;
        for(int i = 0; i < count; i++) {
            candidateHands[i] = null;
            candidateClaimKinds[i] = null;
            candidateClaimSizes[i] = null;
        }
        candidateHands = null;
        candidateValues = null;
        candidateClaimKinds = null;
        candidateClaimSizes = null;
    }

    private void buildCandidates(int count) {
        // Builds count distinct candidate hands for the active seat from the wall plus the seat's
        // own 14 tiles, and leaves counts holding that combined pool.
        candidateHands = new byte[count][];
        candidateClaimKinds = new byte[count][];
        candidateClaimSizes = new byte[count][];
        for(int i = 0; i < count; i++) {
            candidateHands[i] = new byte[14];
            candidateClaimKinds[i] = new byte[5];
            candidateClaimSizes[i] = new byte[5];
        }
        candidateValues = new int[count];
        // The maker takes the dealer's seat number and its isComputer value.
        candidateMaker = new Unit(this, dealerSeat, units[dealerSeat].isComputer);
        candidateMaker.prepare();
        int[] hands = new int[35];
        // hands starts as the live wall by kind, and the seat's 14 tiles are then added back, so
        // candidates may reuse them.
        countTiles(hands);
        for(int i = 0; i < 14; i++) {
            hands[units[active].hand[i]]++;
        }

        // a candidate hand is kept only if it differs from the earlier ones
        int made = 0;
        while (made < count) {
            boolean dup = false;
            generateHands(hands, made);
            for(int j = 0; j < made; j++) {
                boolean same = true;
                for(int k = 0; k < 14; k++) {
                    if(candidateHands[made][k] != candidateHands[j][k]) {
                        same = false;
                        break;
                    }
                }
                if(same) {
                    dup = true;
                    break;
                }
            }
            if(!dup) made++;
        }
        // counts ends as the combined pool; applyHand then takes the chosen hand out of it.
        for(int i = 0; i <= 34; i++) {
            counts[i] = (short)hands[i];
        }
    }

    /**
     * Builds both starting hands from counts. Seat 0 gets the target passed in, or a random one
     * for -1, and seat 1 a random one; hands are built in ascending order of target.
     */
    private boolean dealRound(int seat) {
        int i;
        int tmp;
        int[] order = new int[2];

        for(i = 0; i < 2; i++) {
            units[i].chooseTarget(i == 0 ? seat : -1);
            order[i] = i;
        }
        // This orders the two seats by targetYaku, lowest first, so the weaker hand is completed
        // first.
        do {
            tmp = 0;
            for(i = 0; i < 1; i++) {
                if (units[order[i]].targetYaku > units[order[i + 1]].targetYaku) {
                    tmp = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = tmp;
                    tmp = 1;
                }
            }
        } while (tmp != 0);

        // Each seat retries buildHand and chooses a new target after every four failures, so this
        // loop runs until both hands are built.
        for(i = 0; i < 2; i++) {
            int tries = 0;
            int[] snapshot = new int[35];
            for(int tile = 1; tile <= 34; tile++) {
                snapshot[tile] = counts[tile];
            }

            while(!units[order[i]].buildHand()) {
                tries++;
                if (tries > 3) {
                    tries = 0;
                    units[order[i]].chooseTarget(-1);
                }
            }
        }
        // What remains in counts becomes the wall. The dealer gets 14 tiles through applySwaps and
        // the other seat 13.
        rebuildDeck();
        for(i = 0; i < 2; i++) {
            units[i].sortHand();
            units[i].applySwaps(i == dealerSeat ? 14 : 13, true);
        }

        // counts is cleared once the wall is built; draws then use wallTiles until buildCandidates
        // refills counts.
        for(i = 1; i <= 34; i++) {
            counts[i] = 0;
        }

        active = dealerSeat;
        // Always true, so the retry loop in updateState runs it once.
        return true;
    }

    private int popDiscard() {
        // Takes back the newest discard, for example when it is claimed. The seat's row slot keeps
        // the tile, but the lowered count hides it.
        if(discardTotal == 0) {
            return -1;
        }
        short tile = discardTiles[discardTotal - 1];
        seatDiscardCounts[discardSeats[discardTotal - 1]]--;
        discardTotal--;
        closed = true;
        return tile;
    }

    public final void pushDiscard(int tile, int seat) {
        // Discards past 60 are dropped. closed is set whenever a seat completes a row of eight.
        if(discardTotal < 60) {
            discardTiles[discardTotal] = (short)tile;
            discardSeats[discardTotal] = (short)seat;
            discardRows[seat][seatDiscardCounts[seat]] = (short)tile;
            seatDiscardCounts[seat]++;
            discardTotal++;
            if(((seatDiscardCounts[seat] % 8) == 0) && seatDiscardCounts[seat] >= 8) {
                closed = true;
            }
        }
    }

    /**
     * Checks, and with apply also takes, a group from counts and writes it to out from outIndex.
     * Kind 1 is three consecutive kinds from tile, 2 three of tile, 5 two of tile and 6 one; any
     * other kind succeeds without change. Example: kind 1 with tile 3 needs counts[3], [4] and [5]
     * each at least 1 and writes 3, 4, 5.
     */
    public final boolean takeMeld(int kind, int tile, short[] out, int outIndex, boolean apply) {
        boolean ok = true;
        switch(kind) {
        default:
            break;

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
            } else if(apply) {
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

    /**
     * Gives back the tiles of a group taken by takeMeld with the same kind and tile; a tile
     * outside 1 to 34 is ignored.
     */
    public final void restoreMeld(int kind, int tile) {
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
        // Only stores the MIDlet; the package is read later, on the game thread, by screen 0 of
        // updateState.
        this.midlet = midlet;
    }

    public final synchronized void startGame() {
        // Replacing gameThread makes any older run loop stop at its next check.
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void drawActionMenu(Graphics g) {
        // The bar is the sum of the six label widths plus 35 pixels and sits at y 58; each label
        // follows the previous one with a 2-pixel gap.
        int width = 0;
        int i = 0;
        int h = fontHeight + 10;
        for (i = 0; i < 6; i++) {
            width += measureText(getString(0x21 + i));
        }
        width += 0x23;
        g.setClip(0, 0x3a, width, h);
        g.setColor(0x4a23);
        g.fillRect(2, 0x3c, width - 4, h - 4);
        g.setColor(0x00);
        g.drawRect(0, 0x3a, width - 1, h - 1);
        g.setColor(0xdcdcdc);
        g.drawRect(1, 0x3b, width - 3, h - 3);

        int x = 5;
        g.setFont(font);
        for (i = 0; i < 6; i++) {
            String label = getString(0x21 + i);
            // Labels whose flag is set are drawn white. The label at actionMenuCursor gets an orange box.
            g.setColor(flags[i] ? 0xffffff : 0x629b80);
            g.drawString(label, x, 0x3f, Graphics.TOP | Graphics.LEFT);
            if (actionMenuCursor == i) {
                width = measureText(label);
                g.setColor(0xff8d04);
                g.drawRect(x - 2, 0x3d, width + 3, fontHeight + 3);
            }
            x += measureText(label) + 2;
        }

    }

	private void handleSubmenuKey(int keyCode) {
		final int action = this.mapKeyToAction(keyCode);
		boolean confirm = false;
		// The right soft key (-7) cancels, and in the claim menu it also answers the claim with 0.
		// The left soft key (-6), like FIRE, confirms.
		switch (keyCode) {
		case -6:
			confirm = true;
			break;
		case -7:
			if (this.actionMenuMode == 2)
				this.units[this.seatIndex[this.activeSlot]].claimFlags = 0;
			this.actionMenuCursor = -1;
			this.setActionMenuMode(0);
			break;
		}
		switch (action) {
		case LEFT:
			/* step back to the previous enabled option */
			if (this.actionMenuCursor >= 0)
				for (int i = 0; i < 6; i++) {
					// Six steps cover every option, so with none enabled the cursor ends where it
					// started.
					this.actionMenuCursor = (this.actionMenuCursor + 6 - 1) % 6;
					if (this.flags[this.actionMenuCursor])
						break;
				}
			break;
		case RIGHT:
			/* step forward to the next enabled option */
			if (this.actionMenuCursor >= 0)
				for (int i = 0; i < 6; i++) {
					this.actionMenuCursor = (this.actionMenuCursor + 1) % 6;
					if (this.flags[this.actionMenuCursor])
						break;
				}
			break;
		case FIRE:
			confirm = true;
			break;
		}
		if (confirm) {
			// Confirming resets the active seat's selected index before acting on the option.
			this.units[this.active].selectedIndex = 0;
			switch (this.actionMenuMode) {
			case 1:
				switch (this.actionMenuCursor) {
				// Option 2: with one candidate tile the kan is declared at once and screen 16
				// draws again; with several, screen 21 lets the player pick.
				case 2:
					if (this.units[this.active].tileCount == 1) {
						this.units[this.active].declareKan(this.units[this.active].tiles[0]);
						this.setScreen(16);
						this.units[this.active].showCallout(2);
					} else {
						this.units[this.active].setCursor(0);
						this.setScreen(21);
					}
					break;
				case 3:
					// Option 3: a seat already in riichi just returns to screen 17. Otherwise
					// riichiPending is set and screen 37 shows the stick for seat 0 before
					// returning to 17.
					if (this.units[this.active].riichiIndex >= 0) {
						this.choices[0] = 13;
						this.setScreen(17);
					} else {
						this.units[this.active].riichiPending = true;
						this.riichiSeat = 0;
						this.setScreen(37);
					}
					break;
				case 4:
					if ((this.units[this.active].effectFlags & 2) == 0) {
						// With nothing matching, the menu still closes through setActionMenuMode(0)
						// below.
						if (this.units[this.active].winningFan(0) == 0)
							break;
						if (this.units[this.active].riichiPending) {
							this.units[this.active].riichiPending = false;
							this.setScreen(38);
						} else
							this.declareSelfDrawWin();
					}
					break;
				// Option 5 lists the items with a positive count on screen 31.
				case 5:
					this.listLength = 0;
					// Only positive counts become candidates. Nine slots in listItems match the
					// nine counts, so the array cannot overflow.
					for (int i = 0; i < 9; i++) {
						if (this.itemCounts[i] > 0)
							this.listItems[this.listLength++] = (byte) i;
					}
					this.listColumns = 11;
					this.onAction(2);
					this.setScreen(31);
					break;
				}
				break;
			case 2:
				switch (this.actionMenuCursor) {
				// The claim options map to claimFlags 1, 2, 4 and 8; any other cursor, including
				// -1, answers 0, which endTurn treats as no claim.
				case 0:
					this.units[this.seatIndex[this.activeSlot]].claimFlags = 1;
					break;
				case 1:
					this.units[this.seatIndex[this.activeSlot]].claimFlags = 2;
					break;
				case 2:
					this.units[this.seatIndex[this.activeSlot]].claimFlags = 4;
					break;
				case 4:
					this.units[this.seatIndex[this.activeSlot]].claimFlags = 8;
					break;
				default:
					this.units[this.seatIndex[this.activeSlot]].claimFlags = 0;
					break;
				}
				break;
			}
			this.setActionMenuMode(0);
		}
	}

	private void setActionMenuMode(int mode) {
		// Any mode first puts the cursor on option 5 if enabled, else on -1. A non-zero mode then
		// moves it to the highest enabled option from 4 down.
		this.actionMenuMode = mode;
		if (this.flags[5])
			this.actionMenuCursor = 5;
		else
			this.actionMenuCursor = -1;
		if (this.actionMenuMode != 0) {
			/* focus the last enabled option among the first five */
			for (int i = 4; i >= 0; i--)
				if (this.flags[i]) {
					this.actionMenuCursor = i;
					return;
				}
		} else
			this.closed = true;
	}

	private void setOptionMask(int mask) {
		// Example: mask 0x9 enables options 0 and 4, and setActionMenuMode(2) puts the cursor on
		// 4.
		this.clearActionFlags();
		if ((mask & 0x8) != 0)
			this.flags[4] = true;
		if ((mask & 0x4) != 0)
			this.flags[2] = true;
		if ((mask & 0x2) != 0)
			this.flags[1] = true;
		if ((mask & 0x1) != 0)
			this.flags[0] = true;
		// Option 5 is off here, so an empty mask leaves actionMenuCursor at -1. Confirming then clears
		// claimFlags through the default branch.
		this.flags[5] = false;
		this.setActionMenuMode(2);
	}

	private void openActionMenu() {
		this.clearActionFlags();
		// Option 4 is enabled when winningFan(0) is not 0 and effect bit 2 is clear; options 3 and
		// 2 only while riichi is neither declared nor pending.
		if ((this.units[this.active].effectFlags & 2) == 0)
			if (this.units[this.active].winningFan(0) != 0)
				this.flags[4] = true;
		if (this.units[this.active].riichiIndex < 0 && this.units[this.active].riichiPending == false) {
			if (this.units[this.active].canRiichi())
				this.flags[3] = true;
			if (this.units[this.active].listKans() > 0)
				this.flags[2] = true;
		}
		// Option 5 is always enabled in this menu, so actionMenuCursor is never -1 while actionMenuMode is 1.
		this.flags[5] = true;
		this.setActionMenuMode(1);
	}

	private void loadEntryText() {
		// Item i is described by string 66 + i.
		this.currentText = this.getString(66 + this.listItems[this.listSelection]);
		this.textLength = (short) MahjongCanvas
				.measureText(this.currentText);
		// Resetting tickerOffset starts the new text from its beginning.
		this.tickerOffset = 0;
	}

	private void startMatch(int value) {
		// Screen 10 then calls startRound and goes to 27 for a challenge or 11 for a deal.
		this.opponentIndex = value;
		this.setScreen(10);
	}

	private boolean checkSelfDrawWin() {
		// A seat with isComputer set wins at once and the caller goes to screen 23. A human seat
		// gets the action menu and false, so play waits for the menu.
		boolean entered = false;
		if ((this.units[this.active].effectFlags & 2) == 0) {
			if (this.units[this.active].winningFan(0) != 0)
				if (this.units[this.active].isComputer) {
					this.winningSeat = this.active;
					this.units[this.active].showCallout(4);
					entered = true;
				} else
					this.openActionMenu();
		}
		return entered;
	}

	private int itemRefusal(int group) {
		// Returns 0 when the item may be used, 1 when seat 0 already has its effect running, and 2
		// when the moment is wrong: items 0 and 7 only as dealer before any discard or meld, item
		// 1 before any discard or meld, and item 6 only outside riichi when findTile(false) gives
		// -1.
		int mode = 0;
		if (this.active == 0 && this.units[this.active].effects[group] != 0)
			mode = 1;
		else
			switch (group) {
			case 0:
				if (this.dealerSeat != this.active || this.units[this.active].discardsMade != 0
						|| this.units[this.active].meldCount != 0)
					mode = 2;
				break;
			case 1:
				if (this.units[this.active].discardsMade != 0 || this.units[this.active].meldCount != 0)
					mode = 2;
				break;
			case 6:
				if (this.units[this.active].riichiIndex >= 0)
					mode = 2;
				else {
					if (this.units[this.active].findTile(false) != -1)
						mode = 2;
				}
				break;
			case 7:
				if (this.dealerSeat != this.active || this.units[this.active].discardsMade != 0
						|| this.units[this.active].meldCount != 0)
					mode = 2;
				break;
			}
		return mode;
	}

	public final void keyReleased(int keyCode) {
		// Releases matter only on bare screens: on screens 4 and 40, releasing FIRE or the left
		// soft key slows the scroll back to 8, and on the quantity picker releasing stops the
		// amount changing.
		if (this.alert != null && this.alert.active)
			return;
		if (this.menuOpen)
			return;
		if (this.dialog != null && this.dialog.active)
			return;
		if (busy)
			return;
		if (this.actionMenuMode != 0)
			return;
		int action = this.mapKeyToAction(keyCode);
		switch (this.screen) {
		case 4:
		case 40:
			if (action == FIRE || keyCode == -6)
				this.scrollStep = 8;
			break;
		case 44:
			if (this.subState == 9) {
				this.direction = 0;
				return;
			}
			break;
		}

	}

	public final void keyPressed(int keyCode) {
		// Keys go to the first of these that takes them: a timed alert, the popup menu, the dialog
		// when it handles the key, the busy handler, the action menu, and only then the screen. A
		// key on a timed alert only ends it early.
		if (this.alert != null && this.alert.active && this.alertTimer > 0) {
			/* dismiss popup alert */
			this.alertTimer = 0;
			return;
		}
		if (this.menuOpen) {
			this.handleKey(keyCode);
			return;
		}
		if (this.dialog != null && this.dialog.active) {
			if (this.dialog.handleKey(keyCode))
				return;
		}
		if (busy) {
			/* dialog open */
			activeHandler.handleKey(keyCode);
			return;
		}
		if (this.actionMenuMode != 0) {
			/* sub-menu active */
			this.handleSubmenuKey(keyCode);
			return;
		}
		final int action = this.mapKeyToAction(keyCode);
		switch (this.screen) {
		case 2:
			switch (keyCode) {
			case -6:
				// Left soft key: the edited values become the saved ones and are stored, then both
				// soft keys return to the screen that opened the options.
				this.savedOptionValue = this.editedOptionValue;
				this.savedOptionFlags = this.editedOptionFlags;
				this.saveOptions();
				//$FALL-THROUGH$
			case -7:
				this.restoreState();
				break;
			}
			switch (action) {
			case FIRE:
			case LEFT:
			case RIGHT:
				int flag = 0;
				switch (this.optionRow) {
				case 0:
					flag = 0x1;
					break;
				}
				// FIRE, LEFT and RIGHT all toggle the row's flag in the edited copy; nothing is
				// stored until the left soft key.
				if (flag != 0) {
					if ((this.editedOptionFlags & flag) == 0)
						this.editedOptionFlags |= flag;
					else
						this.editedOptionFlags &= ~flag;
				}
				break;
			case DOWN:
				// With the bound at 1, optionRow stays 0, so only flag 0x1 can be toggled.
				this.optionRow++;
				if (this.optionRow >= 1)
					this.optionRow = 0;
				break;
			case UP:
				this.optionRow--;
				if (this.optionRow < 0)
					this.optionRow = 0;
				break;
			}
			return;
		case 6: {
			int dir = -1;
			switch (keyCode) {
			case -6:
				// The left soft key opens the map menu; FIRE enters the place under the cursor,
				// and the arrows move along neighbourTable.
				this.openScreenMenu(1);
				break;
			}
			switch (action) {
			case FIRE:
				this.checkLevelEntry();
				break;
			case LEFT:
				dir = 2;
				break;
			case UP:
				dir = 0;
				break;
			case RIGHT:
				dir = 3;
				break;
			case DOWN:
				dir = 1;
				break;
			}
			/* each entry has four neighbours; a negative value means none */
			if (dir >= 0) {
				// Each entry has four neighbour slots, indexed as UP→0, DOWN→1, LEFT→2, RIGHT→3.
				// Entry 3 moving LEFT reads index 14. The cast keeps a negative byte negative.
				short next = neighbourTable[this.selectedPlace * 4 + dir];
				if (next >= 0) {
					this.selectedPlace = next;
					// Moving reloads the place name and shows it for 60 ticks.
					this.loadPlaceName();
					return;
				}
			}
			break;
		}
		case 4:
		case 40:
			// Holding FIRE or the left soft key scrolls 32 pixels a tick until keyReleased sets it
			// back to 8.
			if (action == FIRE || keyCode == -6)
				this.scrollStep = 32;
			return;
		case 5:
		case 7:
			// On the slot pickers only subState 1 takes keys: LEFT and RIGHT start the arrow flash
			// unless an animation is running, and FIRE or the left soft key confirms the slot.
			if (this.subState == 1) {
				boolean completed = false;
				switch (keyCode) {
				case -7:
					this.handleConfirm(false);
					break;
				case -6:
					completed = true;
					break;
				}
				switch (action) {
				case FIRE:
					completed = true;
					break;
				case LEFT:
				case RIGHT:
					if (this.inputState == 0) {
						this.inputState = (byte) 2;
						this.inputDirection = (byte) (action == LEFT ? -1 : 1);
						this.slideFrame = 0;
					}
					break;
				}
				if (completed) {
					this.handleConfirm(true);
					return;
				}
			}
			break;
		case 9:
		case 31:
		case 44:
			// On the quantity picker LEFT and RIGHT set the held direction and reset delayTicks,
			// so the first step comes on the next tick. FIRE or the left soft key goes on to the
			// confirm step, and the right soft key back to the list.
			if (this.screen == 44 && this.subState == 9) {
				boolean completed = false;
				switch (action) {
				case LEFT:
					this.direction = -1;
					this.delayTicks = 0;
					break;
				case RIGHT:
					this.direction = 1;
					this.delayTicks = 0;
					break;
				case FIRE:
					completed = true;
					break;
				}
				switch (keyCode) {
				case -7:
					this.setMenuState(8);
					break;
				case -6:
					completed = true;
					break;
				}
				if (completed) {
					this.setMenuState(10);
					return;
				}
				break;
			}
			// The list screens: status, the item list of screen 31 in subState 0, and the shop
			// lists in subStates 6 and 8.
			if (this.screen == 9 || this.screen == 31 && this.subState == 0
					|| this.screen == 44 && (this.subState == 8 || this.subState == 6)) {
				boolean confirmed = false;
				switch (action) {
				case UP:
					if (this.listSelection > 0) {
						this.listSelection--;
						if (this.listSelection < this.listTopRow)
							this.listTopRow = this.listSelection;
						this.loadEntryText();
					}
					break;
				case DOWN:
					if (this.listSelection < this.listLength - 1) {
						this.listSelection++;
						// listTopRow is the first visible row and listRowCount the number of rows.
						// With 4 rows starting at 0, selecting 4 scrolls the window to start at 1.
						if (this.listSelection > this.listTopRow + this.listRowCount - 1)
							this.listTopRow = this.listSelection - this.listRowCount
									+ 1;
						this.loadEntryText();
					}
					break;
				case FIRE:
					confirmed = true;
					break;
				}
				switch (keyCode) {
				case -6:
					confirmed = true;
					break;
				// The right soft key leaves the list. On the status screen it moves subState from
				// 1 to 2, which updateState turns into a return to the map.
				case -7:
					if (this.screen == 31) {
						this.dialog = releaseMessageBox(this.dialog);
						this.setScreen(17);
					} else if (this.screen == 44) {
						this.setMenuState(4);
					} else
						this.subState++;
					break;
				}
				if (confirmed) {
					// An item with a positive count starts the use sequence of screen 31 at
					// subState 1; one without does nothing.
					if (this.screen == 31 && this.itemCounts[this.listItems[this.listSelection]] > 0) {
						this.subState = 1;
						return;
					}
					if (this.screen == 44) {
						switch (this.subState) {
						case 6:
							this.setMenuState(7);
							break;
						case 8:
							// Example: limit 9 with 5 held leaves room for 4. At a price of 30 and
							// 100 money, 4 * 30 = 120 is not below 100, so maxAmount becomes 99 /
							// 30 = 3.
							this.maxAmount = this.limits[this.listItems[this.listSelection]]
									- this.itemCounts[this.listItems[this.listSelection]];
							if (this.maxAmount <= 0) {
								this.setStringAt(
										7,
										this.getString(76 + this.listItems[this.listSelection]));
								this.dialog = releaseMessageBox(this.dialog);
								this.showCenteredMessage(this.getString(24), 30);
								this.setMenuState(4);
								break;
							}
							/* keep the total price below the available amount */
							if (this.maxAmount
									* this.readNumber(137
											+ this.listItems[this.listSelection]) >= this.playerMoney)
								this.maxAmount = (this.playerMoney - 1)
										/ this.readNumber(137
												+ this.listItems[this.listSelection]);
							// maxAmount is 0 only when one unit costs at least playerMoney. Message 103
							// covers the exactly-equal case and 102 covers the larger one.
							if (this.maxAmount == 0) {
								if (this.readNumber(137
										+ this.listItems[this.listSelection]) == this.playerMoney)
									this.showCenteredMessage(
											this.getString(103), 30);
								else
									this.showCenteredMessage(
											this.getString(102), 30);
								this.setMenuState(8);
								break;
							}
							// The picker starts at 1 with no arrow held, and variable 1 carries
							// maxAmount for its texts.
							this.direction = 0;
							this.amount = 1;
							this.setStringAt(1, Integer.toString(this.maxAmount));
							this.dialog = releaseMessageBox(this.dialog);
							this.setMenuState(9);
							break;
						}
						return;
					}
				}
			}
			break;
		case 17:
			if (this.subState == 0) {
				// In play the right soft key opens the action menu and the left soft key the
				// in-game menu.
				switch (keyCode) {
				case -7:
					this.openActionMenu();
					break;
				case -6:
					this.setMenu(2);
					this.resetMenu();
					break;
				}
				// While the local player's riichiIndex is set and option bit 0x1 is on, only the
				// soft keys act here.
				if (this.units[0].riichiIndex >= 0
						&& (this.savedOptionFlags & 0x1) != 0)
					break;
				switch (action) {
				case FIRE:
					this.confirmSelection();
					break;
				case LEFT:
				case UP:
				case DOWN:
				case RIGHT:
					this.moveCursor(action);
					return;
				}
			}
			break;
		case 21:
			switch (action) {
			case FIRE:
				// FIRE declares the kan on the tile under the cursor; LEFT and RIGHT wrap, so LEFT
				// from 0 with three tiles goes to 2.
				this.units[this.active].declareKan(this.units[this.active].tiles[this.units[this.active].selectedIndex]);
				this.setScreen(16);
				this.units[this.active].showCallout(2);
				break;
			case LEFT:
				this.units[this.active]
						.setCursor((this.units[this.active].selectedIndex
								+ this.units[this.active].tileCount - 1)
								% this.units[this.active].tileCount);
				break;
			case RIGHT:
				this.units[this.active]
						.setCursor((this.units[this.active].selectedIndex + 1)
								% this.units[this.active].tileCount);
				break;
			}
			// The right soft key gives up the choice and returns to the hand with the cursor on
			// slot 13.
			if (keyCode == -7) {
				this.choices[0] = 13;
				this.setScreen(17);
				return;
			}
			break;
		case 22:
			switch (action) {
			case FIRE:
				// The claimed tile leaves the discards first; then the chi is declared with the
				// tile under the cursor and the turn continues on screen 17.
				this.popDiscard();
				this.units[this.activeSide].declareChi(this.units[this.activeSide].tiles[this.units[this.activeSide].selectedIndex]);
				this.units[this.activeSide].discardSlot = 14;
				this.units[this.activeSide].updateHandState();
				this.choices[0] = 13;
				this.setScreen(17);
				this.units[this.activeSide].showCallout(0);
				break;
			case LEFT:
				this.units[this.activeSide]
						.setCursor((this.units[this.activeSide].selectedIndex
								+ this.units[this.activeSide].tileCount - 1)
								% this.units[this.activeSide].tileCount);
				break;
			case RIGHT:
				this.units[this.activeSide]
						.setCursor((this.units[this.activeSide].selectedIndex + 1)
								% this.units[this.activeSide].tileCount);
				break;
			}
			// The right soft key declines the chi, and the turn continues with a draw on screen
			// 16.
			if (keyCode == -7) {
				this.setScreen(16);
				return;
			}
			break;
		case 24:
			if (action != FIRE && keyCode != -6)
				break;
			// In subState 2 the key sets blinkState to 1, which holds each later line for its tick
			// limit. In 3 it moves on, and in 0, 1 and 4 it sets frameTick to the phase limit, so
			// the phase ends on the next tick.
			switch (this.subState) {
			case 2:
				this.blinkState = 1;
				return;
			case 3:
				this.subState++;
				return;
			default:
				// yakuPhaseTicks needs at least five entries. Only subStates 0, 1 and 4 reach it here.
				if (this.subState <= 4)
					this.frameTick = yakuPhaseTicks[this.subState];
				return;
			}
		case 25:
			// paymentPhaseTicks needs at least five entries for subStates 0..4.
			if (this.subState <= 4) {
				this.frameTick = paymentPhaseTicks[this.subState];
				return;
			}
			break;
		case 33:
			switch (this.subState) {
			// subState 0 picks a hand slot with the cursor, and FIRE takes its tile as the
			// starting wall choice; subState 1 picks the wall tile.
			case 0:
				switch (action) {
				case FIRE:
					this.chosenWallTile = this.units[this.active].hand[this.choices[0]];
					this.closed = true;
					this.subState++;
					break;
				case UP:
				case LEFT:
				case RIGHT:
				case DOWN:
					this.moveCursor(action);
					break;
				}
				break;
			case 1:
				switch (keyCode) {
				case -7:
					this.subState--;
					break;
				}
				switch (action) {
				case FIRE:
					this.closed = true;
					// Keeping the hand's own tile changes nothing. Another kind is swapped in only
					// if the wall holds it; otherwise message 172 is shown and the choice stays
					// open.
					if (this.chosenWallTile != this.units[this.active].hand[this.choices[0]]) {
						if (!this.containsTile(this.chosenWallTile)) {
							this.closed = false;
							this.showCenteredMessage(this.getString(172), 45);
						} else {
							this.addTile(this.units[this.active].hand[this.choices[0]]);
							this.units[this.active].hand[this.choices[0]] = this.takeTile(this.chosenWallTile);
						}
					}
					if (this.closed)
						this.setScreen(17);
					break;
				case UP:
				case DOWN:
					/* skip to the next available tile, wrapping between 1 and 34 */
					if (action == DOWN) {
						// The search skips kinds missing from the wall but stops on the slot's own
						// tile, so it always ends. DOWN from 34 wraps to 1.
						do {
							this.chosenWallTile = (this.chosenWallTile + 1);
							if (this.chosenWallTile >= 35)
								this.chosenWallTile = 1;
						} while (!this.containsTile(this.chosenWallTile)
								&& this.chosenWallTile != this.units[this.active].hand[this.choices[0]]);
					} else {
						do {
							this.chosenWallTile = (this.chosenWallTile - 1);
							if (this.chosenWallTile < 1)
								this.chosenWallTile = 34;
						} while (!this.containsTile(this.chosenWallTile)
								&& this.chosenWallTile != this.units[this.active].hand[this.choices[0]]);
					}
					break;
				}
				break;
			}
			// Clamps chosenWallTile back to the top of the 1..34 range.
			if (this.chosenWallTile >= 35) {
				this.chosenWallTile = 34;
				return;
			}
			break;
		case 34:
			if (this.subState == 1) {
				switch (action) {
				case FIRE:
					// FIRE accepts the highlighted candidate, which updateState applies in
					// subState 2.
					this.subState = 2;
					break;
				case UP:
				case DOWN:
					if (action == DOWN) {
						// UP and DOWN wrap over the three candidates: DOWN from 2 gives 0.
						this.candidateCursor = (this.candidateCursor + 1);
						if (this.candidateCursor >= 3)
							this.candidateCursor = 0;
					} else {
						this.candidateCursor = (this.candidateCursor - 1);
						if (this.candidateCursor < 0)
							this.candidateCursor = 2;
					}
					break;
				}
				return;
			}
			break;
		case 45:
			if (this.subState == 1) {
				switch (action) {
				case FIRE:
					/* toggle the mark on the selected tile while marks are left */
					if (this.marksLeft > 0 && this.units[this.active].handStates[this.choices[0]] != 2) {
						this.units[this.active].handStates[this.choices[0]] = 2;
						this.marksLeft--;
					} else if (this.units[this.active].handStates[this.choices[0]] == 2) {
						this.units[this.active].handStates[this.choices[0]] = 0;
						this.marksLeft++;
					}
					break;
				case UP:
				case LEFT:
				case RIGHT:
				case DOWN:
					this.moveCursor(action);
					break;
				}
				if (keyCode == -6) {
					// The left soft key ends the marking; updateState then replaces every marked
					// tile.
					this.subState = 2;
					return;
				}
			}
			break;
		case 48:
			// FIRE or either soft key closes the item view and returns to play.
			if (action != FIRE && keyCode != -6 && keyCode != -7)
				break;
			this.setScreen(17);
			return;
		case 100:
			// A key ends the current splash image's wait.
			if (this.dataIndex < loadDelays.length) {
				this.frameTick = loadDelays[this.dataIndex];
				return;
			}
			break;
		default:
			break;
		}
	}

	private void openScreenMenu(int result) {
		// Result 0 opens the title menu, only on screen 1, hiding entry 1 until progress bit 2 is
		// set; 1 and 2 open the map and in-game menus at the bottom left of the screen.
		switch (result) {
		case 0:
			if (this.screen == 1) {
				this.setMenu(0);
				if ((this.progressFlags & 2) == 0)
					this.setItemFlag(1, 0);
				// The box is centred on x 64 within the height left below the title image.
				this.layoutMenu(64, 0 + this.titleImage.getHeight(),
						128 - (0 + this.titleImage.getHeight()));
				return;
			}
			break;
		case 1:
			if (this.screen == 6) {
				this.setMenu(1);
				this.resetMenu();
			}
			break;
		case 2:
			if (this.screen == 17) {
				this.setMenu(2);
				this.resetMenu();
				return;
			}
			break;
		}
	}
	
	public final void paint(Graphics g)
	{
		// Exceptions thrown while painting are ignored.
		try 
		{
			drawScene(g);
		} catch (Exception t) 
		{
		}
	}

	private void drawScene(Graphics g) 
	{
	    // === Phase flags ===
		
		if ((pendingAction & 0x4)!= 0) return;
	    // Layers are drawn in order: the screen, the alert, the dialog, the busy frame and the
	    // popup menu. A layer whose paint returns true stops the later ones, and a view with bit 4
	    // of stateFlags set suppresses the screen layer.
	    boolean dialogOn = false, alertOn = false;
	    boolean allowDraw = true, proceed = true;

	    // Compute current state
	    if (dialog != null && dialog.active) 
	    {
	        dialogOn = true;
	        if ((dialog.stateFlags & 4)!= 0)
	        allowDraw = false;
	    }
	    if (alert != null && alert.active) 
	    {
	        alertOn = true;
	        if ((alert.stateFlags & 4)!= 0)
	        allowDraw = false;
	    }
	    if (busy && (activeHandler.stateFlags & 4)!= 0)
	    allowDraw = false;
	    if (actionMenuMode != 0)
	    {
	        drawActionMenu(g);
	        proceed = false;
	    }

	    // Reset the clip to the 128x128 screen in case drawActionMenu left a narrower one.
	    g.setClip(0, 0, 128, 128);
	    // ====================== BACKGROUND ======================

	    if (allowDraw && proceed) 
	    {

	        switch (screen) 
	        {
	            // Title: the map behind the title image.
	            case 1:
	                drawMap(g, 0, 0);
	                drawLogo(g);

	            break;

	            case 2:

	                drawOptions(g);

	            break;

	            case 40:
	            case 4:     
	                // subState 0 blanks the screen; subState 1 draws the scrolling text and moves
	                // on once no line is left.
	                switch (subState) 
	                {
	                    default: break;
	                    case 0:
	                        g.setColor(0);
	                        g.fillRect(0, 0, 128, 128);
	                    break;
	                    case 1:
	                    	if(drawWrappedPage(g)) break;
	                    	subState++;
	                    break;
	                }
	            break;

	            case 46:
	            case 47:
	            case 22:
	            case 17:
	            case 19:
	            case 20:
	            case 21:
	            case 23:
	            case 24:
	            case 13:
	            case 35:
	            case 36:
	            case 14:
	            case 16:
	            case 15:
	            case 32:
				 	// All play screens share paintScreen, which picks the hand cursor from screen.
				 	paintScreen(g);
			     break;

	            case 12:
	            case 11:
	                // The reveal screens draw only the seats on a cleared table.
	                clearScreen(g, true);
	                drawPlayers(g);
	            break;

	            case 29:
	            case 10:
	            case 6:
	                drawMap(g, 0, 0);
	            break;

	            case 99:
						// A drawn game shows the whole table.
						clearScreen(g, true);
						drawDiscards(g);
	                    drawPlayers(g);
	                    drawDeadWall(g);
	                    drawRiichiSticks(g);
                break;


	            case 44:
		             // In shop subStates 6 and 8 the page is painted only while frameTick is not
		             // 0; the other subStates paint it every frame.
		             if(frameTick != 0 || (subState != 8&&subState!=6)) paintPage(g);
		        break;

	            case 45:
		              // Marking on screen 45 draws the table and a box with the marks left;
		              // variable 1 is set to marksLeft just before strings 119 and 118 are read.
		              if(subState >= 1 && subState <=4)
		              {
		                paintScreen(g);
						g.setColor(colors[0]);
						g.setClip(0, 0, 128, 128);
						g.fillRect(markBoxX, 10, markBoxWidth, markBoxHeight);
						g.setColor(colors[1]);
						g.drawRect(markBoxX, 10, markBoxWidth, markBoxHeight);
						g.setColor(colors[2]);
						g.drawRect(markBoxX + 2, 12, markBoxWidth - 4, markBoxHeight - 4);
						g.setClip(0, 0, 128, 128);
						setStringAt(1, Integer.toString(marksLeft));
						
	                    String limitText = getString(119);
						// Adding 0x01000000 makes drawColoredText use the colour as RGB rather
						// than as a palette index.
						drawText(g, limitText, markBoxX +(markBoxWidth - font.stringWidth(limitText))/2, 12, colors[17] | 0x01000000);
	                    
	                    String hintText = getString(118);
						drawText(g, hintText, markBoxX + (markBoxWidth - font.stringWidth(hintText))/2, 14 + fontHeight, colors[17] | 0x01000000);
	                    
	                }
		             
	            break;

	            case 48:
	                paintInventory(g);
	            break;

	            // Score board: seat rows at y 32 and 96 with the label on the left and the points
	            // right-aligned at x 110; in subState 2 each non-zero payment is shown signed
	            // below its row.
	            case 25:
	    		                
                    // Background
                    paintScreen(g);
					g.setClip(0, 0, 128, 128);
					g.setColor(colors[0]);
					g.fillRect(0, 0, 128, 128);
					g.setColor(colors[1]);
					g.drawRect(0, 0, 127, 127);
					g.setColor(colors[2]);
					g.drawRect(2, 2, 123, 123);

					g.setColor(colors[22]);
		
					g.setFont(font);
					final int rows = 2;
					for (int row = 0; row < rows; row++)
				    {
				        
				    	int y = 32 +(row * 64);
						String text;
						switch(units[row].mark)
				    	{
				    		case 1:
				    			text = getString(3);
				    		break;
				    		default:
				    			// Marks other than 1 map to consecutive strings from 26: mark 2
				    			// gives 26, mark 3 gives 27.
				    			text = getString(26+units[row].mark-2);
				    		break;
				    	}
						// Draw seat name: vertically center, left align
				        g.drawString(text, 3 + 3, y - fontHeight / 2, Graphics.LEFT | Graphics.TOP);

				        String pts = Integer.toString(units[row].score);
				        g.setClip(0,0,128, 128);
	                	g.setColor(colors[22]);
				        g.drawString(pts, 110 - font.stringWidth(pts), y - fontHeight / 2, Graphics.LEFT | Graphics.TOP);

				        
						// --- Change label under this row ---
						if (subState == 2 && units[row].payment != 0) 
						{
						    // Format with explicit + for positive changes
						    String szSigned = (units[row].payment > 0 ? "+" : "") + Integer.toString(units[row].payment);
						    int yChange = y + fontHeight;
						    g.setClip(0, 0, 128, 128);
						    g.drawString(szSigned, 110 - font.stringWidth(szSigned), yChange - fontHeight / 2, Graphics.LEFT | Graphics.TOP);
						    
						}
					}
		             
	            break;
	            case 100:
	            	// Clear to white
	                g.setColor(0xFFFFFF);
	                g.fillRect(0, 0, 128, 128);
	                
	                if(splashImage != null)
					g.drawImage(splashImage,
								(128 - splashImage.getWidth()) / 2,
								(128 - splashImage.getHeight()) / 2,
								Graphics.TOP | Graphics.LEFT);
			break;

		         // While closed is set the whole summary is drawn; otherwise only the list panel
		         // is redrawn.
		         case 9:
		         case 31:
	                 if (closed)
	                 {
						clearScreen(g, true);
						drawSummary(g);						
	                    
	                 }
		             else drawList(g, 64, 65);
		         break;

	            case  33:
	            {
                    // The hand cursor is set up before drawing, as paintScreen does on play
                    // screens.
                    clearScreen(g, true);
                    // cursorSeat and cursorStyle are set before drawDiscards uses them.
                    cursorSeat = active;
                    cursorStyle = 1;
                	drawDiscards(g);
                    drawPlayers(g);
                    drawDeadWall(g);
                    drawRiichiSticks(g);
                    int squareW = tileImages[1].getWidth() / 9;
					int squareH = tileImages[1].getHeight() / 4;
                    String prompt = getString((subState == 0) ? 170 : 171);
                    int labelWidth = font.stringWidth(prompt);
                    // The prompt box is the label plus 6 pixels, plus a tile and 2 pixels in
                    // subState 1; it is centred across the screen at y 55 and 28 pixels tall.
                    int fitWidth = labelWidth + 2 +4;
                    
                    if(subState == 1) fitWidth += 2 + squareW;
                    int startCx = (128 - fitWidth) / 2;
                    g.setClip(startCx, 55, fitWidth,28);
					clearScreen(g,false);
					g.setColor(colors[19]);
		            g.drawRect(startCx, 55, fitWidth-1, 27);

		            g.setColor(colors[20]);
					g.setFont(font);
					
					startCx +=(3);
                    g.drawString(prompt,  startCx , 55+(28-fontHeight)/2, Graphics.LEFT | Graphics.TOP);
	            	
	            	if(subState == 1)
	            	{
	            		int tileX = (startCx+(labelWidth+2));
	            		int hintOffY = (28-squareH)/2 ;
	                    drawTile(g, tileX,  55+hintOffY , chosenWallTile, 2, 1);
					}
	            }
	            break;

	            case 34:
	            	
				{
				    switch(subState)
				    {
				        case 1:
				        {
				            final int squareW = tileImages[1].getWidth() / 9;
							final int squareH = tileImages[1].getHeight() / 4;
				            clearScreen(g, true);

				            final int rowCount = 3;
				            for (int row = 0; row < rowCount; row++) 
				            {
				                int y = 3 + row * 42;
				                int cx = (128 - (squareW*14)/2 ) / 2;

				                // Highlight current row
				                if (row == candidateCursor) 
				                {
				                    g.setClip(0, 0, 128, 128);
				                    g.setColor(colors[21]);
				                    g.drawRect(0, y - 1, 127, squareH + Tables.rowOffsetsB[1] + 1);
				                }
				                for(int col = 0; col < 14; col++)
				                {
				                	// Second half of the row goes on the next line
				                	if(col == 7)
				                	{
				                		y += Tables.rowOffsetsB[1];
				                		cx = (128 - (squareW*14)/2 ) / 2;
				                    }
				                	// candidateHands must hold 3 rows of at least 14 entries.
				                	drawTile(g, cx, y, candidateHands[row][col], 2, 1);
									cx += squareW;
				                }
				            }
				        }
				        break;
				        default: break;
				    }
				}
	            break;

	            case 7:
	            case 5:
                {
                	clearScreen(g, true);
          
					if (subState < 1) 
			            break;
			            
					switch (inputState) 
					{
		                case 0:
						{
							drawRecordPanel(g, mode, cursorSlot, 9, 7, true);
		                    drawArrows(g, 0);
		                }
		                    break;
		                    
		                case 1:
		                {
		                	slideFrame ++;
		                	int offset = slideFrame * 16;
	                        final byte nextSlot = (byte)((cursorSlot + inputDirection + 3) % 3);
		                	int shift = offset > 128 ? 128 : offset;
		                   
	                        // Draw sliding out panel
	                        drawRecordPanel(g, mode, cursorSlot, 9 - shift * inputDirection, 7, true);
	
	                        // Draw sliding in panel
	                        drawRecordPanel(g, mode, nextSlot, 9 + (128 - shift) * inputDirection, 7, true);
	                        if(shift == 128)
	                        {
	                        	inputState = 0;
	                        	cursorSlot = nextSlot;
	                    	}
		                    
		                } break;
		                
		                case 2:
		                	slideFrame ++;
	                        drawRecordPanel(g, mode, cursorSlot, 9, 7, true);
	
		                    // Arrow frames
		                    if (slideFrame > 4)
		                    {
		                    	slideFrame = 0;
		                    	inputState = 1;
							}
		                    else if (slideFrame <= 2) drawArrows(g, inputDirection);
		                    else drawArrows(g, 0);
		                    break;

		                default: break;
					}
				} 
	            break;  
	            case 30:
				case 26:
				{
					clearScreen(g, true);
				}
				break;
				
				case 27:
				case 28:
				{
					clearScreen(g, true);
				}
			    
				break;
				case 37:
	                 if(active == 0)
						paintScreen(g);
		         	 drawRiichiStick(g, riichiSeat, frameTick/2);
		        	 break;
		        case 38:
						paintScreen(g);
			            drawRiichiStick(g, riichiSeat, 0 - frameTick/2);
				 break;
	            default: break;

	        }
		}
		

		// ====================== ALERT ======================
        if (alertOn && proceed) 
	    {
	        if (alert.paint(g))
	        proceed = false;
	    }

	    // ====================== DIALOG ======================
        if (dialogOn && proceed) 
	    {
	        if (dialog.paint(g))
	        proceed = false;
	    }

		// ===================== PROGRESS ====================
	    if (busy && proceed) 
	    {
	    	paintFrame(g);
	    }

	    // ====================== CONTEXT MENU ======================
	    if (menuOpen && proceed)
	    	drawPopupMenu(g);

	}
	
	private boolean endTurn() 
	{

	    // resolve pending actions of the seats still to act
	    while (activeSlot < 2) 
	    {
	        // A negative claimFlags marks a seat whose response is still open. With no actions
	        // available it is settled to 0 without asking.
	        if (units[seatIndex[activeSlot]].claimFlags < 0) 
	        {
	            if (units[seatIndex[activeSlot]].actionMask != 0) 
	            {
	            	// there are actions to resolve
					setOptionMask(units[seatIndex[activeSlot]].actionMask);
				    return false;
				}
	            else units[seatIndex[activeSlot]].claimFlags = 0;
			}
	        activeSlot++;
		}

	    // A positive claimFlags in slot 1 makes that seat activeSide on screen 20. Otherwise active
	    // passes to the other seat and screen 16 follows.
	    activeSlot = 1;
	    if (units[seatIndex[activeSlot]].claimFlags > 0) 
	    {
	        activeSide = seatIndex[activeSlot];
	        setScreen(20);
			return true;
		} 
	    else 
	    {
	        active = otherSeat(active);
	        setScreen(16);
         	return true;
		}
	}
	
	/**
	 * seatIndex lists seats starting from active. Each other seat gets claimFlags -1 and its
	 * options (findClaims) from discardTiles[discardTotal - 1], so discardTotal must be at least 1.
	 */
	private void initTurnOrder() 
	{
	    seatIndex[0] = active;

	    for (int i = 1; i < 2; i++)
		{
	        seatIndex[i] = otherSeat(seatIndex[i - 1]);
	        units[seatIndex[i]].claimFlags = -1;
	        units[seatIndex[i]].findClaims(discardTiles[discardTotal - 1]);
	        
	        if (i >= 2) units[seatIndex[i]].actionMask &= ~1;
		}

	    activeSlot = 1;
	    for (int i = 1; i < 2; i++)
		{
	        if(units[seatIndex[i]].isComputer)units[seatIndex[i]].chooseClaim();
		}
	}
	
	// ======================== Handler ==========////////

	public final void handleEvent(RichTextView handler)
	{

		dialogKind = handler.slot;
		dialogChoice = handler.selected;
		dialogChoiceCount = handler.blockCount;

		switch (dialogKind)
		{
			case 1:
			{
				if (dialogChoice == dialogChoiceCount-1)
				{
					initGame(0);
					setScreen(5);
				}
				else if (dialogChoice == dialogChoiceCount-2)
				{
					initGame(0);
					setScreen(3);
				}
				else if(dialogChoice == dialogChoiceCount - 3)
				{
					resumeGame();
				}
			}
			break;

			case 2:
			{
				switch (dialogChoice)
				{
					case 1:
					case 28672: setMenuState(1); break;
					default: break;
				}
			}
			break;

			case 3:
			{
				switch (dialogChoice)
				{
					case 0:
					{
						// opponentIndex keeps the unmodified result. In mode 1, a roll below entry 11
						// replaces it with 6 and opens a choice that slot 6 resolves: row 0
						// applies opponentIndex, any other row applies 6.
						int value = (selectedPlace-1);
						opponentIndex = value;
						if (mode == 1)
						{
							int roll = randomInt(100);
							int threshold = readNumber(11);
							if (roll < threshold) value = 6;
						}

						if (value == opponentIndex) startMatch(value);
						else
						{
							dialog = createMessageBox(dialog, 6, 0, 4, -3, 120, 134);
							dialog.updateStyle(0, 12);
							setStringAt(0, getString(0x1A+opponentIndex));
							dialog.appendText(getString(134));
							String szMessage = getString(0x1A+opponentIndex);
							dialog.appendWithLabels(szMessage,szMessage);
							szMessage = getString(0x20);
							dialog.appendWithLabels(szMessage, szMessage);
						
							dialog.updateStyle(1, 0);
							dialog.setActive(true);
						}
					}
					break;
				}
			}
			break;

			case 5:
			{
				switch (dialogChoice)
				{
					case 0:
					{
						// The score is clamped to startScore, its stage start, before it is added to baseValue.
						if (units[0].score > units[0].startScore) units[0].score = units[0].startScore;
						playerMoney = (baseValue + units[0].score);
						setScreen(6);
					}
					break;

					default:
					{
						closed = true;
					}
					break;
				}
			}
			break;

			case 6:
			{
				switch (dialogChoice)
				{
					case 0: startMatch(opponentIndex); break;
					default:startMatch(6); break;
				}
			}
			break;

			case 7:
			{
				switch (dialogChoice)
				{
					case 0: requestStop(); break;
					default: break;
				}
			}
			break;

			case 8:
			{
				switch (dialogChoice)
				{
					case 0: 
					{
						if (!saveQuickSave())
						{
							saveState();
							setScreen(41);
							closed = true;
						} else requestStop();
					}
					break;

					default: closed = true; break;
				}
			}
			break;

			case 9:
			{
				switch (dialogChoice)
				{
					case 0:
					{
						mode = quickSaveMode;
						resumeGame();
					}
					break;

					case 1:
					{
						initGame(quickSaveMode);
						setScreen(5);
					}
					break;
				}
			}
			break;

			case 10:
			{
				switch (dialogChoice)
				{
					case 0: subState = 1; break;
				}
			}
			break;

			case 11:
			{
				switch (dialogChoice)
				{
					case 0: 
					{
						titleAfterSave = true;
						setScreen(7);
					}
					break;

					case 1: setScreen(1); break;
				}
			}
			break;

			case 12:
			{
				switch (dialogChoice)
				{
					case 0: setMenuState(8); break;
					case 1: setMenuState(6); break;
					case 2: setMenuState(5); break;
					case 3:
					{
						showCenteredMessage(getString(0x69), 30);
						setMenuState(4);
					}
					break;
					case 4:
					case 28672: setMenuState(12); break;
					default: break;
				}
			}
			break;

			case 13:
			{
				switch (dialogChoice)
				{
					case 0:
					{
						// playerRank is raised first, so the cost (entry 42 + playerRank) and
						// the name (string 43 + playerRank) are those of the next chapter.
						playerRank++;
						playerMoney -= readNumber(26 + 16 + playerRank);
						setStringAt(2, getString(27 + 16 + playerRank));
						showCenteredMessage(getString(0x90), 12);
						setMenuState(11);
					}
					break;

					case 1:
					case 28672:
					{
						setMenuState(4);
					}
					break;
				}
			}
			break;

			case 14:
			{
				switch (dialogChoice)
				{
					case 0:
					{
						itemCounts[listItems[listSelection]] += amount;
						// The cost is unit price times amount: price 5 and amount 3 take 15 from
						// playerMoney.
						playerMoney -= readNumber(121 + 16 + listItems[listSelection]) * amount;
						setMenuState(4);
					}
					break;

					case 1:
					case 28672:
					{
						setMenuState(9);
					}
					break;
				}
			}
			break;

			case 15:
			{
				switch (dialogChoice)
				{
					case 0: 
					{
						// The price is read at the current item level, before the increment.
						playerMoney-=readNumber(upgradePriceEntries[listItems[listSelection]] + itemLevels[listItems[listSelection]]); 
						itemLevels[listItems[listSelection]]++;
						// Once itemLevels + 1 reaches entry 106 + index, the label shows string 0xB4;
						// below that it shows level itemLevels + 1.
						if (itemLevels[listItems[listSelection]] + 1 >= readNumber(90 + 16 + listItems[listSelection])) setStringAt(2, getString(0xB4));
						else setStringAt(2, getString(0xB5) + Integer.toString(itemLevels[listItems[listSelection]] + 1));
						showCenteredMessage(getString(0xB3), 45);
						setMenuState(4);
					}
					break;

					case 1:
					case 28672:
					{
						setMenuState(6);
					}
					break;
				}
			}
			break;

			default:
			break;
		}
	}
	
	private void clearFlag(int controller, int value)
    {

		if(value >= 9) return;
		switch (value)
        {
			
			case 3:
                units[1-controller].effectFlags&=~1;
                units[controller].effects[3]= 0;
            break;
            
			case 4:
                units[controller].effectFlags&=~8;
                units[controller].effects[4]= 0;
			break;
            
			case 5:
                units[1-controller].effectFlags&=~2;
                units[controller].effects[5]= 0;
            break;
            
			case 8:
                units[controller].effectFlags&=~4;
                units[controller].effects[8]=0;
            break;

		}
    }
			
	private void applyEffect(int controller, int value)
    {

		if(value >= 9) return;
        if(controller == 0 && itemCounts[value]!=127)itemCounts[value]--;
		int nextScreen = controller == 0 ? 17 : 18;

        switch (value)
        {
            case 0:
				if (controller == 0)
				{
					units[controller].effectFlags |= 0x10;
                    units[controller].effects[0] = 1;
                    nextScreen = 45;
				}
	            break;
	            
			case 1:
                units[controller].effectFlags|=0x40;
                units[controller].effects[1]= 1;
            break;
            
			case 2:
                units[controller].effectFlags|=0x20;
                units[controller].effects[2]= 1;
            break;
            
			case 3:
                units[1-controller].effectFlags|=1;
                units[controller].effects[3]= 1;
            break;
            
			case 4:
                if ((units[controller].effectFlags & 2) != 0)
				{
                    units[controller].effectFlags&=~2;
                    units[1-controller].effects[5]= 0;
				}
                else
				{
                    units[controller].effectFlags|=8;
                    units[controller].effects[4]= 1;
				}
            break;
                
			case 5:
                if ((units[1-controller].effectFlags & 8)!= 0)
				{
                    units[1-controller].effectFlags&=~8;
                    units[1-controller].effects[4]= 0;
				}
                else
				{
                    units[1-controller].effectFlags|=2;
                    units[controller].effects[5]= 1;
				}
            break;
                
			case 6:
                nextScreen = (controller == 0) ? 33 : 35;
                chosenWallTile = 1;
            break;
            
			case 7:
                nextScreen = (controller == 0) ? 34 : 36;
            break;
                
			case 8:
                if ((units[controller].effectFlags & 2) != 0)
				{
                    units[controller].effectFlags&=~2;
                    units[1-controller].effects[5]= 0;
				}

	                units[controller].effectFlags|=4;
	                units[controller].effects[8]= 1;
            break;
        }

		units[controller].effectCount++;
		// Unit 0 uses its own item level; the other unit uses the top level, the level count at
		// entry 106 + value less one, for example level 2 of effect 3. The result is an offset
		// from itemValueEntries[value].
		short bonusLevel = (controller == 0 ? (short)itemLevels[value] : (short)(readNumber(106 + value) - 1));
	    units[controller].effectTimers[value] = readNumber(itemValueEntries[value]+bonusLevel);
		setScreen(nextScreen);

    }

	// Advances the state machine of the current screen by one tick.
	private void updateState() {
		if (pendingAction == 4) {
			pendingAction = 0;
			switch (screen) {
			case 1:
			case 6:
				this.mapImage = loadImage("/m");
				break;
			case 17:
				this.loadImages();
				break;
			default:
				break;
			}
		}

		if (this.busy && this.activeHandler.isFinished()) {
			return;
		}
		if (this.dialog != null && this.dialog.active && this.dialog.isFinished()) {
			return;
		}

		if (alert != null && alert.active) {
			if (alertTimer > 0) {
				--alertTimer;
				return;
			}
			closeAlert();
			return;
		}
		// An open menu is checked after the alert, so an alert shown as the title menu opens
		// still closes.
		if (menuOpen) {
			return;
		}

		// Any non-zero actionMenuMode halts all screen logic for this tick.
		if (this.actionMenuMode != 0) return;

		switch (screen) {
		case 0: {
			loadResources();
			this.setScreen(100);
			break;
		}

		case 1: {
			this.menuOpen = true;
			++this.frameTick;
			return;
		}

		case 3: {
			this.playerName = getString(3);
			this.setScreen(4);
			return;
		}

		case 4: {
			switch (this.subState) {
			case 0: {
				this.wrapText(getString(107));
				this.subState = 1;
				break;
			}

			case 1: {
				this.scrollOffset += this.scrollStep;
				break;
			}

			case 2: {
				this.subState = 3;
				break;
			}

			case 3: {
				setScreen(6);
				break;
			}

			default:
				break;
			}
			return;
		}

		case 5:
		case 7: {
			if (this.subState != 1) {
				++this.frameTick;
			}
			if (this.frameTick > slotPhaseTicks[this.subState]) {
				this.frameTick = 0;
				++this.subState;
				switch (this.subState) {
				case 1: {
					this.exitRequested = false;
					for (int i = 0; i < 3; ++i) {
						this.names[i] = "";
						this.loadGame(this.mode, i, false);
					}
					break;
				}

				default:
					break;
				}
			}
			if (this.subState > 2) {
				if (this.screen == 5) {

					if (names[cursorSlot] == "") {
						setMenuState(1);
						return;
					}

					if (loadGame(this.mode, this.cursorSlot, true) == false) {
						showCenteredMessage(getString(145), 60);
						this.alert.updateFlags(2, 0);
						setMenuState(1);
						return;
					}

					buildHeader();
					resetRound(false);
					setScreen(6);
					return;
				}

				if (this.saveGame(this.mode, this.cursorSlot) == false) {
					showCenteredMessage(getString(165), 30);
					this.alert.updateFlags(2, 0);
					setMenuState(1);
					return;
				}

				for (int i = 0; i < 3; ++i) {
					this.names[i] = "";
					this.loadGame(this.mode, i, false);
				}
				showCenteredMessage(getString(168), 30);
				this.alert.updateFlags(2, 0);
				if (this.savedScreen == 30) {
					this.restoreState();
					return;
				}
				// titleAfterSave chooses screen 1 over 6 and is cleared, so it affects only one save.
				this.setScreen(titleAfterSave ? 1 : 6);
				titleAfterSave = false;
				return;
			}
			break;
		}

		case 6: {
			++this.frameTick;
			if (this.messageTimer > 0) {
				--this.messageTimer;
				return;
			}
			break;
		}

		case 9: {
			if (this.subState != 1) {
				++this.frameTick;
			}
			if (this.frameTick > statusPhaseTicks[this.subState]) {
				this.frameTick = 0;
				++this.subState;
				if (this.subState == 1) {
					this.listLength = 0;
					// listItems holds nine entries, one per possible slot, so this scan cannot
					// overflow it.
					for (int i = 0; i < 9; ++i) {
						if (this.limits[i] > 0) {
							this.listItems[this.listLength++] = (byte) i;
						}
					}
					this.listColumns = 11;
					this.onAction(2);
				}
			}
			if (this.subState > 2) {
				this.dialog = releaseMessageBox(this.dialog);
				this.setScreen(6);
				return;
			}
			break;
		}

		case 10: {
			this.startRound();
			this.setScreen((this.challengeOpponent == this.opponentIndex) ? 27 : 11);
			return;
		}

		case 11: {
			++this.frameTick;
			if (this.frameTick > dealPhaseTicks[this.subState]) {
				this.frameTick = 0;
				if (this.subState == 1) {
					byte target = -1;
					if (this.mode == 0 && this.challengeOpponent == this.opponentIndex) {
						target = this.challengeYaku;
					}
					// dealRound is repeated until it reports success. target stays -1 unless mode 0
					// and challengeOpponent equals opponentIndex.
					while (!this.dealRound(target)) {}
				}
				if (this.subState == 2) {
					this.frameTick = 0;
					// Dealing alternates seats: below handSize 12 a seat takes four tiles (0, 4, 8,
					// 12), then one more. A seat already at 13 gets a fourteenth only if it is
					// dealerSeat. So the dealer ends at 14 and the other seat at 13, and the
					// phase ends when the active seat reaches 14.
					if (this.units[this.active].handSize >= 14) {
						++this.subState;
					} else if (this.units[this.active].handSize >= 12) {
						if (this.active == this.dealerSeat || this.units[this.active].handSize < 13) {
							this.units[this.active].setStates(2, this.units[this.active].handSize, 1);
							++this.units[this.active].handSize;
						}
						this.active = this.nextSeat(this.active);
					} else {
						this.units[this.active].setStates(2, this.units[this.active].handSize, 4);
						this.units[this.active].handSize += 4;
						this.active = this.nextSeat(this.active);
					}
				} else {
					++this.subState;
				}
				if (this.subState == 3) {
					for (int i = 0; i < 2; ++i) {
						this.units[i].setPhase(0);
					}
				}
				if (this.subState > 4) {
					this.setScreen(12);
					return;
				}
			}
			break;
		}

		case 12: {
			++this.subState;
			switch (this.subState) {
			case 1: {
				for (int i = 0; i < 2; ++i) {
					if (this.units[i].riichiIndex < 0) {
						this.units[i].setStates(2, 0, this.units[i].handSize);
					}
					this.units[i].sortHand();
				}
				break;
			}

			case 2: {
				for (int i = 0; i < 2; ++i) {
					if (this.units[i].riichiIndex < 0) {
						this.units[i].setStates(0, 0, this.units[i].handSize);
					}
				}
				break;
			}

			case 3: {
				this.setScreen(13);
				break;
			}

			default:
				break;
			}
			return;
		}

		case 13: {
			switch (this.subState) {
			case 0: {
				this.doraIndicator = this.removeTileAt(-1);
				++this.subState;
				break;
			}

			case 1: {
				this.deadWallX -= 8;
				// The fade stops at a floor taken from the tile width, divided by 9 first. For a
				// width of 90 it is 128 - 10 * 2 = 108, so deadWallX falls by 8 per tick from its
				// start down to 108.
				if (this.deadWallX <= 128 - this.tileImages[1].getWidth() / 9 * 2) {
					this.deadWallX = 128 - this.tileImages[1].getWidth() / 9 * 2;
					if (this.checkSelfDrawWin()) {
						this.setScreen(23);
						break;
					}
					if (this.units[this.dealerSeat].isComputer) {
						this.setScreen(39);
						break;
					}
					this.choices[0] = 13;
					this.setScreen(17);
				}
				break;
			}

			default:
				break;
			}
			return;
		}

		case 14: {
			switch (this.subState) {
			case 0: {
				this.units[this.active].prepare();
				this.closed = true;
				++this.subState;
				break;
			}

			case 1: {
				this.hasResult = this.units[this.active].finishDiscard();
				this.closed = true;
				++this.discardsMade;
				++this.subState;
				break;
			}

			case 2: {
				this.initTurnOrder();
				this.setScreen(this.hasResult ? 47 : 38);
				break;
			}

			default:
				break;
			}
			return;
		}

		case 15: {
			this.endTurn();
			return;
		}

		case 16: {
			this.subState++;
			switch (this.subState) {
			case 1: {
				this.units[this.active].locked = false;
				// Reaching 30 turns ends the round through the help screen and screen 99 instead
				// of drawing. With item 2 in force (bit 0x20) seat 0 first draws for a win on
				// screen 46, which ends the same way.
				if (this.units[this.active].discardsMade >= 30) {
					if ((this.units[0].effectFlags & 0x20) != 0) {
						this.setScreen(46);
						break;
					}
					this.showDrawnGame();
					this.setScreen(99);
					break;
				}
				this.units[this.active].discardSlot = -1;
				short tile = -1;
				if (this.units[this.active].waitCount > 0) {
					// Bit 4 forces a draw from the candidate list at any time. Bit 8 does so only
					// on turn 29, the last draw before the limit of 30 below. The search starts at
					// a random candidate and wraps modulo waitCount, taking the first tile
					// takeTile does not refuse with -1.
					boolean forcedDraw = (this.units[this.active].effectFlags & 4) != 0;
					boolean forcedLastDraw = (this.units[this.active].effectFlags & 8) != 0 && this.units[this.active].discardsMade == 29;

					if (forcedDraw || forcedLastDraw) {
						int randomIndex = this.randomInt(this.units[this.active].waitCount);

						for (int offset = 0; offset < this.units[this.active].waitCount && tile == -1; offset++) {
							tile = this.takeTile(this.units[this.active].waitTiles[(offset + randomIndex) % this.units[this.active].waitCount]);
						}

						if (tile != -1) {
							if (forcedDraw) {
								// The bits are cleared only when a forced draw succeeded: -5 is ~4
								// and -9 is ~8. The matching effects entry is reset with its
								// bit.
								this.units[this.active].effectFlags &= -5;
								this.units[this.active].effects[8] = 0;
							}
							if (forcedLastDraw) {
								this.units[this.active].effectFlags &= -9;
								this.units[this.active].effects[4] = 0;
							}
						}
					}
				}

				if (tile == -1) tile = this.removeTileAt(-1);
				++this.tilesDrawn;

				if (tile == -1) {
					this.showDrawnGame();
					this.setScreen(99);
					break;
				}
				this.units[this.active].hand[13] = tile;
				this.units[this.active].handSize = 14;
				this.units[this.active].setStates(2, 13, 1);
				break;
			}

			case 2: {
				this.units[this.active].setStates(0, 13, 1);
				break;
			}

			case 3: {
				int scr = this.units[this.active].isComputer ? 39 : 17;
				if (this.checkSelfDrawWin()) {
					scr = 23;
				}
				if (scr == 17) {
					this.choices[0] = 13;
				}
				this.setScreen(scr);
				break;
			}

			default: {
				break;
			}
			}
			return;
		}

		case 17: {
			if (units[0].riichiIndex >= 0 && (savedOptionFlags & 1) != 0) {
				frameTick++;
				if (frameTick >= 15) {
					setScreen(14);
					units[active].discardSlot = 13;
					return;
				}
			}
			break;
		}

		case 18: {
			this.units[this.active].chooseDiscard();
			if (this.units[this.active].riichiPending) {
				this.riichiSeat = 1;
				this.setScreen(37);
				return;
			}
			this.setScreen(14);
			return;
		}

		case 20: {
			this.subState++;
			switch (this.subState) {
			case 1: {
				this.units[this.activeSide].hand[13] = this.discardTiles[this.discardTotal - 1];
				break;
			}

			case 2: {
				this.claimResult = this.units[this.activeSide].applyClaim();
				if (this.claimResult == 0 || this.claimResult == 3) {
					this.popDiscard();
					this.units[this.activeSide].handSize = ((this.claimResult == 0) ? 14 : 13);
				}
				if (this.claimResult != 1) {
					this.units[this.activeSide].updateHandState();
				}
				break;
			}

			case 3: {
				switch (this.claimResult) {
				case 0:
					this.active = this.activeSide;
					if (this.units[this.active].isComputer) {
						setScreen(39);
						break;
					}
					this.choices[0] = 13;
					setScreen(17);
					break;

				case 1:
					this.active = this.activeSide;
					setScreen(22);
					break;

				case 2:
				case 3:
					this.active = this.activeSide;
					setScreen(16);
					break;

				case 4:
					setScreen(23);
					break;

				default:
					break;
				}
				break;
			}

			default: {
				break;
			}
			}
			return;
		}

		case 23: {
			if (this.subState > 3) {
				this.units[this.winningSeat].handSize = 14;
				this.setScreen(24);
			}
			++this.frameTick;
			if (this.frameTick > winPhaseTicks[this.subState]) {
				this.frameTick = 0;
				++this.subState;
				switch (this.subState) {
				case 1: {
					if (this.winningSeat != this.active) {
						this.units[this.winningSeat].setPhase(1);
						break;
					}
					this.units[this.winningSeat].handSize = 14;
					// When the winning seat is the active seat, frameTick is preset to the limit, so
					// the next tick passes it and this phase lasts a single tick.
					this.frameTick = winPhaseTicks[this.subState];
					break;
				}

				case 2: {
					if (this.winningSeat != this.active) {
						this.popDiscard();
					}
					this.units[this.winningSeat].setPhase(1);
					break;
				}

				default:
					break;
				}
				return;
			}
			break;
		}

		case 24: {
			if (this.subState >= 4) {
				if (this.mode == 0 && this.challengeOpponent == this.opponentIndex && this.units[1].score == 0) {
					this.updateRound();
				} else {
					this.setScreen(25);
				}
			}
			if (this.subState != 3) {
				++this.frameTick;
			}
			// In subState 3 the timer is frozen. In subState 2 the phase advances every tick
			// unless blinkState is 1.
			if (this.frameTick <= yakuPhaseTicks[this.subState] && (this.subState != 2 || this.blinkState == 1)) {
				break;
			}
			boolean noLineAppended = true;
			this.frameTick = 0;
			++this.subState;
			switch (this.subState) {
			case 1: {
				this.units[this.winningSeat].scoreWin();
				this.dialog = this.createMessageBox(this.dialog, 0, 1, 0, 0, 128, 128);
				this.dialog.updateFlags(0, 9);
				this.dialog.updateStyle(0, 8);
				this.dialog.setLineSpacing(1);
				this.blinkState = yakuPhaseTicks[2];
				this.yakuIndex = 0;
				this.isYakuman = false;
				this.fanTotal = 0;
				break;
			}

			case 2: {
				this.dialog.setActive(true);
				// Each pass appends at most one non-zero score line and steps subState back, so
				// the next tick resumes at yakuIndex. Once all 42 entries are scanned, the summary
				// line is appended instead.
				while (this.yakuIndex < 42 && noLineAppended) {
					if (this.units[this.winningSeat].scores[this.yakuIndex] != 0) {
						// A score below pointRanges[1] sets isYakuman. From then on per-line values
						// are dropped, and the rest of the range is skipped by jumping yakuIndex
						// to 42.
						if (this.yakuIndex < Tables.pointRanges[1]) {
							this.isYakuman = true;
						}
						String s = getString(187 + this.yakuIndex);
						if (!this.isYakuman) {
							s = s + '\t';
							s += Integer.toString(this.units[this.winningSeat].scores[this.yakuIndex]);
							s += getString(133);
						}
						--this.subState;
						this.dialog.appendKeepScroll(s);
						this.fanTotal += this.units[this.winningSeat].scores[this.yakuIndex];
						noLineAppended = false;
					}
					++this.yakuIndex;
					if (this.isYakuman && this.yakuIndex >= Tables.pointRanges[1]) {
						this.yakuIndex = 42;
					}
				}
				if (this.yakuIndex == 42 && noLineAppended) {
					String s = null;
					if (this.isYakuman) {
						s = getString(186);
					}
					else if (this.fanTotal >= this.readNumber(9)) {
						s = getString(147);
					}
					else {
						s = getString(178) + '\t' + Integer.toString(this.fanTotal) + getString(133);
					}
					this.dialog.appendText("");
					this.dialog.appendKeepScroll(s);
				}
				break;
			}

			default:
				break;
			}
			return;
		}

		case 25: {
			++this.paymentScreenFrames;
			if (this.subState > 4) {
				this.updateRound();
			}
			++this.frameTick;
			if (this.frameTick > paymentPhaseTicks[this.subState]) {
				this.frameTick = 0;
				++this.subState;
				switch (this.subState) {
				case 2: {
					// The payment comes from one of three data entries. Entry 160 + fanTotal is used
					// only when fanTotal is below the cap read from entry 9.
					if (this.isYakuman) {
						this.units[this.winningSeat].payment = this.readNumber(169);
					} else if (this.fanTotal >= this.readNumber(9)) {
						this.units[this.winningSeat].payment = this.readNumber(168);
					} else {
						this.units[this.winningSeat].payment = this.readNumber(160 + this.fanTotal);
					}
					if (this.winningSeat != 0 && (this.units[0].effectFlags & 64) != 0) {
						// The reduction is a percentage with integer division. A payment of 1000
						// with reductionPercent 25 becomes 1000 - 250 = 750.
						short reductionPercent = this.readNumber(itemValueEntries[1] + this.itemLevels[1]);
						this.units[this.winningSeat].payment -= this.units[this.winningSeat].payment * reductionPercent / 100;
					}
					if (this.units[this.winningSeat].payment > this.units[1 - this.winningSeat].score) {
						this.units[this.winningSeat].payment = this.units[1 - this.winningSeat].score;
					}
					this.units[1 - this.winningSeat].payment = -this.units[this.winningSeat].payment;
					break;
				}

				case 3: {
					int index = this.winningSeat;
					// The loop starts from otherSeat(winningSeat) and applies each seat's stored
					// payment to its points.
					for (int j = 0; j < 2; ++j) {
						index = this.otherSeat(index);
						this.units[index].score += this.units[index].payment;
					}
					break;
				}

				default:
					break;
				}
				return;
			}
			break;
		}

		case 26: {
			++this.subState;
			switch (this.subState) {
			case 1: {
				this.markStageCleared();
				break;
			}

			case 2: {
				if (this.limits[this.opponentIndex + 2] == 0) {
					this.itemCounts[this.opponentIndex + 2] = 0;
					this.limits[this.opponentIndex + 2] = (byte) this.readNumber(12);
				}
				if (this.itemCounts[this.opponentIndex + 2] != 127 && this.itemCounts[this.opponentIndex + 2] < this.limits[this.opponentIndex + 2]) {
					short lvlup = this.readNumber(12);
					this.itemCounts[this.opponentIndex + 2] += lvlup;
					if (this.itemCounts[this.opponentIndex + 2] > this.limits[this.opponentIndex + 2]) {
						this.itemCounts[this.opponentIndex + 2] = this.limits[this.opponentIndex + 2];
					}
					String s = null;
					this.setStringAt(7, getString(78 + this.opponentIndex));
					s = ((lvlup != 0) ? (getString(136) + lvlup + getString(137)) : getString(162));
					this.showCenteredMessage(s, 90);
				}
				break;
			}

			case 3: {
				if (this.mode == 0 && this.opponentIndex == 6) {
					this.setScreen(29);
					break;
				}
				this.setScreen(6);
				break;
			}

			default:
				break;
			}
			return;
		}

		case 27: {
			switch (subState) {
			case 0: {
				this.challengeOpponent = (byte) this.opponentIndex;
				this.challengeYaku = this.randomChallengeYaku(this.opponentIndex);
				this.setStringAt(5, this.getString(187 + this.challengeYaku));
				subState++;
				return;
			}
			case 1: {
				showCenteredMessage(this.getString(106), 30);
				subState++;
				return;
			}

			default: {
				setScreen(11);
				return;
			}
			}
		}

		case 29: {
			if (this.frameTick == 0) {
				this.selectedPlace = 1;
				// Bit 0x2 of progressFlags is set and options saved only on the first frame of this
				// screen.
				if ((this.progressFlags & 0x2) == 0x0) {
					this.progressFlags |= 0x2;
				}
				this.saveOptions();
			}
			++this.frameTick;
			this.setScreen(40);
			return;
		}

		case 30: {
			++this.subState;
			switch (this.subState) {
			case 1: {
				showCenteredMessage(getString(231), 30);
				break;
			}
			case 2: {
				this.mode = 1;
				this.playerRank = 21;
				for (int i = 0; i < 9; ++i) {
					this.itemCounts[i] = (this.limits[i] = 127);
					this.itemLevels[i] = (byte) (this.readNumber(106 + i) - 1);
				}
				this.setScreen(7);
				break;
			}
			case 3: {
				if (this.exitRequested) {
					this.askReturnToTitle();
				}
				break;
			}
			case 4: {
				this.setScreen(1);
				break;
			}
			default:
				break;
			}
			return;
		}

		case 31: {
			switch (subState) {
			case 1: {
				frameTick++;
				if (frameTick >= 4) {
					subState = 2;
					return;
				}
				break;
			}

			case 2: {
				int check;
				switch (check = this.itemRefusal(listItems[this.listSelection])) {
				case 0:
					this.dialog = releaseMessageBox(this.dialog);
					this.setScreen(32);
					break;
				case 1:
				case 2:
					showCenteredMessage(getString(check == 2 ? 115 : 139), 60);
					subState = 0;
					break;
				default:
					break;
				}
				return;
			}

			default:
				frameTick = 0;
				return;
			}
			break;
		}

		case 32: {
			switch (++this.subState) {
			case 2: {
				this.closed = true;
				break;
			}

			case 3: {
				final String s = (this.active == 0) ? (getString(3) + getString(184) + getString(76 + this.listItems[this.listSelection])) : (getString(26 + this.opponentIndex) + getString(184) + getString(76 + this.chosen));
				showCenteredMessage(s, 45);
				break;
			}

			case 4: {
				this.closed = true;
				this.applyEffect(this.active, (this.active == 1) ? this.chosen : this.listItems[this.listSelection]);
				break;
			}

			default:
				break;
			}
			return;
		}

		case 34: {
			switch (subState) {
			case 0: {
				buildCandidates(3);
				candidateCursor = 0;
				subState++;
				break;
			}

			case 2: {
				try {
					applyHand(candidateCursor, 3);
					closed = true;
				} catch (Exception e) { }

				choices[0] = 13;
				setScreen(17);
				break;
			}

			default:
				break;
			}
			return;
		}

		case 35: {
			++this.subState;
			switch (this.subState) {
			case 1:
				this.swapSlot = (short) this.units[this.active].randomSlot();
				this.swapTile = -1;
				for (int i = 0; i < this.units[this.active].swapWaitCount; ++i) {
					if (this.containsTile(this.units[this.active].swapWaitTiles[i])) {
						this.swapTile = this.units[this.active].swapWaitTiles[i];
						break;
					}
				}
				if (this.swapTile == -1) {
					this.swapTile = this.units[this.active].hand[this.swapSlot];
				}
				break;
			case 2:
				this.savedHandState = this.units[this.active].handStates[this.swapSlot];
				this.units[this.active].setStates(2, this.swapSlot, 1);
				break;
			case 3:
				this.addTile(this.units[this.active].hand[this.swapSlot]);
				// Swap: the hand tile goes back to the pool and swapTile is taken in its place. swapTile
				// is the first tile of swapWaitTiles still in the pool, or else the slot's own tile.
				this.units[this.active].hand[this.swapSlot] = this.takeTile(this.swapTile);
				break;
			case 4:
				this.units[this.active].setStates(this.savedHandState, this.swapSlot, 1);
				this.setScreen(18);
				break;
			default:
				break;
			}
			if (this.subState > 4) {
				this.setScreen(18);
				return;
			}
			break;
		}

		case 36: {
			++this.subState;
			switch (this.subState) {
			case 1:
				this.savedHandState = this.units[this.active].handStates[0];
				this.units[this.active].setPhase(2);
				break;
			case 2:
				this.buildCandidates(1);
				this.applyHand(0, 1);
				break;
			case 3:
				this.units[this.active].setPhase(this.savedHandState);
				this.closed = true;
				this.setScreen(18);
				break;
			default:
				break;
			}

			if (this.subState > 3) {
				this.setScreen(18);
				return;
			}
			break;
		}

		case 37: {
			if (this.riichiSeat == 0) {
				this.setScreen(17);
				return;
			}
			this.setScreen(14);
			return;
		}

		case 38: {
			this.closed = true;
			if (this.savedScreen == 14) {
				this.setScreen(15);
				return;
			}
			this.declareSelfDrawWin();
			return;
		}

		case 39: {
			this.chosen = this.units[this.active].pickItem(this.units[this.active].canAct());
			this.setScreen((this.chosen >= 0) ? 32 : 18);
			return;
		}

		case 40: {
			switch (this.subState) {
			case 0: {
				this.wrapText(getString(41));
				this.subState = 1;
				break;
			}

			case 1: {
				this.scrollOffset += this.scrollStep;
				break;
			}

			case 2: {
				this.clearWrapBuffers();
				this.setScreen(30);
				break;
			}

			default:
				break;
			}
			return;
		}

		case 41: {
			this.dialog = this.createMessageBox(this.dialog, 7, 0, 4, 22, 120, 84);
			this.dialog.updateStyle(0, 4);
			this.dialog.appendText(getString(161));
			String confirmLabel = getString(127);
			this.dialog.appendWithLabels(confirmLabel, confirmLabel);
			String cancelLabel = getString(114);
			this.dialog.appendWithLabels(cancelLabel, cancelLabel);
			this.dialog.updateStyle(1, 0);
			this.dialog.setActive(true);
			this.restoreState();
			return;
		}

		case 44: {
			if (this.subState >= 12) {
				this.setScreen(6);
			}
			++this.frameTick;
			switch (this.subState) {
			case 1: {
				if (this.mode == 0) {
					setMenuState(2);
					return;
				}
				setMenuState(12);
				return;
			}

			case 2: {
				if (this.frameTick == 1) {
					this.dialog = this.createMessageBox(this.dialog, 12, 0, 4, 22, 120, 84);
					this.dialog.updateStyle(0, 4);
					this.dialog.appendText(getString(109));
					for (int i = 0; i < 5; ++i) {
						final String entryLabel = getString(173 + i);
						this.dialog.appendWithLabels(entryLabel, entryLabel);
					}
					this.dialog.updateStyle(1, 0);
					this.dialog.setActive(true);
					setMenuState(3);
					return;
				}
				break;
			}

			case 3:
				return;

			case 4: {
				this.dialog = releaseMessageBox(this.dialog);
				setMenuState(2);
				return;
			}

			case 5: {
				if (this.frameTick == 1) {
					if (this.playerRank < 19) {
						int stage;
						// stage ends at 7 when playerRank matches none of the seven entries. A
						// match needs that stage's bit of playedMask set before the price is checked.
						for (stage = 0; stage < 7 && this.playerRank != this.readNumber(63 + stage); stage++) {}
						if (stage != 7 && (this.playedMask & 1 << stage) == 0) {
							this.setStringAt(0, getString(26 + stage));
							showCenteredMessage(getString(23), 30);
							setMenuState(4);
							return;
						}
						short price = this.readNumber(42 + this.playerRank + 1);
						// A purchase needs playerMoney strictly greater than the price. An exact match
						// gets its own message and is refused as well.
						if (this.playerMoney < price) {
							showCenteredMessage(getString(102), 30);
							setMenuState(4);
							return;
						}
						if (this.playerMoney == price) {
							showCenteredMessage(getString(103), 30);
							setMenuState(4);
							return;
						}
						this.setStringAt(4, Integer.toString(this.readNumber(42 + this.playerRank + 1)));
						this.setStringAt(2, getString(43 + this.playerRank + 1));
						this.dialog = this.createMessageBox(this.dialog, 13, 0, 4, 22, 120, 84);
						this.dialog.updateStyle(0, 4);
						this.dialog.appendText(getString(122));
						final String confirmLabel = getString(185);
						this.dialog.appendWithLabels(confirmLabel, confirmLabel);
						final String cancelLabel = getString(150);
						this.dialog.appendWithLabels(cancelLabel, cancelLabel);
						this.dialog.updateStyle(1, 0);
						this.dialog.setActive(true);
						setMenuState(3);
						return;
					}
					showCenteredMessage(getString(101), 30);
					setMenuState(4);
					return;
				}
				break;
			}

			case 6: {
				if (this.frameTick == 1) {
					this.listLength = 0;
					for (int i = 0; i < 9; ++i) {
						// Only slots that are unlocked and below their top level are offered.
						// Screen 30 sets itemLevels to the top value minus one, which leaves none.
						if (this.limits[i] > 0 && this.itemLevels[i] + 1 < this.readNumber(106 + i)) {
							this.listItems[this.listLength++] = (byte) i;
						}
					}
					if (this.listLength > 0) {
						this.listColumns = 25;
						this.onAction(1);
						return;
					}
					showCenteredMessage(getString(25), 30);
					setMenuState(4);
					return;
				}
				break;
			}

			case 7: {
				if (this.frameTick == 1) {
					final byte index = this.listItems[this.listSelection];
					short price = this.readNumber(upgradePriceEntries[index] + this.itemLevels[index]);
					if (this.playerMoney < price) {
						showCenteredMessage(getString(102), 30);
						setMenuState(4);
						return;
					}
					if (this.playerMoney == price) {
						showCenteredMessage(getString(103), 30);
						setMenuState(4);
						return;
					}
					this.setStringAt(7, getString(76 + index));
					this.setStringAt(4, Integer.toString(price));
					this.dialog = this.createMessageBox(this.dialog, 15, 0, 4, 22, 120, 84);
					this.dialog.updateStyle(0, 4);
					this.dialog.appendText(getString(126));
					final String confirmLabel = getString(185);
					this.dialog.appendWithLabels(confirmLabel, confirmLabel);
					final String cancelLabel = getString(150);
					this.dialog.appendWithLabels(cancelLabel, cancelLabel);
					this.dialog.updateStyle(1, 0);
					this.dialog.setActive(true);
					setMenuState(3);
					return;
				}
				break;
			}

			case 8: {
				if (this.frameTick == 1) {
					this.listLength = 0;
					for (int i = 0; i < 9; ++i) {
						if (this.limits[i] > 0) {
							this.listItems[this.listLength++] = (byte) i;
						}
					}
					this.listColumns = 7;
					this.onAction(0);
					return;
				}
				break;
			}

			case 9: {
				// While a direction is held, amount moves one step every fifth tick (delay 4, then
				// four countdown ticks). It is clamped to 1..maxAmount.
				if (this.delayTicks > 0) {
					--this.delayTicks;
					return;
				}
				this.delayTicks = 4;
				this.amount += this.direction;
				if (this.amount < 1) {
					this.amount = 1;
					return;
				}
				if (this.amount > this.maxAmount) {
					this.amount = this.maxAmount;
					return;
				}
				break;
			}

			case 10: {
				if (this.frameTick == 1) {
					final byte index = this.listItems[this.listSelection];
					int cost = this.readNumber(137 + index) * this.amount;
					if (this.playerMoney < cost) {
						showCenteredMessage(getString(102), 30);
						setMenuState(4);
						return;
					}
					if (this.playerMoney == cost) {
						showCenteredMessage(getString(103), 30);
						setMenuState(4);
						return;
					}
					this.setStringAt(7, getString(76 + index));
					this.setStringAt(4, Integer.toString(cost));
					this.dialog = this.createMessageBox(this.dialog, 14, 0, 4, 22, 120, 84);
					this.dialog.updateStyle(0, 4);
					this.dialog.appendText(getString(123));
					final String confirmLabel = getString(185);
					this.dialog.appendWithLabels(confirmLabel, confirmLabel);
					final String cancelLabel = getString(150);
					this.dialog.appendWithLabels(cancelLabel, cancelLabel);
					this.dialog.updateStyle(1, 0);
					this.dialog.setActive(true);
					setMenuState(3);
					return;
				}
				break;
			}

			case 11: {
				if (this.frameTick == 1) {
					// For playerRank 7, i = 2, the entry is 78 + 1 + 0 = 79 and limits[4] is
					// set. From playerRank 19 on, i + 2 reaches 8 and all eight limit slots get
					// entry 82.
					final int i = (this.playerRank - 1) / 3;
					short limit;
					if (i + 2 >= 8) {
						limit = this.readNumber(82);
						for (int slot = 0; slot < 8; ++slot) {
							this.limits[slot] = (byte) limit;
						}
						this.getString(108);
						this.setStringAt(7, getString(108));
					} else {
						limit = this.readNumber(78 + (1 + (this.playerRank - 1) % 3));
						this.limits[i + 2] = (byte) limit;
						this.setStringAt(7, getString(78 + i));
					}
					this.setStringAt(1, Integer.toString(limit));
					showCenteredMessage(getString(22), 30);
					this.setMenuState(4);
					return;
				}
				break;
			}

			default: {
				this.setMenuState(this.subState + 1);
				return;
			}
			}
			break;
		}

		case 45: {
			if (this.subState >= 5) {
				this.closed = true;
				this.setScreen(17);
				return;
			}
			switch (this.subState) {
			case 0: {
				this.choices[0] = 13;
				this.cursorStyle = 1;
				this.cursorSeat = this.active;
				this.setStringAt(1, Integer.toString(100));
				this.markBoxWidth = font.stringWidth(getString(119)) + 10;
				if (this.markBoxWidth > 128) {
					this.markBoxWidth = 128;
				}
				this.markBoxX = (128 - this.markBoxWidth) / 2;
				this.markBoxHeight = fontHeight * 2 + 6;
				this.marksLeft = readNumber(itemValueEntries[0] + itemLevels[0]);
				++this.subState;
				return;
			}

			case 1: {
				return;
			}

			case 2: {
				for (int j = 0; j < 14; ++j) {
					if (this.units[this.active].handStates[j] == 2) {
						this.addTile(this.units[this.active].hand[j]);
						this.units[this.active].hand[j] = removeTileAt(-1);
						this.units[this.active].handStates[j] = 0;
					}
				}
				this.subState = 3;
				return;
			}

			case 3: {
				++this.frameTick;
				if (this.frameTick == 4) {
					this.units[this.active].setPhase(2);
					this.setMenuState(4);
					return;
				}
				break;
			}

			case 4: {
				++this.frameTick;
				if (this.frameTick == 4) {
					this.units[this.active].sortHand();
					this.units[this.active].setPhase(0);
					this.setMenuState(5);
					return;
				}
				break;
			}

			default: {
				++this.subState;
				return;
			}
			}
			break;
		}

		case 46: {
			if (this.subState >= 2) {
				this.showDrawnGame();
				setScreen(99);
				return;
			}
			switch (this.subState) {
			case 0: {
				this.subState = 1;
				this.drawsLeft = this.readNumber(itemValueEntries[2] + this.itemLevels[2]);
				this.setStringAt(1, Integer.toString(this.drawsLeft));
				this.showCenteredMessage(getString(148), 45);
				return;
			}

			case 1: {
				if (this.frameTick == 0) {
					short tile = -1;
					if (this.units[0].waitCount > 0) {
						// With a chance of entry 41 in 100, the tile comes from the candidate
						// list. Otherwise random draws that hit a candidate go back to the pool,
						// up to 10 times. After 10 rejections tile stays -1 and the plain draw below
						// is used unfiltered.
						if (randomInt(100) < this.readNumber(41)) {
							int j = 0;
							while (j < this.units[0].waitCount && tile == -1) {
								tile = this.takeTile(this.units[0].waitTiles[j]);
								++j;
							}
						} else {
							int rejected = 1;
							int rejections = 0;
							while (rejected != 0 && rejections < 10) {
								rejected = 0;
								tile = this.removeTileAt(-1);
								int j = 0;
								while (j < this.units[0].waitCount && rejected == 0) {
									if (tile == this.units[0].waitTiles[j]) {
										this.addTile(tile);
										tile = -1;
										++rejections;
										rejected = 1;
									}
									++j;
								}
							}
						}
					}
					if (this.units[0].handSize == 14) {
						this.addTile(this.units[0].hand[13]);
					}
					this.units[0].hand[13] = ((tile != -1) ? tile : this.removeTileAt(-1));
					this.units[0].handStates[13] = 0;
					this.units[0].handSize = 14;
				}
				++this.frameTick;
				// Each refill is checked after 20 frames. A non-zero winningFan(0) starts seat 0's
				// turn. Otherwise drawsLeft falls by one, and at zero subState 2 leads to screen 99 on
				// the next tick.
				if (this.frameTick == 20) {
					if (this.units[0].winningFan(0) != 0) {
						this.active = 0;
						this.declareSelfDrawWin();
						return;
					}
					this.frameTick = 0;
					--this.drawsLeft;
					if (this.drawsLeft == 0) {
						this.subState = 2;
						return;
					}
					this.units[0].handStates[13] = 3;
					return;
				}
				break;
			}

			default: {
				++this.subState;
				return;
			}
			}
			break;
		}

		case 47: {
			if (subState < 3 && active == 0) {
				switch (subState) {
				case 1: {
					boolean none = true;
					int expired = -1;

					// Count down the player's timed effects 3 and 5, one per turn of its own
					if (units[active].effects[3] != 0) {
						units[active].effectTimers[3]--;
						if (units[active].effectTimers[3] <= 0) {
							clearFlag(active, 3);
							expired = 3;
							none = false;
						}
					}

					if (none && units[active].effects[5] != 0) {
						units[active].effectTimers[5]--;
						if (units[active].effectTimers[5] <= 0) {
							clearFlag(active, 5);
							expired = 5;
							none = false;
						}
					}

					if (!none) {
						setStringAt(7, getString(76 + expired));
						showCenteredMessage(getString(182), 45);
						// After effect 3's message the step runs again for effect 5; after effect
						// 5's there is nothing left to count down this turn.
						subState = expired == 3 ? 2 : 3;
						return;
					}

					subState = 3;
					return;
				}

				case 2:
					subState = 1;
					return;

				default:
					++subState;
					return;
				}
			}

			this.setScreen(15);
			return;
		}

		case 99: {
			subState++;
			switch (subState) {
			case 2:
				showCenteredMessage(getString(152), 45);
				break;
			case 3:
				units[0].score -= readNumber(70);
				updateRound();
				break;
			default:
				break;
			}
			return;
		}

		case 100: {
			if (this.frameTick == 0) {
				try {
					// A missing image is ignored, and splashImage keeps its previous value.
					this.splashImage = loadImage("/l" + this.dataIndex);
				}
				catch (Exception ex) {}
			}
			++this.frameTick;
			if (this.frameTick >= loadDelays[this.dataIndex]) {
				++this.dataIndex;
				this.frameTick = 0;
				if (this.dataIndex >= 1) {
					setScreen(1);
					return;
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	* 游戏的主控制循环.<br>
	* 此循环每次耗时为250毫秒，包括:<br>
	* 1.画面刷新;<br>
	* 2.状态更新;<br>
	* 3.休眠以等待系统相应<br>
	* 在刷新画面和更新状态之间有一对象锁进行线程同步.<br>
	* <br>
	*/

	public final void run()
	{
		Thread thread = Thread.currentThread();
		long frameStart = 0;
		while ((thread == gameThread) && !stopRequested)
		{
			try
			{
				frameStart = System.currentTimeMillis();

				synchronized (this)
				{

					if (!paused)
					{

						try
						{
							repaint();
							serviceRepaints();
						}
						catch (Exception e)
						{
						}
					}


					if (!paused)
						updateState();

				}

				System.gc();

				long elapsed = System.currentTimeMillis() - frameStart;

				if (elapsed < 250)
				{
					int sleepTime = 250 - (int)elapsed;
					if (sleepTime < 5)
						sleepTime = 5;
					Thread.sleep(sleepTime);
				}
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
				}
			}
			loopCount++;
		}

		if (stopRequested)
		{
			gameThread = null;
			midlet.notifyDestroyed();
		}
	}



	private void setMenuState(int state)
	{
		frameTick = 0;
		subState = state;
	}


	private void loadPlaceName()
	{
		placeName = getString(14 + selectedPlace);

		messageTimer = 60;
	}

	private void saveState()
	{
		// savedScreen, savedSubState and savedTick hold the saved screen, substate and tick; case 38 in
		// setScreen also writes savedScreen.
		savedScreen = screen;
		savedSubState = subState;
		savedTick = frameTick;
	}

	private void restoreState()
	{
		screen = savedScreen;
		subState = savedSubState;
		frameTick = savedTick;
		// setScreen drops mapImage when leaving screen 6 for anything but 9, so returning
		// to 1 or 6 must reload it.
		if (((screen == 1) || (screen == 6)) && (mapImage == null))
			mapImage = loadImage("/m");
	}

	/**
	* 设置画面.<br>
	* 先对当前画面进行收尾工作, 然后再为下一画面做好准备<br>
	* <br>
	*/

	private void setScreen(int newScreen)
	{
		if (screen == newScreen)
			return;

		// Cleanup current screen
		switch (screen)
		{
		case 6:
			// Going from 6 to 9 keeps mapImage; every other exit from 6 frees it.
			if (newScreen != 9)
				mapImage = null;
			break;

		case 24:
			dialog = releaseMessageBox(dialog);
			break;

		case 100:
			splashImage = null;
			break;

		default:
			break;

		}

		// Initialize next screen
		try
		{
			switch (newScreen)
			{
			case 1:
				releaseImages();
				if (titleImage == null)
					titleImage = loadImage("/ti");
				if (mapImage == null)
					mapImage = loadImage("/m");

				clearSelection();
				break;

			case 5:
			case 7:
				// State is saved before resetSlotPicker so restoreState can return to the screen being
				// left.
				saveState();
				resetSlotPicker();
				break;

			case 6:
				// selectedPlace offsets the string id in loadPlaceName, so it is clamped to 0 first.
				if (selectedPlace < 0)
					selectedPlace = 0;
				releaseImages();

				if (newScreen == 10)
					titleImage = null;

				if (mapImage == null)
					mapImage = loadImage("/m");

				titleAfterSave = false;
				loadPlaceName();
				break;

			case 9:
			case 44:
				if (equipImage == null)
					equipImage = loadImage("/eq");
				break;

			case 10:
				loadImages();
				break;

			case 11:
				resetRound((screen == 27));
				break;

			case 25:
				paymentScreenFrames = 0;
				break;

			case 38:
				savedScreen = screen;
				break;

			default:
				break;

			}
		}
		catch (Exception e)
		{
		}

		screen = newScreen;
		if (screen == 1)
		{
			openScreenMenu(0);
		}

		subState = 0;
		frameTick = 0;
	}

	private void releaseImages()
	{
		if (tileImages != null)
		{
			for (int i = 0; i < 2; i++)
				tileImages[i] = null;
			tileImages = null;
			backImage = null;
		}
		equipImage = null;
		riichiStickImage = null;
	}

	private void loadImages()
	{
		if (tileImages == null)
		{
			try
			{
				backImage = loadImage("/1");

				tileImages = new Image[2];

				// first pass only measures the resource size
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/0"));
				// The bytes are counted up to the end. skipBytes can't measure it: a file stream
				// skips past its end and returns the full count asked for.
				int size = 0;
				while (in.read() >= 0) size++;
				in.close();

				in = new DataInputStream(getClass().getResourceAsStream("/0"));
				byte buff[] = new byte[size];
				in.readFully(buff);
				in.close();

				tileImages[0] = Image.createImage(buff, 0, size);
				tileImages[1] = Image.createImage(buff, 0, size);
			}
			catch (Exception e)
			{
			}
		}
		if (riichiStickImage == null)
			riichiStickImage = loadImage("/tp");

		if (equipImage == null)
			equipImage = loadImage("/eq");
	}

	private void openOptions()
	{
		saveState();
		editedOptionValue = savedOptionValue;
		editedOptionFlags = savedOptionFlags;
		setScreen(2);
	}

	private void drawOptions(Graphics g)
	{
		clearScreen(g, true);

		g.setColor((optionRow == 0) ? colors[26] : colors[27]);

		String s = getString(155) + ((editedOptionFlags & 0x01) != 0 ? getString(185) : getString(150));
		g.drawString(s, (128 - measureText(s)) / 2, 56, Graphics.TOP | Graphics.LEFT);

		String leftLabel = getString(121);
		String rightLabel = getString(110);

		g.drawString(leftLabel, 0, 128 - fontHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString(rightLabel, 127, 128 - fontHeight, Graphics.TOP | Graphics.RIGHT);
	}

	private void openHelpForm(boolean help)
	{
		helpForm = new HelpForm(this, help);

		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException ex)
		{
		}
		Display.getDisplay(midlet).setCurrent(helpForm);

		helpFormShown = true;
	}

	private static void writeInt(int value, byte buff[], int pos)
	{
		buff[pos] = (byte)(value >>> 24);
		buff[pos + 1] = (byte)((value >> 16) & 0xff);
		buff[pos + 2] = (byte)((value >> 8) & 0xff);
		buff[pos + 3] = (byte)(value & 0xff);
	}

	private static void writeIntAt(int value, byte buff[], int pos[])
	{
		writeInt(value, buff, pos[0]);
		pos[0] += 4;
	}

	private static void writeShort(short value, byte buff[], int pos)
	{
		buff[pos] = (byte)((value >> 8) & 0xff);
		buff[pos + 1] = (byte)(value & 0xff);
	}

	private static void writeShortAt(short value, byte buff[], int pos[])
	{
		writeShort(value, buff, pos[0]);
		pos[0] += 2;
	}

	private static void writeByte(byte value, byte buff[], int pos[])
	{
		buff[pos[0]++] = value;
	}

	private static int readInt(byte buff[], int pos[])
	{
		int value = readIntAt(buff, pos[0]);
		pos[0] += 4;

		return value;
	}

	private static int readIntAt(byte buff[], int pos)
	{
		return
			(((buff[pos]       ) & 0xff) << 24) |
			(((buff[pos + 1] ) & 0xff) << 16) |
			(((buff[pos + 2] ) & 0xff) << 8 ) |
			(((buff[pos + 3] ) & 0xff));
	}

	private static short readShort(byte buff[], int pos[])
	{
		short value = readShortAt(buff, pos[0]);
		pos[0] += 2;

		return value;
	}

	private static short readShortAt(byte buff[], int pos)
	{
		return (short)(
				(((buff[pos]) & 0xff) << 8) |
				(((buff[pos + 1]) & 0xff))
			);
	}

	private static byte readByte(byte buff[], int pos[])
	{
		return buff[pos[0]++];
	}

	private static String readString(byte buff[], int pos[])
	{
		String s = readStringAt(buff, pos[0]);
		pos[0] += (s.length() + 1) * 2;

		return s;
	}

	// length-prefixed string, characters stored low byte first
	private static String readStringAt(byte buff[], int pos)
	{
		String s = "";
		short length;

		if ((length = readShortAt(buff, pos)) > 0)
		{
			char charArray[] = new char[length];

			int i = 0;
			while (i < length)
			{
				charArray[i] =
					(char)(((buff[pos + 2 + i * 2]) & 0xff) |
						(((buff[pos + 3 + i * 2]) & 0xff) << 8)
					);
				i++;
			}
			s = String.valueOf(charArray);
		}
		return s;
	}



	private static void writeString(String s, byte buff[], int offset)
	{
		writeShort((short)s.length(), buff, offset);

		char charArray[] = new char[s.length()];
		s.getChars(0, s.length(), charArray, 0);

		for (int i = 0; i < charArray.length; i++)
		{
			buff[offset + 2 + i * 2] = (byte)(charArray[i] & 0xff);
			buff[offset + 3 + i * 2] = (byte)(charArray[i] >>> 8);
		}
	}

	private static void writeStringAt(String s, byte buff[], int[] offset)
	{
		writeString(s, buff, offset[0]);
		offset[0] += (s.length() + 1) * 2;
	}

	private void handleConfirm(boolean confirmed)
	{
		if (subState == 1)
		{
			if (confirmed)
			{
				if ((names[cursorSlot] != "") && (screen == 7))
				{
					dialog = createMessageBox(dialog, 2, 0, 4, 27, 0x78, 0x4a);

					dialog.updateStyle(0, 4);
					dialog.appendText(getString(128));

					String yesLabel = getString(185);
					dialog.appendWithLabels(yesLabel, yesLabel);

					String noLabel = getString(150);
					dialog.appendWithLabels(noLabel, noLabel);

					dialog.updateStyle(1, 0);
					dialog.setActive(true);
				}
				subState++;
				return;
			}
			else
			{
				if (screen == 7)
					exitRequested = true;
				if (screen == 5)
				{
					setScreen(1);
					return;
				}
				if (savedScreen == 30)
				{
					restoreState();
					return;
				}
				setScreen(6);
				titleAfterSave = false;
				return;
			}
		}
	}

	private boolean saveOptions()
	{
		byte buff[] = new byte[50];
		boolean success = true;

		RecordStore recordStore = null;

		int[] pos = new int[1]; pos[0] = 0;
		writeShortAt(progressFlags, buff, pos);
		writeShortAt(savedOptionValue, buff, pos);
		writeShortAt(savedOptionFlags, buff, pos);

		try
		{
			recordStore = RecordStore.openRecordStore("option", true);
		}
		catch (Exception e)
		{
			success = false;
		}

		if (success)
		{
			try
			{
				recordStore.setRecord(1, buff, 0, pos[0]);
			}
			catch (Exception e)
			{
				try
				{
					recordStore.addRecord(buff, 0, pos[0]);

				}
				catch (Exception ee)
				{
					success = false;
				}
			}
		}

		// try to close recordStore
		try
		{
			if (recordStore != null)
				recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}

		return success;
	}

	private void loadOptions()
	{
		boolean success = true;
		byte buff[] = null;
		RecordStore recordStore = null;
		int pos[] = null;

		try
		{
			recordStore = RecordStore.openRecordStore("option", true);
			buff = recordStore.getRecord(1);

			pos = new int[1]; pos[0] = 0;

			progressFlags = readShort(buff, pos);
			savedOptionValue = readShort(buff, pos);
			savedOptionFlags = readShort(buff, pos);
		}
		catch (Exception e)
		{
			success = false;
		}

		// try to close recordStore
		try
		{
			if (recordStore != null)
				recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}

		if (!success)
		{
			progressFlags = 0x0001;
			savedOptionValue = 0x0003;
			savedOptionFlags = 0x0006;
		}
	}

	private boolean saveQuickSave()
	{
		byte buff[] = new byte[200];

		// write back to buff begin
		int pos[] = new int[1]; pos[0] = 0;

		writeIntAt(mode, buff, pos);

		writeHeader(buff, pos);

		writeShortAt(winStreak, buff, pos);
		writeIntAt(dealerSeat, buff, pos);
		writeIntAt(baseValue, buff, pos);
		writeIntAt(opponentIndex, buff, pos);
		for (int i = 0; i < 2; i++)
		{
			writeIntAt(units[i].score, buff, pos);
			writeIntAt(units[i].startScore, buff, pos);
			writeIntAt(units[i].dealSwaps, buff, pos);
		}

		// write back to buff end

		boolean success = true;
		RecordStore recordStore = null;

		// try to get recordStore
		try
		{
			recordStore = RecordStore.openRecordStore("quicksave", true);
		}
		catch (Exception e)
		{
			success = false;
		}

		// make sure record 1 exists
		if (success)
		{
			try
			{
				recordStore.getRecordSize(1);
			}
			catch (Exception notexist)
			{
				// record not exist. then create
				try
				{
					recordStore.addRecord(null, 0, 0);
				}
				catch (Exception e)
				{
					success = false;
				}
			}
		}

		// try to write record
		if (success)
		{
			try
			{
				recordStore.setRecord(1, buff, 0, pos[0]);
			}
			catch (Exception e)
			{
				success = false;
			}
		}

		// try to close recordStore
		try
		{
			if (recordStore != null)
				recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception e)
		{
		}

		return success;
	}

	private static int readQuickSaveMode()
	{
		boolean success = true;
		RecordStore recordStore = null;
		byte buff[] = null;
		int pos[] = null;

		// try to read record
		try
		{
			recordStore = RecordStore.openRecordStore("quicksave", true);
			buff = recordStore.getRecord(1);
		}
		catch (Exception e)
		{
			success = false;
		}

		try
		{
			if (recordStore != null)
				recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception e)
		{
		}


		int savedMode = -1;
		if (success)
		{
			pos = new int[1]; pos[0] = 0;
			savedMode = readInt(buff, pos);
		}

		return savedMode;
	}

	private void resumeGame()
	{
		// startRound goes first, so the scores, dealer and base the quick save restores stay.
		startRound();
		if (loadQuickSave())
		{
			resetRound(false);
			deleteQuickSave();
			buildHeader();
			mapImage = null;
			titleImage = null;
			loadImages();
			setScreen(11);
		}
		else
		{
			deleteQuickSave();
			showCenteredMessage(getString(160), 45);
			setScreen(1);
		}
	}


	private boolean loadQuickSave()
	{
		boolean success = true;
		byte buff[] = null;
		RecordStore recordStore = null;
		int pos[] = null;

		// try to read record
		try
		{
			recordStore = RecordStore.openRecordStore("quicksave", true);
			buff = recordStore.getRecord(1);
		}
		catch (Exception e)
		{
			success = false;
		}

		try
		{
			if (recordStore != null)
				recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception e)
		{
		}

		// read header and game info if read record ok
		if (success)
		{
			pos = new int[1]; pos[0] = 0;

			mode = readInt(buff, pos);

			readHeader(buff, pos);

			winStreak = readShort(buff, pos);
			dealerSeat = readInt(buff, pos);
			baseValue = readInt(buff, pos);
			opponentIndex = readInt(buff, pos);

			for (int i = 0; i < 2; i++)
			{
				units[i].score = readInt(buff, pos);
				units[i].startScore = readInt(buff, pos);
				units[i].dealSwaps = readInt(buff, pos);
			}
		}
		return success;
	}

	private static void deleteQuickSave()
	{
		try
		{
			RecordStore.deleteRecordStore("quicksave");
		}
		catch (Exception e)
		{
		}
	}

	private void writeHeader(byte buff[], int pos[])
	{
		Date d = new Date();

		long time = d.getTime();

		long offset = 0L;

		time += offset;
		d.setTime(time);

		Calendar c = Calendar.getInstance();
		c.setTime(d);

		writeIntAt(0x100, buff, pos);

		writeStringAt(getString(3), buff, pos);

		writeShortAt((short)c.get(Calendar.YEAR), buff, pos);
		writeByte((byte)(c.get(Calendar.MONTH) + 1), buff, pos);
		writeByte((byte)c.get(Calendar.DATE), buff, pos);
		writeByte((byte)c.get(Calendar.HOUR_OF_DAY), buff, pos);
		writeByte((byte)c.get(Calendar.MINUTE), buff, pos);
		writeByte((byte)c.get(Calendar.SECOND), buff, pos);

		writeIntAt(playerMoney, buff, pos);
		writeByte(playerRank, buff, pos);
		writeByte(handState, buff, pos);

		for (int i = 0; i < 9; i++)
		{
			writeByte(itemCounts[i], buff, pos);
			writeByte(limits[i], buff, pos);
			writeByte(itemLevels[i], buff, pos);
		}

		writeShortAt(playedMask, buff, pos);
		writeShortAt(challengePassedMask, buff, pos);
		writeByte(challengeOpponent, buff, pos);
		writeByte(challengeYaku, buff, pos);
		writeShortAt(selectedPlace, buff, pos);
		writeShortAt(bestWinStreak, buff, pos);
	}

	private boolean saveGame(int mode, int slot)
	{
		byte buff[] = new byte[200];

		// write back to buff begin
		int pos[] = new int[1]; pos[0] = 0;

		writeHeader(buff, pos);
		// write back to buff end

		boolean success = true;
		RecordStore recordStore = null;
		// try to open recordStore
		try
		{
			// mode indexes saveStoreNames, so only 0 and 1 name a store.
			recordStore = RecordStore.openRecordStore(saveStoreNames[mode], true);
		}
		catch (Exception e)
		{
			success = false;
		}

		// make sure records 1 .. slot + 1 exist
		for (int i = 1; (i <= (slot + 1)); i++)
		{
			if (!success)
				break;

			try
			{
				recordStore.getRecordSize(i);
			}
			catch (Exception notexist)
			{
				// record not exist. then create
				try
				{
					recordStore.addRecord(null, 0, 0);
				}
				catch (Exception e)
				{
					success = false;
				}
			}
		}


		// try to write record
		if (success)
		{
			try
			{
				recordStore.setRecord(slot + 1, buff, 0, pos[0]);
			}
			catch (Exception e)
			{
				success = false;
			}
		}

		// try to close recordStore
		try
		{
			if (recordStore != null)
				recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception e)
		{
		}

		return success;
	}

	private boolean loadGame(int mode, int slot, boolean resume)
	{
		boolean success = true;
		RecordStore recordStore = null;

		byte buff[] = null;
		try
		{
			recordStore = RecordStore.openRecordStore(saveStoreNames[mode], true);
			buff = recordStore.getRecord(slot + 1);
		}
		catch (Exception e)
		{
			success = false;
		}

		try
		{
			if (recordStore != null)
				recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception e)
		{
		}

		if (success)
		{
			int pos[] = new int[1]; pos[0] = 0;
			if (resume)
			{
				success = readHeader(buff, pos);
			}
			else
			{
				success = loadRecord(buff, pos, slot);
			}
		}

		return success;
	}

	private boolean readHeader(byte buff[], int pos[])
	{
		boolean success = true;

		try
		{
			if (readInt(buff, pos) != 0x100)
			{
				return success;
			}

			// The name goes to playerName; the 7-byte timestamp after it is read only to move pos
			// past it.
			playerName = readString(buff, pos);

			// timestamp
			readShort(buff, pos);
			readByte(buff, pos);
			readByte(buff, pos);
			readByte(buff, pos);
			readByte(buff, pos);
			readByte(buff, pos);

			playerMoney = readInt(buff, pos);
			playerRank = readByte(buff, pos);
			handState = readByte(buff, pos);

			for (int i = 0; i < 9; i++)
			{
				itemCounts[i] = readByte(buff, pos);
				limits[i] = readByte(buff, pos);
				itemLevels[i] = readByte(buff, pos);
			}

			playedMask = readShort(buff, pos);
			challengePassedMask = readShort(buff, pos);
			challengeOpponent = readByte(buff, pos);
			challengeYaku = readByte(buff, pos);
			selectedPlace = readShort(buff, pos);
			bestWinStreak = readShort(buff, pos);
		}
		catch (Exception e)
		{
			success = false;
		}

		return success;
	}

    // Reads one saved record; returns false on a wrong tag or broken data.
    private boolean loadRecord(byte[] src, int[] offset, int index) {
        boolean success = true;
        try {
            if (readInt(src, offset) == 256) {
                names[index] = readString(src, offset);
                stats[6 * index] = readShort(src, offset);
                stats[6 * index + 1] = readByte(src, offset);
                stats[6 * index + 2] = readByte(src, offset);
                stats[6 * index + 3] = readByte(src, offset);
                stats[6 * index + 4] = readByte(src, offset);
                stats[6 * index + 5] = readByte(src, offset);
                slotMoney[index] = readInt(src, offset);
                slotRanks[index] = readByte(src, offset);
            } else {
                success = false;
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    private void buildHeader() {
        setStringAt(3, playerName);
        setStringAt(6, getString(43 + playerRank));
    }

    private void clearSelection() {
        // A negative selectedPlace hides the board markers; a zero timer hides placeName.
        selectedPlace = -1;
        messageTimer = 0;
    }

    private void drawLogo(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        // The image is centred on x = 64.
        graphics.drawImage(titleImage, 64, 0, Graphics.HCENTER | Graphics.TOP);
    }

    private void resetSlotPicker() {
        inputState = 0;
        cursorSlot = 0;
        slideFrame = 0;
        inputDirection = 1;
    }

    private static void drawArrows(Graphics graphics, int direction) {
        graphics.setClip(0, 0, 128, 128);

        int step;
        int x;
        int top;
        int bottom;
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
        graphics.fillRect(x + 110 - 2, y + 2, 4, 114);
        graphics.fillRect(x + 2, y + 114 - 2, 110, 4);
        graphics.setColor(selected ? colors[10] : colors[9]);
        graphics.fillRect(left, top, 110, 114);
        graphics.fillRect(left, top - 2 + 114, 110, 2);
        graphics.setColor(colors[8]);
        graphics.fillRect(left + 2, top + 16, 106, 96);
        String prefix = "";
        graphics.setFont(font);
        if (mode == 1) {
            prefix = getString(132);
        }

        String title = prefix + getString(163) + (slot + 1);
        int titleWidth = font.stringWidth(title);
        graphics.setColor(colors[11]);
        graphics.drawString(title, left + (110 - titleWidth) / 2, top + (16 - fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
        left += 2;
        top += 16;
        if (names[slot] == "") {
            String emptyLabel = getString(131);
            graphics.drawString(emptyLabel, left + (110 - font.stringWidth(emptyLabel)) / 2, top + (96 - fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
        } else {
            int rowHeight = 20;
            graphics.setClip(x - 2, y - 2, 222, 226);
            int textY = top + (rowHeight - fontHeight) / 2;
            graphics.drawString(getString(149) + names[slot], left + 2, textY, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(getString(143) + getString(43 + slotRanks[slot]), left + 2, textY += 19, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(getString(138) + slotMoney[slot], left + 2, textY += 19, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(getString(164) + zeroPad(stats[slot * 6 + 0], 4) + "/" + zeroPad(stats[slot * 6 + 1], 2) + "/" + zeroPad(stats[slot * 6 + 2], 2), left + 2, textY += 19, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(getString(169) + zeroPad(stats[slot * 6 + 3], 2) + ":" + zeroPad(stats[slot * 6 + 4], 2) + ":" + zeroPad(stats[slot * 6 + 5], 2), left + 2, textY + 19, Graphics.LEFT | Graphics.TOP);
        }
    }

    private static String zeroPad(int value, int digits) {
        String zeros = "";

        for (int i = 0; i < digits; ++i) {
            zeros = zeros + "0";
        }

        String padded;
        return (padded = zeros + value).substring(padded.length() - digits, padded.length());
    }

    // The sprite strip holds 9 frames side by side.
    private int drawItemSprite(Graphics graphics, int frame, int x, int y) {
        int frameWidth = equipImage.getWidth() / 9;
        graphics.setClip(x, y, frameWidth, equipImage.getHeight());
        graphics.drawImage(equipImage, x - frameWidth * frame, y, Graphics.LEFT | Graphics.TOP);
        return frameWidth;
    }

    // Bits of listColumns choose the columns drawn for each row.
    private void drawList(Graphics graphics, int panel, int layout) {
        if (panel * 4 < panelRects.length && layout * 4 < columnOffsets.length) {
            short panelX = panelRects[panel * 4 + 0];
            short panelY = panelRects[panel * 4 + 1];
            short panelWidth = panelRects[panel * 4 + 2];
            short panelHeight = panelRects[panel * 4 + 3];
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(colors[37]);
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            graphics.setColor(colors[39]);
            graphics.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
            byte margin = 5;
            int innerHeight = panelHeight - margin * 2;
            int innerWidth = panelWidth - margin * 2;
            listRowCount = innerHeight / 22;
            int rowHeight = innerHeight / listRowCount;
            int topOffset = margin + (innerHeight - listRowCount * rowHeight) / 2;
            graphics.setFont(font);

            for (int row = listTopRow; row < listTopRow + listRowCount && row < listLength; ++row) {
                int rowY = panelY + topOffset + (row - listTopRow) * rowHeight;
                // listSelection is the selected row and listTopRow the first row shown.
                if (row == listSelection) {
                    int highlightX = panelX + margin;
                    int highlightWidth = panelWidth - margin * 2;
                    graphics.setClip(highlightX, rowY, highlightWidth, rowHeight);
                    graphics.setColor(colors[38]);
                    graphics.fillRect(highlightX, rowY, highlightWidth, rowHeight);
                }

                int centerY = rowY + rowHeight / 2;
                if ((listColumns & 1) != 0) {
                    int spriteX = panelX + columnOffsets[layout * 4 + 0];
                    int spriteY = centerY - equipImage.getHeight() / 2;
                    int spriteWidth = drawItemSprite(graphics, listItems[row], spriteX, spriteY);
                    if ((listColumns & 2) != 0) {
                        int countX = spriteX + (spriteWidth + 1);
                        int countY = centerY - fontHeight / 2;
                        if (itemCounts[listItems[row]] != 127) {
                            graphics.setClip(0, 0, 128, 128);
                            drawText(graphics, "x" + Integer.toString(itemCounts[listItems[row]]), countX, countY, 33554431);
                        }
                    }
                }

                if ((listColumns & 8) != 0) {
                    int barX = panelX + columnOffsets[layout * 4 + 1];
                    int barY = centerY - 3;
                    graphics.setClip(barX, barY, 18, 6);
                    graphics.setColor(colors[37]);
                    graphics.fillRect(barX, barY, 18, 6);
                    // Bar fill grows with itemLevels against the per-item limit read from the data.
                    // With level 1 and a limit of 4 it is 16 * 2 / 4 + 1 = 9 px.
                    int fill = 16 * (itemLevels[listItems[row]] + 1) / readNumber(106 + listItems[row]) + 1;
                    graphics.setColor(colors[44]);
                    graphics.fillRect(barX + 1, barY, fill, 6);
                    graphics.setColor(colors[39]);
                    graphics.drawRect(barX, barY, 17, 5);
                }

                // Mask 20 is bits 4 and 16. Bit 4 shows the fixed value from entry 137 + item in
                // column 2; otherwise bit 16 shows the entry picked by upgradePriceEntries plus itemLevels, in
                // column 3.
                if ((listColumns & 20) != 0) {
                    int fixedValue = (listColumns & 4) != 0 ? 1 : 0;
                    int rightX = panelX + columnOffsets[layout * 4 + (fixedValue != 0 ? 2 : 3)];
                    short value = fixedValue != 0 ? readNumber(137 + listItems[row]) : readNumber(upgradePriceEntries[listItems[row]] + itemLevels[listItems[row]]);
                    String text = Integer.toString(value);
                    graphics.setClip(0, 0, 128, 128);
                    drawText(graphics, text, rightX - measureText(text), centerY - fontHeight / 2, 33554431);
                }
            }

            if (listRowCount < listLength) {
                int barX = panelX + margin + innerWidth - margin;
                int barY = panelY + topOffset;
                graphics.setClip(barX, barY, margin, rowHeight * listRowCount + 1);
                graphics.setColor(colors[3]);
                graphics.fillRoundRect(barX, barY, margin, rowHeight * listRowCount, 3, 3);
                graphics.setColor(colors[4]);
                graphics.drawRoundRect(barX, barY, margin - 1, rowHeight * listRowCount - 1, 2, 2);
                int thumbHeight = innerHeight * listRowCount / listLength;
                // Only reached when listRowCount < listLength, so listLength is at least 2 here and
                // the divisor is never zero. With innerHeight 90, listRowCount 4 and listLength 8 the
                // thumb is 45 px; when listSelection is 7 it sits (90 - 45) * 7 / 7 = 45 px down,
                // flush with the bottom.
                int thumbY = panelY + topOffset + (innerHeight - thumbHeight) * listSelection / (listLength - 1);
                graphics.setColor(colors[5]);
                graphics.fillRoundRect(barX, thumbY, margin, thumbHeight, 3, 3);
            }
        }
    }

    public static void clearScreen(Graphics graphics, boolean fullScreen) {
        // When fullScreen is false the current clip stays and only that part is filled.
        if (fullScreen) {
            graphics.setClip(0, 0, 128, 128);
        }
        graphics.setColor(2769664);
        graphics.fillRect(0, 0, 128, 128);
    }

    private void drawSummary(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(colors[28]);
        drawText(graphics, getString(3), 5, 12, 33554431);
        graphics.drawString(getString(143) + getString(43 + playerRank), 42, 2, Graphics.LEFT | Graphics.TOP);
        int points;
        // Screen 9 shows playerMoney; other screens add the first unit's points to baseValue.
        if (screen == 9) {
            points = playerMoney;
        } else {
            points = baseValue + units[0].score;
        }

        graphics.drawString(getString(138) + Integer.toString(points), 42, 22, Graphics.LEFT | Graphics.TOP);
        paintTicker(graphics);
        drawList(graphics, 2, 2);
    }

    private void drawMap(Graphics graphics, int originX, int originY) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(colors[7]);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(mapImage, originX, originY, Graphics.LEFT | Graphics.TOP);
        if (selectedPlace >= 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(16711680);

            for (int i = 0; i < placePositions.length / 2; ++i) {
                int markX = originX + placePositions[i * 2];
                int markY = originY + placePositions[i * 2 + 1];
                graphics.fillRect(markX - 1, markY - 2, 3, 5);
                graphics.fillRect(markX - 2, markY - 1, 5, 3);
            }

            // selectedPlace picks one x,y pair from placePositions. Negative values hide all markers.
            int arrowX = originX + placePositions[selectedPlace * 2];
            int arrowY = originY + placePositions[selectedPlace * 2 + 1] - 12 - 5;
            int highlight = frameTick / 2 % 3;

            for (int band = 0; band < 3; ++band) {
                graphics.setColor(highlight == band ? 16776960 : 16711680);

                for (int half = 3; half >= 0; --half) {
                    graphics.drawLine(arrowX - half, arrowY, arrowX + half, arrowY);
                    ++arrowY;
                }
            }
        }

        if (messageTimer > 0) {
            int textWidth = font.stringWidth(placeName);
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
            graphics.drawString(placeName, textX, textY, Graphics.LEFT | Graphics.TOP);
        }

    }

    private void drawPopupMenu(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);

        try {
            graphics.setColor(colors[0]);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            int textX = boxX + 3;
            int textY = boxY + 4;
            // Scroll so that the selected item stays visible.
            if (index < menuScrollTop) {
                menuScrollTop = (byte) index;
            }

            if (index >= menuScrollTop + visibleRows) {
                menuScrollTop = (byte) (index - visibleRows + 1);
            }

            int cursorY = textY + (index - menuScrollTop) * (menuFontHeight + 1) + menuFontHeight / 2;
            graphics.setClip(textX, cursorY - 4, 4, 8);
            graphics.setColor(16776960);

            for (int i = 0; i < 4; ++i) {
                graphics.drawLine(textX + 4 - 1 - i, cursorY - i, textX + 4 - 1 - i, cursorY + i);
            }

            textX += 7;
            graphics.setFont(menuFont);
            int widest = menuLabelWidth;

            for (int row = 0; row < visibleRows; ++row) {
                byte item = shownMenuEntries[row + menuScrollTop];
                // Clipping to menuLabelWidth, the widest label found by layoutMenu, keeps text
                // inside the box.
                graphics.setClip(textX, textY, menuLabelWidth, menuFontHeight);
                int width = measureText(getString(89 + item));
                // Each label is centred against the widest label of the menu.
                drawColoredText(graphics, menuFont, getString(89 + item), textX + (widest > width ? (widest - width) / 2 : 0), textY, 33554431);
                if (widest < width) {
                    widest = width;
                }

                textY += menuFontHeight + 1;
            }

            int centerX = boxX + boxWidth / 2;
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16776960);
            if (menuScrollTop > 0) {
                int arrowY = boxY + 1;

                for (int i = 0; i < 3; ++i) {
                    graphics.drawLine(centerX - i, arrowY + i, centerX + i, arrowY + i);
                }
            }

            if (menuScrollTop + visibleRows < itemCount) {
                int arrowY = boxY + boxHeight - 1;

                for (int i = 0; i < 3; ++i) {
                    graphics.drawLine(centerX - i, arrowY - i, centerX + i, arrowY - i);
                }
            }
        } catch (Exception e) {
        }

    }

    private void setMenu(int menu) {
        if (menu < menuEntryLists.length) {
            // The screen is kept in savedScreen before the menu takes over.
            savedScreen = screen;
            menuId = menu;
            index = 0;

            for (int i = 0; i < menuEntryLists[menu].length; ++i) {
                menuEntryFlags[i] = 3;
            }
        }

    }

    private void resetMenu() {
        layoutMenu(-1, -1, 128 - 0);
    }

    private void layoutMenu(int centerX, int top, int height) {
        itemCount = 0;
        menuLabelWidth = 0;

        // Needs menuId set by setMenu first. shownMenuEntries holds the visible entries packed in
        // order.
        for (int i = 0; i < menuEntryLists[menuId].length; ++i) {
            if ((menuEntryFlags[i] & 1) != 0) {
                int width;
                if ((width = measureWidth(menuFont, getString(89 + menuEntryLists[menuId][i]))) > menuLabelWidth) {
                    menuLabelWidth = width;
                }

                shownMenuEntries[itemCount] = (byte) menuEntryLists[menuId][i];
                itemCount++;
            }
        }

        menuScrollTop = 0;
        boxWidth = 11;
        boxWidth += menuLabelWidth + 4;
        visibleRows = itemCount;
        boxHeight = 8;
        boxHeight += (menuFontHeight + 1) * visibleRows - 1;
        // Drop rows that do not fit into the given height.
        if (boxHeight > height - 0) {
            // The + 1 makes the box fit after trimming. With menuFontHeight 15 and 6 items the box
            // is 103 px; at height 80, hidden = 23 / 16 + 1 = 2, leaving 71 px and 4 rows.
            int hidden = (boxHeight - (height - 0)) / (menuFontHeight + 1) + 1;
            boxHeight -= (menuFontHeight + 1) * hidden;
            visibleRows -= hidden;
        }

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

        menuOpen = true;
    }

    private void setItemFlag(int item, int flags) {
        if (menuId >= 0 && item < menuEntryLists[menuId].length) {
            menuEntryFlags[item] = flags;
        }

    }

    private void closeMenu() {
        menuOpen = false;
        closed = true;
    }

    private void handleKey(int key) {
        int action;
        switch (action = mapKeyToAction(key)) {
            case UP:
                --index;
                if (index < 0) {
                    index = itemCount - 1;
                }
                break;
            case DOWN:
                ++index;
                if (index >= itemCount) {
                    index = 0;
                }
                break;
            default:
                break;
        }

        if (key == -7) {
            chooseMenuEntry(false);
            return;
        }
        // FIRE or the left soft key (-6) answers true.
        if (action == FIRE || key == -6) {
            chooseMenuEntry(true);
        }

    }

    /**
     * Acts on the item chosen in menu menuId, where shownMenuEntries[index] holds the item code. The
     * menu is closed both before and after, whichever branch runs.
     */
    private void chooseMenuEntry(boolean run) {
        closeMenu();
        if (run) {
            final byte item = shownMenuEntries[index];
            switch (menuId) {
            case 0:
                switch (item) {
                case 0: {
                    quickSaveMode = MahjongCanvas.readQuickSaveMode();
                    dialog = createMessageBox(dialog, 1, 0, 4, 27, 120, 74);
                    dialog.updateStyle(0, 4);
                    dialog.appendText(getString(104));
                    // This option is offered only when readQuickSaveMode returns 0.
                    if (quickSaveMode == 0) {
                        final String option1 = getString(39);
                        dialog.appendWithLabels(option1, option1);
                    }
                    final String option2 = getString(100);
                    dialog.appendWithLabels(option2, option2);
                    final String option3 = getString(86);
                    dialog.appendWithLabels(option3, option3);
                    dialog.setActive(true);
                    dialog.updateStyle(1, 0);
                    break;
                }
                case 1:
                    quickSaveMode = MahjongCanvas.readQuickSaveMode();
                    // When readQuickSaveMode returns 1, a dialog is shown instead of starting the
                    // round. The break leaves the switch before initGame.
                    if (quickSaveMode == 1) {
                        dialog = createMessageBox(dialog, 9, 0, 4, 27, 120, 74);
                        dialog.updateStyle(0, 4);
                        dialog.appendText(getString(104));
                        final String option1 = getString(39);
                        dialog.appendWithLabels(option1, option1);
                        final String option2 = getString(86);
                        dialog.appendWithLabels(option2, option2);
                        dialog.setActive(true);
                        dialog.updateStyle(1, 0);
                        break;
                    }
                    initGame(1);
                    setScreen(5);
                    break;
                case 2:
                    openOptions();
                    break;
                case 3:
                    openHelpForm(true);
                    break;
                case 4:
                    openHelpForm(false);
                    break;
                case 5:
                    requestStop();
                    break;
                default:
                    break;
                }
                break;
            case 1:
                switch (item) {
                case 2:
                    openOptions();
                    break;
                case 3:
                    openHelpForm(true);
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
                switch (item) {
                case 2:
                    openOptions();
                    break;
                case 3:
                    openHelpForm(true);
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

    private static void drawColoredText(
            Graphics graphics, Font font, String string, int x, int y, int color) {
        String buffer = "";
        int segmentStart = 0;
        int backslashPos = 0;
        int currentColor = color;

        graphics.setFont(font);

        while (segmentStart < string.length() && backslashPos >= 0) {
            boolean searching = true;
            int searchFrom = segmentStart;
            backslashPos = 0;

            while (searching && backslashPos >= 0) {
                if ((backslashPos = string.indexOf(92, searchFrom)) >= 0) {
                    if (backslashPos < string.length() - 1) {
                        if (string.charAt(backslashPos + 1) == '%') {
                            buffer += string.substring(segmentStart, backslashPos) + "%";

                            segmentStart = backslashPos + 2;

                            searching = false;
                        } else if (string.charAt(backslashPos + 1) >= '0' && string.charAt(backslashPos + 1) <= '9') {
                            buffer += string.substring(segmentStart, backslashPos);

                            if (currentColor >= palette.length || currentColor < 0) {
                                currentColor = 0;
                            }

                            graphics.setColor(currentColor <= 0xFFFFFF ? palette[currentColor] : (0xFFFFFF & currentColor));

                            graphics.drawString(buffer, x, y,
                                    javax.microedition.lcdui.Graphics.LEFT |
                                            javax.microedition.lcdui.Graphics.TOP);

                            x += font.stringWidth(buffer);

                            currentColor = (byte) ((int) string.charAt(backslashPos + 1) - (int) '0');

                            buffer = "";

                            segmentStart = backslashPos + 2;

                            searching = false;
                        } else {
                            searchFrom = backslashPos + 1;
                        }
                    } else {
                        // A backslash as the last character ends both loops. The rest of the text,
                        // backslash included, is drawn below, after any text kept in buffer.
                        backslashPos = -1;
                    }
                }
            }
        }

        if (segmentStart < string.length() || buffer.length() > 0) {
            graphics.setColor(currentColor <= 0xFFFFFF ? palette[currentColor] : (0xFFFFFF & currentColor));

            graphics.drawString(buffer + string.substring(segmentStart), x, y,
                    javax.microedition.lcdui.Graphics.LEFT |
                            javax.microedition.lcdui.Graphics.TOP);
        }
    }

    private void clearWrapBuffers() {
        wrappedText = null;
        lineOffsets = null;
        lineLengths = null;
    }

    private void wrapText(String string) {
        int breakWidth = 0;
        int lineIndex = 0;
        wrappedText = string;

        lineOffsets = new int[200];
        int[] indices = lineOffsets;

        lineLengths = new int[200];
        int[] lengths = lineLengths;

        int i = 0;
        int lineWidth = 0;

        int wrapIndex = 0;

        while (i < wrappedText.length()) {
            int carriageReturnBreak = 0;

            if (string.charAt(i) == '\n') {
                carriageReturnBreak = 1;

                breakWidth = 1;
            }

            if (i < string.length() - 1 && string.charAt(i) == '\\' && string.charAt(i + 1) == 'n') {
                breakWidth = 2;

                carriageReturnBreak = 1;
            }

            int charWidth = font.charWidth(string.charAt(i));

            if (lineWidth + charWidth >= 128) {
                carriageReturnBreak = 1;

                breakWidth = 0;
            }

            if (carriageReturnBreak != 0) {
                indices[lineIndex] = wrapIndex;

                lengths[lineIndex] = i - wrapIndex;

                wrapIndex = i += breakWidth;

                lineIndex++;

                lineWidth = 0;
            } else {
                lineWidth += charWidth;

                i++;
            }
        }

        if (wrapIndex < string.length()) {
            indices[lineIndex] = wrapIndex;

            lengths[lineIndex] = string.length() - wrapIndex;

            lineIndex++;
        }

        lineCount = lineIndex;

        scrollOffset = -97;

        scrollStep = 8;
    }

    /**
     * Draws the lines visible at scroll offset scrollOffset in the band y 15..113. Returns false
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

        if (scrollOffset < 0) {
            currentLine = 0;
            yPos = -scrollOffset;
            // Rounds up so a partly visible last line is drawn. With scrollOffset -97 and a line
            // height of 14, yPos is 97 and (98 - 97 + 13) / 14 = 1 line fits.
            totalLines = (98 - yPos + lineHeight - 1) / lineHeight;
        } else {
            yPos = -(scrollOffset % lineHeight);
            currentLine = scrollOffset / lineHeight;
            totalLines = (98 + scrollOffset % lineHeight - 1 + lineHeight - 1) / lineHeight;
        }

        if (currentLine + totalLines > lineCount) {
            totalLines = lineCount - currentLine;
        }

        graphics.setColor(colors[17]);

        int xPos = 0;

        for (int line = 0; line < totalLines; yPos += lineHeight, line++) {

            String string =
                    wrappedText.substring(lineOffsets[line +
                            currentLine], lineOffsets[line + currentLine] +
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

    private void showDrawnGame() {
        showCenteredMessage(
                getString(151), 45);
    }


    private void askReturnToTitle() {
        dialog = createMessageBox(dialog, 10, 0, 4, 27, 120, 74);
        dialog.updateStyle(0, 12);
        // selectedPlace must be at least 1 here, because the title is string 26 + selectedPlace - 1.
        setStringAt(0,
                getString(26 + selectedPlace - 1));
        dialog.appendText(getString(124));
        final String option1 = getString(150);
        dialog.appendWithLabels(option1, option1);
        final String option2 = getString(185);
        dialog.appendWithLabels(option2, option2);
        dialog.updateStyle(1, 0);
        dialog.setActive(true);
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
        closed = true;

        paused = false;
    }


    private int mapKeyToAction(int keyCode) {
        return super.getGameAction(keyCode);
    }

    private void onAction(int action) {
        resetListSelection();
    }

    private void resetListSelection() {
        listSelection = 0;
        listTopRow = 0;
        loadEntryText();
    }

    /**
     * choices[0] indexes 14 positions, split into a lower range 0..sizes[0]-1 and an upper range
     * sizes[0]..13. Positions below units[active].meldCount * 3 are never selected; with meldCount 1
     * the lowest allowed position is 3.
     */
    private void moveCursor(int direction) {
        int place = choices[0];
        byte start = choices[0] < sizes[0] ? (byte) 0 : sizes[0];
        byte end = choices[0] < sizes[0] ? sizes[0] : 14;
        switch (direction) {
        case UP:
            if (place >= sizes[0]) {

                place -= sizes[0];
                if (place >= sizes[0]) {
                    place = sizes[0] - 1;
                }
                if (place < units[active].meldCount *
                        3) {
                    if ((place = units[active].meldCount * 3)
                            >= start && place < end) {
                        place = choices[0];
                    }
                }
            }
            choices[0] = place;
            break;
        case LEFT:

            // Move left (previous value)
            if (--place < start || place < units[active].meldCount *
                    3) {
                place = end -
                        1;
            }
            choices[0] = place;
            break;
        case DOWN:
            if (choices[0] < sizes[0]) {
                choices[0] +=
                        sizes[0];
            }
            break;
        case RIGHT:
            // Move right (next value)
            if (++place >= end) {
                place = start;
            }
            if (place < units[active].meldCount *
                    3) {
                place =
                        units[active].meldCount * 3;
            }
            choices[0] = place;
            break;
        }
    }

    private void confirmSelection() {
        setScreen(14);

        units[active].discardSlot =
                choices[0];
    }

    /**
     * cursorSeat and cursorStyle are reset each frame and set only for screens 17, 21, 22 and 45.
     */
    private void paintScreen(Graphics graphics) {
        cursorSeat = 0;
        cursorStyle = 0;

        switch (screen) {
        case 17:
            cursorSeat = active;
            cursorStyle = 1;
            break;
        case 21:
            cursorSeat = active;
            cursorStyle = 4;
            break;
        case 22:
            cursorSeat = activeSide;
            cursorStyle = 2;
            break;
        case 45:
            cursorSeat = active;
            cursorStyle = 1;
            break;
        default:
            break;
        }

        clearScreen(graphics, true);

        paintSprites(graphics);

        drawDeadWall(graphics);
        drawRiichiSticks(graphics);

        // helpFormShown lasts one frame: it is copied into closed for the next frame and then
        // cleared.
        closed = helpFormShown;

        helpFormShown = false;
    }

    private void paintSprites(Graphics graphics) {
        if (!closed) {
            for (int i = 0; i < 2; i++) {
                units[i].paint(graphics);
            }
        }

        units[1].paintOverlay(graphics);
        drawDiscards(graphics);
        units[0].paintOverlay(graphics);
    }

    /**
     * Two blocks centered at y 32 and 96. Each shows a label, units[i].score and one icon per
     * non-empty slot, three icons to a line.
     */
    private void paintInventory(Graphics graphics) {
        clearScreen(graphics, true);

        int[] blockY = new int[2];
        blockY[0] = 32;

        for (int i = 1; i < 2; i++) {
            blockY[i] = blockY[i - 1] + blockY[0] * 2;
        }

        for (int i = 0; i < 2; i++) {
            int filledSlots = 0;
            for (int j = 0; j < 9; j++) {
                if (units[i]
                        .itemCounts[j] > 0) {
                    filledSlots++;
                }
            }
            int iconRows = (filledSlots +
                    3 - 1) /
                    3;

            int height = 3 + equipImage.getHeight() *
                    iconRows;

            // drawItemSprite leaves the clip on the last icon, so each seat's text resets it.
            graphics.setClip(0, 0, 128, 128);
            drawText(graphics, getString(i == 0 ? 3 : 26 + opponentIndex), 0,
                    blockY[i] - fontHeight / 2, 0x1FFFFFF);

            int y = blockY[i] - height / 2 -
                    fontHeight / 2;
            int x = 65;
            drawText(graphics, Integer.toString(units[i].score), x,
                    y, 0x1FFFFFF);

            if (filledSlots > 0) {
                y += 3 + fontHeight;
                int iconY = y;

                int rowIcons = 0;

                int iconsDrawn = 0;

                int iconWidth = equipImage.getWidth() / 9;

                for (int j = 0; j < 9; j++) {
                    if (rowIcons == 0) {
                        x = 65;

                        // Centers a short last line. With 7 slots the last line holds one icon and
                        // is shifted right by iconWidth * (3 + 6 - 7) / 2, one icon width.
                        if (filledSlots - iconsDrawn < 3) {
                            x += iconWidth * (3 + iconsDrawn - filledSlots) / 2;
                        }
                    }
                    if (units[i]
                            .itemCounts[j] > 0) {
                        rowIcons++;
                        iconsDrawn++;
                        x += drawItemSprite(graphics, j, x, iconY);

                        if (rowIcons == 3) {
                            rowIcons = 0;

                            iconY += equipImage.getHeight();
                        }
                    }
                }
            }
        }
    }

    private void checkLevelEntry() {
        if (selectedPlace == 0) {
            setScreen(44);
        }

        // Valid levels are 1 to 7 in mode 0 and 1 to 6 otherwise. In mode 0, if
        // readNumber(63 + selectedPlace - 1) exceeds playerRank, a message is shown instead of
        // the dialog.
        if (selectedPlace >= 1 && selectedPlace <= (mode == 0 ? 7 : 6)) {
            if (playerRank < readNumber(63 +
                    selectedPlace - 1) && mode == 0) {
                showCenteredMessage(
                        getString(87), 60);
            } else {
                dialog = createMessageBox(dialog, 3, 0, 4,
                        27, 120, 74);

                dialog.updateStyle(0, 4);
                setStringAt(0, getString(26 + selectedPlace - 1));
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
            paintQuantityPicker(graphics);
            break;
        default:
            break;
        }
    }

    /**
     * Draws four centered rows at y 27, 51, 75 and 99: two titles, an amount picker with arrows,
     * and a total of amount times readNumber(137 + listItems[listSelection]).
     */
    private void paintQuantityPicker(Graphics graphics) {
        int[] widths = new int[4];

        String[] strings = new String[4];

        strings[0] = stripTags(getString(76 + listItems[listSelection]));
        String firstLine = strings[0];

        widths[0] = font.stringWidth(firstLine);

        strings[1] = stripTags(getString(113));
        String nextLine = strings[1];

        widths[1] = font.stringWidth(nextLine);

        strings[2] = getString(112);
        widths[2] = font.stringWidth(strings[2]) +
                14 + 20;

        strings[3] = getString(111);

        int value =
                amount * readNumber(137 +
                        listItems[listSelection]);

        int count = 0;

        while (value > 0) {
            value /= 10;

            count++;
        }

        if (count == 0)
            count = 1;

        widths[3] = font.stringWidth(strings[3]) + count * multipliers[0] / 10 + 2;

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

        graphics.drawString(strings[2], x, 60 + 15 -
                        fontHeight / 2,

                javax.microedition.lcdui.Graphics.LEFT |
                        javax.microedition.lcdui.Graphics.TOP);

        spot = x + font.stringWidth(strings[2]) + 1;

        x = spot + 7 + 20 + 1;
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

        graphics.drawString(strings[3], x, 84 + 15 -
                        fontHeight / 2,

                javax.microedition.lcdui.Graphics.LEFT |
                        javax.microedition.lcdui.Graphics.TOP);

        spot = x + (font.stringWidth(strings[3]) + 1);

        drawText(graphics, Integer.toString(amount * readNumber(137 +
                listItems[listSelection])), spot,
                84 + 15 -
                        fontHeight / 2, 0x1FFFFFF);

    }

    private void paintTicker(Graphics graphics) {
        if (currentText != null) {
            graphics.setClip(0, 0, 128, 128);

            graphics.setColor(colors[0]);

            graphics.fillRect(-1, 83 + 15, 130, 30);

            drawText(graphics, currentText, 128 -
                            tickerOffset,

                    98 + 15 -
                            fontHeight / 2, colors[17] | 0x1000000);

            tickerOffset += 8;

            if (tickerOffset > textLength + 128) {
                tickerOffset = 0;
            }

            graphics.setColor(colors[39]);

            graphics.drawRect(-1, 83 + 15, 129, 29);
        }
    }
}
