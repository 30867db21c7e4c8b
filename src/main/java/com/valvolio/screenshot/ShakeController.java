/*
 * Watches the first accelerometer and reports shakes and raw motion to one ShakeListener.
 * isAvailable stores the context and caches, once, whether an accelerometer exists; start reads
 * that stored context, registers the sensor listener at game rate and sets the listener; stop
 * unregisters it and clears active. All state is static, so only one listener is served at a time.
 */
package com.valvolio.screenshot;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * Static, shared state. isAvailable must be called with a context before start, because start
 * uses the stored context.
 */
public class ShakeController {

	private static SensorManager sensorManager;
	private static Sensor sensor;
	private static ShakeListener listener;
	private static Boolean available;
	private static Context context = null;
	/**
	 * Smallest change in the summed x+y+z readings between two samples that counts as a shake.
	 */
	private static float shakeThreshold = 15;
	/**
	 * Smallest gap, in milliseconds, between two reported shakes.
	 */
	private static int minInterval = 200;
	private static boolean active = false;

	public static boolean isActive() {
		return active;
	}

	public static void stop() {
		active = false;
		try {
			if (sensorManager != null && sensorListener != null) {
				sensorManager.unregisterListener(sensorListener);
			}
		} catch (Exception e) {
		}
	}

	public static boolean isAvailable(Context c) {
		ShakeController.context = c;
		// The result is cached after the first call, so later calls only replace the stored
		// context.
		if (available == null) {
			if (ShakeController.context != null) {
				sensorManager = (SensorManager) ShakeController.context.getSystemService(Context.SENSOR_SERVICE);
				available = (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0);
			} else {
				available = Boolean.valueOf(false);
			}
		}
		return available.booleanValue();
	}

	private static SensorEventListener sensorListener = new SensorEventListener() {

		private long lastTimestamp = 0L;
		private long timeDelta = 0L;
		private long lastUpdate = 0L;
		private long lastShakeTime = 0L;
		private float currentX = 0.0F;
		private float currentY = 0.0F;
		private float currentZ = 0.0F;
		private float previousX = 0.0F;
		private float previousY = 0.0F;
		private float previousZ = 0.0F;
		private float delta = 0.0F;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			lastTimestamp = event.timestamp;

			currentX = event.values[0];
			currentY = event.values[1];
			currentZ = event.values[2];

			// The first event only records the baseline readings and its time.
			if (this.lastUpdate == 0L) {
				this.lastUpdate = this.lastTimestamp;
				this.lastShakeTime = this.lastTimestamp;
				this.previousX = currentX;
				this.previousY = currentY;
				this.previousZ = currentZ;
			} else {
				this.timeDelta = (this.lastTimestamp - this.lastUpdate);
				if (this.timeDelta > 0L) {
					// Compares the sum of the three axes with the previous sample's sum. Example:
					// a resting sum of 9.8 followed by 30 gives a delta of 20.2, over 15, so
					// onShake fires on a new thread if at least 200 ms have passed since the last
					// sample over the threshold.
					this.delta = Math.abs(currentX + currentY + currentZ - this.previousX - this.previousY - this.previousZ);
					if (Float.compare(this.delta, shakeThreshold) > 0) {
						// minInterval is in milliseconds, the timestamps in nanoseconds.
						if (this.lastTimestamp - this.lastShakeTime >= minInterval * 1000000L) {
							final float force = this.delta;
							new Thread() {
								public void run() {
									listener.onShake(force);
								}
							}.start();
						}
						// Updated even when the report is held back, so strong samples arriving
						// less than 200 ms apart keep postponing the next report.
						this.lastShakeTime = this.lastTimestamp;
					}
					this.previousX = currentX;
					this.previousY = currentY;
					this.previousZ = currentZ;
					this.lastUpdate = this.lastTimestamp;
				}
			}
			// onMotion is called for every event, directly in the callback, unlike onShake.
			listener.onMotion(currentX, currentY, currentZ);
		}
	};

	public static void start(ShakeListener listener) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		if (sensorList.size() > 0) {
			sensor = sensorList.get(0);
			// active takes the result of registerListener; without an accelerometer nothing is
			// registered and the listener is not stored.
			active = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
			ShakeController.listener = listener;
		}
	}

}
