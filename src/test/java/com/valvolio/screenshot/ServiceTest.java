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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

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
    FileUtils.enabled = false;
  }

  private main startMain() {
    main activity = Robolectric.buildActivity(main.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The next activity started, waiting a little for one started from another thread. */
  private String nextStarted() throws InterruptedException {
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

  private void accelerate(SensorManager sensors, float x, float y, long nanos) {
    Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, y, 9.8f })
        .setTimestamp(nanos).build());
  }

  @Test
  public void shakeCaptureTurnsOnTakesAShotOverTheThresholdAndTheNotificationStopsIt() throws Exception {
    main activity = startMain();
    activity.findViewById(R.id.takeShotShake).performClick();
    assertTrue(service.isShakeEnabled());
    assertTrue(prefs.getBoolean("mbShake", false));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(notifications).getNotification(1515);
    assertNotNull(notification);

    SensorManager sensors = (SensorManager) service.getSystemService(Application.SENSOR_SERVICE);
    accelerate(sensors, 0, 0, 1000000000L);
    accelerate(sensors, 10, 5, 1100000000L);
    assertNull(nextStarted());
    accelerate(sensors, 20, 11, 1200000000L);
    assertEquals(screenshotlollipop.class.getName(), nextStarted());

    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    stoprecorder stop = Robolectric.buildActivity(stoprecorder.class, tap).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(stop.isFinishing());
    assertFalse(service.isShakeEnabled());
    assertFalse(ShakeController.isActive());
    assertFalse(prefs.getBoolean("mbShake", true));
    assertNull(shadowOf(notifications).getNotification(1515));
  }

  @Test
  public void overlayShowsItsButtonsShotComesBackAndLongPressRemovesIt() throws Exception {
    main activity = startMain();
    activity.findViewById(R.id.takeShotIcon).performClick();
    assertTrue(activity.isFinishing());
    assertNotNull(service.overlayView);

    service.overlayView.findViewById(R.id.btnSettings).performClick();
    assertEquals(main.class.getName(), nextStarted());

    service.overlayView.findViewById(R.id.btnShot).performClick();
    assertNull(service.overlayView);
    assertEquals(screenshotlollipop.class.getName(), nextStarted());
    assertTrue(service.shotInProgress);
    FileUtils.enabled = false;
    for (int i = 0; i < 50 && service.overlayView == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull(service.overlayView);
    assertFalse(service.shotInProgress);

    service.overlayView.findViewById(R.id.btnShot).performLongClick();
    assertNull(service.overlayView);
  }

  @Test
  public void cameraButtonTakesAShot() throws Exception {
    startMain();
    app.sendBroadcast(new Intent("android.intent.action.CAMERA_BUTTON"));
    assertEquals(screenshotlollipop.class.getName(), nextStarted());
  }

  @Test
  public void belowLollipopTheNativeMethodReportsAMissingFramebuffer() {
    int sdk = Build.VERSION.SDK_INT;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
    try {
      service.takeScreenshot();
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    assertEquals("Can't access data... Are you USB plugged?", ShadowToast.getTextOfLatestToast());
    assertFalse(service.shotInProgress);
  }

  @Test
  public void colourSwapExchangesRedAndBlue() {
    Bitmap source = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    source.setPixel(0, 0, 0xFF112233);
    assertEquals(0xFF332211, servicescreenshot.invertColors(source).getPixel(0, 0));
  }
}
