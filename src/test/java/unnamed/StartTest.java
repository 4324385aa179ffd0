/*
 * Drives MyMIDlet through MicroEmulator with its real game thread running, so every step presses a
 * device button and then polls canvas fields until the thread has reacted. startAtTitle and choose
 * form the shared path: start the MIDlet, skip the splash with select, then move the title cursor
 * down one press at a time, waiting for each move before the next. The tests check the menu wrap,
 * an option flag that must survive a restart, the help and about forms, drawColoredText and
 * RichTextView wrapping, and exit.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import mahjong.MyMIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

/** Start, options, help and about, exit, from MyMIDlet in MicroEmulator. */
public class StartTest extends MicroEmuTestSupport {

	/** Starts MyMIDlet and waits for the title menu, skipping the splash with fire. */
	static MyMIDlet startAtTitle() throws Exception {
		MyMIDlet m = startMIDlet(MyMIDlet.class);
		MahjongCanvas c = m.canvas;
		// Pressing select only after screen 100 is reached means the press is handled by the
		// splash and not sent before the canvas gets there.
		await("splash", () -> c.screen == 100);
		press(ButtonName.SELECT);
		await("title menu", () -> c.screen == 1 && c.menuOpen);
		return m;
	}

	/** Moves the title menu cursor to row and presses fire. */
	static void choose(MahjongCanvas c, int row) throws InterruptedException {
		await("menu shown", () -> c.screen == 1 && c.menuOpen);
		// The cursor only moves down, so a row above the current one is reached by wrapping past
		// the last row.
		while (c.index != row) {
			int before = c.index;
			press(ButtonName.DOWN);
			// Each press waits for the index to change because the game thread applies it later;
			// pressing again sooner could count one move twice.
			await("cursor moves", () -> c.index != before);
		}
		press(ButtonName.SELECT);
	}

	@Test
	public void startShowsSplashThenTitleMenuWithoutFreeMode() throws Exception {
		midlet = startAtTitle();
		MahjongCanvas c = midlet.canvas;
		assertTrue(c.titleImage != null && c.mapImage != null);
		// story, options, help, about, exit: the fifth step down wraps to the first row
		for (int i = 1; i <= 5; i++) {
			int before = c.index;
			press(ButtonName.DOWN);
			await("cursor moves", () -> c.index != before);
		}
		assertEquals(0, c.index);
	}

	@Test
	public void optionToggleIsSavedAndSurvivesRestart() throws Exception {
		midlet = startAtTitle();
		MahjongCanvas c = midlet.canvas;
		// clearStores empties the record stores before each test, so the option bit starts at 0.
		assertEquals(0, c.savedOptionFlags & 1);
		choose(c, 1);
		await("options", () -> c.screen == 2);
		press(ButtonName.SELECT);
		await("toggled", () -> (c.editedOptionFlags & 1) != 0);
		// The right soft key leaves the options with the edited bit set but the saved bit still 0.
		press(ButtonName.SOFT2);
		await("left unchanged", () -> c.screen == 1);
		assertEquals(0, c.savedOptionFlags & 1);
		choose(c, 1);
		await("options", () -> c.screen == 2);
		press(ButtonName.SELECT);
		// The left soft key saves the edited flags.
		press(ButtonName.SOFT1);
		await("saved", () -> c.screen == 1 && (c.savedOptionFlags & 1) != 0);
		// The stores are cleared only before a test, so the restarted MIDlet reads the flag saved
		// above.
		destroyMIDlet(midlet);

		midlet = startAtTitle();
		assertEquals(1, midlet.canvas.savedOptionFlags & 1);
	}

	@Test
	public void helpAndAboutShowTheirFormsAndBackReturns() throws Exception {
		midlet = startAtTitle();
		MahjongCanvas c = midlet.canvas;
		Display display = Display.getDisplay(midlet);
		for (int row = 2; row <= 3; row++) {
			choose(c, row);
			// Help and about both show a HelpForm; the text and the title tell them apart.
			await("form shown", () -> display.getCurrent() instanceof HelpForm);
			Form form = (Form) display.getCurrent();
			String text = ((StringItem) form.get(0)).getText();
			assertEquals(row == 2, text.contains(c.getString(107)));
			assertEquals(row == 2 ? "帮助" : "关于", form.getTitle());
			press(ButtonName.SOFT1);
			// The left soft key goes back, and the canvas becomes current again on the event
			// thread.
			awaitCurrent(display, c);
		}
	}

	/** The pixels of a text drawn in black on a white 40x16 image. */
	int[] drawn(String text) throws Exception {
		Image img = Image.createImage(40, 16);
		call("drawColoredText", img.getGraphics(), MahjongCanvas.font, text, 0, 0, 0x1000000);
		int[] rgb = new int[40 * 16];
		img.getRGB(rgb, 0, 40, 0, 0, 40, 16);
		return rgb;
	}

	@Test
	public void textEndingInAnEscapedPercentIsDrawnAndANarrowBoxWraps() throws Exception {
		loaded(1);
		// An escaped percent at the end draws the same pixels as a plain one, and the text differs
		// from an empty one, so it is drawn.
		assertArrayEquals(drawn("50%"), drawn("50\\%"));
		assertFalse(Arrays.equals(drawn(""), drawn("50%")));
		// A box narrower than one character still takes a character a line.
		RichTextView box = new RichTextView();
		box.init(c, 0, 0, 0, 0, 12, 40);
		// Wrapping runs on a daemon thread joined for at most 5 s, so an endless loop fails the
		// test instead of hanging it and does not keep the JVM alive.
		Thread t = new Thread(() -> box.appendText("和了"));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse("wrapping hangs", t.isAlive());
		// Two characters in a box this narrow give two lines.
		assertEquals(2, box.lineCount);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		midlet = startAtTitle();
		MahjongCanvas c = midlet.canvas;
		// Row 4 is exit.
		choose(c, 4);
		MIDlet ended = midlet;
		await("game thread ends", () -> c.gameThread == null);
		await("midlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != ended);
	}
}
