/*
 * Saves a bitmap as a JPEG at quality 90 and reports the outcome as a boolean instead of throwing.
 */
package app.graphics.common.bitmap;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapFileWriter {
    private BitmapFileWriter() {
    }

    /**
     * Writes the bitmap to the file as JPEG. Returns false when the bitmap is null or the write
     * fails.
     */
    public static boolean write(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return false;
        }
        // Opening the stream throws an IOException when the directory is missing, and that becomes
        // false; try-with-resources closes the stream after compress.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
