package com.hg.livewf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the watch face as the Wear host does on a 320x320 watch and writes one frame at the current
 * time to target/watchface.png. -Dstyle=n first hands the phone's newStyle message to the listener
 * service, as the Wear host does. Run: mvn -q test -Dtest=WatchFaceLauncher [-Dshape=square] [-Dstyle=6]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-mdpi")
public class WatchFaceLauncher {

    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        CanvasWatchFaceService.Engine engine = WatchFaceTest.startWatchFace(!"square".equals(System.getProperty("shape")));
        if (System.getProperty("style") != null) {
            WatchFaceTest.phoneSendsStyle(Integer.parseInt(System.getProperty("style")));
        }
        Bitmap frame = WatchFaceTest.draw(engine);
        try (FileOutputStream out = new FileOutputStream("target/watchface.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/watchface.png");
    }
}
