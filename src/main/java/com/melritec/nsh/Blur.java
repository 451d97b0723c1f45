/*
 * Blurs bitmap pixels in software: three passes of a horizontal and a vertical box blur, which
 * come close to a Gaussian blur of the same radius.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;

final class Blur {
    private Blur() {}

    /**
     * Returns a new ARGB_8888 bitmap of the same size; the source is left as it is.
     */
    static Bitmap blurred(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] scratch = new int[pixels.length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            // Each call reads rows of one array and writes columns of the other, so two calls
            // blur both directions and leave the result in pixels again.
            box(pixels, scratch, width, height, radius);
            box(scratch, pixels, height, width, radius);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel of a row over radius pixels either side, with the edge pixels repeated,
     * and writes the row transposed into out.
     */
    private static void box(int[] in, int[] out, int width, int height, int radius) {
        int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++)
                add(sum, in[row + Math.min(width - 1, Math.max(0, i))], 1);
            for (int x = 0; x < width; x++) {
                out[x * height + y] = (sum[0] / window) << 24 | (sum[1] / window) << 16
                        | (sum[2] / window) << 8 | (sum[3] / window);
                add(sum, in[row + Math.min(width - 1, x + radius + 1)], 1);
                add(sum, in[row + Math.max(0, x - radius)], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * (color >> 16 & 0xff);
        sum[2] += sign * (color >> 8 & 0xff);
        sum[3] += sign * (color & 0xff);
    }
}
