// Stand-in for the simple crop image library's CropImage screen, written from the app's callers:
// it shows the image at extra "image-path" with a rectangle the user drags, Save writes the
// cropped part back over the same file (PNG or JPEG by extension) and returns RESULT_OK, Cancel
// leaves the file alone and returns RESULT_CANCELED. Extras "scale", "aspectX" and "aspectY" are
// accepted and ignored (the callers pass 0, a free rectangle).
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";

	private String imagePath;
	private Bitmap bitmap;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imagePath = getIntent().getStringExtra(IMAGE_PATH);
		bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
		if (bitmap == null) {
			Toast.makeText(this, "Can't open the image", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		cropView = new CropView(this);

		Button save = new Button(this);
		save.setText("Save");
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(save, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(cropView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	private void save() {
		Rect r = cropView.crop;
		Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
		String lower = imagePath.toLowerCase();
		boolean jpeg = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imagePath);
			cropped.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpeg ? 90 : 100, out);
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, imagePath));
		} catch (IOException e) {
			Toast.makeText(this, "Can't save the image", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	/**
	 * Draws the image fitted into the view and the crop rectangle over it. The rectangle is kept
	 * in image pixels; a touch near a corner drags that corner, inside the rectangle moves it.
	 */
	private class CropView extends View {

		final Rect crop;
		private final Paint paint = new Paint();
		private final int minSize;
		private float scale = 0, left, top, lastX, lastY;
		/** 0-3 a corner (bit 0 right, bit 1 bottom), 4 the whole rectangle, -1 nothing. */
		private int dragging = -1;

		CropView(Context context) {
			super(context);
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			crop = new Rect(w / 8, h / 8, w - w / 8, h - h / 8);
			minSize = Math.min(16, Math.min(w, h));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.YELLOW);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int bw = bitmap.getWidth(), bh = bitmap.getHeight();
			scale = Math.min((float) getWidth() / bw, (float) getHeight() / bh);
			left = (getWidth() - bw * scale) / 2;
			top = (getHeight() - bh * scale) / 2;
			canvas.drawBitmap(bitmap, null, new RectF(left, top, left + bw * scale, top + bh * scale), null);
			canvas.drawRect(left + crop.left * scale, top + crop.top * scale, left + crop.right * scale, top + crop.bottom * scale, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (scale <= 0) {
				return false;
			}
			float x = (event.getX() - left) / scale, y = (event.getY() - top) / scale;
			int bw = bitmap.getWidth(), bh = bitmap.getHeight();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float slop = 32 * getResources().getDisplayMetrics().density / scale;
				dragging = crop.contains((int) x, (int) y) ? 4 : -1;
				for (int i = 0; i < 4; i++) {
					float d = (float) Math.hypot(x - ((i & 1) == 0 ? crop.left : crop.right), y - ((i & 2) == 0 ? crop.top : crop.bottom));
					if (d < slop) {
						slop = d;
						dragging = i;
					}
				}
				lastX = x;
				lastY = y;
				return dragging >= 0;
			case MotionEvent.ACTION_MOVE:
				if (dragging == 4) {
					int dx = clamp(Math.round(x - lastX), -crop.left, bw - crop.right);
					int dy = clamp(Math.round(y - lastY), -crop.top, bh - crop.bottom);
					crop.offset(dx, dy);
					lastX += dx;
					lastY += dy;
				} else if (dragging >= 0) {
					if ((dragging & 1) == 0) {
						crop.left = clamp(Math.round(x), 0, crop.right - minSize);
					} else {
						crop.right = clamp(Math.round(x), crop.left + minSize, bw);
					}
					if ((dragging & 2) == 0) {
						crop.top = clamp(Math.round(y), 0, crop.bottom - minSize);
					} else {
						crop.bottom = clamp(Math.round(y), crop.top + minSize, bh);
					}
				}
				invalidate();
				return true;
			default:
				dragging = -1;
				return true;
			}
		}
	}
}
