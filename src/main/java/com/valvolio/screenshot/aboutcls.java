/*
 * Shows the about layout, opens the privacy policy page in a browser, and passes resume, pause and
 * destroy on to an ad view when one is set.
 */
package com.valvolio.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdView;

public class aboutcls extends Activity {
	AdView adView;
	public void privacyClick(View v) {
		// Any failure to start the browser, such as no app able to open the page, is only printed.
		try {
			Uri uriUrl = Uri.parse("http://www.screenapps.example/privacypolicy/screenshot.html");
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(launchBrowser);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
	@Override
	protected void onDestroy() {
	  if (adView != null) {
	    adView.destroy();
	  }
	  super.onDestroy();
	}

}
