/*
 * Stand-in for margaritov's AlphaPatternDrawable (not served by any registry here): a
 * checkerboard of grey and white squares, the background that shows a colour's transparency.
 */
package net.margaritov.preference.colorpicker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AlphaPatternDrawable extends Drawable {

	private final int squareSize;
	private final Paint white = new Paint();
	private final Paint gray = new Paint();

	public AlphaPatternDrawable(int squareSize) {
		this.squareSize = Math.max(1, squareSize);
		white.setColor(0xffffffff);
		gray.setColor(0xffcbcbcb);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		for (int y = b.top, row = 0; y < b.bottom; y += squareSize, row++) {
			for (int x = b.left, col = 0; x < b.right; x += squareSize, col++) {
				canvas.drawRect(x, y, Math.min(x + squareSize, b.right), Math.min(y + squareSize, b.bottom),
						(row + col) % 2 == 0 ? white : gray);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
