/*
 * Checks under Robolectric that BlurUtil.blur keeps the size, mixes neighbouring colours along
 * either axis and leaves the source unchanged, and that BitmapFileWriter.write returns false for a
 * null bitmap or a missing directory.
 */
package app.graphics.common.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BitmapHelpersTest {

    @Test
    public void blurMixesNeighboursIntoACopyOfTheSameSize() {
        int[] redThenBlue = {Color.RED, Color.RED, Color.RED, Color.BLUE, Color.BLUE, Color.BLUE};
        Bitmap source = Bitmap.createBitmap(redThenBlue, 6, 1, Bitmap.Config.ARGB_8888);
        Bitmap blurred = BlurUtil.blur(source, 1);
        assertEquals(6, blurred.getWidth());
        assertEquals(1, blurred.getHeight());
        // Pixel 0 sees only itself and pixel 1, both red, so it stays pure red.
        assertEquals(Color.RED, blurred.getPixel(0, 0));
        // Pixel 2 averages red, red and blue: 510/3 = 170 red and 255/3 = 85 blue.
        assertEquals(Color.rgb(170, 0, 85), blurred.getPixel(2, 0));
        assertEquals(Color.BLUE, source.getPixel(3, 0));
        // The same colours laid out as a 1x6 column exercise the vertical pass.
        Bitmap column = BlurUtil.blur(Bitmap.createBitmap(redThenBlue, 1, 6, Bitmap.Config.ARGB_8888), 1);
        assertEquals(Color.rgb(170, 0, 85), column.getPixel(0, 2));
    }

    @Test
    public void writeFailsWithoutABitmapOrAWritableFile() {
        assertFalse(BitmapFileWriter.write(null, new File("target/none.jpg")));
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertFalse(BitmapFileWriter.write(bitmap, new File("target/no/such/dir/wallpaper.jpg")));
    }
}
