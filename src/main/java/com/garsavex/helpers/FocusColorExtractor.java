/*
 * Samples a 32 by 32 grid rather than every pixel. It counts the opaque samples per bucket in a
 * SparseIntArray, sums their channels in a 4096-row array indexed by bucket, and tracks the
 * leading bucket as it goes.
 */
package com.garsavex.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseIntArray;

/**
 * Picks the dominant colour of an image: opaque pixels on a sample grid are grouped into coarse
 * colour buckets, and the average colour of the fullest bucket is returned.
 */
public final class FocusColorExtractor {
    private static final int SAMPLES_PER_SIDE = 32;

    private FocusColorExtractor() {
    }

    /**
     * @return the opaque focus colour, or 0 (transparent) when the image has no opaque pixel
     */
    public static int getFocusColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }
        final SparseIntArray counts = new SparseIntArray();
        final long[][] sums = new long[4096][3];
        int best = -1;
        for (int i = 0; i < SAMPLES_PER_SIDE; i++) {
            for (int j = 0; j < SAMPLES_PER_SIDE; j++) {
                // Coordinates are scaled by integer division, so on an image 64 pixels wide, i=3
                // samples x=6; images narrower than 32 pixels sample some pixels more than once.
                int pixel = bitmap.getPixel(i * bitmap.getWidth() / SAMPLES_PER_SIDE,
                        j * bitmap.getHeight() / SAMPLES_PER_SIDE);
                // Only fully opaque samples count; opaque pixels that lie off the grid are never
                // seen.
                if (Color.alpha(pixel) < 255) {
                    continue;
                }
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                // 4 bits per channel: 4096 buckets
                int bucket = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
                counts.put(bucket, counts.get(bucket) + 1);
                sums[bucket][0] += r;
                sums[bucket][1] += g;
                sums[bucket][2] += b;
                // The comparison is strictly greater, so on a tie the bucket that reached the
                // count first stays best.
                if (best < 0 || counts.get(bucket) > counts.get(best)) {
                    best = bucket;
                }
            }
        }
        if (best < 0) {
            return 0;
        }
        int n = counts.get(best);
        // n is at least 1 here, because best is set only after a count has been recorded for it.
        return Color.rgb((int) (sums[best][0] / n), (int) (sums[best][1] / n), (int) (sums[best][2] / n));
    }
}
