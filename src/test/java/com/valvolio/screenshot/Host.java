package com.valvolio.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part that Android plays on a device: it creates the service that the manifest
 * declares, on a device with an accelerometer and its storage mounted, and hands its binder to
 * whoever binds it.
 */
public class Host {

  /** Held as Android holds a running service: its binder keeps it only weakly. */
  private static servicescreenshot running;

  public static servicescreenshot startService() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Intent intent = new Intent(app, servicescreenshot.class);
    ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
    ComponentName component = new ComponentName(info.packageName, info.name);
    ServiceController<servicescreenshot> controller = Robolectric.buildService(servicescreenshot.class, intent).create();
    servicescreenshot service = running = controller.get();
    SensorManager sensors = (SensorManager) service.getSystemService(Application.SENSOR_SERVICE);
    if (sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
      shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }
    shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent));
    return service;
  }
}
