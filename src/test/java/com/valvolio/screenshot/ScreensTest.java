/*
 * Robolectric tests for three screens: the about screen's privacy link opens a browser, error_root
 * shows a banner and closes from its button, and main stores a folder chosen through
 * DirectoryPicker in three places.
 */
package com.valvolio.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.io.File;

import net.bgreco.DirectoryPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  @Test
  public void aboutPrivacyLinkOpensBrowser() {
    aboutcls about = Robolectric.buildActivity(aboutcls.class).setup().get();
    about.privacyClick(null);
    Intent browser = shadowOf(about).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // Only the action and the http scheme are checked, not the full address.
    assertEquals("http", browser.getData().getScheme());
  }

  @Test
  public void errorRootShowsBannerAndItsButtonCloses() {
    error_root screen = Robolectric.buildActivity(error_root.class).setup().get();
    RelativeLayout pub = (RelativeLayout) screen.findViewById(R.id.layoutPub);
    // In these tests AdView is the stub class, so only its presence and visibility in layoutPub
    // are checked.
    assertEquals(1, pub.getChildCount());
    assertTrue(pub.getChildAt(0) instanceof AdView);
    assertEquals(View.VISIBLE, pub.getChildAt(0).getVisibility());
    screen.visitwebsite(null);
    assertTrue(screen.isFinishing());
  }

  @Test
  public void chosenFolderIsStoredWithASlash() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // The preference and the Host service are set up before main is built.
    prefs.edit().putBoolean("chkFirstLaunch", true).commit();
    Host.startService();
    main screen = Robolectric.buildActivity(main.class).setup().get();
    EditText field = (EditText) screen.findViewById(R.id.editDirectory);
    // Clicking the directory field starts the picker for a result.
    field.performClick();
    ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(DirectoryPicker.class.getName(), picker.intent.getComponent().getClassName());

    String chosen = new File(Environment.getExternalStorageDirectory(), "pics").getPath();
    // The result is delivered as if the picker had returned the chosen path with RESULT_OK.
    shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("chosenDir", chosen));
    // The chosen path has no trailing slash, so main must add one. The same value is expected in
    // ScreenshotState, the field and the "directoryApp" preference.
    assertEquals(chosen + "/", ScreenshotState.screenshotDir);
    assertEquals(chosen + "/", field.getText().toString());
    assertEquals(chosen + "/", prefs.getString("directoryApp", null));
  }
}
