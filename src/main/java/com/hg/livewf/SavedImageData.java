package com.hg.livewf;

import android.graphics.Bitmap;

/**
 * Holds the current bitmap of the watch face and whether a new one has been set.
 */
public class SavedImageData {

    /**
     * Process-wide static state. hasNewBitmap is set by setActualBitmap and cleared only by
     * constructing an instance.
     */
    public static Bitmap actualBitmap;
    public static boolean hasNewBitmap;

    public SavedImageData() {
        hasNewBitmap = false;
    }

    public static void setActualBitmap(Bitmap actualBitmap) {
        hasNewBitmap = true;
        SavedImageData.actualBitmap = actualBitmap;
    }

    public static Bitmap getActualBitmap() {
        return actualBitmap;
    }

    public static boolean hasNewBitmap() {
        return hasNewBitmap;
    }

}
