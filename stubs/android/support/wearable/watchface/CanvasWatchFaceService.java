/*
 * Stand-in for the Wear watch-face host's CanvasWatchFaceService (com.google.android.support:wearable),
 * which is not served. Plain: the host's calls (insets, properties, time ticks, ambient changes,
 * visibility and frames) are made by the start command and the tests; invalidate() only marks that
 * a frame is due.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends WallpaperService {

    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {

        /** Set by invalidate(); a host that draws the frame clears it. */
        public boolean frameDue;

        private boolean inAmbientMode;
        private boolean visible;
        private WatchFaceStyle watchFaceStyle;

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return inAmbientMode;
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void invalidate() {
            frameDue = true;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }
    }
}
