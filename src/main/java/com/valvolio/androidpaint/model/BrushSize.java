package com.valvolio.androidpaint.model;

import android.content.res.Resources;

import com.valvolio.screenshot.R;

/**
 * Each constant pairs a string resource for its label with the stroke width that getSize returns.
 */
public enum BrushSize {
	
	SMALL(R.string.size_small,4),
	MEDIUM(R.string.size_medium,10),
	LARGE(R.string.size_large,20);
		
	private int labelRes;
	private int size;

	private BrushSize(int labelRes , int size) {
		this.labelRes = labelRes;
		this.size = size;
	}
	
	public StringBuffer getLabel(Resources res){
		return new StringBuffer(res.getText(this.labelRes));
	}
	
	public int getSize(){
		return this.size;
	}
	
}
