/*
 * Fixed palette of seven colors, each pairing a string resource for its label with the matching
 * android.graphics.Color ARGB int.
 */
package com.valvolio.androidpaint.model;

import android.graphics.Color;

import com.valvolio.screenshot.R;

public enum PaintColor {
	
	RED(R.string.red,Color.RED),
	GREEN(R.string.green,Color.GREEN),
	BLUE(R.string.blue,Color.BLUE),
	CYAN(R.string.cyan,Color.CYAN),
	MAGENTA(R.string.magenta,Color.MAGENTA),
	YELLOW(R.string.yellow,Color.YELLOW),
	BLACK(R.string.black,Color.BLACK);
		
	/**
	 * Stored as an Integer but unboxed to int by getLabelRes.
	 */
	private Integer labelRes;
	private int argbValue;

	private PaintColor(int labelRes , int argbValue) {
		this.labelRes = labelRes;
		this.argbValue = argbValue;
	}
	
	public int getValue(){
		return this.argbValue;
	}
	
	public int getLabelRes(){
		return this.labelRes;
	}
	
}
