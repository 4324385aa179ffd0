// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves; it holds only
// what the game calls, done with MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	/**
	 * Draws the image flipped as manipulation says (0, FLIP_HORIZONTAL, FLIP_VERTICAL or both).
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
