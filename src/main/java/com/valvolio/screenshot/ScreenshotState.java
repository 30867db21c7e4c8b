package com.valvolio.screenshot;

import android.os.Environment;

public class ScreenshotState {

  public static IServiceScreenshot screenshotService = null;
  /**
   * Computed once when the class loads. The trailing slash lets file names be appended directly.
   */
  public static String screenshotDir = Environment.getExternalStorageDirectory().getPath() + "/screenshots/";
  public static int pendingCount = 0;
  public static int savedCount = 0;
  public static int failedCount = 0;

}
