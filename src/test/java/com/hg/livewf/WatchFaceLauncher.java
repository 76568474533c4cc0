package com.hg.livewf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        AnalogWatchFaceService service = Robolectric.buildService(AnalogWatchFaceService.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder()
                .setRound(!"square".equals(System.getProperty("shape"))).build());
        engine.onVisibilityChanged(true);
        if (System.getProperty("style") != null) {
            DataMap style = new DataMap();
            style.putString("messagetype", "newStyle");
            style.putInt("style", Integer.parseInt(System.getProperty("style")));
            Robolectric.buildService(AnalogWatchFaceConfigListenerService.class).create().get()
                    .onMessageReceived(new MessageEvent("phone", "/watch_face_config/Analog", style.toByteArray()));
        }
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(frame), new Rect(0, 0, 320, 320));
        try (FileOutputStream out = new FileOutputStream("target/watchface.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/watchface.png");
    }
}
