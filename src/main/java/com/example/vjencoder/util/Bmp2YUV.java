package com.example.vjencoder.util;

import android.graphics.Bitmap;

/**
 * Turns a bitmap's pixels into an NV21 frame.
 */
public class Bmp2YUV {

	/**
	 * The top-left width x height pixels of the bitmap as NV21: the Y plane, then V,U pairs for
	 * each 2x2 block (BT.601, studio range). Width and height must be even.
	 */
	public static byte[] getNV21(int width, int height, Bitmap bitmap) {
		// The bitmap must be at least width x height.
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		// Y plus a quarter-size V,U plane: 4x2 pixels gives 8 + 4 = 12 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		int uvIndex = width * height;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int pixel = argb[j * width + i];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = pixel & 0xff;
				// White, with r = g = b = 255, gives 235. Its U and V both come out as 128.
				int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
				nv21[j * width + i] = (byte) clamp(y);
				// One chroma pair per 2x2 block, taken from its top-left pixel.
				if (j % 2 == 0 && i % 2 == 0) {
					int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
					int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
					nv21[uvIndex++] = (byte) clamp(v);
					nv21[uvIndex++] = (byte) clamp(u);
				}
			}
		}
		return nv21;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
