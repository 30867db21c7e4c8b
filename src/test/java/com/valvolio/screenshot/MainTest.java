/*
 * These tests run the main settings screen against a live screenshot service under Robolectric.
 * setUp starts the service through Host so each activity can bind to it. start launches the
 * manifest's launcher activity, checks that it is main, and drains the main looper. The tests
 * cover how settings load and save, timed and shake-triggered shots, the overlay, the camera
 * button, the capture path below Lollipop and the red/blue swap. nextStarted waits for activities
 * started from other threads, and tearDown resets the pending-capture flag that shots leave set.
 */
package com.valvolio.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

  private Application app;
  private SharedPreferences prefs;
  private servicescreenshot service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    service = Host.startService();
  }

  @After
  public void tearDown() {
    // capturePending is static, so without this reset a shot in one test would carry into the
    // next.
    FileUtils.capturePending = false;
  }

  private main start() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
    assertEquals(main.class.getName(), name);
    main activity = Robolectric.buildActivity(main.class, launch.setClassName(app, name)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private boolean checked(main activity, int id) {
    return ((CheckBox) activity.findViewById(id)).isChecked();
  }

  /** The next activity started, waiting a little for one started from another thread. */
  private String nextStarted() throws InterruptedException {
    // Up to 100 tries 50 ms apart, about 5 s in all, draining the main looper each time so that
    // posts from other threads run.
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedActivity();
      if (intent != null) {
        return intent.getComponent().getClassName();
      }
      Thread.sleep(50);
    }
    return null;
  }

  @Test
  public void showsSavedSettingsAndTheDisclaimerOnFirstLaunchOnly() {
    // mbAfter is left unset here, yet chkAfter reads as checked below, so that box defaults to
    // checked.
    prefs.edit().putBoolean("mbFlip", true).putBoolean("mbInvertColor", true).putBoolean("mbSound", false)
        .putBoolean("mbAutoCrop", true).putInt("mIinterval", 7).putInt("mSaveas", 2)
        .putString("directoryApp", "/sdcard/shots/").commit();
    main activity = start();

    assertTrue(checked(activity, R.id.chkFlip));
    assertTrue(checked(activity, R.id.chkColors));
    assertTrue(checked(activity, R.id.chkAutoCrop));
    assertTrue(checked(activity, R.id.chkAfter));
    assertFalse(checked(activity, R.id.chkSound));
    assertFalse(checked(activity, R.id.chkShake));
    // An mIinterval of 7 shows as "10 s" in the delay spinner, and an mSaveas of 2 shows as JPG.
    assertEquals("10 s", ((Spinner) activity.findViewById(R.id.delaySpin)).getSelectedItem());
    assertEquals("JPG", ((Spinner) activity.findViewById(R.id.saveSpin)).getSelectedItem());
    assertEquals("/sdcard/shots/", ((EditText) activity.findViewById(R.id.editDirectory)).getText().toString());
    assertTrue(((TextView) activity.findViewById(R.id.titleTipShot)).getText().toString().startsWith("TIP:"));
    assertEquals("Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // The first launch sets this flag, so the second start below shows no new dialog.
    assertTrue(prefs.getBoolean("chkFirstLaunch", false));

    start();
    // Across both starts, only the first launch's disclaimer has been shown.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void savesEachSettingAndForwardsTheServiceOnes() {
    main activity = start();
    // Each box is clicked once, so it flips from its default; the asserts show that mbSound and
    // mbAfter start as true and the others as false.
    for (int id : new int[] { R.id.chkFlip, R.id.chkColors, R.id.chkSound, R.id.chkAfter, R.id.chkAutoCrop,
        R.id.chkNotifs, R.id.chkOldMethod }) {
      activity.findViewById(id).performClick();
    }
    ((Spinner) activity.findViewById(R.id.saveSpin)).setSelection(2);
    // The spinner reports its selection through a posted callback, so the looper is drained before
    // the value is read.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(prefs.getBoolean("mbFlip", false));
    assertTrue(prefs.getBoolean("mbInvertColor", false));
    assertFalse(prefs.getBoolean("mbSound", true));
    assertFalse(prefs.getBoolean("mbAfter", true));
    assertTrue(prefs.getBoolean("mbAutoCrop", false));
    assertTrue(prefs.getBoolean("mbNotifs", false));
    assertEquals(2, prefs.getInt("mSaveas", 1));
    // The old-method box is saved as mbForceFrameBuffer and is also set directly on the service.
    assertTrue(service.forceFrameBuffer);
    assertTrue(prefs.getBoolean("mbForceFrameBuffer", false));

    activity.findViewById(R.id.chkOldMethod).performClick();
    // Unchecking the box clears the service flag again.
    assertFalse(service.forceFrameBuffer);
  }

  @Test
  public void takeShotWaitsForTheChosenDelay() throws Exception {
    main activity = start();
    ((Spinner) activity.findViewById(R.id.delaySpin)).setSelection(0);
    activity.findViewById(R.id.takeShot).performClick();
    // The settings screen closes at once, before the delay runs.
    assertTrue(activity.isFinishing());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertNull(shadowOf(app).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(screenshotlollipop.class.getName(), nextStarted());
  }

  @Test
  public void tapsBeforeTheServiceConnectsAreKeptAndTheScreenStopsPollingOnceDestroyed() {
    // The activity is only created, not started, so the taps below happen before the service
    // connects.
    ActivityController<main> controller = Robolectric.buildActivity(main.class).create();
    main activity = controller.get();
    activity.findViewById(R.id.chkShake).performClick();
    activity.findViewById(R.id.chkOldMethod).performClick();
    activity.findViewById(R.id.takeShot).performClick();
    // The shot is refused before the service connects, but the shake and old-method choices are
    // kept.
    assertEquals("App not ready. Initialisation, please retry", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    assertTrue(prefs.getBoolean("mbForceFrameBuffer", false));

    controller.start();
    shadowOf(Looper.getMainLooper()).idle();
    // The shake tap made before connecting reaches the service once the activity starts.
    assertTrue(service.isShakeEnabled());
    controller.pause().stop().destroy();
    // pollHandler and pollRunnable are read directly; after destroy, no poll is still queued.
    assertFalse(activity.pollHandler.hasCallbacks(activity.pollRunnable));
  }

  @Test
  public void menuOpensTheLibraryAndAbout() throws Exception {
    main activity = start();
    activity.onCreateOptionsMenu(new RoboMenu(activity));
    // recordsOpen is a static counter and is reset to 0 before the menu is used.
    ScreenshotState.recordsOpen = 0;

    // Menu item 2 opens Records and item 1 opens aboutcls.
    shadowOf(activity).clickMenuItem(2);
    assertEquals(Records.class.getName(), nextStarted());
    shadowOf(activity).clickMenuItem(1);
    assertEquals(aboutcls.class.getName(), nextStarted());
  }

  private void accelerate(SensorManager sensors, float x, float y, long nanos) {
    Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // z stays at 9.8 while x and y vary, and timestamps are in nanoseconds.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, y, 9.8f })
        .setTimestamp(nanos).build());
  }

  @Test
  public void shakeCaptureTurnsOnTakesAShotOverTheThresholdAndTheNotificationStopsIt() throws Exception {
    main activity = start();
    activity.findViewById(R.id.takeShotShake).performClick();
    assertTrue(service.isShakeEnabled());
    assertTrue(prefs.getBoolean("mbShake", false));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    // The shake notification has id 1515 and is posted while shake capture is on.
    Notification notification = shadowOf(notifications).getNotification(1515);
    assertNotNull(notification);

    SensorManager sensors = (SensorManager) service.getSystemService(Application.SENSOR_SERVICE);
    accelerate(sensors, 0, 0, 1000000000L);
    // Moving from (0,0) to (10,5) in 100 ms does not trigger a shot, but the jump to (20,11) 100
    // ms later does.
    accelerate(sensors, 10, 5, 1100000000L);
    assertNull(shadowOf(app).getNextStartedActivity());
    accelerate(sensors, 20, 11, 1200000000L);
    assertEquals(screenshotlollipop.class.getName(), nextStarted());
    // The flag is cleared by hand so the service can end the shot, and the loop waits up to about
    // 2.5 s for shotInProgress to drop.
    FileUtils.capturePending = false;
    for (int i = 0; i < 50 && service.shotInProgress; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    accelerate(sensors, 0, 0, 1250000000L); // 50 ms after the last shake: too soon for another
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());

    // The notification's tap intent is used to launch stoprecorder, which turns shake off.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    stoprecorder stop = Robolectric.buildActivity(stoprecorder.class, tap).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(stop.isFinishing());
    assertFalse(service.isShakeEnabled());
    assertFalse(ShakeController.isActive());
    assertFalse(prefs.getBoolean("mbShake", true));
    // Stopping shake also cancels the notification and stores mbShake as false.
    assertNull(shadowOf(notifications).getNotification(1515));
  }

  @Test
  public void overlayShowsItsButtonsShotComesBackAndLongPressRemovesIt() throws Exception {
    main activity = start();
    // Icon mode puts an overlay view on the service and closes the settings screen.
    activity.findViewById(R.id.takeShotIcon).performClick();
    assertTrue(activity.isFinishing());
    assertNotNull(service.overlayView);

    service.overlayView.findViewById(R.id.btnSettings).performClick();
    assertEquals(main.class.getName(), nextStarted());

    // A shot removes the overlay, and capture starts exactly 1500 ms later, checked at 1499 and at
    // 1500 ms.
    service.overlayView.findViewById(R.id.btnShot).performClick();
    assertNull(service.overlayView);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
    assertNull(shadowOf(app).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(screenshotlollipop.class.getName(), nextStarted());
    assertTrue(service.shotInProgress);
    FileUtils.capturePending = false;
    // When the shot ends, the overlay is shown again and shotInProgress is false.
    for (int i = 0; i < 50 && service.overlayView == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull(service.overlayView);
    assertFalse(service.shotInProgress);

    // A long press removes the overlay.
    service.overlayView.findViewById(R.id.btnShot).performLongClick();
    assertNull(service.overlayView);
  }

  @Test
  public void cameraButtonTakesAShot() throws Exception {
    start();
    // Broadcasting the camera-button action starts a capture.
    app.sendBroadcast(new Intent("android.intent.action.CAMERA_BUTTON"));
    assertEquals(screenshotlollipop.class.getName(), nextStarted());
  }

  @Test
  public void belowLollipopTheNativeMethodReportsAMissingFramebuffer() {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is forced to 19 for this call and restored in finally, so later tests see the real
    // value.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
    try {
      service.takeScreenshot();
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    // At that level the framebuffer path runs; with no framebuffer it shows this toast and ends
    // the shot.
    assertEquals("Can't access data... Are you USB plugged?", ShadowToast.getTextOfLatestToast());
    assertFalse(service.shotInProgress);
  }

  @Test
  public void colourSwapExchangesRedAndBlue() {
    Bitmap source = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    source.setPixel(0, 0, 0xFF112233);
    // Red 0x11 and blue 0x33 change places, while alpha and green stay the same.
    assertEquals(0xFF332211, servicescreenshot.invertColors(source).getPixel(0, 0));
  }
}
