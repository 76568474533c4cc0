/*
 * Stand-in for the Wear watch-face host's WatchFaceStyle (com.google.android.support:wearable),
 * which is not served. Plain: it holds what the builder was given.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    int cardPeekMode;
    int backgroundVisibility;
    boolean showSystemUiTime;
    int viewProtection;
    int statusBarGravity;
    int hotwordIndicatorGravity;

    public static class Builder {

        private final WatchFaceStyle style = new WatchFaceStyle();

        /**
         * The service is ignored in this stub, while the public builder takes the watch face's
         * component from it.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            style.cardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            style.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            style.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setViewProtection(int viewProtection) {
            style.viewProtection = viewProtection;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            style.statusBarGravity = gravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            style.hotwordIndicatorGravity = gravity;
            return this;
        }

        /**
         * Gives back the same object on every call, so setters used after build() change a style
         * already built; the public builder makes a new WatchFaceStyle each time.
         */
        public WatchFaceStyle build() {
            return style;
        }
    }
}
