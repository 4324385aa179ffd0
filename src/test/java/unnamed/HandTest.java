package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A hand, claims and riichi, and a winning hand, played from MyMIDlet, and the rules of Unit
 * they rest on. The hand tests stop the game thread and run the canvas's own updateState tick
 * by tick, with the keys sent to keyPressed, so each run follows its seed.
 */
public class HandTest extends MicroEmuTestSupport {

	int[] won;

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void playAHand() throws Exception {
		startHand(1, false);
		// The dealer holds 14 tiles, the other seat 13, and the dora indicator leaves the wall.
		int dealer = c.dealerSeat;
		assertEquals(14, c.units[dealer].handSize);
		assertEquals(13, c.units[1 - dealer].handSize);
		// The dealt hands show: a tile of seat 0 differs from the empty table beside it.
		c.paint(g);
		assertNotEquals(pixel(120, 90), pixel(5, 95));
		until("dora", () -> c.doraIndicator > 0);
		assertTrue(c.doraIndicator <= 34);
		assertEquals(136 - 27 - 1, c.wallCount);
		toPlayerTurn();
		Unit me = c.units[0];
		Unit cpu = c.units[1];
		int wall = c.wallCount;
		int discards = c.discardTotal;
		// The cursor starts on the drawn tile; left moves it to slot 12, fire discards that tile.
		assertEquals(13, c.choices[0]);
		key(LEFT);
		assertEquals(12, c.choices[0]);
		short chosen = me.hand[12];
		key(FIRE);
		assertEquals(14, c.screen);
		until("discarded", () -> c.discardTotal == discards + 1);
		short[] table = (short[]) field("discardTiles");
		assertEquals(chosen, table[discards]);
		assertEquals(13, me.handSize);
		// The computer draws (screen 16) and discards (39, 18, 14); the player draws again.
		toPlayerTurn();
		assertEquals(discards + 2, c.discardTotal);
		assertEquals(wall - 2, c.wallCount);
		assertEquals(1, cpu.discardsMade);
		assertEquals(13, cpu.handSize);
		assertEquals(14, me.handSize);
		// Turn 30 is the last: after the 30th discard of each seat the hand is drawn (screen 99)
		// and the player pays the penalty of data 70.
		me.discardsMade = cpu.discardsMade = 29;
		int score = me.score;
		key(FIRE);
		until("exhaustive draw", () -> passing() && (c.screen == 99 || c.screen == 23));
		assertEquals(99, c.screen);
		until("next hand", () -> c.screen == 11);
		assertEquals(score - data(70), me.score);
	}

	/**
	 * Plays on to the computer's discard and makes it the given tile: the computer's hand is
	 * set, before its turn runs, so that the tile is the one discard that leaves it ready.
	 */
	void computerDiscards(int tile) throws Exception {
		until("computer's turn", () -> passing() && c.screen == 18);
		Unit cpu = c.units[1];
		if (cpu.riichiIndex < 0) {
			hand(cpu, 1, 1, 1, 20, 20, 20, 12, 12, 12, 25, 26, 9, 9, tile);
		} else {
			cpu.hand[13] = (short) tile;
		}
		int n = c.discardTotal;
		until("computer's discard", () -> c.discardTotal > n);
		assertEquals(tile, ((short[]) field("discardTiles"))[n]);
	}

	@Test
	public void claimsAndRiichi() throws Exception {
		startHand(1, false);
		toPlayerTurn();
		Unit me = c.units[0];
		Unit cpu = c.units[1];
		// 1m 2m 4m 6m 6m 6m 6m 9m 1p 5p 7b C C, and 9p drawn
		hand(me, 1, 2, 4, 6, 6, 6, 6, 9, 19, 23, 16, 32, 32, 27);
		key(FIRE);
		// The computer's discard C leaves it ready: it declares riichi (screen 37).
		computerDiscards(32);
		until("claim menu", () -> c.actionMenuMode == 2);
		assertTrue(cpu.riichiIndex >= 0);
		// Pon: the claim menu offers it (bit 2) with the cursor on it; the discard leaves the
		// table and C C C lies in front.
		assertEquals(2, me.actionMask);
		assertEquals(1, c.actionMenuCursor);
		int table = c.discardTotal;
		key(FIRE);
		until("pon", () -> c.screen == 17);
		assertEquals(table - 1, c.discardTotal);
		assertEquals(1, me.meldCount);
		assertArrayEquals(new short[] { 32, 32, 32 }, java.util.Arrays.copyOf(me.hand, 3));
		assertEquals(14, me.handSize);
		key(FIRE);
		// Chi: 3m with 1m 2m 4m held gives two runs to choose from on screen 22.
		computerDiscards(3);
		until("claim menu", () -> c.actionMenuMode == 2);
		assertEquals(1, me.actionMask);
		key(FIRE);
		until("chi choice", () -> c.screen == 22);
		assertEquals(2, me.tileCount);
		key(RIGHT);
		key(FIRE);
		assertEquals(17, c.screen);
		assertEquals(2, me.meldCount);
		assertArrayEquals(new short[] { 2, 3, 4 }, java.util.Arrays.copyOfRange(me.hand, 3, 6));
		// Self kan of 6m from the action menu, then the replacement draw.
		key(SOFT2);
		assertTrue(c.flags[2]);
		assertEquals(2, c.actionMenuCursor);
		key(FIRE);
		until("replacement draw", () -> c.screen == 17);
		assertEquals(3, me.meldCount);
		assertArrayEquals(new short[] { 6, 6, 6 }, java.util.Arrays.copyOfRange(me.hand, 6, 9));
		assertEquals(14, me.handSize);
	}

