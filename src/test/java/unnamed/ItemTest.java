package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * Items in a hand, played from MyMIDlet, and the rules it rests on. As in HandTest, the game
 * thread is stopped and the canvas's own updateState runs tick by tick, so each run follows its
 * seed.
 */
public class ItemTest extends MicroEmuTestSupport {

	/** Passes as passing does, and discards the drawn tile on the player's turns; always true. */
	boolean playing() {
		if (c.actionMenuMode == 0 && c.screen == 17 && c.subState == 0 && alert().isEmpty()) {
			c.keyPressed(FIRE);
		}
		return passing();
	}

	/** F2, the action menu's last option (items), then the row holding item. */
	void useItem(int item) throws Exception {
		key(SOFT2);
		while (c.actionMenuCursor != 5) {
			key(RIGHT);
		}
		key(FIRE);
		assertEquals(31, c.screen);
		while (c.listItems[(Integer) field("listSelection")] != item) {
			key(DOWN);
		}
		assertEquals(c.getString(66 + item), field("currentText"));
		key(FIRE);
	}

	/** The wall's tiles with the seat's hand, counted per tile. */
	int[] tiles(int seat) throws Exception {
		int[] n = new int[35];
		short[] wall = (short[]) field("wallTiles");
		for (int i = 0; i < c.wallCount; i++) {
			n[wall[i]]++;
		}
		for (short t : c.units[seat].hand) {
			n[t]++;
		}
		n[0] = 0;
		return n;
	}

