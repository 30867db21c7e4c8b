package com.valvolio.androidpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valvolio.androidpaint.model.FigureType;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the loaded image with the steps drawn over it. A step is a Stroke or, for a fill, the
 * whole picture as it was after filling.
 */
public class PaintView extends View {

	private Bitmap image;
	private List<Object> steps = new ArrayList<Object>();
	private Paint paint = new Paint();

	private FigureType figure = FigureType.POINT;
	private int color = Color.RED;
	private int size = 10;
	private int tolerance = 0;

	private Stroke current;
	private float startX, startY;

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void loadBitmap(Bitmap bitmap) {
		image = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		invalidate();
	}

	public void setFigure(FigureType newFigure) {
		figure = newFigure;
	}

	public void setColor(int newColor) {
		color = newColor;
	}

	public void setSize(int newSize) {
		size = newSize;
	}

	public void setTolerance(int newTolerance) {
		tolerance = newTolerance;
	}

	/**
	 * Removes the last n steps (all of them when n is larger), leaving the image.
	 */
	public void undo(int n) {
		for (int i = 0; i < n && !steps.isEmpty(); i++) {
			steps.remove(steps.size() - 1);
		}
		current = null;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (figure == FigureType.FILL) {
				fill((int) x, (int) y);
				return true;
			}
			startX = x;
			startY = y;
			current = new Stroke(new Path(), color, size);
			current.getPath().moveTo(x, y);
			// A press without moves still leaves a dot.
			current.getPath().lineTo(x + 0.5f, y);
			steps.add(current);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (current == null) {
				return true;
			}
			shape(x, y);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				current = null;
			}
			break;
		default:
			return true;
		}
		invalidate();
		return true;
	}

	/**
	 * Extends the free stroke to (x, y), or redraws the figure from the press point to (x, y).
	 */
	private void shape(float x, float y) {
		Path path = current.getPath();
		if (figure == FigureType.POINT) {
			path.lineTo(x, y);
			return;
		}
		path.reset();
		switch (figure) {
		case LINE:
			path.moveTo(startX, startY);
			path.lineTo(x, y);
			break;
		case CIRCLE:
			float radius = (float) Math.hypot(x - startX, y - startY);
			path.addCircle(startX, startY, radius, Path.Direction.CW);
			break;
		default:
			path.addRect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x),
					Math.max(startY, y), Path.Direction.CW);
			break;
		}
	}

	/**
	 * Floods the area around (x, y) of what the view shows and keeps the result as a step.
	 */
	private void fill(int x, int y) {
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return;
		}
		Bitmap filled = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		render(new Canvas(filled));
		if (filled.getPixel(x, y) == color) {
			return;
		}
		new FloodFill(filled, color, tolerance).floodFill(new Point(x, y));
		steps.add(filled);
		invalidate();
	}

	private void render(Canvas canvas) {
		// A fill step already holds everything below it, so drawing starts at the last one.
		int first = steps.size() - 1;
		while (first >= 0 && !(steps.get(first) instanceof Bitmap)) {
			first--;
		}
		if (first < 0) {
			canvas.drawColor(Color.WHITE);
			if (image != null) {
				canvas.drawBitmap(image, 0, 0, null);
			}
			first = 0;
		}
		for (int i = first; i < steps.size(); i++) {
			Object step = steps.get(i);
			if (step instanceof Bitmap) {
				canvas.drawBitmap((Bitmap) step, 0, 0, null);
			} else {
				Stroke stroke = (Stroke) step;
				paint.setColor(stroke.getColor());
				paint.setStrokeWidth(stroke.getSize());
				canvas.drawPath(stroke.getPath(), paint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		render(canvas);
	}
}
