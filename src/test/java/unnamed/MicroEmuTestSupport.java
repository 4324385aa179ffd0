package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import mahjong.MyMIDlet;
import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator in the test JVM, with no window: a 128x128 device and record stores in memory.
 * Its state is static, so init runs once per JVM. An anchor MIDlet stays current between tests,
 * because images load only while some MIDlet is current. The tests extend it for the helpers
 * that play MyMIDlet's canvas tick by tick: with its game thread stopped, a tick is what the
 * thread does, a paint and then updateState, so each run follows its seed.
 */
public class MicroEmuTestSupport {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	static final NoUiDisplayComponent SCREEN = new NoUiDisplayComponent();
	static Common common;
	static MIDlet anchor;

	public static class Anchor extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	static synchronized void init() {
		if (common != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return SCREEN;
			}

			public InputMethod getDeviceInputMethod() {
				return im;
			}

			public DeviceDisplay getDeviceDisplay() {
				return dd;
			}

			public FontManager getDeviceFontManager() {
				return fm;
			}

			public InputStream getResourceAsStream(String name) {
				return MicroEmuTestSupport.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		common = new Common(context);
		common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
				"--resizableDevice", "128", "128")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		anchor = createMIDlet(Anchor.class);
		MIDletBridge.setCurrentMIDlet(anchor);
	}

	/** Constructs the MIDlet as the emulator does, without starting it. */
	static <T extends MIDlet> T createMIDlet(Class<T> type) {
		init();
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
	}

	/** Constructs and starts the MIDlet, which becomes the current one. */
	static <T extends MIDlet> T startMIDlet(Class<T> type) throws Exception {
		T midlet = createMIDlet(type);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		return midlet;
	}

	/** Destroys the MIDlet unless it has ended itself, and makes the anchor current again. */
	static void destroyMIDlet(MIDlet midlet) throws Exception {
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		if (context != null) {
			context.getMIDletAccess().destroyApp(true);
		}
		MIDletBridge.setCurrentMIDlet(anchor);
	}

	/** Presses and releases a device button as the PC keys of the emulator window do. */
	static void press(ButtonName name) {
		J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		J2SEButton button = J2SEDeviceButtonsHelper.getButton(name);
		im.buttonPressed(button, '\0');
		im.buttonReleased(button, '\0');
	}

	/** Waits up to 5 s for the display to show d; setCurrent takes effect on the event thread. */
	static void awaitCurrent(Display display, Displayable d) throws InterruptedException {
		for (int i = 0; i < 500 && display.getCurrent() != d; i++) {
			Thread.sleep(10);
		}
		if (display.getCurrent() != d) {
			throw new AssertionError("not shown: " + d);
		}
	}

	static void clearRecordStores() {
		init();
		MIDletBridge.getRecordStoreManager().deleteStores();
	}

	/** Waits up to 10 s on the running game thread. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Sets a seat's concealed tiles from slot meldCount * 3 on, in the order given. */
	static void hand(Unit u, int... tiles) {
		for (int i = 0; i < tiles.length; i++) {
			u.hand[u.meldCount * 3 + i] = (short) tiles[i];
		}
	}

	MyMIDlet midlet;
	MahjongCanvas c;
	Image frame;
	Graphics g;

	@Before
	public void clearStores() {
		clearRecordStores();
	}

	@After
	public void endMIDlet() throws Exception {
		if (midlet != null) {
			destroyMIDlet(midlet);
			midlet.canvas.gameThread = null;
		}
	}

	Object field(String name) {
		try {
			Field f = MahjongCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(c);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	Object call(String name, Object... args) throws Exception {
		for (Method m : MahjongCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(c, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	int data(int n) {
		return c.readNumber(n);
	}

	/** One tick of the game loop: paint, then update. */
	void step() throws Exception {
		c.paint(g);
		call("updateState");
	}

	void until(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			step();
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Presses and releases a key, then ticks once. */
	void key(int code) throws Exception {
		c.keyPressed(code);
		c.keyReleased(code);
		step();
	}

	/** The text of the alert shown, trimmed, or "" while none is. */
	String alert() {
		RichTextView a = (RichTextView) field("alert");
		return a == null || !a.active ? "" : a.text.trim();
	}

	/** Starts MyMIDlet and stops its thread once the resources are read. */
	void loaded(long seed) throws Exception {
		midlet = startMIDlet(MyMIDlet.class);
		c = midlet.canvas;
		await("splash", () -> c.screen == 100);
		Thread t = c.gameThread;
		c.gameThread = null;
		t.join();
		c.random.setSeed(seed);
		frame = Image.createImage(128, 128);
		g = frame.getGraphics();
	}

	/** Starts MyMIDlet, stops its thread and plays on by ticks: new story game, challenge opponent 0. */
	void startHand(long seed, boolean autoDiscard) throws Exception {
		loaded(seed);
		until("title", () -> c.screen == 1 && c.menuOpen);
		if (autoDiscard) {
			// Options: fire toggles the auto discard after riichi (bit 0x1), the left soft key saves.
			key(DOWN);
			key(FIRE);
			key(FIRE);
			key(SOFT1);
			until("title", () -> c.screen == 1 && c.menuOpen);
			key(UP);
		}
		key(FIRE);
		until("new game dialog", () -> c.dialog != null && c.dialog.active);
		key(FIRE);
		until("intro", () -> c.screen == 4);
		for (int i = 0; i < 500 && c.screen != 6; i++) {
			key(FIRE);
		}
		key(LEFT);
		key(LEFT);
		key(FIRE);
		until("challenge dialog", () -> c.dialog != null && c.dialog.active);
		key(FIRE);
		until("dealt", () -> c.screen == 12);
	}

	/** Answers an open claim or win menu with pass; always true. */
	boolean passing() {
		if (c.actionMenuMode != 0) {
			c.keyPressed(SOFT2);
		}
		return true;
	}

	/** Plays on, passing every claim and win offered, until the player is to discard. */
	void toPlayerTurn() throws Exception {
		until("player's turn", () -> passing() && c.screen == 17 && c.actionMenuMode == 0 && alert().isEmpty());
	}
}
