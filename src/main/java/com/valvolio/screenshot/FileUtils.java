/*
 * Converts byte counts into short size strings and finds the first unused numbered file name on
 * disk. The two static fields are public, mutable and shared across the whole process.
 */
package com.valvolio.screenshot;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

  public static boolean capturePending = false;
  public static int counter = 0;

  private final static long[] UNIT_SIZES = { 1024, 1024 * 1024, 1024 * 1024 * 1024 };
  private final static String[] UNIT_NAMES = { "KB", "MB", "GB" };

  public static String formatSize(long size) throws Exception {

    String sizetxt = null;

    for (int n = 0; n < 3; n++) {

      // The first unit whose value is at most 1024 wins. For 2,097,152 bytes, KB gives 2048 and is
      // skipped, then MB gives 2, so the result is "2 MB". Above 1024 GB no unit matches and null
      // is returned.
      float sizex = (float) size / UNIT_SIZES[n];
      if (sizex <= 1024) {
        sizetxt = formatSizeValue(sizex, UNIT_NAMES[n]);
        break;
      }
    }

    return sizetxt;
  }

  /**
   * Combine size number and size unit.
   */
  public static String formatSizeValue(float sizex, String unit) {


    DecimalFormat formatter = new DecimalFormat("#,##0.#");
    return formatter.format(sizex) + " " + unit;
  }

  public static String uniqueFileName(String baseName, String delimiter, String ext) {

    String filename = baseName + delimiter + "000000" + ext;
    File file = new File(filename);
    int count = 1;

    // Probes suffix 000000, then 000001, 000002 and so on, returning the first name with no
    // existing file, so a gap left by a deleted file is reused.
    while (file.exists()) {

      filename = baseName + delimiter + String.format("%06d", count) + ext;
      file = new File(filename);
      count++;
    }

    return filename;
  }

}
