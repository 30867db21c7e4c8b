/*
 * Starts and binds the screenshot service for activities and publishes the resulting interface in
 * a static field. bindService starts the service, binds through a ConnectionForwarder, records it
 * under a new context and returns a BindToken that the caller must later hand to unbindService.
 * The forwarder sets screenshotService on connect and clears it on disconnect. unbindService
 * clears it once no bindings are left.
 */
package com.valvolio.screenshot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;

public class ScreenshotServiceHelper {

  public static IServiceScreenshot screenshotService = null;

  private static HashMap<Context, ConnectionForwarder> connections = new HashMap<Context, ConnectionForwarder>();

  public static BindToken bindService(Activity context, ServiceConnection callback) {

    // An embedded child activity binds through its parent, so the binding is tied to the host
    // activity.
    Activity realActivity = context.getParent();
    if (realActivity == null) {
      realActivity = context;
    }
    ContextWrapper cw = new ContextWrapper(realActivity);
    // The service is started explicitly because bindService below passes flag 0, which does not
    // create the service.
    cw.startService(new Intent(cw, servicescreenshot.class));
    ConnectionForwarder cf = new ConnectionForwarder(callback);
    if (cw.bindService((new Intent()).setClass(cw, servicescreenshot.class), cf, 0)) {
      // The key is a new ContextWrapper on each call, so every successful bind gets its own entry
      // and needs its own token to unbind.
      connections.put(cw, cf);
      return new BindToken(cw);
    }
    Log.e("elementutils", "Failed to bind to service");
    return null;
  }


  public static void unbindService(BindToken token) {

    if (token == null) {
      Log.e("elementutils", "Trying to unbind with null token");
      return;
    }
    ContextWrapper cw = token.context;

    // A token whose entry was already removed is logged and ignored, so a second unbind does
    // nothing.
    ConnectionForwarder cf = connections.remove(cw);
    if (cf == null) {
      Log.e("elementutils", "Trying to unbind for unknown Context");
      return;
    }
    cw.unbindService(cf);
    // Cleared only after the last binding is gone, because other bound activities may still use
    // the shared interface.
    if (connections.isEmpty()) {
      screenshotService = null;
    }
  }


  private static class ConnectionForwarder implements ServiceConnection {

    ServiceConnection delegate;

    ConnectionForwarder(ServiceConnection delegate) {
      this.delegate = delegate;
    }

    public void onServiceConnected(ComponentName classname, IBinder binder) {
      Log.v("OK!!!!", "onServiceConnected");
      screenshotService = IServiceScreenshot.Stub.asInterface(binder);
      if (delegate != null) {
        delegate.onServiceConnected(classname, binder);
      }
    }


    public void onServiceDisconnected(ComponentName classname) {
      Log.v("OK!!!!", "onServiceDisconnected");
      if (delegate != null) {
        delegate.onServiceDisconnected(classname);
      }
      screenshotService = null;
    }
  }

  public static class BindToken {

    ContextWrapper context;

    BindToken(ContextWrapper context) {
      this.context = context;
    }
  }
}
