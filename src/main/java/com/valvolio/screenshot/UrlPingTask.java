/*
 * Requests a URL on a background thread and discards the response; opening and closing the input
 * stream is what sends the request. setUrl must be called before execute.
 */
package com.valvolio.screenshot;

import android.os.AsyncTask;

import java.net.URL;
import java.net.URLConnection;

public class UrlPingTask extends AsyncTask<Void, Void, Void> {

	private String url;

	@Override
	protected Void doInBackground(Void... params) {
		try {
			URL url = new URL(this.url);
			URLConnection conn = url.openConnection();
			conn.setDefaultUseCaches(false);
			// A timeout of 0 waits indefinitely to connect; any failure is only printed.
			conn.setConnectTimeout(0);
			conn.getInputStream().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
