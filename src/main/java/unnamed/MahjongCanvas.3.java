package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas extends FullCanvas implements Runnable, Tables {
	public static final int[] COLORS = {16777215, 15769600, 15728640, 16777215};
	public short originX;
	public short originY;
	public int tick;
	public int turnCount;
	public int marksLeft;
	public MessageBox dialog;
	public int layoutX;
	public int layoutY;
	public int layoutHeight;
	public boolean busy;
	public MessageBox activeHandler;
	private MessageBox alert;
	private int alertTimer = 0;
	public static final short[] LABEL_OFFSETS = {104, 118, 104, 0};
	private int frameCount;
	private byte[] buffer = new byte[8];
	private byte stage = 0;
	public int scrollPos = 0;
	public int selection = -1;
	public int offset = 0;
	public boolean isDrawn = false;
	public static final int[][] MENU_LAYOUTS = {{0, 1, 2, 3, 4, 5}, {6, 7, 2, 3, 8}, {6, 2, 3, 9, 10}};
	public static int lineHeight = MahjongCanvas.font.getHeight();
	public int[] choices;
	public int[] seatIndex;
	public int activeSide;
	public int prevSide;
	public boolean closed;
	public int step;
	public int busy2 = 0;
	public boolean[] flags;
	public int cursor2 = 0;
	private int frameTick = 0;
	private int blinkState;
	private int cursorColumn;
	public Image background = null;
	private int dataIndex = 0;
	public static final short[] loadDelays;
	public static final byte[] neighbourTable;
	private int scrollStep;
	public short boundLeft = 0;
	public short boundTop = 0;
	public short boundRight = 0;
	public short activeFlags = 0;
	public short bidAmount = 0;
	public short bgmVolume;
	public int amount2;
	public byte[] counts2;
	public byte[] limits;
	public String title;
	public short complete;
	public int kills;
	private int extraTiles = 0;
	private String currentText;
	private short textCode = 0;
	private short textLength = 0;
	public byte inputState;
	public byte inputDirection;
	public byte chowIndex;
	public int discardTurn;
	public int attacker;
	public int active;
	public int roundCount;
	public Unit[] units = null;
	public int cursorItem = 0;
	public int subState = 0;
	public int screen = 0;
	public int candidates = 0;
	public byte[] candidateIdx = new byte[9];
	public int cursorIndex = 0;
	public int menuCount = 0;
	public int afterPhase = 0;
	public int maxX = 0;
	public int amount = 0;
	public int direction = 0;
	public int delayTicks = 0;
	public static final short[] layoutD;
	public static final short[] layoutE;
	public static final short[] layoutF;
	public int activeSlot;

	private void handleSubmenuKey(int keyCode) {
		final int action = this.mapKeyToAction(keyCode);
		boolean confirm = false;
		// -6 and -7 are the FullCanvas left and right soft keys. They are checked before the
		// mapped action, so both switches can apply to the same key.
		switch (keyCode) {
		case -6:
			confirm = true;
			break;
		case -7:
			if (this.busy2 == 2)
				this.units[this.seatIndex[this.activeSlot]].claimFlags = 0;
			this.cursor2 = -1;
			this.setFocusMode(0);
			break;
		}
		switch (action) {
		case 2:
			/* step back to the previous enabled option */
			if (this.cursor2 >= 0)
				for (int i = 0; i < 6; i++) {
					// Adding 6 before the modulo keeps the result non-negative, since Java's %
					// keeps the sign of the dividend. If no flag is set, six steps bring the
					// cursor back to where it started.
					this.cursor2 = (this.cursor2 + 6 - 1) % 6;
					if (this.flags[this.cursor2])
						break;
				}
			break;
		case 5:
			/* step forward to the next enabled option */
			if (this.cursor2 >= 0)
				for (int i = 0; i < 6; i++) {
					this.cursor2 = (this.cursor2 + 1) % 6;
					if (this.flags[this.cursor2])
						break;
				}
			break;
		case 8:
			confirm = true;
			break;
		}
		if (confirm) {
			// The selection index is reset before any branch runs, so every confirm path starts
			// from the first tile.
			this.units[this.active].selectedIndex = 0;
			switch (this.busy2) {
			case 1:
				switch (this.cursor2) {
				case 2:
					if (this.units[this.active].tileCount == 1) {
						this.units[this.active].removeTile(this.units[this.active].tiles[0]);
						this.setScreen(16);
						this.units[this.active].setState(2);
					} else {
						this.units[this.active].setCursor(0);
						this.setScreen(21);
					}
					break;
				case 3:
					if (this.units[this.active].claimedFrom >= 0) {
						this.choices[0] = 13;
						this.setScreen(17);
					} else {
						this.units[this.active].pendingClaim = true;
						this.frameCount = 0;
						this.setScreen(37);
					}
					break;
				case 4:
					if ((this.units[this.active].state & 2) == 0) {
						int hand = this.units[this.active].countMatches(0);
						// With nothing matching, the menu still closes through setFocusMode(0)
						// below.
						if (hand == 0)
							break;
						if (this.units[this.active].pendingClaim) {
							this.units[this.active].pendingClaim = false;
							this.setScreen(38);
						} else
							this.startTurn();
					}
					break;
				case 5:
					this.candidates = 0;
					// Only positive counts become candidates. Nine slots in candidateIdx match the
					// nine counts, so the array cannot overflow.
					for (int i = 0; i < 9; i++) {
						if (this.counts2[i] > 0)
							this.candidateIdx[this.candidates++] = (byte) i;
					}
					this.afterPhase = 11;
					this.onAction(2);
					this.setScreen(31);
					break;
				}
				break;
			case 2:
				// The cursor-to-bit mapping (0→1, 1→2, 2→4, 4→8) mirrors the bits read in
				// setOptionMask. Change both together. Positions 3 and 5 clear claimFlags.
				switch (this.cursor2) {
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
			this.setFocusMode(0);
		}
	}

	/**
	 * Mode 0 closes the menu, 1 is the action menu and 2 is the claim menu. In nonzero modes the
	 * last enabled option among 0..4 wins over option 5.
	 */
	private void setFocusMode(int mode) {
		this.busy2 = mode;
		if (this.flags[5])
			this.cursor2 = 5;
		else
			this.cursor2 = -1;
		if (this.busy2 != 0) {
			/* focus the last enabled option among the first five */
			for (int i = 4; i >= 0; i--)
				if (this.flags[i]) {
					this.cursor2 = i;
					return;
				}
		} else
			this.closed = true;
	}

	private void setOptionMask(int mask) {
		this.clearSelected();
		if ((mask & 0x8) != 0)
			this.flags[4] = true;
		if ((mask & 0x4) != 0)
			this.flags[2] = true;
		if ((mask & 0x2) != 0)
			this.flags[1] = true;
		if ((mask & 0x1) != 0)
			this.flags[0] = true;
		// Option 5 is off here, so an empty mask leaves cursor2 at -1. Confirming then clears
		// claimFlags through the default branch.
		this.flags[5] = false;
		this.setFocusMode(2);
	}

	private void openActionMenu() {
		this.clearSelected();
		if ((this.units[this.active].state & 2) == 0)
			if (this.units[this.active].countMatches(0) != 0)
				this.flags[4] = true;
		if (this.units[this.active].claimedFrom < 0 && this.units[this.active].pendingClaim == false) {
			if (this.units[this.active].canPong())
				this.flags[3] = true;
			if (this.units[this.active].chowCount() > 0)
				this.flags[2] = true;
		}
		// Option 5 is always enabled in this menu, so cursor2 is never -1 while busy2 is 1.
		this.flags[5] = true;
		this.setFocusMode(1);
	}

	private void loadEntryText() {
		this.currentText = this.getString(66 + this.extraTiles);
		this.textLength = (short) MahjongCanvas
				.measureText(this.currentText);
		// Resetting textCode starts the new text from its beginning.
		this.textCode = 0;
	}

	private void setPendingState(int value) {
		this.kills = value;
		this.setScreen(10);
	}

	/**
	 * Returns true only when the unit can claim. Otherwise it may open the action menu and returns
	 * false.
	 */
	private boolean tryEnterUnit() {
		boolean entered = false;
		if ((this.units[this.active].state & 2) == 0) {
			int val = this.units[this.active].countMatches(0);
			if (val != 0)
				if (this.units[this.active].canClaim) {
					this.attacker = this.active;
					this.units[this.active].setState(4);
					entered = true;
				} else
					this.openActionMenu();
		}
		return entered;
	}

	/**
	 * Returns 1 when the local player's flag for the group is set, otherwise 2 or 0 from the
	 * per-group rules. Groups 0 and 7 share one rule.
	 */
	private int getActionFlags(int group) {
		int mode = 0;
		if (this.active == 0 && this.units[this.active].tileFlags[group] != 0)
			mode = 1;
		else
			switch (group) {
			case 0:
				if (this.discardTurn != this.active || this.units[this.active].pairCount != 0
						|| this.units[this.active].bonusCount != 0)
					mode = 2;
				break;
			case 1:
				if (this.units[this.active].pairCount != 0 || this.units[this.active].bonusCount != 0)
					mode = 2;
				break;
			case 6:
				if (this.units[this.active].claimedFrom >= 0)
					mode = 2;
				else {
					int tile = this.units[this.active].findTile(false);
					if (tile != -1)
						mode = 2;
				}
				break;
			case 7:
				if (this.discardTurn != this.active || this.units[this.active].pairCount != 0
						|| this.units[this.active].bonusCount != 0)
					mode = 2;
				break;
			}
		return mode;
	}

	public final void keyReleased(int keyCode) {
		// The guards follow the same order as keyPressed. A release is ignored whenever the alert
		// is showing, even after its timer reaches 0.
		if (this.alert != null && this.alert.active)
			return;
		if (this.isDrawn)
			return;
		if (this.dialog != null && this.dialog.active)
			return;
		if (busy)
			return;
		if (this.busy2 != 0)
			return;
		int action = this.mapKeyToAction(keyCode);
		switch (this.screen) {
		case 4:
		case 40:
			if (action == 8 || keyCode == -6)
				this.scrollStep = 8;
			break;
		case 44:
			if (this.subState == 9) {
				// Releasing the key stops the stepping started by the press on this screen.
				this.direction = 0;
				return;
			}
			break;
		}

	}

	public final void keyPressed(int keyCode) {
		// The alert swallows only the first key while its timer runs. Once the timer is 0, keys
		// fall through to the handlers below.
		if (this.alert != null && this.alert.active && this.alertTimer > 0) {
			/* dismiss popup alert */
			this.alertTimer = 0;
			return;
		}
		if (this.isDrawn) {
			this.handleKey(keyCode);
			return;
		}
		if (this.dialog != null && this.dialog.active) {
			// A key the dialog does not consume goes on to the normal screen handling.
			if (this.dialog.handleKey(keyCode))
				return;
		}
		if (busy) {
			/* dialog open */
			activeHandler.handleKey(keyCode);
			return;
		}
		if (this.busy2 != 0) {
			/* sub-menu active */
			this.handleSubmenuKey(keyCode);
			return;
		}
		final int action = this.mapKeyToAction(keyCode);
		switch (this.screen) {
		case 2:
			switch (keyCode) {
			case -6:
				// The left soft key commits the edited values and saves them, then falls through
				// to restoreState, the same path the right soft key takes.
				this.boundTop = this.bidAmount;
				this.boundRight = this.activeFlags;
				this.saveOptions();
				//$FALL-THROUGH$
			case -7:
				this.restoreState();
				break;
			}
			switch (action) {
			case 8:
			case 2:
			case 5:
				int flag = 0;
				switch (this.boundLeft) {
				case 0:
					flag = 0x1;
					break;
				}
				if (flag != 0) {
					if ((this.activeFlags & flag) == 0)
						this.activeFlags |= flag;
					else
						this.activeFlags &= ~flag;
				}
				break;
			case 6:
				// With the bound at 1, boundLeft stays 0, so only flag 0x1 can be toggled.
				this.boundLeft++;
				if (this.boundLeft >= 1)
					this.boundLeft = 0;
				break;
			case 1:
				this.boundLeft--;
				if (this.boundLeft < 0)
					this.boundLeft = 0;
				break;
			}
			return;
		case 6: {
			int dir = -1;
			switch (keyCode) {
			case -6:
				this.handleMenuResult(1);
				break;
			}
			switch (action) {
			case 8:
				this.checkLevelEntry();
				break;
			case 2:
				dir = 2;
				break;
			case 1:
				dir = 0;
				break;
			case 5:
				dir = 3;
				break;
			case 6:
				dir = 1;
				break;
			}
			/* each entry has four neighbours; a negative value means none */
			if (dir >= 0) {
				// Each entry has four neighbour slots, indexed as 1→0, 6→1, 2→2, 5→3. Entry 3
				// moving with action 2 reads index 14. The cast keeps a negative byte negative.
				short next = (short) neighbourTable[this.complete * 4 + dir];
				if (next >= 0) {
					this.complete = next;
					this.loadTitleText();
					return;
				}
			}
			break;
		}
		case 4:
		case 40:
			if (action == 8 || keyCode == -6)
				this.scrollStep = 32;
			return;
		case 5:
		case 7:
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
				case 8:
					completed = true;
					break;
				case 2:
				case 5:
					// A new step starts only when no other is in progress. Presses made while
					// inputState is nonzero are dropped.
					if (this.inputState == 0) {
						this.inputState = (byte) 2;
						this.inputDirection = (byte) (action == 2 ? -1 : 1);
						this.chowIndex = 0;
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
			if (this.screen == 44 && this.subState == 9) {
				boolean completed = false;
				switch (action) {
				case 2:
					this.direction = -1;
					this.delayTicks = 0;
					break;
				case 5:
					this.direction = 1;
					this.delayTicks = 0;
					break;
				case 8:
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
			if (this.screen == 9 || this.screen == 31 && this.subState == 0
					|| this.screen == 44 && (this.subState == 8 || this.subState == 6)) {
				boolean moved = false;
				switch (action) {
				case 1:
					if (this.extraTiles > 0) {
						this.extraTiles--;
						// Moving above the window scrolls it up so the selection stays visible.
						if (this.extraTiles < this.cursorIndex)
							this.cursorIndex = this.extraTiles;
						this.loadEntryText();
					}
					break;
				case 6:
					if (this.extraTiles < this.candidates - 1) {
						this.extraTiles++;
						// cursorIndex is the first visible row and menuCount the number of rows.
						// With 4 rows starting at 0, selecting 4 scrolls the window to start at 1.
						if (this.extraTiles > this.cursorIndex + this.menuCount - 1)
							this.cursorIndex = this.extraTiles - this.menuCount
									+ 1;
						this.loadEntryText();
					}
					break;
				case 8:
					moved = true;
					break;
				}
				switch (keyCode) {
				case -6:
					moved = true;
					break;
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
				if (moved) {
					// On screen 31 a candidate whose count has dropped to 0 is not accepted.
					if (this.screen == 31 && this.counts2[this.candidateIdx[this.extraTiles]] > 0) {
						this.subState = 1;
						return;
					}
					if (this.screen == 44) {
						switch (this.subState) {
						case 6:
							this.setMenuState(7);
							break;
						case 8:
							this.maxX = this.limits[this.candidateIdx[this.extraTiles]]
									- this.counts2[this.candidateIdx[this.extraTiles]];
							if (this.maxX <= 0) {
								this.setStringAt(
										7,
										this.getString(76 + this.candidateIdx[this.extraTiles]));
								this.dialog = releaseMessageBox(this.dialog);
								this.showCenteredMessage(this.getString(24), 30);
								this.setMenuState(4);
								break;
							}
							/* keep the total price below the available amount */
							if (this.maxX
									* this.readTileFromData(137
											+ this.candidateIdx[this.extraTiles]) >= this.amount2)
								this.maxX = (this.amount2 - 1)
										/ this.readTileFromData(137
												+ this.candidateIdx[this.extraTiles]);
							// maxX is 0 only when one unit costs at least amount2. Message 103
							// covers the exactly-equal case and 102 covers the larger one.
							if (this.maxX == 0) {
								if (this.readTileFromData(137
										+ this.candidateIdx[this.extraTiles]) == this.amount2)
									this.showCenteredMessage(
											this.getString(103), 30);
								else
									this.showCenteredMessage(
											this.getString(102), 30);
								this.setMenuState(8);
								break;
							}
							this.direction = 0;
							this.amount = 1;
							this.setStringAt(1, Integer.toString(this.maxX));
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
				switch (keyCode) {
				case -7:
					this.openActionMenu();
					break;
				case -6:
					this.setMenu(2);
					this.resetMenu();
					break;
				}
				// While the local player's claimedFrom is set and option bit 0x1 is on, only the
				// soft keys act here.
				if (this.units[0].claimedFrom >= 0
						&& (this.boundRight & 0x1) != 0)
					break;
				switch (action) {
				case 8:
					this.confirmSelection();
					break;
				case 2:
				case 1:
				case 6:
				case 5:
					this.moveCursor(action);
					return;
				}
			}
			break;
		case 21:
			switch (action) {
			case 8:
				this.units[this.active].removeTile(this.units[this.active].tiles[this.units[this.active].selectedIndex]);
				this.setScreen(16);
				this.units[this.active].setState(2);
				break;
			case 2:
				// tileCount must be positive, or the modulo throws ArithmeticException. Stepping
				// left from 0 with 5 tiles gives (0+5-1)%5 = 4.
				this.units[this.active]
						.setCursor((this.units[this.active].selectedIndex
								+ this.units[this.active].tileCount - 1)
								% this.units[this.active].tileCount);
				break;
			case 5:
				this.units[this.active]
						.setCursor((this.units[this.active].selectedIndex + 1)
								% this.units[this.active].tileCount);
				break;
			}
			if (keyCode == -7) {
				this.choices[0] = 13;
				this.setScreen(17);
				return;
			}
			break;
		case 22:
			switch (action) {
			case 8:
				// The discard is popped before the selected tile is inserted, and the tile is read
				// from the hand before it changes.
				this.popDiscard();
				this.units[this.activeSide].insertTile(this.units[this.activeSide].tiles[this.units[this.activeSide].selectedIndex]);
				this.units[this.activeSide].pendingTile = 14;
				this.units[this.activeSide].refresh();
				this.choices[0] = 13;
				this.setScreen(17);
				this.units[this.activeSide].setState(0);
				break;
			case 2:
				this.units[this.activeSide]
						.setSelected((this.units[this.activeSide].selectedIndex
								+ this.units[this.activeSide].tileCount - 1)
								% this.units[this.activeSide].tileCount);
				break;
			case 5:
				this.units[this.activeSide]
						.setSelected((this.units[this.activeSide].selectedIndex + 1)
								% this.units[this.activeSide].tileCount);
				break;
			}
			if (keyCode == -7) {
				this.setScreen(16);
				return;
			}
			break;
		case 24:
			if (action != 8 && keyCode != -6)
				break;
			switch (this.subState) {
			case 2:
				this.blinkState = 1;
				return;
			case 3:
				this.subState++;
				return;
			default:
				// layoutE needs at least five entries. Only subStates 0, 1 and 4 reach it here.
				if (this.subState <= 4)
					this.frameTick = layoutE[this.subState];
				return;
			}
		case 25:
			// layoutF needs at least five entries for subStates 0..4.
			if (this.subState <= 4) {
				this.frameTick = layoutF[this.subState];
				return;
			}
			break;
		case 33:
			switch (this.subState) {
			case 0:
				switch (action) {
				case 8:
					this.cursorItem = this.units[this.active].handTiles[this.choices[0]];
					this.closed = true;
					this.subState++;
					break;
				case 1:
				case 2:
				case 5:
				case 6:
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
				case 8:
					this.closed = true;
					// Picking the same tile just closes the screen. A different tile is applied
					// only if containsTile accepts it.
					if (this.cursorItem != this.units[this.active].handTiles[this.choices[0]]) {
						if (!this.containsTile(this.cursorItem)) {
							this.closed = false;
							this.showCenteredMessage(this.getString(172), 45);
						} else {
							this.containsTile(this.units[this.active].handTiles[this.choices[0]]);
							short value = this.mapItem(this.cursorItem);
							this.units[this.active].handTiles[this.choices[0]] = value;
						}
					}
					if (this.closed)
						this.setScreen(17);
					break;
				case 1:
				case 6:
					/* skip to the next available tile, wrapping between 1 and 34 */
					if (action == 6) {
						do {
							this.cursorItem = (this.cursorItem + 1);
							if (this.cursorItem >= 35)
								this.cursorItem = 1;
						} while (!this.containsTile(this.cursorItem)
								&& this.cursorItem != this.units[this.active].handTiles[this.choices[0]]);
					} else {
						do {
							this.cursorItem = (this.cursorItem - 1);
							if (this.cursorItem < 1)
								this.cursorItem = 34;
						} while (!this.containsTile(this.cursorItem)
								&& this.cursorItem != this.units[this.active].handTiles[this.choices[0]]);
					}
					break;
				}
				break;
			}
			// Clamps cursorItem back to the top of the 1..34 range.
			if (this.cursorItem >= 35) {
				this.cursorItem = 34;
				return;
			}
			break;
		case 34:
			if (this.subState == 1) {
				switch (action) {
				case 8:
					this.subState = 2;
					break;
				case 1:
				case 6:
					if (action == 6) {
						// The column cycles through 0, 1, 2 in both directions.
						this.cursorColumn = (this.cursorColumn + 1);
						if (this.cursorColumn >= 3)
							this.cursorColumn = 0;
					} else {
						this.cursorColumn = (this.cursorColumn - 1);
						if (this.cursorColumn < 0)
							this.cursorColumn = 2;
					}
					break;
				}
				return;
			}
			break;
		case 45:
			if (this.subState == 1) {
				switch (action) {
				case 8:
					/* toggle the mark on the selected tile while marks are left */
					if (this.marksLeft > 0 && this.units[this.active].decisions[this.choices[0]] != 2) {
						this.units[this.active].decisions[this.choices[0]] = 2;
						this.marksLeft--;
					} else if (this.units[this.active].decisions[this.choices[0]] == 2) {
						this.units[this.active].decisions[this.choices[0]] = 0;
						this.marksLeft++;
					}
					break;
				case 1:
				case 2:
				case 5:
				case 6:
					this.moveCursor(action);
					break;
				}
				if (keyCode == -6) {
					this.subState = 2;
					return;
				}
			}
			break;
		case 48:
			if (action != 8 && keyCode != -6 && keyCode != -7)
				break;
			this.setScreen(17);
			return;
		case 100:
			// Indices past the end of loadDelays are ignored rather than read.
			if (this.dataIndex < loadDelays.length) {
				this.frameTick = loadDelays[this.dataIndex];
				return;
			}
			break;
		default:
			break;
		}
	}

	private void handleMenuResult(int result) {
		switch (result) {
		case 0:
			if (this.screen == 1) {
				this.setMenu(0);
				if ((this.bgmVolume & 2) == 0)
					this.setItemFlag(1, 0);
				// The menu fills the height below the background. A 40-pixel background gives a
				// top of 40 and a height of 88.
				this.layoutMenu(64, 0 + this.background.getHeight(),
						128 - (0 + this.background.getHeight()));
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
}
