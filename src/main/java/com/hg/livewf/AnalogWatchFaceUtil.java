package com.hg.livewf;

/**
 * Utility constants for the configuration of the Analog Watch Face.
 */
public class AnalogWatchFaceUtil {

    private static final String TAG = "AnalogWatchFaceUtil";

    /**
     * Path of the analog watch face configuration.
     */
    public static final String PATH_WITH_FEATURE = "/watch_face_config/Analog";

    /**
     * Public key to bitmap
     */
    public static final String KEY_BITMAP = "bitmap";

    /**
     * Public key to messagetype
     */
    public static final String KEY_MESSAGETYPE = "messagetype";

    /**
     * Public key to style
     */
    public static final String KEY_STYLE = "style";

    /**
     * Private so no instance can be created; the class only carries static string constants.
     */
    private AnalogWatchFaceUtil() { }


}