	/** Steps through the yaku list (screen 24) and the payment (25) to the next deal. */
	String settle(Unit winner, Unit loser) throws Exception {
		until("yaku list", () -> c.screen == 24 && c.subState == 3);
		assertEquals(1, winner.handStates[0]);
		won = winner.scores.clone();
		String list = c.dialog.text;
		java.util.List<String> names = new java.util.ArrayList<>();
		for (String line : list.split("\n")) {
			names.add(line.split("\t")[0]);
		}
		int fan = 0;
		boolean yakuman = false;
		for (int i = 0; i < 42; i++) {
			fan += winner.scores[i];
			yakuman |= i < Tables.pointRanges[1] && winner.scores[i] != 0;
			assertEquals(winner.scores[i] != 0, names.contains(c.getString(187 + i)));
		}
		int paid = data(yakuman ? 169 : fan >= data(9) ? 168 : 160 + fan);
		int[] before = { winner.score, loser.score };
		key(FIRE);
		until("payment", () -> c.screen == 25 && c.subState == 3);
		assertEquals(paid, winner.payment);
		assertEquals(-paid, loser.payment);
		assertEquals(before[0] + paid, winner.score);
		assertEquals(before[1] - paid, loser.score);
		until("next deal", () -> c.screen == 13);
		return list;
	}

	@Test
	public void winningHands() throws Exception {
		startHand(1, true);
		toPlayerTurn();
		Unit me = c.units[0];
		Unit cpu = c.units[1];
		// Riichi on 1m-9m 1p 1p 2p 2p, discarding the drawn C.
		hand(me, 1, 2, 3, 4, 5, 6, 7, 8, 9, 19, 19, 20, 20, 32);
		key(SOFT2);
		assertTrue(c.flags[3]);
		assertEquals(3, c.actionMenuCursor);
		key(FIRE);
		until("riichi stick", () -> c.screen == 17);
		key(FIRE);
		until("riichi", () -> me.riichiIndex >= 0);
		// With the auto discard option the drawn tile goes without a key.
		toPlayerTurn();
		int table = c.discardTotal;
		me.hand[13] = 9;
		until("auto discard", () -> c.discardTotal > table);
		assertEquals(9, ((short[]) field("discardTiles"))[table]);
		// Tsumo on 1p: the action menu offers the win, the yaku are listed and paid.
		toPlayerTurn();
		me.hand[13] = 19;
		key(SOFT2);
		assertEquals(4, c.actionMenuCursor);
		key(FIRE);
		assertEquals(0, c.winningSeat);
		String list = settle(me, cpu);
		// riichi on the first discard, one suit straight, closed tsumo
		assertEquals(2, won[21]);
		assertEquals(2, won[28]);
		assertEquals(1, won[35]);
		assertTrue(list.contains(c.getString(178)));
		// Next hand: the computer, ready on 1m 1m 1m 2p 2p 2p 3b 3b 3b 7p 8p 9m 9m, rons the
		// player's second discard, 9p, with three concealed triplets.
		toPlayerTurn();
		key(FIRE);
		toPlayerTurn();
		hand(cpu, 1, 1, 1, 20, 20, 20, 12, 12, 12, 25, 26, 9, 9);
		me.hand[13] = 27;
		key(FIRE);
		until("ron", () -> c.screen == 23);
		assertEquals(1, c.winningSeat);
		settle(cpu, me);
		assertEquals(2, won[23]);
	}

	/** A seat of a loaded canvas with no melds, one discard made, holding the given 14 slots. */
	Unit seat(int seat, int... tiles) throws Exception {
		if (c == null) {
			loaded(1);
			c.wallCount = 100;
		}
		Unit u = c.units[seat];
		u.reset();
		u.discardsMade = 1;
		u.handSize = tiles.length;
		hand(u, tiles);
		return u;
	}

