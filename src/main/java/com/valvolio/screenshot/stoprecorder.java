/*
 * On start the activity binds to the screenshot service, and finishes at once if no handle comes
 * back. Once connected it asks the service to disable shake and finishes. onStop releases the
 * handle.
 */
package com.valvolio.screenshot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Opened by the shake notification's tap: turns shake capture off in the service and closes.
 */
public class stoprecorder extends Activity {

	private ScreenshotServiceHelper.BindToken serviceHandle;

	@Override
	protected void onStart() {
		super.onStart();
		serviceHandle = ScreenshotServiceHelper.bindService(this, serviceConnection);
		if (serviceHandle == null) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		ScreenshotServiceHelper.unbindService(serviceHandle);
		super.onStop();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// A failed remote call is only printed, and the activity still finishes.
				IServiceScreenshot.Stub.asInterface(service).disableShake();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			finish();
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};
}
