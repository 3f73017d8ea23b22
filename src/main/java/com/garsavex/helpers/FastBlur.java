/*
 * Reads all pixels into an int array, blurs the rows into a scratch array, then blurs the columns
 * of that array back into the first one. The result is copied into a new ARGB_8888 bitmap. One
 * private method serves both passes by taking the neighbour stride and the line stride as
 * arguments.
 */
package com.garsavex.helpers;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box blur of the given radius, one horizontal and one vertical pass, into
 * a new bitmap of the same size; the input is left as it is.
 */
public class FastBlur {

    public static Bitmap apply(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of zero or less skips both passes, so the method returns an unblurred copy.
        if (radius > 0) {
            int[] pass = new int[w * h];
            blur(pixels, pass, w, h, radius, 1, w);
            // Swapping length and lines along with the strides turns the row pass into a column
            // pass: a step of w moves down one row, and a lineStep of 1 moves to the next column.
            blur(pass, pixels, h, w, radius, w, 1);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** Averages each pixel with its neighbours along one direction (step), line by line. */
    private static void blur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges, so count is smaller there. With radius 2,
                // the first pixel averages 3 values while an inner pixel averages 5.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[start + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                // Integer division truncates each channel average; for example, 255+255+254 over 3
                // gives 254.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
