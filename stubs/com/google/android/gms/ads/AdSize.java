// Stand-in for the ads SDK's AdSize: only the banner size constant the app uses (AdSize.BANNER).
package com.google.android.gms.ads;

public final class AdSize {

  /** The standard 320x50 banner. */
  public static final AdSize BANNER = new AdSize(320, 50);

  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
