/*
 * Lists the screenshot files in ScreenshotState.screenshotDir and lets the user view, crop, paint
 * on, share or delete them. onCreate loads the files whose names contain "shot_" as ScreenshotItem
 * objects, sorts them and hands them to RecordAdapter, which draws a thumbnail, name, date and
 * size for each row. Selecting a row stores its position and file name in selectedPosition and
 * selectedName, which the action dialog, the click handlers and the delete listeners all read; an
 * empty selectedName means nothing is selected. After a delete, onCreate runs again with the saved
 * bundle to rebuild the list. The screenshot service is bound in onStart, unbound in onStop, and
 * its binder is also published through ScreenshotState.
 */
package com.valvolio.screenshot;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valvolio.androidpaint.PaintActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Records extends SherlockListActivity implements AbsListView.OnScrollListener {

	/**
	 * The confirmation dialog opened last by confirmDeleteOne or deleteAll; the yes and cancel
	 * listeners dismiss whichever one is stored here.
	 */
	AlertDialog dialog;
	SharedPreferences preferences;
	int selectedPosition;
	/**
	 * Bundle from the first onCreate, kept so the list can be rebuilt later by calling onCreate
	 * again.
	 */
	Bundle savedState;
	ImageButton playButton;
	private ArrayList<ScreenshotItem> records = new ArrayList<ScreenshotItem>();
	private RecordAdapter adapter;
	/**
	 * File name of the selected record, relative to screenshotDir; an empty string means no
	 * selection, and playSelected, shareRecord and the click handlers check for that before
	 * acting.
	 */
	String selectedName = "";
	int viewCount = 0;
	private final Handler mainHandler = new Handler();
	int lastCount = 0;
	private IServiceScreenshot remoteService = null;

	/**
	 * Handle from bindService in onStart, given back to unbindService in onStop.
	 */
	private ScreenshotServiceHelper.BindToken serviceHandle;

	@Override
	protected void onStop() {
		ScreenshotServiceHelper.unbindService(serviceHandle);
		remoteService = null;
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		serviceHandle = ScreenshotServiceHelper.bindService(this, serviceConnection);
		// A null handle means binding failed, so the activity closes rather than run without the
		// service.
		if (serviceHandle == null) {
			finish();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			remoteService = IServiceScreenshot.Stub.asInterface(service);
			// Published globally because shotMeClick calls takeShotAfter through ScreenshotState,
			// not through remoteService.
			ScreenshotState.screenshotService = remoteService;
			Log.v("ServiceConnection", "On Service connected !!");
		}

		public void onServiceDisconnected(ComponentName className) {
			remoteService = null;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids 1 and 2 are the two cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.deleteall)).setIcon(R.drawable.trash_48)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.settings)).setIcon(R.drawable.settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 1:
			deleteAll();
			break;
		case 2:
			// When ScreenshotState.mainOpen is 1 this activity just finishes; otherwise main is
			// started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
			if (ScreenshotState.mainOpen == 1) {
				finish();
			} else {

				Intent i = new Intent(getBaseContext(), main.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(i);
			}
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Reset to 0 in onDestroy.
		ScreenshotState.recordsOpen = 1;
		// Tiles the striped bitmaps as the action bar and split bar backgrounds; a failure here is
		// only printed and does not stop the list from loading.
		try {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
			bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(bitmapDrawable);

			BitmapDrawable bitmapDrawable2 = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);
			bitmapDrawable2.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

			getSupportActionBar().setSplitBackgroundDrawable(bitmapDrawable2);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			savedState = icicle;
			// loadRecords returns null when the folder is missing or cannot be listed; the list
			// then gets no adapter and stays empty.
			records = this.loadRecords(new File(ScreenshotState.screenshotDir));
			setContentView(R.layout.records);
			if (records != null) {
				// The order comes from ScreenshotItem's own compareTo.
				Collections.sort(records);
				// The adapter keeps this same list object, so adapter.clear in onDestroy empties
				// records as well.
				adapter = new RecordAdapter(this, R.layout.row, records);
				setListAdapter(adapter);
			}

			playButton = (ImageButton) findViewById(R.id.playButton);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playSelected();
				}
			});
			playButton.setTag("Play");

			getListView();

		} catch (Exception e) {
			// Any failure while loading or setting up the layout shows a toast and closes the
			// screen.
			Toast.makeText(this, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		try {
			ScreenshotItem item = (ScreenshotItem) l.getAdapter().getItem(position);
			// Position and name are stored before the dialog opens so share and delete, which read
			// selectedName, act on this row; setSelectedIndex also redraws the list to highlight
			// it.
			selectedPosition = position;
			adapter.setSelectedIndex(selectedPosition);
			selectedName = item.getName();
			// The which values 0 to 4 map to view, crop, paint, share and delete, so they must
			// match the order of the entries in R.array.actionRecords.
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.recordActions).setItems(R.array.actionRecords, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedName = item.getName();
					if (which == 0) {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						// Gets the file:// URI of the image file
						File file = new File(ScreenshotState.screenshotDir + selectedName);
						Uri photoURI = Uri.fromFile(file);
						intent.setDataAndType(photoURI, "image/gif");
						startActivity(intent);
					} else if (which == 1) {
						// We go to crop activity
						Intent intent = new Intent(Records.this, CropImage.class);
						// Paths here are built by string concatenation, so screenshotDir must end
						// with a path separator for the file name to land inside it.
						intent.putExtra("image-path", ScreenshotState.screenshotDir + selectedName);
						intent.putExtra("scale", true);
						intent.putExtra("aspectX", 0);
						intent.putExtra("aspectY", 0);
						startActivityForResult(intent, 1002);

					} else if (which == 2) {
						// We go to paint activity
						Intent intent = new Intent(Records.this, PaintActivity.class);
						intent.putExtra("IMAGE_PATH", ScreenshotState.screenshotDir + selectedName);
						startActivity(intent);

					} else if (which == 3) {
						// We shareRecord
						shareRecord();
					} else if (which == 4) {
						// We deleteOne
						confirmDeleteOne();

					}
				}
			}).create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Array adapter over the same records list; it remembers one highlighted row and redraws the
	 * list when that changes.
	 */
	private class RecordAdapter extends ArrayAdapter<ScreenshotItem> {
		/**
		 * -1 means no row is highlighted; getView compares it with each row's position.
		 */
		private int selectedIndex = -1;
		private ArrayList<ScreenshotItem> records;

		public RecordAdapter(Context context, int textViewResourceId, ArrayList<ScreenshotItem> screenshotItems) {
			super(context, textViewResourceId, screenshotItems);
			try {
				this.records = screenshotItems;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setSelectedIndex(int index) {
			this.selectedIndex = index;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			viewCount++;
			View v = convertView;
			// Reuses the recycled row when the list supplies one and inflates the row layout only
			// otherwise; if inflating fails, the null view is returned.
			if (v == null) {
				try {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row, null);
				} catch (Exception e) {
					e.printStackTrace();
					return v;
				}

			}
			try {
				LinearLayout rowLayout = (LinearLayout) v.findViewById(R.id.LLRow);
				// The selected row gets a translucent orange background (alpha 0xa0); every other
				// row is reset to 0, transparent, so a recycled view does not keep an old
				// highlight.
				if (selectedIndex == position) {
					rowLayout.setBackgroundColor(0xa0ff8000);
				} else {
					rowLayout.setBackgroundColor(0);
				}

				ScreenshotItem screenshotItem = records.get(position);
				if (screenshotItem != null) {
					ImageView imageView = (ImageView) v.findViewById(R.id.icon);

					// The thumbnail is decoded from disk on every call, on the UI thread; a null
					// result from decodeThumbnail leaves the image view empty.
					imageView.setImageBitmap(decodeThumbnail(new File(ScreenshotState.screenshotDir + screenshotItem.getName())));
					TextView topText = (TextView) v.findViewById(R.id.toptext);
					TextView centerText = (TextView) v.findViewById(R.id.centerText);
					TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);

					if (topText != null) {
						topText.setText(screenshotItem.getName());
					}
					if (bottomText != null) {
						// The date shown is the file's last-modified time recorded in loadRecords.
						bottomText.setText("Date: " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(screenshotItem.getDate()));
					}
					if (centerText != null) {
						// The size text was already formatted by FileUtils.formatSize in
						// loadRecords.
						centerText.setText("Size: " + screenshotItem.getSize());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}
	}

	/**
	 * Vibrates 40 ms as feedback, then opens the selected file with an ACTION_VIEW intent, the
	 * same way as action 0 of the row dialog.
	 */
	private void playSelected() {
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(40);
		if (selectedName.length() == 0) {
			Toast.makeText(this, "Please select first a record in the list", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// Gets the file:// URI of the image file
			File file = new File(ScreenshotState.screenshotDir + selectedName);
			Uri photoURI = Uri.fromFile(file);
			intent.setDataAndType(photoURI, "image/gif");
			startActivity(intent);
		}
	}

	/**
	 * Builds one ScreenshotItem for each file whose name contains "shot_" anywhere, holding its
	 * name, last-modified date and formatted size. Returns null, not an empty list, when location
	 * is not a directory or cannot be listed, and an empty list when no file matches.
	 */
	private ArrayList<ScreenshotItem> loadRecords(File location) throws Exception {

		ArrayList<ScreenshotItem> records = null;
		if (location.isDirectory()) {
			File[] files = location.listFiles();
			if (files != null) {
				records = new ArrayList<ScreenshotItem>();
				for (int i = 0; i < files.length; i++) {
					if (files[i].getName().contains("shot_")) {
						ScreenshotItem item = new ScreenshotItem();
						item.setName(files[i].getName());
						item.setDate(new Date(files[i].lastModified()));
						item.setSize(FileUtils.formatSize(files[i].length()));
						records.add(item);
					}
				}
			}
		}
		return records;
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with a
	 * power-of-two sample size. Returns null if the file is not found or cannot be read.
	 */
	public static Bitmap decodeThumbnail(File thumbnail) {

		final int REQUIRED_SIZE = 70;
		int width_tmp, height_tmp;
		int scale = 1;
		Bitmap bm = null;
		try {

			BitmapFactory.Options o = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
			// allocates no pixels.
			o.inJustDecodeBounds = true;
			FileInputStream boundsInput = new FileInputStream(thumbnail);
			BitmapFactory.decodeStream(boundsInput, null, o);
			boundsInput.close();

			// Example: a 1080x1920 image halves to 540x960, then 270x480, then 135x240, giving
			// scale 8; one more step would make the width 67, below 70, so the loop stops and the
			// bitmap decodes at about 135x240.
			width_tmp = o.outWidth;
			height_tmp = o.outHeight;
			// halve the sample size until the next step would go below REQUIRED_SIZE
			while (true) {
				// Small images, or a bounds decode that failed and left the sizes at -1, stop at
				// once with scale 1.
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The loop only doubles scale, so the sample size is always a power of two.
			o2.inSampleSize = scale;
			FileInputStream input = new FileInputStream(thumbnail);
			bm = BitmapFactory.decodeStream(input, null, o2);
			input.close();
		} catch (IOException e) {
		}
		return bm;
	}

	@Override
	protected void onDestroy() {
		// Marks the records screen closed for other screens; adapter.clear also empties the shared
		// records list.
		ScreenshotState.recordsOpen = 0;
		if (adapter != null) {
			adapter.clear();
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Runs reload when executed, for example when posted on handler, a Handler created on the
	 * activity's thread.
	 */
	final Runnable refreshTask = new Runnable() {
		public void run() {
			reload();

		}
	};
	final Handler handler = new Handler();

	private void reload() {

		// Runs onCreate again with the first saved bundle, which rescans the folder, sets the
		// layout again and builds a new adapter; the delete listeners do the same directly.
		onCreate(savedState);
	}

	private void confirmDeleteOne() {
		
		// Shows the confirm_dialog layout with the selected name in brackets, with yes wired to
		// deleteOneListener and no to cancelListener; the dialog goes into the dialog field so
		// those listeners can dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.confirm_dialog, null);
		builder.setView(dialogLayout);
		dialog = builder.create();
		dialog.show();
		TextView title = (TextView) dialogLayout.findViewById(R.id.txtName);
		title.setText("(" + selectedName + ")");
		Button yesButton = (Button) dialogLayout.findViewById(R.id.btnYes);
		Button noButton = (Button) dialogLayout.findViewById(R.id.btnNo);
		yesButton.setOnClickListener(deleteOneListener);
		noButton.setOnClickListener(cancelListener);
	}

	private View.OnClickListener deleteOneListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Deletes only the selected file and skips one that is already gone, then clears the
			// selection and rebuilds the list.
			File tmpFile = new File(ScreenshotState.screenshotDir + selectedName);
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			dialog.dismiss();
			selectedName = "";
			onCreate(savedState);
		}
	};

	private View.OnClickListener deleteAllListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean deleted = false;
			// deletes every file except the .dat files; a missing folder has none
			File[] files = new File(ScreenshotState.screenshotDir).listFiles();
			if (files != null)
			for (File f : files) {
				if (!f.getName().endsWith(".dat")) {
					// deleted only keeps the last file's result; each failure is printed to
					// standard output and the loop moves on.
					deleted = f.delete();
					if (!deleted) {
						System.out.println("Failed to delete " + f);
					}
				}
			}
			dialog.dismiss();
			// The selection is cleared because its file has just been deleted, then the list is
			// rebuilt.
			selectedName = "";
			onCreate(savedState);
		}
	};
	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	};

	private void shareRecord() {
		if (selectedName.length() == 0) {
			Toast.makeText(this, "Please select first a record in the list", Toast.LENGTH_SHORT).show();
		} else {
			// Sends a text/plain ACTION_SEND with a fixed subject and body and the selected file
			// as EXTRA_STREAM, through a chooser; this path uses the File(parent, child)
			// constructor, so no trailing separator is needed.
			StringBuffer description = new StringBuffer("Hi ! ");
			description.append("I want to share this screenshot with you.\n");
			description.append("Taken with *Screenshot* for Android\n market://details?id=com.valvolio.screenshot ");
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "A picture for you");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, description.toString());
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(ScreenshotState.screenshotDir, selectedName)));
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
	}

	public void shareMeClick(View v) {
		// Vibrates 40 ms, then shares the selected record, or shows a toast when nothing is
		// selected.
		Vibrator v2 = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v2.vibrate(40);
		if (selectedName.length() == 0) {
			Toast.makeText(this, "Please select first a record in the list", Toast.LENGTH_SHORT).show();
		} else {
			shareRecord();
		}
	

	}

	public void trashMeClick(View v) {
		// Same selection check as shareMeClick, then asks the user to confirm deleting the
		// selected file.
		Vibrator v2 = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v2.vibrate(40);
		if (selectedName.length() == 0) {
			Toast.makeText(this, "Please select first a record in the list", Toast.LENGTH_SHORT).show();
		} else {
			confirmDeleteOne();
		}
	

	}

	public void shotMeClick(View v) {
		Vibrator v2 = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v2.vibrate(40);
		// Reads the stored interval index under "mIinterval" (default 3, which gives 3000 ms) and
		// maps it to a delay in milliseconds: indexes 0 to 13 run from 500 to 40000, and any other
		// value gives 5000.
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int selected = preferences.getInt("mIinterval", 3);
		int interval;
		switch (selected) {
		case 0:
			interval = 500;
			break;
		case 1:
			interval = 1000;
			break;
		case 2:
			interval = 2000;
			break;
		case 3:
			interval = 3000;
			break;
		case 4:
			interval = 4000;
			break;
		case 5:
			interval = 5000;
			break;
		case 6:
			interval = 6000;
			break;
		case 7:
			interval = 10000;
			break;
		case 8:
			interval = 15000;
			break;
		case 9:
			interval = 20000;
			break;
		case 10:
			interval = 25000;
			break;
		case 11:
			interval = 30000;
			break;
		case 12:
			interval = 35000;
			break;
		case 13:
			interval = 40000;
			break;
		default:
			interval = 5000;
			break;
		}
		try {
			
			// The delay goes to the service through ScreenshotState.screenshotService, and the
			// activity only finishes when this call does not throw RemoteException.
			ScreenshotState.screenshotService.takeShotAfter(interval);
			
			finish();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void deleteAll() {
		Vibrator v2 = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v2.vibrate(40);
		// Opens the same confirm_dialog layout as confirmDeleteOne, but sets the textView1 title
		// to the delete-all message and wires yes to deleteAllListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.confirm_dialog, null);
		builder.setView(dialogLayout);
		dialog = builder.create();
		dialog.show();
		TextView title = (TextView) dialogLayout.findViewById(R.id.textView1);
		title.setText(R.string.recordDeleteAll);
		Button yesButton = (Button) dialogLayout.findViewById(R.id.btnYes);
		Button noButton = (Button) dialogLayout.findViewById(R.id.btnNo);
		yesButton.setOnClickListener(deleteAllListener);
		noButton.setOnClickListener(cancelListener);
	}

}
