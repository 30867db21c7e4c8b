// Stand-in for the ads SDK's AdView: a plain banner showing the word "Ad"; it loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

  private String adUnitId;

  public AdView(Context context) {
    super(context);
    setText("Ad");
    setGravity(Gravity.CENTER);
    setTextColor(Color.BLACK);
    setBackgroundColor(Color.LTGRAY);
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdSize(AdSize adSize) {
    float density = getResources().getDisplayMetrics().density;
    setMinimumHeight((int) (adSize.getHeight() * density));
  }

  /** The banner is already shown, nothing is fetched. */
  public void loadAd(AdRequest request) {
    setVisibility(VISIBLE);
  }

  /** Nothing runs in the background, so there is nothing to pause. */
  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
  }
}
