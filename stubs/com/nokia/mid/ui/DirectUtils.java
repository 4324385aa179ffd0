// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves; it holds only
// what the game calls, done with MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	private DirectUtils() {
	}

	/**
	 * The flips become Sprite transforms of Graphics.drawRegion: horizontal is a mirror,
	 * vertical a mirror turned 180 degrees, and both together a turn of 180 degrees.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean v = (manipulation & FLIP_VERTICAL) != 0;
				int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
						: (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
