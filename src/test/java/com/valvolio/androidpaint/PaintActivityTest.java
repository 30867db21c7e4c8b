/*
 * These tests drive PaintActivity under Robolectric against a two-tone PNG written before each
 * test. menu, choose, touch and drag stand in for taps, dialog picks and finger strokes. render
 * then paints the view into a fresh bitmap, so each test can check pixels as well as the paths
 * recorded by the shadow canvas. The tests cover the drawing tools and undo, fill tolerance,
 * colour and size choice, undo across fills, clear, and saving.
 */
package com.valvolio.androidpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.valvolio.screenshot.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PaintActivityTest {

	// The test image: 40x30, left half A, right half B (same hue, blue 200 and 100).
	private static final int A = 0xFF0000C8, B = 0xFF000064;
	/**
	 * PaintActivity sends the current colour to the picker under this key, and ColorActivity reads
	 * it back under the same key.
	 */
	private static final String LAST = "com.valvolio.androidpaint.LAST_COLOR";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file;
	private PaintActivity activity;
	private PaintView view;
	private Bitmap shown;

	@Before
	public void writeImage() throws Exception {
		Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				image.setPixel(x, y, x < 20 ? A : B);
			}
		}
		// The file is named .png, but the save tests expect JPEG bytes written over this same
		// path.
		file = tmp.newFile("shot_1.png");
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		open();
	}

	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaintActivity.class);
		// setup runs create, start and resume, and visible attaches the window so the view can be
		// drawn and touched.
		activity = Robolectric.buildActivity(PaintActivity.class, intent.putExtra("IMAGE_PATH", file.getPath()))
				.setup().visible().get();
		view = (PaintView) activity.findViewById(R.id.PaintView);
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	private void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private void touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0, because only action and position matter
		// to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void drag() {
		// Press at (20,20), move to (40,20), lift at (26,28): a free stroke keeps all three
		// points, giving bounds (20,20)-(40,28), while a figure is rebuilt from the press to the
		// latest point.
		touch(MotionEvent.ACTION_DOWN, 20, 20);
		touch(MotionEvent.ACTION_MOVE, 40, 20);
		touch(MotionEvent.ACTION_UP, 26, 28);
	}

	/** Draws the view as saveImage does; pixels in shown, strokes in the canvas history. */
	private ShadowCanvas render() {
		// A new bitmap for each call, so pixels from an earlier render never carry over.
		shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shown);
		view.draw(canvas);
		return shadowOf(canvas);
	}

	private RectF bounds(ShadowCanvas c, int i) {
		RectF r = new RectF();
		c.getDrawnPath(i).computeBounds(r, true);
		return r;
	}

	@Test
	public void showsImageDrawsEachToolAndUndoTakesItBack() {
		ShadowCanvas c = render();
		assertEquals(A, shown.getPixel(5, 5));
		assertEquals(B, shown.getPixel(30, 25));
		// The image is drawn as a bitmap, not a path, so no paths are recorded yet.
		assertEquals(0, c.getPathPaintHistoryCount());

		int[] tools = { R.id.button_pencil, R.id.button_line, R.id.button_circle, R.id.button_rectangle,
				R.id.button_eraser };
		for (int id : tools) {
			menu(id);
			drag();
		}
		c = render();
		// One path per tool, in menu order: pencil, line, circle, rectangle, eraser.
		assertEquals(5, c.getPathPaintHistoryCount());
		assertEquals(new RectF(20, 20, 40, 28), bounds(c, 0));
		assertEquals(new RectF(20, 20, 26, 28), bounds(c, 1));
		// The move point was reset away, so the line keeps only its two end points.
		assertEquals(2, shadowOf(c.getDrawnPath(1)).getPoints().size());
		// The circle is centred on the press with radius hypot(26-20, 28-20) = hypot(6, 8) = 10,
		// so its bounds run from 10 to 30 on both axes.
		assertEquals(new RectF(10, 10, 30, 30), bounds(c, 2));
		assertEquals(new RectF(20, 20, 26, 28), bounds(c, 3));
		// The rectangle spans the press and lift corners and is stored as four points.
		assertEquals(4, shadowOf(c.getDrawnPath(3)).getPoints().size());
		assertEquals(new RectF(20, 20, 40, 28), bounds(c, 4));
		for (int i = 0; i < 5; i++) {
			// The eraser draws in white and the other tools in the starting red, all at the
			// default width of 10.
			assertEquals(i < 4 ? Color.RED : Color.WHITE, c.getDrawnPathPaint(i).getColor());
			assertEquals(10f, c.getDrawnPathPaint(i).getStrokeWidth(), 0);
		}

		menu(R.id.button_undo);
		menu(R.id.button_undo);
		c = render();
		// Two undos drop the eraser and the rectangle, which leaves three paths with the circle
		// still at index 2.
		assertEquals(3, c.getPathPaintHistoryCount());
		assertEquals(new RectF(10, 10, 30, 30), bounds(c, 2));
	}

	@Test
	public void fillStopsAtTheTolerance() throws Exception {
		menu(R.id.button_fill);
		choose(0);
		// With the first tolerance entry, a fill seeded in the left half also floods the right
		// half, but (45,5) lies past the 40-pixel image and stays unfilled.
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		render();
		assertEquals(Color.RED, shown.getPixel(5, 5));
		assertEquals(Color.RED, shown.getPixel(30, 25));
		assertNotEquals(Color.RED, shown.getPixel(45, 5));

		menu(R.id.button_undo);
		menu(R.id.button_fill);
		// The second entry is tighter: the fill reaches the left half's corner (19,29) but leaves
		// B at (20,0).
		choose(1);
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		render();
		assertEquals(Color.RED, shown.getPixel(19, 29));
		assertEquals(B, shown.getPixel(20, 0));

		// A fill colour within the tolerance of the seed still ends.
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		image.eraseColor(A);
		Thread fill = new Thread(() -> new FloodFill(image, Color.BLUE, 128).floodFill(new Point(2, 2)));
		// The fill runs on a daemon thread joined for at most 5 s, so a fill that never ends fails
		// the test instead of hanging it.
		fill.setDaemon(true);
		fill.start();
		fill.join(5000);
		assertFalse(fill.isAlive());
		assertEquals(Color.BLUE, image.getPixel(7, 7));
	}

	@Test
	public void pickedColourAndChosenSizeReachTheView() {
		menu(R.id.button_color);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ColorActivity.class.getName(), picker.getComponent().getClassName());
		// The picker is given the current colour, which is red by default.
		assertEquals(Color.RED, picker.getIntExtra(LAST, 0));
		ColorActivity colors = Robolectric.buildActivity(ColorActivity.class, picker).setup().get();
		// Entry 2 of the list is Blue, so clicking position 2 returns blue.
		assertEquals("Blue", colors.getListAdapter().getItem(2));
		colors.getListView().performItemClick(null, 2, 2);
		assertTrue(colors.isFinishing());
		ShadowActivity result = shadowOf(colors);
		// The picker's result code and intent are handed to the paint activity as its activity
		// result.
		shadowOf(activity).receiveResult(picker, result.getResultCode(), result.getResultIntent());

		menu(R.id.button_size);
		// The third size entry, which the asserts below show as width 20.
		choose(2);
		drag();

		// Backing out of the picker keeps the colour.
		menu(R.id.button_color);
		picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The second picker opens on blue, the colour chosen before.
		assertEquals(Color.BLUE, picker.getIntExtra(LAST, 0));
		colors = Robolectric.buildActivity(ColorActivity.class, picker).setup().get();
		// onBackPressed finishes without setting RESULT_OK or a result intent.
		colors.onBackPressed();
		result = shadowOf(colors);
		shadowOf(activity).receiveResult(picker, result.getResultCode(), result.getResultIntent());
		drag();

		ShadowCanvas c = render();
		// Both drags, the one before and the one after the cancelled pick, draw in blue at width
		// 20.
		assertEquals(2, c.getPathPaintHistoryCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(Color.BLUE, c.getDrawnPathPaint(i).getColor());
			assertEquals(20f, c.getDrawnPathPaint(i).getStrokeWidth(), 0);
		}
	}

	@Test
	public void undoStepsBackOverFillsAndClearLeavesTheImage() {
		drag();
		menu(R.id.button_fill);
		choose(1);
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		menu(R.id.button_pencil);
		drag();
		ShadowCanvas c = render();
		assertEquals(Color.RED, shown.getPixel(5, 5));
		// The fill step is a bitmap that holds the first stroke, so only the last stroke is drawn
		// as a path.
		assertEquals(1, c.getPathPaintHistoryCount());

		menu(R.id.button_undo);
		menu(R.id.button_undo);
		// The two undos take off the last stroke and the fill, so the original pixel shows again
		// and the first stroke is once more a path.
		c = render();
		assertEquals(A, shown.getPixel(5, 5));
		assertEquals(1, c.getPathPaintHistoryCount());

		drag();
		menu(R.id.button_clear);
		c = render();
		// Clear removes every step, so no path is drawn.
		assertEquals(0, c.getPathPaintHistoryCount());
		// Clear reloads the image scaled to the view.
		assertEquals(A, shown.getPixel(0, 0));
		assertEquals(B, shown.getPixel(view.getWidth() - 1, view.getHeight() - 1));
	}

	@Test
	public void saveAndBackWriteAJpegOverThePathAndClose() throws Exception {
		drag();
		menu(R.id.button_save);
		assertSavedAndClosed();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Image saved"));

		// The file is deleted so the next check can only pass if back writes it anew.
		assertTrue(file.delete());
		open();
		// Pressing back saves the image just as the save menu does.
		activity.onBackPressed();
		assertSavedAndClosed();
	}

	private void assertSavedAndClosed() throws Exception {
		FileInputStream in = new FileInputStream(file);
		// 0xFF 0xD8 is the JPEG start marker, which is expected even though the name ends in .png.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		// The saved picture has the view's size, not the 40x30 size of the source image.
		assertEquals(view.getWidth(), saved.getWidth());
		assertEquals(view.getHeight(), saved.getHeight());
		assertTrue(activity.isFinishing());
	}
}
