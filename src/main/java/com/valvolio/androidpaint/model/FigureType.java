/*
 * Drawing figure kinds: point, line, circle, rectangle and fill.
 */
package com.valvolio.androidpaint.model;

public enum FigureType {
	
	POINT,LINE,CIRCLE,RECTANGLE,FILL;

}
