package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas extends FullCanvas implements Runnable, Tables {

	public static final int[] menuColors = {0xffffff, 0xf0a000, 0xf00000, 0xffffff};
	public byte[] textBytes;
	public short textCount;
	public short tableCount;
	public short[] indexTable;
	public short[] valueTable;
	public String[] textParams;
	public static final String[] recordNames = {"save", "extra"};
	public int count;
	public int boxWidth2;
	public int boxX2;
	public int boxY2;
	public int boxValue;
	public RichTextView dialog;
	public int viewX;
	public int viewY;
	public int viewIndex;
	public boolean busy;
	public RichTextView activeHandler;
	private RichTextView alert;
	private int alertTimer = 0;
	public static final short[] layoutOffsets = {104, 118, 104, 0};
	private int frameCount;
	private boolean hasResult;
	public int[] amounts = new int[8];
	private byte[] buffer2 = new byte[8];
	private byte keyState = 0;
	public int tick = 0;
	public int selection = -1;
	public int counter = 0;
	public boolean isDrawn = false;
	public static final int[][] meldPatterns = {
		{0, 1, 2, 3, 4, 5},
		{6, 7, 2, 3, 8},
		{6, 2, 3, 9, 10}
	};
	public static Font font = Font.getFont(0, 1, 8);
	public static int fontHeight = font.getHeight();
	public static int fontCHeight = MahjongCanvas.fontC.getHeight();
	public int delayCount = 0;
	public int[] choices;
	public int[] choiceValues;
	public int activeSide;
	public int frameCount3;
	public boolean closed;
	public boolean panelShown = false;
	public int scrollOffset = 0;
	public int scrollTarget = 0;
	public int chosen;
	public int loadRequest = 0;
	public int busy2 = 0;
	private boolean escapeArmed = false;
	private int frameTick = 0;
	private int idleFrames2 = 0;
	private int cursor2;
	private int itemIndex;
	private boolean pressed = false;
	private short minX;
	private short minY;
	private int lastShown;
	private int cursorColumn;
	public Image[] tileImages = null;
	public Image frameImage = null;
	public Image arrowImage = null;
	public Image backgroundImage = null;
	private int dataIndex = 0;
	public static final short[] loadDelays;
	public static final short[] tileOffsets;
	private int cursorSpeed;
	private int scrollStep;
	private int alpha = 128;
	public Random random;
	public short boundRight = 0;
	public short bgmVolume;
	public int amount2;
	public byte chapterIndex;
	public byte[] counts2;
	public byte[] limits;
	public byte[] bonus;
	public String message;
	public short coins;
	private byte claimTile;
	private byte claimPlayer;
	public short complete;
	public int mode;
	public int kills;
	private int extraTiles = 0;
	public short protoStartX;
	public String[] names;
	public byte cursorSlot;
	public int discardTurn;
	public int attacker;
	public int damage;
	public int active;
	public int drawCount;
	public int discardCount;
	public int roundCount;
	public int choice;
	public int battles;
	private short[] discardTiles;
	private short[][] discardRows;
	public Unit[] units = null;
	public int subState = 0;
	public int lastDiscard = -1;
	public int v_screen = 0;
	public int lastAction;
	public boolean exitRequested;
	public int candidates = 0;
	public byte[] candidateIdx = new byte[9];
	public int afterPhase = 0;
	public int maxX = 0;
	public int amount = 0;
	public int direction = 0;
	public int delayTicks = 0;
	public static final int[] upgradeCostBase;
	public static final int[] effectBase;
	public static final short[] layoutA;
	public static final short[] layoutB;
	public static final short[] layoutC;
	public static final short[] layoutD;
	public static final short[] idleFrames;
	public static final short[] layoutF;

	// Advances the state machine of the current screen by one tick.
	private void updateState() {
		// A pending request of 4 loads images once for the current screen and is cleared first, so
		// it does not repeat.
		if (loadRequest == 4) {
			loadRequest = 0;
			switch (v_screen) {
			case 1:
			case 6:
				this.backgroundImage = loadImage("/m");
				break;
			case 17:
				this.loadImages();
				break;
			default:
				break;
			}
		}

		// Nothing advances while a finished handler or dialog is still shown, or while an alert
		// counts down. The alert closes when its timer reaches zero.
		if (this.busy && this.activeHandler.isFinished()) {
			return;
		}
		if (isDrawn) {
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
			closeDialog();
			return;
		}

		// Any non-zero busy2 halts all screen logic for this tick.
		if (this.busy2 != 0) return;

		switch (v_screen) {
		case 0: {
			loadResources();
			this.setScreen(100);
			break;
		}

		case 1: {
			this.isDrawn = true;
			++this.frameTick;
			return;
		}

		case 3: {
			this.message = getString(3);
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
				this.cursorSpeed += this.scrollStep;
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
			// frameTick is not advanced while subState is 1, so that phase ends only when
			// frameTick or subState is changed outside this method.
			if (this.frameTick > layoutB[this.subState]) {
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
				if (this.v_screen == 5) {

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

				// A failed save leaves the menu open. After a successful save, the three slot
				// names are reloaded so the list shows the new save.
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
				if (this.lastAction == 30) {
					this.restoreState();
					return;
				}
				// escapeArmed chooses screen 1 over 6 and is cleared, so it affects only one save.
				this.setScreen(escapeArmed ? 1 : 6);
				escapeArmed = false;
				return;
			}
			break;
		}

		case 6: {
			++this.frameTick;
			if (this.protoStartX > 0) {
				--this.protoStartX;
				return;
			}
			break;
		}

		case 9: {
			if (this.subState != 1) {
				++this.frameTick;
			}
			if (this.frameTick > layoutA[this.subState]) {
				this.frameTick = 0;
				++this.subState;
				if (this.subState == 1) {
					this.candidates = 0;
					// candidateIdx holds nine entries, one per possible slot, so this scan cannot
					// overflow it.
					for (int i = 0; i < 9; ++i) {
						if (this.limits[i] > 0) {
							this.candidateIdx[this.candidates++] = (byte) i;
						}
					}
					this.afterPhase = 11;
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
			this.setScreen((this.claimTile == this.kills) ? 27 : 11);
			return;
		}

		case 11: {
			++this.frameTick;
			if (this.frameTick > layoutC[this.subState]) {
				this.frameTick = 0;
				if (this.subState == 1) {
					byte ct = -1;
					if (this.mode == 0 && this.claimPlayer == this.kills) {
						ct = this.claimTile;
					}
					// dealRound is repeated until it reports success. ct stays -1 unless mode 0
					// and claimPlayer equals kills.
					while (!this.dealRound(ct)) {}
				}
				if (this.subState == 2) {
					this.frameTick = 0;
					// Dealing alternates seats: below pose 12 a seat takes four tiles (0, 4, 8,
					// 12), then one more. A seat already at 13 gets a fourteenth only if it is
					// discardTurn. So the dealer ends at 14 and the other seat at 13, and the
					// phase ends when the active seat reaches 14.
					if (this.units[this.active].pose >= 14) {
						++this.subState;
					} else if (this.units[this.active].pose >= 12) {
						if (this.active == this.discardTurn || this.units[this.active].pose < 13) {
							this.units[this.active].setTile(2, this.units[this.active].pose, 1);
							++this.units[this.active].pose;
						}
						this.active = this.nextSeat(this.active);
					} else {
						this.units[this.active].setTile(2, this.units[this.active].pose, 4);
						this.units[this.active].pose += 4;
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
					if (this.units[i].target < 0) {
						this.units[i].setTile(2, 0, this.units[i].pose);
					}
					this.units[i].sortHand();
				}
				break;
			}

			case 2: {
				for (int i = 0; i < 2; ++i) {
					if (this.units[i].target < 0) {
						this.units[i].setTile(0, 0, this.units[i].pose);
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
				this.lastDiscard = this.mapItem(-1);
				++this.subState;
				break;
			}

			case 1: {
				this.alpha -= 8;
				// The fade stops at a floor taken from the tile width, divided by 9 first. For a
				// width of 90 it is 128 - 10 * 2 = 108, so alpha falls by 8 per tick from its
				// start down to 108.
				if (this.alpha <= 128 - this.tileImages[1].getWidth() / 9 * 2) {
					this.alpha = 128 - this.tileImages[1].getWidth() / 9 * 2;
					// Order matters: entering a unit wins over a claim, and a claim wins over the
					// default discard choice on screen 17.
					if (this.tryEnterUnit()) {
						this.setScreen(23);
						break;
					}
					if (this.units[this.discardTurn].canClaim) {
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
				this.hasResult = this.units[this.active].isReady();
				this.closed = true;
				++this.battles;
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
				// of drawing.
				if (this.units[this.active].turnCount >= 30) {
					this.showHelp();
					this.setScreen(99);
					break;
				}
				this.units[this.active].pendingTile = -1;
				short tile = -1;
				if (this.units[this.active].candidateCount > 0) {
					// Bit 4 forces a draw from the candidate list at any time. Bit 8 does so only
					// on turn 29, the last draw before the limit of 30 below. The search starts at
					// a random candidate and wraps modulo candidateCount, taking the first tile
					// takeTile does not refuse with -1.
					boolean flag = (this.units[this.active].flags & 4) != 0;
					boolean flag3 = (this.units[this.active].flags & 8) != 0 && this.units[this.active].turnCount == 29;

					if (flag || flag3) {
						int randomIndex = this.randomInt(this.units[this.active].candidateCount);

						for (int offset = 0; offset < this.units[this.active].candidateCount && tile == -1; offset++) {
							tile = this.takeTile(this.units[this.active].discardList[(offset + randomIndex) % this.units[this.active].candidateCount]);
						}

						if (tile != -1) {
							if (flag) {
								// The bits are cleared only when a forced draw succeeded: -5 is ~4
								// and -9 is ~8. The matching effectFlags entry is reset with its
								// bit.
								this.units[this.active].flags &= -5;
								this.units[this.active].effectFlags[8] = 0;
							}
							if (flag3) {
								this.units[this.active].flags &= -9;
								this.units[this.active].effectFlags[4] = 0;
							}
						}
					}
				}

				if (tile == -1) tile = this.mapItem(-1);
				++this.delayCount;

				// -1 from both draws means no tile is left, which also ends the round on screen
				// 99.
				if (tile == -1) {
					this.showHelp();
					this.setScreen(99);
					break;
				}
				this.units[this.active].hand[13] = tile;
				this.units[this.active].pose = 14;
				this.units[this.active].setTile(2, 13, 1);
				break;
			}

			case 2: {
				this.units[this.active].setTile(0, 13, 1);
				break;
			}

			case 3: {
				int scr = this.units[this.active].canClaim ? 39 : 17;
				if (this.tryEnterUnit()) {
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
			if (units[0].target >= 0 && (boundRight & 1) != 0) {
				frameTick++;
				if (frameTick >= 15) {
					setScreen(14);
					units[active].pendingTile = 13;
					return;
				}
			}
			break;
		}

		case 18: {
			this.units[this.active].tidy();
			if (this.units[this.active].dealt) {
				this.frameCount = 1;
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
				this.units[this.activeSide].hand[13] = this.discardTiles[this.choice - 1];
				break;
			}

			case 2: {
				this.frameCount3 = this.units[this.activeSide].pickAction();
				// Results 0 and 3 take the discarded tile into the hand, giving 14 or 13 tiles.
				// Every result except 1 rearranges the hand.
				if (this.frameCount3 == 0 || this.frameCount3 == 3) {
					this.popDiscard();
					this.units[this.activeSide].pose = ((this.frameCount3 == 0) ? 14 : 13);
				}
				if (this.frameCount3 != 1) {
					this.units[this.activeSide].arrange();
				}
				break;
			}

			case 3: {
				switch (this.frameCount3) {
				case 0:
					this.active = this.activeSide;
					if (this.units[this.active].canClaim) {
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
			// There is no return here, so the frame update below still runs on the tick that
			// switches screens; the same holds on screens 24, 25 and 44.
			if (this.subState > 3) {
				this.units[this.attacker].pose = 14;
				this.setScreen(24);
			}
			++this.frameTick;
			if (this.frameTick > layoutD[this.subState]) {
				this.frameTick = 0;
				++this.subState;
				switch (this.subState) {
				case 1: {
					if (this.attacker != this.active) {
						this.units[this.attacker].setPhase(1);
						break;
					}
					this.units[this.attacker].pose = 14;
					// When the attacker is the active seat, frameTick is preset to the limit, so
					// the next tick passes it and this phase lasts a single tick.
					this.frameTick = layoutD[this.subState];
					break;
				}

				case 2: {
					if (this.attacker != this.active) {
						this.popDiscard();
					}
					this.units[this.attacker].setPhase(1);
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
				if (this.mode == 0 && this.claimPlayer == this.kills && this.units[1].points == 0) {
					this.updateRound();
				} else {
					this.setScreen(25);
				}
			}
			if (this.subState != 3) {
				++this.frameTick;
			}
			// In subState 3 the timer is frozen. In subState 2 the phase advances every tick
			// unless cursor2 is 1.
			if (this.frameTick <= idleFrames[this.subState] && (this.subState != 2 || this.cursor2 == 1)) {
				break;
			}
			boolean b = true;
			this.frameTick = 0;
			++this.subState;
			switch (this.subState) {
			case 1: {
				this.units[this.attacker].resetHand();
				this.dialog = this.createMessageBox(this.dialog, 0, 1, 0, 0, 128, 128);
				this.dialog.updateFlags(0, 9);
				this.dialog.updateStyle(0, 8);
				this.dialog.setLineSpacing(1);
				this.cursor2 = idleFrames[2];
				this.itemIndex = 0;
				this.pressed = false;
				this.damage = 0;
				break;
			}

			case 2: {
				this.dialog.setActive(true);
				// Each pass appends at most one non-zero score line and steps subState back, so
				// the next tick resumes at itemIndex. Once all 42 entries are scanned, the summary
				// line is appended instead.
				while (this.itemIndex < 42 && b) {
					if (this.units[this.attacker].scores[this.itemIndex] != 0) {
						// A score below pointRanges[1] sets pressed. From then on per-line values
						// are dropped, and the rest of the range is skipped by jumping itemIndex
						// to 42.
						if (this.itemIndex < Tables.pointRanges[1]) {
							this.pressed = true;
						}
						String s = getString(187 + this.itemIndex);
						if (!this.pressed) {
							s = s + '\t';
							s += Integer.toString(this.units[this.attacker].scores[this.itemIndex]);
							s += getString(133);
						}
						--this.subState;
						this.dialog.appendKeepScroll(s);
						this.damage += this.units[this.attacker].scores[this.itemIndex];
						b = false;
					}
					++this.itemIndex;
					if (this.pressed && this.itemIndex >= Tables.pointRanges[1]) {
						this.itemIndex = 42;
					}
				}
				if (this.itemIndex == 42 && b) {
					String s = null;
					if (this.pressed) {
						s = getString(186);
					}
					else if (this.damage >= this.readTileFromData(9)) {
						s = getString(147);
					}
					else {
						s = getString(178) + '\t' + Integer.toString(this.damage) + getString(133);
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
			++this.idleFrames2;
			if (this.subState > 4) {
				this.updateRound();
			}
			++this.frameTick;
			if (this.frameTick > layoutF[this.subState]) {
				this.frameTick = 0;
				++this.subState;
				switch (this.subState) {
				case 2: {
					// The payment comes from one of three data entries. Entry 160 + damage is used
					// only when damage is below the cap read from entry 9.
					if (this.pressed) {
						this.units[this.attacker].payment = this.readTileFromData(169);
					} else if (this.damage >= this.readTileFromData(9)) {
						this.units[this.attacker].payment = this.readTileFromData(168);
					} else {
						this.units[this.attacker].payment = this.readTileFromData(160 + this.damage);
					}
					if (this.attacker != 0 && (this.units[0].flags & 64) != 0) {
						// The reduction is a percentage with integer division. A payment of 1000
						// with val2 25 becomes 1000 - 250 = 750.
						short val2 = this.readTileFromData(effectBase[1] + this.bonus[1]);
						this.units[this.attacker].payment -= this.units[this.attacker].payment * val2 / 100;
					}
					// The payment is capped at the loser's points, and the loser pays its exact
					// negative, so one hand never drives points below zero.
					if (this.units[this.attacker].payment > this.units[1 - this.attacker].points) {
						this.units[this.attacker].payment = this.units[1 - this.attacker].points;
					}
					this.units[1 - this.attacker].payment = -this.units[this.attacker].payment;
					break;
				}

				case 3: {
					int index = this.attacker;
					// The loop starts from otherSeat(attacker) and applies each seat's stored
					// payment to its points.
					for (int j = 0; j < 2; ++j) {
						index = this.otherSeat(index);
						this.units[index].points += this.units[index].payment;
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
				this.markClaimed();
				break;
			}

			case 2: {
				if (this.limits[this.kills + 2] == 0) {
					this.counts2[this.kills + 2] = 0;
					this.limits[this.kills + 2] = (byte) this.readTileFromData(12);
				}
				// The gain is clamped to the slot's limit. The limit is first set from entry 12
				// when it is still zero.
				if (this.counts2[this.kills + 2] != 127 && this.counts2[this.kills + 2] < this.limits[this.kills + 2]) {
					short lvlup = this.readTileFromData(12);
					this.counts2[this.kills + 2] += lvlup;
					if (this.counts2[this.kills + 2] > this.limits[this.kills + 2]) {
						this.counts2[this.kills + 2] = this.limits[this.kills + 2];
					}
					String s = null;
					this.setStringAt(7, getString(78 + this.kills));
					s = ((lvlup != 0) ? (getString(136) + lvlup + getString(137)) : getString(162));
					this.showCenteredMessage(s, 90);
				}
				break;
			}

			case 3: {
				if (this.mode == 0 && this.kills == 6) {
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
				this.claimPlayer = (byte) this.kills;
				this.claimTile = this.randomTile(this.kills);
				this.setStringAt(5, this.getString(187 + this.claimTile));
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
				this.complete = 1;
				// Bit 0x2 of bgmVolume is set and options saved only on the first frame of this
				// screen.
				if ((this.bgmVolume & 0x2) == 0x0) {
					this.bgmVolume |= 0x2;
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
				this.chapterIndex = 21;
				for (int i = 0; i < 9; ++i) {
					// 127 marks a slot as full; the level-up step below skips counts already at
					// 127.
					this.counts2[i] = (this.limits[i] = 127);
					this.bonus[i] = (byte) (this.readTileFromData(106 + i) - 1);
				}
				this.setScreen(7);
				break;
			}
			case 3: {
				if (this.exitRequested) {
					this.showMenu();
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
				// 0 proceeds to screen 32. 1 and 2 show a refusal and fall back to subState 0,
				// which resets frameTick and waits again.
				switch (check = this.getActionFlags(candidateIdx[this.extraTiles])) {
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
				final String s = (this.active == 0) ? (getString(3) + getString(184) + getString(76 + this.extraTiles)) : (getString(26 + this.kills) + getString(184) + getString(76 + this.chosen));
				showCenteredMessage(s, 45);
				break;
			}

			case 4: {
				this.closed = true;
				this.applyEffect(this.active, (this.active == 1) ? this.chosen : this.extraTiles);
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
				cursorColumn = 0;
				subState++;
				break;
			}

			case 2: {
				// A failing applyHand is ignored. Play still moves to screen 17, but closed is set
				// only on success.
				try {
					applyHand(cursorColumn, 3);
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
				this.minX = (short) this.units[this.active].randomSlot();
				this.minY = -1;
				for (int i = 0; i < this.units[this.active].claimableCount; ++i) {
					if (this.containsTile((int) this.units[this.active].claimable[i])) {
						this.minY = this.units[this.active].claimable[i];
						break;
					}
				}
				if (this.minY == -1) {
					this.minY = this.units[this.active].hand[this.minX];
				}
				break;
			case 2:
				this.lastShown = this.units[this.active].handStates[this.minX];
				this.units[this.active].setTile(2, this.minX, 1);
				break;
			case 3:
				this.addTile(this.units[this.active].hand[this.minX]);
				// Swap: the hand tile goes back to the pool and minY is taken in its place. minY
				// is the first claimable tile still in the pool, or else the slot's own tile.
				this.units[this.active].hand[this.minX] = this.takeTile(this.minY);
				break;
			case 4:
				this.units[this.active].setTile(this.lastShown, this.minX, 1);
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
				this.lastShown = this.units[this.active].handStates[0];
				this.units[this.active].setPhase(2);
				break;
			case 2:
				this.buildCandidates(1);
				this.applyHand(0, 1);
				break;
			case 3:
				this.units[this.active].setPhase(this.lastShown);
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
			if (this.frameCount == 0) {
				this.setScreen(17);
				return;
			}
			this.setScreen(14);
			return;
		}

		case 38: {
			this.closed = true;
			if (this.lastAction == 14) {
				this.setScreen(15);
				return;
			}
			this.startTurn();
			return;
		}

		case 39: {
			boolean mode2 = this.units[this.active].canAct();
			this.chosen = this.units[this.active].pickSlot(mode2);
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
				this.cursorSpeed += this.scrollStep;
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
			String s = getString(127);
			this.dialog.appendWithLabels(s, s);
			String s1 = getString(114);
			this.dialog.appendWithLabels(s1, s1);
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
						final String s2 = getString(173 + i);
						this.dialog.appendWithLabels(s2, s2);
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
					if (this.chapterIndex < 19) {
						int cm;
						// cm ends at 7 when chapterIndex matches none of the seven entries. A
						// match needs bit cm of coins set before the price is checked.
						for (cm = 0; cm < 7 && this.chapterIndex != this.readTileFromData(63 + cm); cm++) {}
						if (cm != 7 && (this.coins & 1 << cm) == 0) {
							this.setStringAt(0, getString(26 + cm));
							showCenteredMessage(getString(23), 30);
							setMenuState(4);
							return;
						}
						short price = this.readTileFromData(42 + this.chapterIndex + 1);
						// A purchase needs amount2 strictly greater than the price. An exact match
						// gets its own message and is refused as well.
						if (this.amount2 < price) {
							showCenteredMessage(getString(102), 30);
							setMenuState(4);
							return;
						}
						if (this.amount2 == price) {
							showCenteredMessage(getString(103), 30);
							setMenuState(4);
							return;
						}
						this.setStringAt(4, Integer.toString(this.readTileFromData(42 + this.chapterIndex + 1)));
						this.setStringAt(2, getString(43 + this.chapterIndex + 1));
						this.dialog = this.createMessageBox(this.dialog, 13, 0, 4, 22, 120, 84);
						this.dialog.updateStyle(0, 4);
						this.dialog.appendText(getString(122));
						final String s2 = getString(185);
						this.dialog.appendWithLabels(s2, s2);
						final String s3 = getString(150);
						this.dialog.appendWithLabels(s3, s3);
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
					this.candidates = 0;
					for (int i = 0; i < 9; ++i) {
						// Only slots that are unlocked and below their top level are offered.
						// Screen 30 sets bonus to the top value minus one, which leaves none.
						if (this.limits[i] > 0 && this.bonus[i] + 1 < this.readTileFromData(106 + i)) {
							this.candidateIdx[this.candidates++] = (byte) i;
						}
					}
					if (this.candidates > 0) {
						this.afterPhase = 25;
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
					final byte index = this.candidateIdx[this.extraTiles];
					short price = this.readTileFromData(upgradeCostBase[index] + this.bonus[index]);
					if (this.amount2 < price) {
						showCenteredMessage(getString(102), 30);
						setMenuState(4);
						return;
					}
					if (this.amount2 == price) {
						showCenteredMessage(getString(103), 30);
						setMenuState(4);
						return;
					}
					this.setStringAt(7, getString(76 + index));
					this.setStringAt(4, Integer.toString(price));
					this.dialog = this.createMessageBox(this.dialog, 15, 0, 4, 22, 120, 84);
					this.dialog.updateStyle(0, 4);
					this.dialog.appendText(getString(126));
					final String s2 = getString(185);
					this.dialog.appendWithLabels(s2, s2);
					final String s3 = getString(150);
					this.dialog.appendWithLabels(s3, s3);
					this.dialog.updateStyle(1, 0);
					this.dialog.setActive(true);
					setMenuState(3);
					return;
				}
				break;
			}

			case 8: {
				if (this.frameTick == 1) {
					this.candidates = 0;
					for (int i = 0; i < 9; ++i) {
						if (this.limits[i] > 0) {
							this.candidateIdx[this.candidates++] = (byte) i;
						}
					}
					this.afterPhase = 7;
					this.onAction(0);
					return;
				}
				break;
			}

			case 9: {
				// While a direction is held, amount moves one step every fifth tick (delay 4, then
				// four countdown ticks). It is clamped to 1..maxX.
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
				if (this.amount > this.maxX) {
					this.amount = this.maxX;
					return;
				}
				break;
			}

			case 10: {
				if (this.frameTick == 1) {
					final byte index = this.candidateIdx[this.extraTiles];
					// The total cost is the unit price times amount; a price of 15 with amount 3
					// costs 45.
					int cost = this.readTileFromData(137 + index) * this.amount;
					if (this.amount2 < cost) {
						showCenteredMessage(getString(102), 30);
						setMenuState(4);
						return;
					}
					if (this.amount2 == cost) {
						showCenteredMessage(getString(103), 30);
						setMenuState(4);
						return;
					}
					this.setStringAt(7, getString(76 + index));
					this.setStringAt(4, Integer.toString(cost));
					this.dialog = this.createMessageBox(this.dialog, 14, 0, 4, 22, 120, 84);
					this.dialog.updateStyle(0, 4);
					this.dialog.appendText(getString(123));
					final String s2 = getString(185);
					this.dialog.appendWithLabels(s2, s2);
					final String s3 = getString(150);
					this.dialog.appendWithLabels(s3, s3);
					this.dialog.updateStyle(1, 0);
					this.dialog.setActive(true);
					setMenuState(3);
					return;
				}
				break;
			}

			case 11: {
				if (this.frameTick == 1) {
					// For chapterIndex 7, i = 2, the entry is 78 + 1 + 0 = 79 and limits[4] is
					// set. From chapterIndex 19 on, i + 2 reaches 8 and all eight limit slots get
					// entry 82.
					final int i = (this.chapterIndex - 1) / 3;
					short book;
					if (i + 2 >= 8) {
						book = this.readTileFromData(82);
						for (int slot = 0; slot < 8; ++slot) {
							this.limits[slot] = (byte) book;
						}
						this.getString(108);
						this.setStringAt(7, getString(108));
					} else {
						book = this.readTileFromData(78 + (1 + (this.chapterIndex - 1) % 3));
						this.limits[i + 2] = (byte) book;
						this.setStringAt(7, getString(78 + i));
					}
					this.setStringAt(1, Integer.toString(book));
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
				this.discardCount = 1;
				this.drawCount = this.active;
				this.setStringAt(1, Integer.toString(100));
				// The box is capped at the 128-pixel width and centred. A 90-pixel text gives
				// width 100 and x 14.
				this.boxWidth2 = font.stringWidth(getString(119)) + 10;
				if (this.boxWidth2 > 128) {
					this.boxWidth2 = 128;
				}
				this.boxX2 = (128 - this.boxWidth2) / 2;
				this.boxY2 = fontHeight * 2 + 6;
				this.boxValue = readTileFromData(effectBase[0] + bonus[0]);
				++this.subState;
				return;
			}

			case 1: {
				return;
			}

			case 2: {
				// Every hand slot in state 2 is returned to the pool and refilled by a fresh draw,
				// then reset to state 0.
				for (int j = 0; j < 14; ++j) {
					if (this.units[this.active].handStates[j] == 2) {
						this.addTile(this.units[this.active].hand[j]);
						this.units[this.active].hand[j] = mapItem(-1);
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
				this.showHelp();
				setScreen(99);
				return;
			}
			switch (this.subState) {
			case 0: {
				this.subState = 1;
				this.count = this.readTileFromData(effectBase[2] + this.bonus[2]);
				this.setStringAt(1, Integer.toString(this.count));
				this.showCenteredMessage(getString(148), 45);
				return;
			}

			case 1: {
				if (this.frameTick == 0) {
					short s = -1;
					if (this.units[0].candidateCount > 0) {
						// With a chance of entry 41 in 100, the tile comes from the candidate
						// list. Otherwise random draws that hit a candidate go back to the pool,
						// up to 10 times. After 10 rejections s stays -1 and the plain draw below
						// is used unfiltered.
						if (randomInt(100) < this.readTileFromData(41)) {
							int j = 0;
							while (j < this.units[0].candidateCount && s == -1) {
								s = this.takeTile(this.units[0].discardList[j]);
								++j;
							}
						} else {
							int i = 1;
							int n = 0;
							while (i != 0 && n < 10) {
								i = 0;
								s = this.mapItem(-1);
								int j = 0;
								while (j < this.units[0].candidateCount && i == 0) {
									if (s == this.units[0].discardList[j]) {
										this.addTile(s);
										s = -1;
										++n;
										i = 1;
									}
									++j;
								}
							}
						}
					}
					// A tile already held in slot 13 goes back to the pool before it is replaced,
					// so the pool does not lose it.
					if (this.units[0].pose == 14) {
						this.addTile(this.units[0].hand[13]);
					}
					this.units[0].hand[13] = ((s != -1) ? s : this.mapItem(-1));
					this.units[0].handStates[13] = 0;
					this.units[0].pose = 14;
				}
				++this.frameTick;
				// Each refill is checked after 20 frames. A non-zero checkTile starts seat 0's
				// turn. Otherwise count falls by one, and at zero subState 2 leads to screen 99 on
				// the next tick.
				if (this.frameTick == 20) {
					if (this.units[0].checkTile(0) != 0) {
						this.active = 0;
						this.startTurn();
						return;
					}
					this.frameTick = 0;
					--this.count;
					if (this.count == 0) {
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

					// Count down the timed effects in slots 3 and 5
					if (units[active].effectFlags[3] != 0) {
						units[active].effectTimers[3]--;
						if (units[active].effectTimers[3] <= 0) {
							clearFlag(active, 3);
							expired = 3;
							none = false;
						}
					}

					if (none && units[active].effectFlags[5] != 0) {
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
						subState = 2;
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
				// The penalty from entry 70 is taken from seat 0 before the round is updated.
				units[0].points -= readTileFromData(70);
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
					// A missing image is ignored, and arrowImage keeps its previous value.
					this.arrowImage = loadImage("/l" + this.dataIndex);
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

}
