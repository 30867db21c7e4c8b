/*
 * Robolectric tests for the Records screen, which lists the screenshot folder's image files newest
 * first and acts on them. Each test points ScreenshotState.screenshotDir at a fresh temporary
 * folder and writes files with set sizes and modified times. It then builds the activity and
 * drains the main looper so the list is filled. Finally it drives rows, dialogs, buttons and menu
 * items and checks the started intents, toasts, files on disk and list counts. ScreenshotState and
 * FileUtils keep static state that outlives one test, so setUp resets the first and one test
 * clears FileUtils.capturePending itself.
 */
package com.valvolio.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.valvolio.androidpaint.PaintActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private String dir;
  @Before
  public void setUp() {
    // The trailing slash matters because file() and the tests build paths by plain concatenation,
    // as in dir + "missing/".
    dir = folder.getRoot().getPath() + "/";
    // These static fields keep their values from earlier tests, so each test restores a known
    // folder, a closed main screen and no service before Host.startService runs.
    ScreenshotState.screenshotDir = dir;
    ScreenshotState.mainOpen = 0;
    ScreenshotState.screenshotService = null;
    Host.startService();
  }

  private File file(String name, long modified) throws IOException {
    File f = new File(dir + name);
    FileOutputStream out = new FileOutputStream(f);
    // 1536 bytes is 1536 / 1024 = 1.5 KB, the "Size: 1.5 KB" text the list row is expected to
    // show.
    out.write(new byte[1536]);
    out.close();
    // The modified time alone sets the row order, since the list is sorted newest first.
    f.setLastModified(modified);
    return f;
  }

  private Records open() {
    Records records = Robolectric.buildActivity(Records.class).setup().get();
    // Work posted to the main looper while the activity starts is run here, so the list is
    // complete before the test reads it.
    shadowOf(Looper.getMainLooper()).idle();
    return records;
  }

  private String rowText(Records records, int position, int id) {
    ListView list = records.getListView();
    // A null convertView makes the adapter build and bind a fresh row on every call, which the
    // descriptor-leak check relies on.
    return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
  }

  private void chooseAction(Records records, int position, int action) {
    records.getListView().performItemClick(null, position, position);
    // The row's dialog indexes its actions as 0 view, 1 crop, 2 paint, 3 share and 4 delete, as
    // the tests below use them.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
  }

  private void confirm() {
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYes).performClick();
  }

  @Test
  public void listsShotFilesNewestFirst() throws Exception {
    ScreenshotState.screenshotDir = dir + "missing/";
    // A folder that does not exist must give an empty list rather than a failure, just as an
    // existing empty folder does.
    assertEquals(0, open().getListView().getCount());
    ScreenshotState.screenshotDir = dir;
    assertEquals(0, open().getListView().getCount());

    file("screenshot_000002.png", 1400000000000L);
    file("my_shot_a.jpg", 1600000000000L);
    file("screenshot_000001.png", 1500000000000L);
    // notes.txt is the newest file but must not be listed, so only three rows appear and the .jpg
    // is first.
    file("notes.txt", 1700000000000L);
    Records records = open();
    assertEquals(3, records.getListView().getCount());
    assertEquals("my_shot_a.jpg", rowText(records, 0, R.id.toptext));
    assertEquals("screenshot_000001.png", rowText(records, 1, R.id.toptext));
    assertEquals("screenshot_000002.png", rowText(records, 2, R.id.toptext));
    assertEquals("Size: 1.5 KB", rowText(records, 0, R.id.centerText));
    // The expected date uses the same pattern and the default time zone, so it matches on any
    // machine.
    String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1600000000000L));
    assertEquals("Date: " + date, rowText(records, 0, R.id.bottomtext));

    // Binding rows leaves no file open (counted after the collector has closed any left before).
    System.gc();
    // The pause gives finalizers time to close leftover streams, so the baseline count is not
    // inflated.
    Thread.sleep(200);
    int open = new File("/proc/self/fd").list().length;
    for (int i = 0; i < 20; i++) {
      rowText(records, i % 3, R.id.toptext);
    }
    // Twenty bindings that each left one stream open would add twenty descriptors, well past the
    // allowance of ten.
    assertTrue(new File("/proc/self/fd").list().length < open + 10);
  }

  @Test
  public void rowActionsViewCropPaintShareAndDelete() throws Exception {
    // With newest first, the newer file is row 0 and the older one is row 1.
    File older = file("screenshot_000000.png", 1500000000000L);
    File newer = file("screenshot_000001.png", 1600000000000L);
    Records records = open();
    ShadowActivity shadow = shadowOf(records);

    chooseAction(records, 0, 0);
    Intent view = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.fromFile(newer), view.getData());

    chooseAction(records, 0, 1);
    // Crop is started for a result, so it is read from the for-result queue and not the plain one.
    Intent crop = shadow.getNextStartedActivityForResult().intent;
    assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
    assertEquals(newer.getPath(), crop.getStringExtra("image-path"));

    chooseAction(records, 1, 2);
    Intent paint = shadow.getNextStartedActivity();
    assertEquals(PaintActivity.class.getName(), paint.getComponent().getClassName());
    assertEquals(older.getPath(), paint.getStringExtra("IMAGE_PATH"));

    chooseAction(records, 0, 3);
    Intent share = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    // Sharing is wrapped in a chooser, and the real send intent travels in its EXTRA_INTENT extra.
    Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(Uri.fromFile(newer), send.getParcelableExtra(Intent.EXTRA_STREAM));

    chooseAction(records, 1, 4);
    // The delete needs a confirmation, and then only the older file goes and its row leaves the
    // list.
    confirm();
    assertFalse(older.exists());
    assertTrue(newer.exists());
    assertEquals(1, records.getListView().getCount());
  }

  @Test
  public void buttonsNeedASelectionAndShotIsDelayed() {
    Records records = open();
    records.findViewById(R.id.playButton).performClick();
    records.shareMeClick(null);
    records.trashMeClick(null);
    // Play, share and trash each show one toast when no row is selected, which makes three.
    assertEquals(3, ShadowToast.shownToastCount());
    assertEquals("Please select first a record in the list", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(records).getNextStartedActivity());

    // The key is written with the exact spelling the activity reads.
    PreferenceManager.getDefaultSharedPreferences(records).edit().putInt("mIinterval", 7).commit();
    records.shotMeClick(null);
    // The activity finishes at once, and the capture is started later from the application
    // context.
    assertTrue(records.isFinishing());
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // With interval 7 stored, nothing may start at 9999 ms, and one more millisecond must start
    // the capture.
    looper.idleFor(Duration.ofMillis(9999));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    looper.idleFor(Duration.ofMillis(1));
    Intent shot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // This is cleared before the assertion so that a failed check still leaves later tests with no
    // capture pending.
    FileUtils.capturePending = false;
    assertEquals(screenshotlollipop.class.getName(), shot.getComponent().getClassName());
  }

  @Test
  public void deleteAllKeepsDatFilesAndSettingsOpensMain() throws Exception {
    ScreenshotState.screenshotDir = dir + "missing/";
    Records empty = open();
    empty.onCreateOptionsMenu(new RoboMenu(empty));
    // Menu item 1 deletes everything. On a missing folder the confirm must still close the dialog
    // without an error.
    shadowOf(empty).clickMenuItem(1);
    confirm();
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    ScreenshotState.screenshotDir = dir;

    File dat = file("shake.dat", 1000L);
    File shot = file("screenshot_000000.png", 2000L);
    File other = file("other.txt", 3000L);
    Records records = open();
    records.onCreateOptionsMenu(new RoboMenu(records));
    shadowOf(records).clickMenuItem(1);
    confirm();
    assertTrue(dat.exists());
    // Delete all keeps .dat files but removes other.txt, even though that file is never shown in
    // the list.
    assertFalse(shot.exists() || other.exists());
    assertEquals(0, records.getListView().getCount());

    // Menu item 2 opens the settings screen. While mainOpen is 0 it starts main and keeps Records
    // open. With mainOpen at 1 it finishes Records instead.
    shadowOf(records).clickMenuItem(2);
    Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(main.class.getName(), settings.getComponent().getClassName());
    assertFalse(records.isFinishing());
    ScreenshotState.mainOpen = 1;
    shadowOf(records).clickMenuItem(2);
    assertTrue(records.isFinishing());
  }
}