	@Test
	public void winningHandsAndTheirYaku() throws Exception {
		// 1m-9m 1p 1p 2p 2p 2p, drawn: closed tsumo and the one suit straight
		Unit u = seat(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 19, 19, 20, 20, 20);
		assertEquals(3, u.winningFan(0));
		assertEquals(1, u.scores[35]);
		assertEquals(2, u.scores[28]);
		// Riichi, and the indicator 1p makes the three 2p dora.
		u.riichiIndex = 0;
		c.doraIndicator = 19;
		assertEquals(7, u.winningFan(0));
		assertEquals(1, u.scores[33]);
		assertEquals(3, u.scores[39]);
		c.doraIndicator = -1;
		// One tile off: no winning hand.
		u.hand[13] = 21;
		assertEquals(0, u.winningFan(0));
		// Seven pairs and thirteen orphans (a yakuman, fan 13).
		u = seat(0, 1, 1, 5, 5, 9, 9, 12, 12, 20, 20, 28, 28, 34, 34);
		assertTrue(u.winningFan(0) > 0);
		assertEquals(2, u.scores[29]);
		u = seat(0, 1, 9, 10, 18, 19, 27, 28, 29, 30, 31, 32, 33, 34, 34);
		assertEquals(13, u.winningFan(0));
		assertEquals(13, u.scores[12]);
		// The same shape with a closed kanchan wait and no yaku: 1m 2m 3m 4p 5p 6p 7b 8b 9b 9p 9p
		// and 4m 6m. A ron on 5m wins nothing; the two-sided 4m 5m wins 6m with pinfu.
		u = seat(1, 1, 2, 3, 4, 6, 22, 23, 24, 16, 17, 18, 27, 27);
		assertEquals(0, u.winningFan(5));
		u.hand[4] = 5;
		assertEquals(1, u.winningFan(6));
		assertEquals(1, u.scores[30]);
	}

	@Test
	public void claimOptionsOfADiscard() throws Exception {
		// 3m 3m 3m 4m 5m 7m 8m 1p 2p 3p 9p 9p E
		Unit u = seat(1, 3, 3, 3, 4, 5, 7, 8, 19, 20, 21, 27, 27, 28);
		u.findClaims((short) 3);
		assertEquals(1 | 2 | 4, u.actionMask);
		assertEquals(1, u.tileCount);
		u.findClaims((short) 6);
		assertEquals(1, u.actionMask);
		assertArrayEquals(new short[] { 4, 5, 6 }, java.util.Arrays.copyOf(u.tiles, u.tileCount));
		u.findClaims((short) 27);
		assertEquals(2, u.actionMask);
		u.findClaims((short) 28);
		assertEquals(0, u.actionMask);
		u.findClaims((short) 15);
		assertEquals(0, u.actionMask);
		// Ready on 6p and 9p: 1m 1m 1m 2p 2p 2p 3b 3b 3b 7p 8p 9m 9m. Ron (and chi) on 9p; in
		// riichi only the ron.
		u = seat(1, 1, 1, 1, 20, 20, 20, 12, 12, 12, 25, 26, 9, 9);
		u.findClaims((short) 27);
		assertEquals(8 | 1, u.actionMask);
		u.locked = false;
		u.riichiIndex = 0;
		u.findClaims((short) 24);
		assertEquals(8, u.actionMask);
	}

	@Test
	public void generatedDealsKeepAll136Tiles() throws Exception {
		loaded(7);
		// every target of pointTable (seat 0), and a deal drawn by the weights (-1)
		for (int k = -2; k < Tables.pointTable.length; k += 2) {
			for (int n = 0; n < 5; n++) {
				c.dealerSeat = n % 2;
				call("resetRound", true);
				call("dealRound", k < 0 ? -1 : Tables.pointTable[k]);
				// the other seat holds 13, though it was the one active before the deal
				assertEquals(0, c.units[1 - n % 2].hand[13]);
				int[] count = new int[35];
				short[] wall = (short[]) field("wallTiles");
				for (int i = 0; i < c.wallCount; i++) {
					count[wall[i]]++;
				}
				for (int i = 0; i < 14; i++) {
					count[c.units[0].hand[i]]++;
					count[c.units[1].hand[i]]++;
				}
				// the slot 13 of the seat holding 13 tiles is empty
				assertEquals(1, count[0]);
				for (int t = 1; t < 35; t++) {
					assertEquals(4, count[t]);
				}
			}
		}
	}
}
