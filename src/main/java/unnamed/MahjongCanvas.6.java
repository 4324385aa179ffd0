package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends FullCanvas implements Runnable, Tables
{
	public volatile Thread gameThread = null;

	public short statusCode;
	public String textLines[];

	public byte counts2[];
	public byte limits[];
	public byte bonus[];

	public String message;

	public short coins;
	public short claimedMask;
	private byte claimTile;
	private byte claimPlayer;
	public short complete;
	public short bestProgress;

	public Unit units[] = null;

	public short lastDiscardTile;
	public int mode;
	public int extraValue;
	public int baseValue;
	public int discardTurn;
	public int kills;
	public int limitLow;
	public int limitHigh;
	public short messageTimer;
	public String message2;
	public String names[];
	public byte cursorSlot;
	public int subState;
	public int amount2;
	public byte chapterIndex;
	private byte handState;

	public RichTextView dialog;

	public static final String menuItems[] =
	{
		"save", "extra"
	};

	public static final short shortTable[] =
	{
		104, 118, 104, 0
	};

	// font is declared elsewhere in this class
	public static int fontHeight = font.getHeight();

	public int cursor2;
	public int busy2;
	public int pendingAction;
	public int selection;
	public int tick = 0;
	public int repeatCount = 0;
	public int scrollPos;
	public int stepCount = 0;
	public int stepLimit = 0;
	public boolean markers[];
	public int viewIndex = 0;
	public HelpForm currentMenu = null;
	public boolean dialogShown = false;

	public boolean paused = false;

	private boolean stopRequested = false;
	private boolean escapeArmed = false;
	private int frameTick = 0;
	private int idleFrames2 = 0;
	private Unit activeUnit = null;
	private byte dataBlocks[][];

	public Image background = null;
	public Image tileImages[] = null;
	public Image backImage = null;
	public Image equipImage = null;
	public Image bgImage = null;
	public Image arrowImage = null;
	public Image backgroundImage = null;

	public Random random;
	public MyMIDlet midlet;

	public short boundLeft = 0;
	public short boundTop = 0;
	public short boundRight = 0;
	public short activeFlags = 0;
	public short bidAmount = 0;
	public short bgmVolume;

	public boolean exitRequested;
	public int screen = 0;
	public int lastAction;
	public int moveY;
	public int savedTick;
	private int frameCount2 = 0;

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
		// The loop runs only while this thread is still gameThread, so assigning another thread or
		// null to gameThread ends it without destroying the MIDlet.
		Thread thread = Thread.currentThread();
		long t0 = 0;
		while ((thread == gameThread) && !stopRequested)
		{
			try
			{
				t0 = System.currentTimeMillis();

				// Painting and updateState share the lock on this, so a frame is never drawn in
				// the middle of a state update.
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

				long t1 = System.currentTimeMillis() - t0;

				// Each frame is padded to 250 ms: 180 ms of work sleeps 70 ms, 248 ms still sleeps
				// the 5 ms floor, and frames over 250 ms do not sleep.
				if (t1 < 250)
				{
					int t2 = 250 - (int)t1;
					if (t2 < 5)
						t2 = 5;
					Thread.sleep(t2);
				}
			}
			catch (Exception e)
			{
				// Any exception in a frame, including an interrupted sleep, backs off for one
				// second before the next frame.
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
				}
			}
			frameCount2++;
		}

		// Only a requested stop ends the MIDlet; losing gameThread ownership just lets this thread
		// finish.
		if (stopRequested)
		{
			gameThread = null;
			midlet.notifyDestroyed();
		}
	}



	private void setMenuState(int state)
	{
		// Each substate change restarts frameTick at 0.
		frameTick = 0;
		subState = state;
	}


	private void loadTitleText()
	{
		message2 = getString(14 + complete);

		messageTimer = 60;
	}

	public int[] amounts = new int[8];

	private void saveState()
	{
		// lastAction, moveY and savedTick hold the saved screen, substate and tick; case 38 in
		// setScreen also writes lastAction.
		lastAction = screen;
		moveY = subState;
		savedTick = frameTick;
	}

	private void restoreState()
	{
		screen = lastAction;
		subState = moveY;
		frameTick = savedTick;
		// setScreen drops backgroundImage when leaving screen 6 for anything but 9, so returning
		// to 1 or 6 must reload it.
		if (((screen == 1) || (screen == 6)) && (backgroundImage == null))
			backgroundImage = loadImage("/m");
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
			// Going from 6 to 9 keeps backgroundImage; every other exit from 6 frees it.
			if (newScreen != 9)
				backgroundImage = null;
			break;

		case 24:
			dialog = releaseMessageBox(dialog);
			break;

		case 100:
			arrowImage = null;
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
				if (background == null)
					background = loadImage("/ti");
				if (backgroundImage == null)
					backgroundImage = loadImage("/m");

				clearSelection();
				break;

			case 5:
			case 7:
				// State is saved before resetState so restoreState can return to the screen being
				// left.
				saveState();
				resetState();
				break;

			case 6:
				// complete offsets the string id in loadTitleText, so it is clamped to 0 first.
				if (complete < 0)
					complete = 0;
				releaseImages();

				if (newScreen == 10)
					background = null;

				if (backgroundImage == null)
					backgroundImage = loadImage("/m");

				escapeArmed = false;
				loadTitleText();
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
				// screen still holds the screen being left; it is assigned only after this switch.
				resetRound((screen == 27));
				break;

			case 25:
				idleFrames2 = 0;
				break;

			case 38:
				lastAction = screen;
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
			handleMenuResult(0);
		}

		// Every new screen starts at subState 0 and frameTick 0.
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
		bgImage = null;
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
				// skipBytes returns the count actually skipped, so the resource must be under
				// 1,000,000 bytes to be measured in full.
				int size = in.skipBytes(1000000);
				in.close();

				in = new DataInputStream(getClass().getResourceAsStream("/0"));
				byte buff[] = new byte[size];
				in.readFully(buff);
				in.close();

				tileImages[0] = Image.createImage(buff, 0, size);
				// Both entries are decoded from the same bytes into separate Image objects.
				tileImages[1] = Image.createImage(buff, 0, size);
			}
			catch (Exception e)
			{
			}
		}
		if (bgImage == null)
			bgImage = loadImage("/tp");

		if (equipImage == null)
			equipImage = loadImage("/eq");
	}

	private void returnToMenu()
	{
		saveState();
		// Copies the stored option values into the working ones before showing screen 2.
		bidAmount = boundTop;
		activeFlags = boundRight;
		setScreen(2);
	}

	private void drawHeader(Graphics g)
	{
		clearScreen(g, true);

		g.setColor((boundLeft == 0) ? colors[26] : colors[27]);

		String s = getString(155) + ((activeFlags & 0x01) != 0 ? getString(185) : getString(150));
		// Centres on a 128-pixel-wide screen: a 40-pixel string starts at x = 44.
		int w = 128 - measureText(s);

		g.drawString(s, w / 2, 56, Graphics.TOP | Graphics.LEFT);

		String s1 = getString(121);
		String s2 = getString(110);

		// Both labels sit on the bottom row of a 128-pixel-high screen, left and right aligned.
		g.drawString(s1, 0, 128 - fontHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString(s2, 127, 128 - fontHeight, Graphics.TOP | Graphics.RIGHT);
	}

	private void startDialog(boolean b)
	{
		currentMenu = new HelpForm(this, b);

		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException ex)
		{
		}
		Display.getDisplay(midlet).setCurrent(currentMenu);

		dialogShown = true;
	}

	private static void writeInt(int a, byte buff[], int pos)
	{
		// Big-endian: 0x100 is written as 00 00 01 00.
		buff[pos] = (byte)(a >>> 24);
		buff[pos + 1] = (byte)((a >> 16) & 0xff);
		buff[pos + 2] = (byte)((a >> 8) & 0xff);
		buff[pos + 3] = (byte)(a & 0xff);
	}

	private static void writeIntAt(int value, byte buff[], int pos[])
	{
		// pos is a one-element array so the cursor advances across calls, 4 bytes per int.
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
		// Masking with 0xff stops negative bytes from sign-extending into the higher bits.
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
		// The short cast restores the sign, so bytes FF FE read back as -2.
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
		// Skips the 2-byte length plus 2 bytes per char: "ab" takes 6 bytes.
		pos[0] += (s.length() + 1) * 2;

		return s;
	}

	// length-prefixed string, characters stored low byte first
	private static String readStringAt(byte buff[], int pos)
	{
		String s = "";
		short l;

		// A zero or negative length yields an empty string and no characters are read.
		if ((l = readShortAt(buff, pos)) > 0)
		{
			char charArray[] = new char[l];

			int i = 0;
			while (i < l)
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
		// The length prefix is big-endian while each char is stored low byte first, matching
		// readStringAt.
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

	private void handleConfirm(boolean b)
	{
		// Only substate 1 responds; other substates ignore the confirmation.
		if (subState == 1)
		{
			if (b)
			{
				if ((names[cursorSlot] != "") && (screen == 7))
				{
					dialog = createMessageBox(dialog, 2, 0, 4, 27, 0x78, 0x4a);

					dialog.updateStyle(0, 4);
					dialog.appendText(getString(128));

					String s2 = getString(185);
					dialog.appendWithLabels(s2, s2);

					String s3 = getString(150);
					dialog.appendWithLabels(s3, s3);

					dialog.updateStyle(1, 0);
					dialog.setActive(true);
				}
				// Confirming always moves to the next substate, whether or not the dialog was
				// opened.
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
				// A saved screen of 30 is resumed through restoreState instead of going to screen
				// 6.
				if (lastAction == 30)
				{
					restoreState();
					return;
				}
				setScreen(6);
				escapeArmed = false;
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
		// The record holds three big-endian shorts, 6 bytes of the 50-byte buffer.
		writeShortAt(bgmVolume, buff, pos);
		writeShortAt(boundTop, buff, pos);
		writeShortAt(boundRight, buff, pos);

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
				// setRecord fails while record 1 does not exist yet, so the first save adds it
				// instead.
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

			bgmVolume = readShort(buff, pos);
			boundTop = readShort(buff, pos);
			boundRight = readShort(buff, pos);
		}
		catch (Exception e)
		{
			success = false;
		}

		// Any failure, including a short or missing record, resets all three values to defaults,
		// even ones already read.
		if (!success)
		{
			bgmVolume = 0x0001;
			boundTop = 0x0003;
			boundRight = 0x0006;
		}
	}

	private boolean saveQuickSave()
	{
		// Layout is mode, header, then game fields. With an n-char name the header is 56 + 2n
		// bytes and the record 98 + 2n, so n must stay at or below 51 to fit 200 bytes.
		byte buff[] = new byte[200];

		// write back to buff begin
		int pos[] = new int[1]; pos[0] = 0;

		writeIntAt(mode, buff, pos);

		writeHeader(buff, pos);

		writeShortAt(lastDiscardTile, buff, pos);
		writeIntAt(discardTurn, buff, pos);
		writeIntAt(baseValue, buff, pos);
		writeIntAt(kills, buff, pos);
		for (int i = 0; i < 2; i++)
		{
			writeIntAt(units[i].score, buff, pos);
			writeIntAt(units[i].level, buff, pos);
			writeIntAt(units[i].count, buff, pos);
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
				// setRecord needs an existing id, so an empty record is added first; in a new
				// store it gets id 1.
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

	private static int readSaveSlot()
	{
		boolean success = true;
		RecordStore recordStore = null;
		byte buff[] = null;
		int pos[] = null;

		// try to read record
		try
		{
			// Opening with create true makes a missing store empty, and getRecord then fails.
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


		// The first int is the mode written by saveQuickSave; -1 means no readable quicksave.
		int slot = -1;
		if (success)
		{
			pos = new int[1]; pos[0] = 0;
			slot = readInt(buff, pos);
		}

		return slot;
	}

	private void resumeGame()
	{
		boolean success = loadQuickSave();
		// The quicksave is deleted on both paths, so it can be resumed only once.
		if (success)
		{
			startRound();
			resetRound(false);
			deleteQuickSave();
			buildHeader();
			backgroundImage = null;
			background = null;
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

			// Fields are read in exactly the order saveQuickSave writes them; a change must be
			// made on both sides. readHeader's result is not checked here.
			mode = readInt(buff, pos);

			readHeader(buff, pos);

			lastDiscardTile = readShort(buff, pos);
			discardTurn = readInt(buff, pos);
			baseValue = readInt(buff, pos);
			kills = readInt(buff, pos);

			// units must already hold two entries.
			for (int i = 0; i < 2; i++)
			{
				units[i].score = readInt(buff, pos);
				units[i].level = readInt(buff, pos);
				units[i].count = readInt(buff, pos);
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

		// 0x100 is the tag readHeader checks before reading any field.
		writeIntAt(0x100, buff, pos);

		String name = getString(3);
		writeStringAt(name, buff, pos);

		writeShortAt((short)c.get(Calendar.YEAR), buff, pos);
		// Calendar.MONTH counts from 0, so January is stored as 1.
		writeByte((byte)(c.get(Calendar.MONTH) + 1), buff, pos);
		writeByte((byte)c.get(Calendar.DATE), buff, pos);
		writeByte((byte)c.get(Calendar.HOUR_OF_DAY), buff, pos);
		writeByte((byte)c.get(Calendar.MINUTE), buff, pos);
		writeByte((byte)c.get(Calendar.SECOND), buff, pos);

		writeIntAt(amount2, buff, pos);
		writeByte(chapterIndex, buff, pos);
		writeByte(handState, buff, pos);

		for (int i = 0; i < 9; i++)
		{
			writeByte(counts2[i], buff, pos);
			writeByte(limits[i], buff, pos);
			writeByte(bonus[i], buff, pos);
		}

		writeShortAt(coins, buff, pos);
		writeShortAt(claimedMask, buff, pos);
		writeByte(claimPlayer, buff, pos);
		writeByte(claimTile, buff, pos);
		writeShortAt(complete, buff, pos);
		writeShortAt(bestProgress, buff, pos);
	}

	private boolean saveGame(int mode, int slot)
	{
		byte buff[] = new byte[200];

		// write back to buff begin
		int pos[] = new int[1]; pos[0] = 0;

		// A slot record holds the header only: 56 + 2n bytes for an n-char name, so n up to 72
		// fits 200 bytes.
		writeHeader(buff, pos);
		// write back to buff end

		boolean success = true;
		RecordStore recordStore = null;
		// try to open recordStore
		try
		{
			// mode indexes menuItems, so only 0 and 1 name a store.
			recordStore = RecordStore.openRecordStore(menuItems[mode], true);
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
			recordStore = RecordStore.openRecordStore(menuItems[mode], true);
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
			int n = readInt(buff, pos);
			// Any other tag returns true with no field changed and pos moved only past the tag.
			if (n != 0x100)
			{
				return success;
			}

			// The name goes to message; the 7-byte timestamp after it is read only to move pos
			// past it.
			message = readString(buff, pos);

			// timestamp
			readShort(buff, pos);
			readByte(buff, pos);
			readByte(buff, pos);
			readByte(buff, pos);
			readByte(buff, pos);
			readByte(buff, pos);

			amount2 = readInt(buff, pos);
			chapterIndex = readByte(buff, pos);
			handState = readByte(buff, pos);

			for (int i = 0; i < 9; i++)
			{
				counts2[i] = readByte(buff, pos);
				limits[i] = readByte(buff, pos);
				bonus[i] = readByte(buff, pos);
			}

			coins = readShort(buff, pos);
			claimedMask = readShort(buff, pos);
			claimPlayer = readByte(buff, pos);
			claimTile = readByte(buff, pos);
			complete = readShort(buff, pos);
			bestProgress = readShort(buff, pos);
		}
		catch (Exception e)
		{
			// A record that ends early fails here with the fields read so far already changed.
			success = false;
		}

		return success;
	}

}
