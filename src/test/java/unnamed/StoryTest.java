/*
 * Plays the story mode of MyMIDlet on a canvas whose game thread is never started, so the test
 * owns every tick through key, until and step. The helpers chain into longer routes, newGame into
 * challenge into hand, while pick answers a dialog by its slot and message checks an alert and
 * ticks until it closes. Tests set canvas fields directly to reach a state quickly, then check
 * screen numbers, money against data table entries, and record store contents. Several call create
 * again to play a restart over the same in-memory stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import mahjong.MyMIDlet;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The story around the hands, played through MyMIDlet's canvas
 * with its keys. The MIDlet is created without its game thread; each tick runs what the thread
 * does: a paint, then updateState. Only the pause test runs the real thread.
 */
public class StoryTest extends MicroEmuTestSupport {

	@Before
	public void setUp() {
		// JUnit runs the base class's clearStores before this, so each new MIDlet meets empty
		// stores.
		create();
	}

	void create() {
		// createMIDlet never calls startApp, so no game thread ticks behind the test's back.
		midlet = createMIDlet(MyMIDlet.class);
		c = midlet.canvas;
		g = Image.createImage(128, 128).getGraphics();
	}

	boolean dialogOpen() {
		return c.dialog != null && c.dialog.active;
	}

	/** Waits for a dialog and answers it with the given row. */
	void pick(int slot, int row) throws Exception {
		until("dialog " + slot, () -> dialogOpen());
		// until has ticked up to 3000 times for a dialog; checking its slot fails early when a
		// different dialog opened.
		assertEquals(slot, c.dialog.slot);
		// Rows count from the top, so row 0 answers with fire alone.
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** Checks that message n shows, then lets it time out. */
	void message(int n) throws Exception {
		message(c.getString(n));
	}

	void message(String text) throws Exception {
		// alert() trims, so the expected text is trimmed too.
		assertEquals(text.trim(), alert());
		until("message closed", () -> alert().isEmpty());
	}

	int records(String store) throws Exception {
		// Opening with create true gives 0 for a store that was never written instead of an
		// exception.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	void title() throws Exception {
		until("title", () -> c.screen == 1 && c.menuOpen);
		// A fixed seed after the title makes everything the canvas draws from it repeat from run
		// to run.
		c.random = new Random(7);
	}

	/** Title → story → new game, holding fire through the intro, up to the map. */
	void newGame() throws Exception {
		title();
		key(FIRE);
		pick(1, 0);
		until("intro", () -> c.screen == 4);
		// Fire stays held through the whole intro and is released only once the map shows.
		c.keyPressed(FIRE);
		until("map", () -> c.screen == 6);
		c.keyReleased(FIRE);
	}

	/** Walks from the shop to opponent 0 and accepts the challenge. */
	void challenge() throws Exception {
		// From place 0, up goes to 5 and then left and down reach 1, as the map test traces; a
		// call made while already on 1 skips the walk.
		if (c.selectedPlace != 1) {
			key(UP);
			key(LEFT);
			key(DOWN);
		}
		assertEquals(1, c.selectedPlace);
		key(FIRE);
		// Dialog 3, row 0 accepts the challenge.
		pick(3, 0);
	}

	void challengeFirst() throws Exception {
		challenge();
		until("stage", () -> c.screen == 11);
	}

	void hand() throws Exception {
		newGame();
		challengeFirst();
		// Screen 17 without an action menu is where the player discards.
		until("player's turn", () -> c.screen == 17 && c.actionMenuMode == 0);
	}

	/** Opens menu 1 or 2 with the left soft key and chooses the entry at row. */
	void menu(int row) throws Exception {
		key(SOFT1);
		assertTrue(c.menuOpen);
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** Ends the hand on the result screen and runs the canvas's own stage update. */
	void endHand(int playerScore, int opponentScore) throws Exception {
		// Sets both scores and the winner, then jumps to screen 25 at substate 5 so that one tick
		// lets the canvas choose the next screen from those scores.
		c.units[0].score = playerScore;
		c.units[1].score = opponentScore;
		c.winningSeat = 0;
		c.screen = 25;
		c.subState = 5;
		step();
	}

	// ------------------------------------------------------------------ play

	@Test
	public void newStoryGameStartsWithTheDataAndScrollsTheIntro() throws Exception {
		title();
		key(FIRE);
		pick(1, 0);
		until("intro", () -> c.screen == 4 && c.subState == 1);
		int slow = 0;
		// Counts up to 20 ticks while the intro still shows; the assertion below needs all 20 to
		// pass without fire.
		for (; c.screen == 4 && slow < 20; slow++) {
			step();
		}
		c.keyPressed(FIRE);
		until("map", () -> c.screen == 6);
		assertEquals("still scrolling slowly after 20 ticks", 20, slow);
		// Data entry 13 is the starting money, entries 23 to 31 the item counts, 32 to 40 the
		// levels, and each limit is looked up indirectly at 78 plus entry 14 + i.
		assertEquals(data(13), c.playerMoney);
		for (int i = 0; i < 9; i++) {
			assertEquals(data(23 + i), c.itemCounts[i]);
			assertEquals(data(78 + data(14 + i)), c.limits[i]);
			assertEquals(data(32 + i), c.itemLevels[i]);
		}
		// String 3 gets the text of string 40, the same text a used save slot later shows as its
		// name.
		assertEquals(c.getString(40), c.getString(3));
		assertEquals(0, c.mode);
	}

	@Test
	public void mapMovesShowsTitlesRefusesLockedAndStartsAStage() throws Exception {
		newGame();
		// Place names are string 14 plus the place: place 0 gives 14, place 5 gives 19, place 1
		// gives 15.
		assertEquals(0, c.selectedPlace);
		assertEquals(c.getString(14), c.placeName);
		key(UP);
		assertEquals(5, c.selectedPlace);
		assertEquals(c.getString(19), c.placeName);
		key(FIRE);
		// Place 5 opens no dialog and only shows message 87.
		assertFalse(dialogOpen());
		message(87);
		key(LEFT);
		key(DOWN);
		assertEquals(1, c.selectedPlace);
		assertEquals(c.getString(15), c.placeName);
		key(FIRE);
		assertTrue(c.dialog.text.startsWith(c.getString(125)));
		// Row 1 declines, and one tick later the map still shows.
		pick(3, 1);
		step();
		assertEquals(6, c.screen);
		challenge();
		assertEquals(11, c.screen);
		assertEquals(0, c.opponentIndex);
		// The player enters with data(71), capped by the money held; the opponent starts at
		// data(0).
		assertEquals(Math.min(data(71), data(13)), c.units[0].score);
		assertEquals(data(0), c.units[1].score);
	}

	@Test
	public void shopBuysWithThePickerUpgradesInformsAndLeaves() throws Exception {
		newGame();
		key(FIRE);
		assertEquals(44, c.screen);
		pick(12, 0);
		step();
		assertEquals(2, c.listLength);
		key(FIRE);
		assertEquals(9, c.subState);
		// The most that can be bought is item 0's limit minus its count: data(78 + data(14)) -
		// data(23).
		assertEquals(data(78 + data(14)) - data(23), c.maxAmount);
		c.keyPressed(RIGHT);
		// Holding right repeats on each tick until the amount reaches 2.
		until("amount 2", () -> c.amount == 2);
		c.keyReleased(RIGHT);
		key(FIRE);
		pick(14, 0);
		assertEquals(data(23) + 2, c.itemCounts[0]);
		// Two of item 0 at data(137) each.
		int money = data(13) - 2 * data(137);
		assertEquals(money, c.playerMoney);
		pick(12, 1);
		step();
		assertEquals(2, c.listLength);
		key(FIRE);
		pick(15, 0);
		assertEquals(1, c.itemLevels[0]);
		// The upgrade costs data(91) on top of the purchase.
		assertEquals(money - data(91), c.playerMoney);
		message(179);
		// Row 3 shows message 105 and row 4 leaves the shop.
		pick(12, 3);
		message(105);
		pick(12, 4);
		until("map", () -> c.screen == 6);
	}

	@Test
	public void statusShowsTheOwnedItemsAndTheirTicker() throws Exception {
		newGame();
		menu(0);
		assertEquals(9, c.screen);
		until("list", () -> c.subState == 1);
		assertEquals(2, c.listLength);
		// currentText follows the cursor: string 66 for the first row, 67 after one step down.
		assertEquals(c.getString(66), field("currentText"));
		key(DOWN);
		assertEquals(c.getString(67), field("currentText"));
		key(SOFT2);
		until("map", () -> c.screen == 6);
	}

	@Test
	public void saveIsReadBackByLoadAndOverwriteAsks() throws Exception {
		newGame();
		c.playerMoney = 1234;
		c.playerRank = 2;
		c.playedMask = 3;
		c.itemCounts[1] = 2;
		c.itemLevels[0] = 1;
		menu(1);
		assertEquals(7, c.screen);
		until("slots", () -> c.subState == 1);
		// An unused slot has an empty name.
		assertEquals("", c.names[0]);
		key(FIRE);
		until("saved", () -> c.screen == 6);
		message(168);
		menu(1);
		until("slots", () -> c.subState == 1);
		assertEquals(c.getString(40), c.names[0]);
		assertEquals(1234, c.slotMoney[0]);
		key(FIRE);
		// Firing on a used slot asks dialog 2 first; row 1 declines and leaves the slot list open.
		pick(2, 1);
		assertEquals(1, c.subState);
		key(SOFT2);
		assertEquals(6, c.screen);

		// A new MIDlet over the same stores stands for a restart.
		create();
		title();
		key(FIRE);
		pick(1, 1);
		until("slots", () -> c.screen == 5 && c.subState == 1);
		key(RIGHT);
		until("slot 2", () -> c.cursorSlot == 1 && c.inputState == 0);
		key(FIRE);
		until("back to the slots", () -> c.subState == 1);
		// The second slot is empty, so firing on it returns to the slot list.
		assertEquals("an empty slot loads nothing", 5, c.screen);
		key(LEFT);
		until("slot 1", () -> c.cursorSlot == 0 && c.inputState == 0);
		key(FIRE);
		until("map", () -> c.screen == 6);
		assertEquals(1234, c.playerMoney);
		assertEquals(2, c.playerRank);
		assertEquals(3, c.playedMask);
		assertEquals(2, c.itemCounts[1]);
		assertEquals(1, c.itemLevels[0]);
		assertEquals(c.getString(45), c.getString(6));
	}

	@Test
	public void brokenSlotSaysSo() throws Exception {
		newGame();
		// saveGame writes slot 0 first; the record is then cut to its first 30 bytes.
		assertTrue((Boolean) call("saveGame", 0, 0));
		RecordStore rs = RecordStore.openRecordStore("save", false);
		byte[] record = rs.getRecord(1);
		rs.setRecord(1, record, 0, 30);
		rs.closeRecordStore();
		call("setScreen", 1);
		key(FIRE);
		pick(1, 1);
		until("slots", () -> c.subState == 1);
		// The cut record still yields the slot's name, but loading it is refused with message 145.
		assertEquals(c.getString(40), c.names[0]);
		key(FIRE);
		until("refused", () -> !alert().isEmpty());
		message(145);
		assertEquals(5, c.screen);
	}

	@Test
	public void wonStageLeadsThroughTheChallengeToTheReward() throws Exception {
		newGame();
		challengeFirst();
		endHand(700, 0);
		assertEquals(27, c.screen);
		// The stake data(71) left the purse when the stage began, and the final score of 700 is
		// paid back.
		assertEquals(data(13) - data(71) + 700, c.playerMoney);
		step();
		byte yaku = (Byte) field("challengeYaku");
		assertEquals(0, ((Byte) field("challengeOpponent")).byteValue());
		// The challenge picks one of yaku 26, 29 and 32, and string 187 plus that yaku becomes
		// string 5.
		assertTrue(Arrays.asList(26, 32, 29).contains((int) yaku));
		assertEquals(c.getString(187 + yaku), c.getString(5));
		step();
		message(106);
		until("challenge hand", () -> c.screen == 11);
		// Recording one score for the chosen yaku is what lets the challenge pass and go to screen
		// 26.
		c.units[0].scores[yaku] = 1;
		endHand(700, 0);
		assertEquals(26, c.screen);
		step();
		step();
		assertEquals(1, c.playedMask & 1);
		assertEquals(1, c.challengePassedMask & 1);
		assertEquals(data(12), c.limits[2]);
		assertEquals(data(12), c.itemCounts[2]);
		// The reward message is string 136, the amount data(12), then string 137.
		message(c.getString(136) + data(12) + c.getString(137));
		step();
		assertEquals(6, c.screen);
	}

	@Test
	public void lostStageFailedChallengeAndNoMoney() throws Exception {
		newGame();
		challengeFirst();
		endHand(0, 900);
		assertEquals("a lost stage goes to the map", 6, c.screen);
		assertEquals(data(13) - data(71), c.playerMoney);
		// Bit 0 of playedMask is set even though the stage was lost.
		assertEquals(1, c.playedMask & 1);

		challengeFirst();
		endHand(0, 900);
		// A second loss empties the purse, which ends the game at the title with message 230.
		assertEquals(0, c.playerMoney);
		assertEquals(1, c.screen);
		message(230);
		step();
		assertTrue("the title menu shows once the message closes", c.menuOpen);

		newGame();
		challengeFirst();
		endHand(300, 0);
		until("challenge hand", () -> c.screen == 11);
		// Winning the stage again, then losing the challenge by leaving the yaku unscored.
		endHand(300, 0);
		assertEquals("a failed challenge goes to the map", 6, c.screen);
		// The failed challenge leaves the money where the won stage put it.
		assertEquals(data(13) - data(71) + 300, c.playerMoney);
		assertEquals(0, c.challengePassedMask);
		message(229);
		step();
		challenge();
		until("the challenge hand is offered again", () -> c.screen == 27 || c.screen == 11);
		// Opponent 0 goes straight to the challenge offer on screen 27 instead of a new stage.
		assertEquals(27, c.screen);
	}

	/** Whether white text shows in the left half of the 64-pixel band from y. */
	static boolean textIn(Image image, int y) {
		int[] rgb = new int[64 * 64];
		// A 64x64 block from x 0 is the left half of the 128-pixel screen; alpha is masked off
		// before comparing with white.
		image.getRGB(rgb, 0, 64, 0, y, 64, 64);
		for (int p : rgb) {
			if ((p & 0xffffff) == 0xffffff) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void gameMenuShowsTheStatusPageAndGivesUp() throws Exception {
		hand();
		menu(0);
		assertEquals(48, c.screen);
		Image page = Image.createImage(128, 128);
		c.paint(page.getGraphics());
		// The opponent's name is drawn in the lower band from y 64 and the player's in the upper
		// band from y 0.
		assertTrue("the opponent's name", textIn(page, 64));
		assertTrue("the player's name", textIn(page, 0));
		key(FIRE);
		assertEquals(17, c.screen);
		// Giving up 120 points below the start score.
		c.units[0].score = c.units[0].startScore - 120;
		menu(3);
		pick(5, 0);
		assertEquals(6, c.screen);
		// The loss is the start score minus the current score, taken from the purse.
		assertEquals(data(13) - 120, c.playerMoney);
	}

	@Test
	public void continueResumesTheQuickSaveOnce() throws Exception {
		// Saved in a challenge hand, whose deal swaps dealSwaps of its tiles out of the player's hand.
		newGame();
		challengeFirst();
		endHand(700, 0);
		until("challenge hand", () -> c.screen == 17 && c.actionMenuMode == 0);
		// dealSwaps tells a challenge deal apart from an ordinary one.
		assertTrue(c.units[0].dealSwaps >= 2);
		c.units[0].score = 650;
		c.units[1].score = 350;
		c.dealerSeat = 1;
		c.playerMoney = 1100;
		menu(4);
		// Dialog 8, row 0 saves the hand and ends the MIDlet, which shows as stopRequested.
		pick(8, 0);
		assertTrue("the MIDlet ends", (Boolean) field("stopRequested"));

		create();
		title();
		key(FIRE);
		until("dialog", () -> dialogOpen());
		// A quick save adds a third entry to the title's story dialog.
		assertEquals(3, c.dialog.blockCount);
		pick(1, 0);
		assertEquals(11, c.screen);
		assertEquals(650, c.units[0].score);
		assertEquals(350, c.units[1].score);
		assertEquals(1, c.dealerSeat);
		assertEquals(0, c.opponentIndex);
		assertEquals(1100, c.playerMoney);
		// The quick save is read once; after loading, readQuickSaveMode returns -1.
		assertEquals(-1, call("readQuickSaveMode"));
		until("the player's draw", () -> c.screen == 17 && c.units[0].handSize == 14);
		// The restored hand, with its fourteenth tile drawn, scores no fan.
		assertEquals("still short of a complete hand", 0, c.units[0].winningFan(0));
	}

	/** The quick save offered on the title is gone when continue is chosen. */
	@Test
	public void unreadableQuickSaveSaysSo() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("quicksave", true);
		// Any record makes the title offer continue; deleting the store after the dialog opens
		// makes continue find nothing, so it stays on the title with message 160.
		rs.addRecord(new byte[4], 0, 4);
		rs.closeRecordStore();
		title();
		key(FIRE);
		until("dialog", () -> dialogOpen());
		RecordStore.deleteRecordStore("quicksave");
		pick(1, 0);
		assertEquals(1, c.screen);
		message(160);
	}

	@Test
	public void backToTitleSavesQuitsOrCancels() throws Exception {
		newGame();
		menu(4);
		// Dialog 11: row 2 cancels back to the map, row 1 quits to the title, row 0 saves first.
		pick(11, 2);
		step();
		assertEquals(6, c.screen);
		menu(4);
		pick(11, 1);
		assertEquals(1, c.screen);

		newGame();
		menu(4);
		pick(11, 0);
		assertEquals(7, c.screen);
		until("slots", () -> c.subState == 1);
		key(FIRE);
		until("title", () -> c.screen == 1);
		message(168);
		step();
		assertTrue("the title menu shows once the message closes", c.menuOpen);
		// Exactly one record in save after saving from the back-to-title route.
		assertEquals(1, records("save"));
	}

	@Test
	public void endingUnlocksFreeModeWithItsOwnStoreAndChallenger() throws Exception {
		newGame();
		c.opponentIndex = 6;
		// Bit 6 of challengePassedMask with opponent 6, then a won hand, is enough to reach the
		// ending on screen 40.
		c.challengePassedMask = 1 << 6;
		endHand(500, 0);
		until("ending", () -> c.screen == 40);
		until("ending text", () -> c.subState == 1);
		assertTrue((Integer) field("lineCount") > 5);
		c.keyPressed(FIRE);
		until("cleared", () -> c.screen == 30 && !alert().isEmpty());
		assertEquals(c.getString(231).trim(), alert());
		// Clearing the story sets bit 1 of progressFlags, switches to mode 1 and sets rank 21.
		assertEquals(2, c.progressFlags & 2);
		until("save prompt", () -> c.screen == 7 && c.subState == 1);
		assertEquals(1, c.mode);
		assertEquals(21, c.playerRank);
		key(FIRE);
		until("title", () -> c.screen == 1 && c.menuOpen);
		assertEquals(3, c.menuEntryFlags[1]);
		// The save written after the ending goes to the store extra, and save stays empty.
		assertEquals(1, records("extra"));
		assertEquals(0, records("save"));

		create();
		title();
		assertEquals("free mode shows after a restart", 3, c.menuEntryFlags[1]);
		// Free mode is the second row of the title menu once unlocked.
		key(DOWN);
		key(FIRE);
		until("slots", () -> c.screen == 5 && c.subState == 1);
		key(FIRE);
		until("map", () -> c.screen == 6);
		assertEquals(1, c.mode);
		// Only the no-argument nextInt is replaced, always returning 5.
		c.random = new Random() {
			public int nextInt() {
				return 5;
			}
		};
		challenge();
		// Dialog 6, row 1 gives opponent 6 in free mode.
		pick(6, 1);
		assertEquals(6, c.opponentIndex);
		assertEquals(11, c.screen);
	}

	int loops() {
		return (Integer) field("loopCount");
	}

	@Test
	public void pauseStopsTheTicksAndStartAppResumes() throws Exception {
		// The one test with the real game thread, polling instead of ticking.
		midlet = startMIDlet(MyMIDlet.class);
		c = midlet.canvas;
		await("splash", () -> c.screen == 100);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertTrue(c.paused);
		int start = loops();
		await("a loop", () -> loops() > start);
		int splashTick = (Integer) field("frameTick");
		// While paused the loop keeps counting, but frameTick and the screen stay frozen.
		await("three loops", () -> loops() > start + 3);
		assertEquals(100, c.screen);
		assertEquals(splashTick, field("frameTick"));
		MIDletBridge.getMIDletAccess(midlet).startApp();
		// After startApp the splash ends on its own and the title follows, without a key.
		await("title", () -> c.screen == 1);
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void shopRefusesAndPromotesWithItsPricesAndLimits() throws Exception {
		newGame();
		key(FIRE);
		pick(12, 2);
		step();
		// Row 2 is refused with message 23 while no stage has been played.
		message(23);
		c.playedMask = 1;
		pick(12, 2);
		step();
		pick(13, 0);
		// With bit 0 of playedMask set, promotion costs data(43) and raises the rank to 1.
		assertEquals(1, c.playerRank);
		assertEquals(data(13) - data(43), c.playerMoney);
		message(144);
		step();
		// Rank 1 sets limit 2 to data(79).
		assertEquals(data(79), c.limits[2]);
		message(22);
		c.playerMoney = data(44) - 1;
		pick(12, 2);
		step();
		// One short of data(44) gives message 102; exactly data(44) gives 103.
		message(102);
		c.playerMoney = data(44);
		pick(12, 2);
		step();
		message(103);
		c.playerMoney = data(137);
		pick(12, 0);
		step();
		key(FIRE);
		message(103);
		// the list is built again on the tick after the message
		step();
		key(DOWN);
		// Item 1 held at its limit makes the purchase fail with message 24.
		c.itemCounts[1] = (byte) c.limits[1];
		key(FIRE);
		message(24);
		c.playerMoney = 5000;
		for (int i = 0; i < 9; i++) {
			// Every level at data(106 + i) - 1 makes the upgrade fail with message 25.
			c.itemLevels[i] = (byte) (data(106 + i) - 1);
		}
		pick(12, 1);
		step();
		message(25);
		c.playerRank = 18;
		c.playedMask = 0x7f;
		// Rank 18 with playedMask 0x7f and money data(61) + 1 allows the next promotion.
		c.playerMoney = data(61) + 1;
		pick(12, 2);
		step();
		pick(13, 0);
		message(144);
		step();
		for (int i = 0; i < 8; i++) {
			// That promotion sets the limits of items 0 to 7 to data(82) and string 7 to string
			// 108.
			assertEquals(data(82), c.limits[i]);
		}
		assertEquals(c.getString(108), c.getString(7));
		message(22);
		pick(12, 2);
		step();
		// A further promotion is refused with message 101.
		message(101);
	}
}
