/*
 * Edits the image file named by the "IMAGE_PATH" intent extra: it loads the file into a PaintView,
 * lets the options menu choose a tool, and saves the result back to the same path. Every tool
 * selection sets figure, colour and size on the view together, and the pen colour and brush size
 * live in this activity's fields so each new tool picks them up. Saving renders the view to a JPEG
 * and then finishes the activity, and pressing back always saves first.
 */
package com.valvolio.androidpaint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.valvolio.androidpaint.model.BrushSize;
import com.valvolio.androidpaint.model.FigureType;
import com.valvolio.androidpaint.model.PaintColor;
import com.valvolio.screenshot.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class PaintActivity extends Activity {

	private PaintView paintView;
	private String imagePath;
	/**
	 * Current pen colour and brush size, reapplied on each tool change; the eraser draws in white
	 * without altering color, so the next tool restores it.
	 */
	private int color, size;

	public void selectCircle() {
		paintView.setFigure(FigureType.CIRCLE);
		paintView.setColor(color);
		paintView.setSize(size);
	}

	public void reloadImage() {
		// Every stroke is undone before the file is decoded and scaled to the view's current size;
		// a failed decode or scale is caught and only printed.
		paintView.undo(Integer.MAX_VALUE);
		syncView();
		try {
			Bitmap toLoad = BitmapFactory.decodeFile(imagePath);
			toLoad = Bitmap.createScaledBitmap(toLoad, paintView.getWidth(),
					paintView.getHeight(), true);
			paintView.undo(Integer.MAX_VALUE);
			syncView();
			paintView.loadBitmap(toLoad);

		} catch (Exception e2) {
			e2.printStackTrace();
		}

	};

	public void openColorPicker() {
		Intent intent = new Intent(PaintActivity.this, ColorActivity.class);
		intent.putExtra("com.valvolio.androidpaint.LAST_COLOR", color);
		// Request code 1 is the one onActivityResult handles; the current colour is passed so the
		// picker can start from it.
		startActivityForResult(intent, 1);
	}

	public void selectEraser() {
		paintView.setFigure(FigureType.POINT);
		paintView.setColor(Color.WHITE);
		paintView.setSize(size);
	}

	public void showFillDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PaintActivity.this);
		builder.setTitle(getResources().getText(R.string.fill));
		String toleranges[] = { getResources().getText(R.string.high_tolerance).toString(),
				getResources().getText(R.string.low_tolerance).toString() };
		builder.setItems(toleranges, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 (high tolerance) sets 128, which makes each channel match within ±128 of
				// the seed; any other choice sets 0, an exact RGB match.
				switch (which) {
				case 0:
					paintView.setTolerance(128);
					break;
				case 1:
				default:
					paintView.setTolerance(0);
					break;
				}
				paintView.setFigure(FigureType.FILL);
				paintView.setColor(color);
				paintView.setSize(size);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void selectLine() {
		paintView.setFigure(FigureType.LINE);
		paintView.setColor(color);
		paintView.setSize(size);
	}

	public void selectPencil() {
		paintView.setFigure(FigureType.POINT);
		paintView.setColor(color);
		paintView.setSize(size);
	}

	public void selectRectangle() {
		paintView.setFigure(FigureType.RECTANGLE);
		paintView.setColor(color);
		paintView.setSize(size);
	}

	public void saveImage() {

		// The view is drawn into a new ARGB_8888 bitmap of its own size, so the saved image is
		// what is shown on screen.
		Bitmap dstBmp = Bitmap.createBitmap(paintView.getWidth(), paintView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cnv = new Canvas(dstBmp);
		paintView.draw(cnv);
		File imageFile = new File(imagePath);

		try {
			imageFile.createNewFile();
			BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(imageFile));
			// The image is only written when the screenshot_extension resource ends in JPG,
			// ignoring case; otherwise an IOException carries the error text to the catch below.
			if (!getResources().getText(R.string.screenshot_extension).toString().toUpperCase(Locale.US)
					.endsWith("JPG")) {
				throw new IOException(getResources().getText(R.string.error_saving_image) + "\n" + imagePath);
			}
			dstBmp.compress(Bitmap.CompressFormat.JPEG, 100, dest);
			dest.close();
			
			showMessage(getResources().getText(R.string.message_saving_image) + "\n" + imagePath);
			// Only a successful write reaches this point, showing the saved message and closing
			// the activity.
			finish();
		} catch (IOException ioe) {
			showMessage(ioe.getMessage() + "\n" + imagePath);
		}

	}

	public void showSizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PaintActivity.this);
		builder.setTitle(getResources().getText(R.string.size));
		// Labels are built in BrushSize enum order, so the chosen index maps straight back into
		// BrushSize.values().
		StringBuffer sizes[] = new StringBuffer[BrushSize.values().length];
		for (int c = 0; c < sizes.length; c++) {
			sizes[c] = BrushSize.values()[c].getLabel(getResources());
		}
		builder.setItems(sizes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				size = BrushSize.values()[which].getSize();
				paintView.setSize(size);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void syncView() {
	}

	public void undo() {
		// Removes a single step, whereas reloadImage uses Integer.MAX_VALUE to clear every step.
		paintView.undo(1);
		syncView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// The picker returns the colour as a string under "kolor", parsed by
				// Color.parseColor; a cancelled picker leaves the colour unchanged.
				color = Color.parseColor(data.getStringExtra("kolor"));
				paintView.setColor(color);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back always attempts a save first; on success saveImage has already called finish before
		// the default back handling runs.
		saveImage();
		super.onBackPressed();
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// in questo modo rimuovo la titlebar:
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature above has to run before setContentView, or the title bar request
		// cannot take effect.
		setContentView(R.layout.paint_main);
		Bundle b = getIntent().getExtras();
		String path = b.getString("IMAGE_PATH");
		// The same path serves both for loading here and for overwriting in saveImage.
		imagePath = path;

		paintView = (PaintView) findViewById(R.id.PaintView);
		syncView();
		// Start with exact-match fill, red, medium brush and the pencil tool.
		paintView.setTolerance(0);

		color = PaintColor.RED.getValue();
		size = BrushSize.MEDIUM.getSize();

		selectPencil();

		try {
			// Unlike reloadImage, the decoded bitmap is loaded at its own size with no scaling to
			// the view.
			Bitmap toLoad = BitmapFactory.decodeFile(path);
			paintView.undo(Integer.MAX_VALUE);
			syncView();
			paintView.loadBitmap(toLoad);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater i = getMenuInflater();
		i.inflate(R.menu.paintmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any exception from a menu action is shown in a message, and the item always counts as
		// handled.
		try {
			switch (item.getItemId()) {
			case R.id.button_save:
				saveImage();
				break;
			case R.id.button_pencil:
				selectPencil();
				break;
			case R.id.button_line:
				selectLine();
				break;
			case R.id.button_circle:
				selectCircle();
				break;
			case R.id.button_rectangle:
				selectRectangle();
				break;
			case R.id.button_eraser:
				selectEraser();
				break;
			case R.id.button_fill:
				showFillDialog();
				break;
			case R.id.button_color:
				openColorPicker();
				break;
			case R.id.button_size:
				showSizeDialog();
				break;
			case R.id.button_undo:
				undo();
				break;
			case R.id.button_clear:
				reloadImage();
				break;
			}
		} catch (Exception e) {
			showMessage(e.toString());
		}
		return true;
	}

	private void showMessage(String msg) {
		String versionNumber = "";
		try {
			versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// version stays empty
		}
		// The alert cannot be cancelled by touching outside or pressing back; only its OK button
		// dismisses it, and the title shows the app name followed by the version name.
		AlertDialog.Builder b1 = new AlertDialog.Builder(PaintActivity.this);
		AlertDialog alrt = b1.create();
		alrt.setCancelable(false);
		alrt.setMessage(msg);
		alrt.setIcon(R.drawable.capnow_white);
		alrt.setTitle(getResources().getText(R.string.app_name) + " " + versionNumber);
		alrt.setButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alrt.show();
	}

}
