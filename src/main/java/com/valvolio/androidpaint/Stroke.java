/*
 * Holds a drawn path with the colour and brush size it was drawn in; the constructor sets them and
 * they are only read afterwards.
 */
package com.valvolio.androidpaint;

import android.graphics.Path;

/**
 * gestisce le pennellate disegnate
 */
public class Stroke {
	private Path path;
	private int color;
	private int size;
	public Path getPath() {
		return path;
	}

	public Stroke(Path newPath, int newColor, int newSize) {
		path = newPath;
		color = newColor;
		size = newSize;
	}
	
	public int getColor(){
		return this.color;
	}
	public int getSize(){
		return this.size;
	}
}
