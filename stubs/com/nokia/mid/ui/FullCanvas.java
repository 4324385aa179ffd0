// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves; it holds only
// what the game calls, done with MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole display, soft keys included.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
