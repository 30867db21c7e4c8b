package com.valvolio.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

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
    FileUtils.enabled = false;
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

  private Intent nextStarted() {
    Intent intent = shadowOf(app).getNextStartedActivity();
    return intent;
  }

  @Test
  public void showsSavedSettingsAndTheDisclaimerOnFirstLaunchOnly() {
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
    assertEquals("10 s", ((Spinner) activity.findViewById(R.id.delaySpin)).getSelectedItem());
    assertEquals("JPG", ((Spinner) activity.findViewById(R.id.saveSpin)).getSelectedItem());
    assertEquals("/sdcard/shots/", ((EditText) activity.findViewById(R.id.editDirectory)).getText().toString());
    assertTrue(((TextView) activity.findViewById(R.id.titleTipShot)).getText().toString().startsWith("TIP:"));
    assertEquals("Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertTrue(prefs.getBoolean("chkFirstLaunch", false));

    start();
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void savesEachSettingAndForwardsTheServiceOnes() {
    main activity = start();
    for (int id : new int[] { R.id.chkFlip, R.id.chkColors, R.id.chkSound, R.id.chkAfter, R.id.chkAutoCrop,
        R.id.chkNotifs, R.id.chkOldMethod }) {
      activity.findViewById(id).performClick();
    }
    ((Spinner) activity.findViewById(R.id.saveSpin)).setSelection(2);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(prefs.getBoolean("mbFlip", false));
    assertTrue(prefs.getBoolean("mbInvertColor", false));
    assertFalse(prefs.getBoolean("mbSound", true));
    assertFalse(prefs.getBoolean("mbAfter", true));
    assertTrue(prefs.getBoolean("mbAutoCrop", false));
    assertTrue(prefs.getBoolean("mbNotifs", false));
    assertEquals(2, prefs.getInt("mSaveas", 1));
    assertTrue(service.forceFrameBuffer);
    assertTrue(prefs.getBoolean("mbForceFrameBuffer", false));

    activity.findViewById(R.id.chkOldMethod).performClick();
    assertFalse(service.forceFrameBuffer);
  }

  @Test
  public void takeShotWaitsForTheChosenDelay() {
    main activity = start();
    ((Spinner) activity.findViewById(R.id.delaySpin)).setSelection(0);
    activity.findViewById(R.id.takeShot).performClick();
    assertTrue(activity.isFinishing());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertNull(nextStarted());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(screenshotlollipop.class.getName(), nextStarted().getComponent().getClassName());
  }

  @Test
  public void menuOpensTheLibraryAndAbout() {
    main activity = start();
    activity.onCreateOptionsMenu(new RoboMenu(activity));
    ScreenshotState.savedCount = 0;

    shadowOf(activity).clickMenuItem(2);
    assertEquals(Records.class.getName(), nextStarted().getComponent().getClassName());
    shadowOf(activity).clickMenuItem(1);
    assertEquals(aboutcls.class.getName(), nextStarted().getComponent().getClassName());
  }
}
