package mahjong;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MahjongCanvas;

public class MyMIDlet extends MIDlet {

	public MahjongCanvas canvas = null;

	public MyMIDlet() {
		canvas = new MahjongCanvas(this);
	}

	/**
	 * startApp also runs on resume: the canvas is set and the game started while nothing is shown
	 * yet; where the canvas is shown, the game resumes, as pauseApp paused it.
	 */
	public final void startApp() {
		Displayable d = Display.getDisplay(this).getCurrent();
		if (d == null) {
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGame();
		} else if (d == canvas) {
			canvas.showNotify();
		}
	}

	public final void pauseApp() {
		canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
	}
}
