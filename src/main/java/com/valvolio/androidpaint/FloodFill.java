/*
 * Fills the connected region around a seed pixel in place on the given bitmap, using a
 * queue-driven scanline fill. The region is every pixel reachable through horizontal and vertical
 * neighbours whose red, green and blue each lie within the tolerance of the seed's channels; alpha
 * is ignored. Each dequeued point is widened to a full horizontal run, the run is painted, and one
 * point is queued for each separate matching run above and below it. getBitmap returns the same
 * bitmap that was modified.
 */
package com.valvolio.androidpaint;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Effettua il riempimento della parte di immagine selezionata
 */
public class FloodFill {
	private Bitmap bitmap;
	protected int[] seedRgb;
	protected int[] tolerance;
	private int fillColor;

	public FloodFill(Bitmap newBitmap, int newColor, int newTolerance) {
		bitmap = newBitmap;
		fillColor = newColor;
		seedRgb = new int[3];
		tolerance = new int[] { newTolerance, newTolerance, newTolerance };
	}

	/**
	 * Each channel must lie in the inclusive band seed ± tolerance; e.g. seed red 200 with
	 * tolerance 128 accepts red 72 to 328, so any red above 71 passes.
	 */
	private boolean matchesSeed(int rgb) {
		int red = (rgb >>> 16) & 0xFF;
		int green = (rgb >>> 8) & 0xFF;
		int blue = (rgb) & 0xFF;

		if ((red < (seedRgb[0] - tolerance[0]))
				|| (red > (seedRgb[0] + tolerance[0])))
			return false;

		if ((green < (seedRgb[1] - tolerance[1]))
				|| (green > (seedRgb[1] + tolerance[1])))
			return false;

		if ((blue < (seedRgb[2] - tolerance[2]))
				|| (blue > (seedRgb[2] + tolerance[2])))
			return false;

		return true;
	}

	public void floodFill(Point node) {
		int rgb = bitmap.getPixel(node.x, node.y);
		seedRgb[0] = (rgb >> 16) & 0xFF;
		seedRgb[1] = (rgb >> 8) & 0xFF;
		seedRgb[2] = rgb & 0xFF;

		// This compares full ARGB values including alpha, while matching ignores alpha, so a seed
		// that differs from the fill colour only in alpha is still filled.
		if (rgb == fillColor)
			return;

		Queue<Point> queue = new LinkedList<Point>();
		// Filled pixels may still match the seed (a fill colour within tolerance), so each pixel
		// is marked when filled and a queued point already filled is skipped.
		boolean[] filled = new boolean[bitmap.getWidth() * bitmap.getHeight()];

		do {
			int x = node.x;
			int y = node.y;
			if (filled[y * bitmap.getWidth() + x])
				continue;

			// Walk left to the first matching pixel of this run so the whole span is filled from
			// its start.
			while ((x > 0) && matchesSeed(bitmap.getPixel(x - 1, y))) {
				--x;
			}
			// spanUp and spanDown make sure only one point is queued per contiguous matching run
			// above or below; they reset when a run breaks, so the next run gets its own point.
			boolean spanUp = false;
			boolean spanDown = false;

			while (x < bitmap.getWidth() && matchesSeed(bitmap.getPixel(x, y))) {
				bitmap.setPixel(x, y, fillColor);
				filled[y * bitmap.getWidth() + x] = true;
				if (!spanUp && (y > 0) && matchesSeed(bitmap.getPixel(x, y - 1))) {
					queue.add(new Point(x, y - 1));
					spanUp = true;
				} else if (spanUp && (y > 0)
						&& !matchesSeed(bitmap.getPixel(x, y - 1))) {
					spanUp = false;
				}
				if (!spanDown && (y < bitmap.getHeight() - 1)
						&& matchesSeed(bitmap.getPixel(x, y + 1))) {
					queue.add(new Point(x, y + 1));
					spanDown = true;
				} else if (spanDown && (y < bitmap.getHeight() - 1)
						&& !matchesSeed(bitmap.getPixel(x, y + 1))) {
					spanDown = false;
				}
				++x;
			}
		} while ((node = queue.poll()) != null);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
