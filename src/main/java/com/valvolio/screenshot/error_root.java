/*
 * Shows the error_root layout with a banner ad added to its layoutPub container. Resume, pause and
 * destroy are passed on to the ad view, and visitwebsite only closes the activity.
 */
package com.valvolio.screenshot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class error_root extends Activity {

  private AdView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.error_root);

    // The ad view is built in code, so its unit id and size must be set before it is added and
    // loadAd runs.
    adView = new AdView(this);
    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    adView.setAdSize(AdSize.BANNER);

    RelativeLayout layoutPub = (RelativeLayout) findViewById(R.id.layoutPub);
    layoutPub.addView(adView);
    adView.loadAd(new AdRequest.Builder().build());

  }

  @Override
  public void onResume() {

    super.onResume();
    // The null checks cover lifecycle calls made before onCreate has assigned adView.
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (adView != null) {
      adView.pause();
    }
  }


  @Override
  protected void onDestroy() {
    // The ad view is destroyed before super.onDestroy, while the activity is still alive.
    if (adView != null) {
      adView.destroy();
    }

    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  public void visitwebsite(View v) {
    // Despite its name, this only finishes the activity and returns to the previous screen.
    finish();
  }
}