	/** Gives the seat 1m-9m E E E and the wait 1p (ready on 1p), and t in slot 13, from the wall. */
	void ready(Unit u, int t) throws Exception {
		for (short s : u.hand) {
			if (s > 0) {
				c.addTile(s);
			}
		}
		int[] h = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 28, 28, 28, 19, t };
		for (int i = 0; i < 14; i++) {
			u.hand[i] = (Short) call("takeTile", h[i]);
			assertTrue(u.hand[i] > 0);
		}
		u.handSize = 14;
		assertTrue((Boolean) call("containsTile", 19));
	}

	@Test
	public void itemsOfBothSeats() throws Exception {
		startHand(12, false);
		toPlayerTurn();
		Unit me = c.units[0];
		Unit cpu = c.units[1];
		// The dealer's first turn: item 0 marks up to its value of tiles (screen 45), and the
		// left soft key draws them again, the old ones going back to the wall.
		int[] before = tiles(0);
		int wall = c.wallCount;
		useItem(0);
		until("use message", () -> alert().contains(c.getString(76)));
		assertTrue(alert().startsWith(c.getString(3)));
		until("marking", () -> c.screen == 45 && c.subState == 1);
		assertEquals(0, c.itemCounts[0]);
		assertEquals(data(115), c.marksLeft);
		// Fire marks the drawn tile and slot 12; slot 11 is refused at the value, 2.
		key(FIRE);
		key(LEFT);
		key(FIRE);
		key(LEFT);
		key(FIRE);
		assertEquals(2, Arrays.stream(me.handStates).filter(s -> s == 2).count());
		key(SOFT1);
		until("redrawn", () -> c.screen == 17);
		assertEquals(wall, c.wallCount);
		assertArrayEquals(before, tiles(0));
		// Item 1, also before the first discard, cuts what the player pays.
		useItem(1);
		until("its message", () -> alert().contains(c.getString(77)));
		until("used", () -> c.screen == 17 && alert().isEmpty());
		assertEquals(0x40, me.effectFlags & 0x40);
		// The computer's turn (screen 39): given an item 3, it uses it with this seed (screen 32).
		cpu.itemCounts[3] = 1;
		key(FIRE);
		until("computer's item", () -> c.screen == 32);
		assertEquals(3, c.chosen);
		until("its message", () -> alert().contains(c.getString(79)));
		assertTrue(alert().startsWith(c.getString(26)));
		until("used", () -> cpu.effectCount == 1);
		assertEquals(0, cpu.itemCounts[3]);
		assertEquals(1, me.effectFlags & 1);
		// The computer, ready on 6p and 9p, rons the player's 9p; the player pays less by item
		// 1's value at its level.
		toPlayerTurn();
		hand(cpu, 1, 1, 1, 20, 20, 20, 12, 12, 12, 25, 26, 9, 9);
		me.hand[c.choices[0]] = 27;
		key(FIRE);
		until("ron", () -> c.screen == 23);
		assertEquals(1, c.winningSeat);
		until("yaku list", () -> c.screen == 24 && c.subState == 3);
		int fan = c.fanTotal;
		int base = data(fan >= data(9) ? 168 : 160 + fan);
		key(FIRE);
		until("payment", () -> c.screen == 25 && c.subState == 3);
		int cut = data(((int[]) field("itemValueEntries"))[1] + c.itemLevels[1]);
		assertEquals(base - base * cut / 100, cpu.payment);
		assertEquals(-cpu.payment, me.payment);
	}

	int[] flags() throws Exception {
		int[] f = new int[9];
		for (int i = 0; i < 9; i++) {
			f[i] = (Integer) call("itemRefusal", i);
		}
		return f;
	}

	@Test
	public void refusalsOfThePlayerAndTheComputersChoice() throws Exception {
		startHand(12, false);
		toPlayerTurn();
		Unit me = c.units[0];
		Unit cpu = c.units[1];
		// The dealer's first turn, one discard from ready: only item 6 is refused (message 115).
		ready(me, 32);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 2, 0, 0 }, flags());
		// An item of the player's own in force: 1 (message 139).
		me.effects[5] = 1;
		assertEquals(1, flags()[5]);
		me.effects[5] = 0;
		// After the first discard, or with a meld, items 0, 1 and 7 are refused; not being the
		// dealer refuses 0 and 7.
		me.discardsMade = 1;
		assertArrayEquals(new int[] { 2, 2, 0, 0, 0, 0, 2, 2, 0 }, flags());
		me.discardsMade = 0;
		me.meldCount = 1;
		assertEquals(2, flags()[0] & flags()[1] & flags()[7]);
		me.meldCount = 0;
		c.dealerSeat = 1;
		assertArrayEquals(new int[] { 2, 0, 2 }, new int[] { flags()[0], flags()[1], flags()[7] });
		c.dealerSeat = 0;
		// Item 6 needs a hand that no discard leaves ready, and no riichi.
		short[] scattered = { 1, 4, 7, 11, 14, 17, 21, 24, 27, 28, 29, 30, 31, 32 };
		System.arraycopy(scattered, 0, me.hand, 0, 14);
		assertEquals(0, flags()[6]);
		me.riichiIndex = 0;
		assertEquals(2, flags()[6]);
		// The computer chooses within its stock: with the player in riichi it wants item 5.
		Arrays.fill(cpu.itemCounts, (byte) 0);
		assertEquals(-1, cpu.pickItem(true));
		cpu.itemCounts[5] = 1;
		assertEquals(-1, cpu.pickItem(false));
		assertEquals(5, cpu.pickItem(true));
		assertEquals(0, cpu.itemCounts[5]);
		cpu.itemCounts[5] = 1;
		cpu.effects[5] = 1;
		assertEquals(-1, cpu.pickItem(true));
		// Opponent 0 uses one item a hand.
		cpu.effectCount = 1;
		assertFalse(cpu.canAct());
		// Its stock: one of each item from 3 up to its stage; 0, 1 and 2 are the player's alone.
		c.opponentIndex = 4;
		cpu.reset();
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 1, 1, 1, 0, 0 }, cpu.itemCounts);
	}

	@Test
	public void timedEffectsOfThePlayerExpireAndValuesFollowTheLevels() throws Exception {
		startHand(12, false);
		toPlayerTurn();
		Unit me = c.units[0];
		Unit cpu = c.units[1];
		// The player's item 3 blocks the computer's claims (bit 1) for data 124 of the player's
		// turns; the computer's item 5, used on its turn as screen 32 does, blocks the player's
		// wins (bit 2) past its top level, data 132, of turns, until the player's item 4.
		call("applyEffect", 0, 3);
		assertEquals(1, cpu.effectFlags);
		key(FIRE);
		until("computer's turn", () -> passing() && c.screen == 39);
		call("applyEffect", 1, 5);
		assertEquals(2, me.effectFlags);
		until("player's item expires", () -> playing() && alert().contains(c.getString(79)));
		assertEquals(data(124), me.discardsMade);
		assertEquals(0, cpu.effectFlags & 1);
		assertEquals(2, me.effectFlags);
		until("turns past item 5's value", () -> playing() && cpu.discardsMade > data(132));
		toPlayerTurn();
		assertEquals(2, me.effectFlags);
		call("applyEffect", 0, 4);
		assertEquals(0, me.effectFlags);
		assertEquals(0, me.effects[3] + cpu.effects[5]);
		// What the bits mean in Unit: ready on 6p and 9p, a 9p discard offers ron and chi; bit 1
		// leaves the ron only, bit 2 the chi only.
		cpu.reset();
		hand(cpu, 1, 1, 1, 20, 20, 20, 12, 12, 12, 25, 26, 9, 9);
		cpu.updateHandState();
		int[] masks = new int[3];
		for (int bits = 0; bits < 3; bits++) {
			cpu.effectFlags = bits;
			cpu.locked = false;
			cpu.findClaims((short) 27);
			masks[bits] = cpu.actionMask;
		}
		assertArrayEquals(new int[] { 8 | 1, 8, 1 }, masks);
		// The values: the player's follow its levels, the computer's are the top levels.
		int[] base = (int[]) field("itemValueEntries");
		for (int v = 0; v < 9; v++) {
			c.itemLevels[v] = (byte) (data(106 + v) > 1 ? 1 : 0);
			call("applyEffect", 0, v);
			call("applyEffect", 1, v);
			assertEquals(data(base[v] + c.itemLevels[v]), me.effectTimers[v]);
			assertEquals(data(base[v] + data(106 + v) - 1), cpu.effectTimers[v]);
		}
	}

	@Test
	public void effect5ExpiringCountsEffect3DownOnceThatTurn() throws Exception {
		startHand(12, false);
		toPlayerTurn();
		// Item 3 at level 1 lasts data 125 turns, item 5 at level 0 data 130, one turn fewer.
		c.itemLevels[3] = 1;
		call("applyEffect", 0, 3);
		call("applyEffect", 0, 5);
		until("item 5 expires", () -> playing() && alert().contains(c.getString(81)));
		int turn = c.units[0].discardsMade;
		until("item 3 expires", () -> playing() && alert().contains(c.getString(79)));
		assertEquals(data(125) - data(130), c.units[0].discardsMade - turn);
	}

	/** Plays on to the player's next draw, declining a win it offers. */
	void toPlayerDraw() throws Exception {
		until("player's draw", () -> (c.actionMenuMode == 1 || passing()) && c.active == 0 && c.units[0].handSize == 14
				&& (c.screen == 17 || c.screen == 46));
	}

	@Test
	public void wantedTileDrawsOfItems8And4And2() throws Exception {
		startHand(13, false);
		toPlayerTurn();
		Unit me = c.units[0];
		// Ready on 1p; item 8 makes the next draw the wait, and ends. Each win offered is
		// declined and the drawn tile discarded.
		ready(me, 32);
		call("applyEffect", 0, 8);
		key(FIRE);
		toPlayerDraw();
		assertEquals(19, me.hand[13]);
		assertEquals(0, me.effectFlags | me.effects[8]);
		// Item 4 does so on turn 29, the last draw.
		key(SOFT2);
		call("applyEffect", 0, 4);
		me.discardsMade = 28;
		key(FIRE);
		toPlayerDraw();
		assertEquals(29, me.discardsMade);
		assertEquals(19, me.hand[13]);
		assertEquals(0, me.effectFlags | me.effects[4]);
		// Item 2: after turn 30 the player draws up to its value of times for a win (screen 46),
		// each miss going back to the wall, before the hand ends drawn.
		key(SOFT2);
		call("applyEffect", 0, 2);
		key(FIRE);
		until("screen 46", () -> passing() && c.screen == 46);
		assertEquals(0x20, me.effectFlags);
		until("draws", () -> c.screen == 46 && c.subState == 1 && c.drawsLeft > 0);
		assertEquals(data(121 + c.itemLevels[2]), c.drawsLeft);
		int[] before = tiles(0);
		until("ends", () -> c.screen == 23 || c.screen == 99);
		assertArrayEquals(before, tiles(0));
		// Here one miss, then the wait: a tsumo.
		assertEquals(data(121 + c.itemLevels[2]) - 1, c.drawsLeft);
		assertEquals(23, c.screen);
		assertEquals(19, me.hand[13]);
	}

	@Test
	public void swapsAndNewHandsKeepTheWallsTiles() throws Exception {
		startHand(12, false);
		toPlayerTurn();
		Unit me = c.units[0];
		Unit cpu = c.units[1];
		// Item 7: three generated hands (screen 34); the second is chosen.
		int[] before = tiles(0);
		call("applyEffect", 0, 7);
		until("three hands", () -> c.screen == 34 && c.subState == 1);
		byte[] offered = ((byte[][]) field("candidateHands"))[1].clone();
		key(DOWN);
		key(FIRE);
		until("chosen", () -> c.screen == 17);
		assertArrayEquals(before, tiles(0));
		short[] held = me.hand.clone();
		Arrays.sort(held);
		Arrays.sort(offered);
		for (int i = 0; i < 14; i++) {
			assertEquals(offered[i], held[i]);
		}
		// Item 6: slot 12's tile for the next tile the wall holds (screen 33).
		call("applyEffect", 0, 6);
		key(LEFT);
		key(FIRE);
		short old = me.hand[12];
		key(DOWN);
		int chosen = c.chosenWallTile;
		assertTrue(chosen != old && (Boolean) call("containsTile", chosen));
		key(FIRE);
		assertEquals(17, c.screen);
		assertEquals(chosen, me.hand[12]);
		assertArrayEquals(before, tiles(0));
		// The computer's 7 (screen 36: a new hand) and 6 (screen 35: a slot's tile for the first
		// wall tile that completes the hand without it), each on its turn.
		key(FIRE);
		for (int item = 7; item >= 6; item--) {
			until("computer's turn", () -> playing() && c.screen == 39);
			if (item == 6) {
				ready(cpu, 32);
			}
			before = tiles(1);
			short[] hand = cpu.hand.clone();
			call("applyEffect", 1, item);
			assertEquals(29 + item, c.screen);
			until("its discard", () -> c.screen == 18);
			assertFalse(Arrays.equals(hand, cpu.hand));
			assertArrayEquals(before, tiles(1));
			assertEquals(item == 6, cpu.winningFan(0) != 0);
		}
	}
}
