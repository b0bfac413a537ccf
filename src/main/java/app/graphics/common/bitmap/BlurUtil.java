/*
 * Blurs a bitmap into a new ARGB_8888 bitmap. It reads the pixels into an int array and runs a
 * one-axis box blur twice, first along rows and then along columns, with each pass reading the
 * previous pass's output. The source bitmap is only read.
 */
package app.graphics.common.bitmap;

import android.graphics.Bitmap;

public final class BlurUtil {
    private BlurUtil() {
    }

    /**
     * Returns a blurred copy of the source: a box blur over radius pixels, across and then down.
     * The source stays as it was.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Chaining the passes gives each output pixel the mean of up to a (2r+1) by (2r+1) square;
        // radius 1 averages up to a 3x3 block.
        pixels = boxBlur(boxBlur(pixels, width, height, radius, true), width, height, radius, false);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel with its neighbours up to radius away along one axis, each channel on
     * its own; neighbours outside the image are left out.
     */
    private static int[] boxBlur(int[] in, int width, int height, int radius, boolean across) {
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int d = -radius; d <= radius; d++) {
                    int nx = across ? x + d : x;
                    int ny = across ? y : y + d;
                    // Outside neighbours are skipped, not clamped, so count shrinks at the edges;
                    // for radius 0 or more, d = 0 always lands inside, so count is at least 1.
                    if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                        continue;
                    }
                    int color = in[ny * width + nx];
                    // The unsigned shift keeps alpha in 0 to 255; the other channels are masked
                    // after a signed shift.
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                    count++;
                }
                // Integer division truncates each channel's mean: red values 255, 255 and 0
                // average to 170.
                out[y * width + x] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
        return out;
    }
}
