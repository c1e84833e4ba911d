/*
 * Draws a bitmap fetched from a URL, stretched to the drawable's bounds, and draws nothing until
 * it arrives. setUrl decodes the image on a Needle background thread, then on the UI thread stores
 * it and calls invalidateSelf so the host redraws. Alpha and colour filter go through the one
 * shared paint used by draw.
 */
package mobi.melvivex.calorix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * A drawable that shows the picture at a URL once it has been fetched; until then it is empty.
 */
public class RemoteImageDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap bitmap;

	/** Fetches the picture on a background thread and shows it when it arrives. */
	public void setUrl(final String url) {
		Needle.onBackgroundThread().execute(new UiRelatedTask<Bitmap>() {
			@Override
			protected Bitmap doWork() {
				try (InputStream in = new URL(url).openStream()) {
					return BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.e("RemoteImageDrawable", "Couldn't load " + url, e);
					// A failed download or decode keeps whatever bitmap was shown before.
					return null;
				}
			}

			@Override
			protected void thenDoUiRelatedWork(Bitmap result) {
				// A null result is ignored here, so the previous picture stays.
				if (result != null) {
					bitmap = result;
					invalidateSelf();
				}
			}
		});
	}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, getBounds(), paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		// -1 means no intrinsic size, so until the bitmap arrives the host sizes the drawable from
		// its bounds alone.
		return bitmap == null ? -1 : bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap == null ? -1 : bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
