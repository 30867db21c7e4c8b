/*
 * Process-wide static state: a second service handle, the screenshot directory on external
 * storage, ending in a slash, and counters any class may change.
 */
package com.valvolio.screenshot;

import android.os.Environment;

public class ScreenshotState {

  public static IServiceScreenshot screenshotService = null;
  public static String screenshotDir = Environment.getExternalStorageDirectory().getPath() + "/screenshots/";
  public static int mainOpen = 0;
  public static int recordsOpen = 0;
  public static int interstitialCountdown = 0;

}
