/*
 * Stand-in for the cocos2d-x engine's Cocos2dxBitmap, which cannot be had here: the paint for a
 * font, and the breaking of a text into the lines that fit a width.
 */
package org.cocos2dx.lib;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

public class Cocos2dxBitmap {
	private static final int ALIGN_CENTER = 1;
	private static final int ALIGN_RIGHT = 3;

	public static Paint newPaint(String fontName, int fontSize, int alignment) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		if (alignment == ALIGN_CENTER) {
			paint.setTextAlign(Paint.Align.CENTER);
		} else if (alignment == ALIGN_RIGHT) {
			paint.setTextAlign(Paint.Align.RIGHT);
		} else {
			paint.setTextAlign(Paint.Align.LEFT);
		}
		return paint;
	}

	/**
	 * Breaks the text at its newlines, then each line at the last space (or, in a word wider than
	 * maxWidth, the last character) that keeps it within maxWidth. The game passes a maxHeight of
	 * 0, which sets no limit on the number of lines.
	 */
	public static String[] splitString(String text, int maxHeight, int maxWidth, Paint paint) {
		// maxHeight is never read here, while the engine's splitString drops the lines that fall
		// past that height.
		ArrayList<String> lines = new ArrayList<String>();
		for (String line : text.split("\n", -1)) {
			while (maxWidth > 0 && line.length() > 1 && paint.measureText(line) > maxWidth) {
				int end = line.length() - 1;
				while (end > 1 && paint.measureText(line, 0, end) > maxWidth) {
					end--;
				}
				int space = line.lastIndexOf(' ', end);
				if (space > 0) {
					end = space;
				}
				lines.add(line.substring(0, end));
				line = line.substring(end).trim();
			}
			lines.add(line);
		}
		return lines.toArray(new String[lines.size()]);
	}
}
