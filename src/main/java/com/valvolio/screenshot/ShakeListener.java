/*
 * ShakeController callbacks: onShake receives the summed-axis change, onMotion every raw reading.
 */
package com.valvolio.screenshot;

public interface ShakeListener {
    public void onShake(float delta);
    public void onMotion(float x, float y, float z);
}
