package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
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
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator in the test JVM, with no window: a 128x128 device and record stores in memory.
 * Its state is static, so init runs once per JVM. An anchor MIDlet stays current between tests,
 * because images load only while some MIDlet is current.
 */
public final class MicroEmuTestSupport {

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

	static DisplayAccess displayAccess(MIDlet midlet) {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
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

	/** The 128x128 display as last painted. */
	static BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) SCREEN.getDisplayImage()).getImage();
	}

	static void clearRecordStores() {
		init();
		MIDletBridge.getRecordStoreManager().deleteStores();
	}
}
