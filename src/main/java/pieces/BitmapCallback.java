package pieces;

import android.graphics.Bitmap;

/**
 * Receives a loaded piece image: the loader stores the bitmap, then runs the callback, which reads
 * it back with getBitmap.
 */
public abstract class BitmapCallback implements Runnable {
    /**
     * Null until setBitmap is called; the loader sets it before running the callback.
     */
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
