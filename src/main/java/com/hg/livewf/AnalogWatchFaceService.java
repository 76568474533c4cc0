/*
 * Runs a watch face that draws either analog hour and minute hands with offset shadows over a
 * background bitmap, or a DigitalClock, scaling everything from a 320-pixel design size to the
 * real screen. The inner Engine first learns the screen shape and size from the window insets,
 * then loads drawables and sprites and applies the saved clock style. Each onDraw rescales the
 * background and hands whenever the cached scaled bitmap is missing or the wrong size, then
 * rotates and draws the hands or the digital clock. While the face is visible, a Handler redraws
 * at each minute boundary. A local "newMessage" broadcast swaps the background or the style. On
 * create and destroy it sends start and stop messages to the first connected Wearable node,
 * queuing them while the API client is disconnected and flushing the queue once it connects.
 */
package com.hg.livewf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Service hosting the watch face; all drawing and messaging state lives in the Engine returned by
 * onCreateEngine, while the two Base64 helpers sit on the service itself.
 */
public class AnalogWatchFaceService extends CanvasWatchFaceService {
    public AnalogWatchFaceService() {
    }

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Base64-decodes the text with DEFAULT flags, then lets BitmapFactory decode the bytes;
     * BitmapFactory returns null when the bytes are not a decodable image, and that null is
     * returned as is.
     */
    public Bitmap StringToBitMap(String encodedString) {
        byte [] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        Log.d("StringToBitmap", "String converted!");
        return bitmap;
    }

    /**
     * Inverse of StringToBitMap: the bitmap is compressed as PNG, which is lossless so the quality
     * argument has no effect, and the bytes are Base64-encoded with the same DEFAULT flags.
     */
    public String bitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * One redraw per minute; the handler below uses this period both as the interval and as the
     * boundary it aligns the next tick to.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(60);

    /**
     * Implements the GoogleApiClient callbacks so that a successful connection flushes messages
     * queued while the client was disconnected.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            // Shape starts from the insets and may be overridden below by the device model.
            if(insets.isRound()){
                isRound = true;
            }else{
                isRound = false;
            }

            // Model overrides: the G Watch R is forced round, and the Moto 360 is flagged isMoto
            // with isRound false, but isMoto is treated like round wherever the style and
            // background are chosen.
            if (Build.MODEL.equals("G Watch R")) {
                isRound = true;
                isMoto = false;
            }

            if (Build.MODEL.equals("Moto 360")) {
                isMoto = true;
                isRound = false;
            }

            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

            // The Moto 360 uses a fixed 320x320 size instead of the display metrics.
            if(isMoto){
                width = 320;
                height = 320;
            }else{
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }

            // Ratio to the 320-pixel design base; for example, a 280x280 screen gives 0.875 on
            // both axes.
            scale = new Vector2D(width / 320f, height / 320f);

            // Square faces put the status bar and hotword indicator at the top left; round and
            // Moto faces put them at the top centre.
            if(isRound == false && isMoto == false){
                setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceService.this)
                        .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                        .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                        .setShowSystemUiTime(false)
                        .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                        .setStatusBarGravity(Gravity.TOP | Gravity.LEFT)
                        .setHotwordIndicatorGravity(Gravity.TOP | Gravity.LEFT)
                        .build());
            }else{
                setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceService.this)
                        .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                        .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                        .setShowSystemUiTime(false)
                        .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                        .setStatusBarGravity(Gravity.TOP | Gravity.CENTER)
                        .setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER)
                        .build());
            }

            // Must run after shape and scale are set, because the DigitalClock constructor and the
            // background choice read them; onDraw and onAmbientModeChanged dereference the sprites
            // and digitalClock that loadBitmaps creates.
            loadBitmaps();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
            // mMessageReceiver acquires and releases it to wake the watch on each incoming
            // message.
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "TAG");

            prefManager = new PrefManager(getBaseContext());

            // The engine is its own callback target, so onConnected runs sendCollectedMessages
            // after every successful connect.
            mGoogleApiClient = new GoogleApiClient.Builder(getBaseContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wearable.API)
                    .build();

            mGoogleApiClient.connect();

            // use local broadcast manager to listen to new messages
            LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
                    mMessageReceiver, new IntentFilter("newMessage"));

            if (Log.isLoggable(TAG, Log.DEBUG)) {
            }

            // Keys are insertion indexes 0..n-1 taken from size(), and SendCollectedMessagesTask
            // reads them back by index, so the keys must stay contiguous from zero.
            outstandingMessages = new HashMap<Integer, AndroidWearNetworkMessage>();

            mTickPaint = new Paint();
            mTickPaint.setARGB(100, 255, 255, 255);
            mTickPaint.setStrokeWidth(2f);
            mTickPaint.setAntiAlias(true);

            bgPaint = new Paint();

            // mTime must exist before onDraw and onVisibilityChanged use it.
            mTime = new Time();

            // start the service on the phone
            new SendStartServiceTask().execute();
        }


        /**
         * Positions 0 to 5 select a digital font passed to DigitalClock.changeFont; 6 and above
         * switch to analog. For example, 3 gives the digital clock with font 3, and 7 gives the
         * analog face with the hand2 set. Requires loadBitmaps to have created digitalClock and
         * the sprites.
         */
        public void setClockStyle(int position){
            if(position < 6){
                analog = false;
                digitalClock.changeFont(position);
            }else{
                analog = true;
                changeAnalogClockBitmaps(position);
            }
        }

        /**
         * Only 6 and 7 change the hands; any other analog position keeps whichever hands are
         * loaded. Each drawable must be a BitmapDrawable for the casts to succeed.
         */
        public void changeAnalogClockBitmaps(int position){
            if(position == 6){
                minutePointer = resources.getDrawable(R.drawable.hand1_minute);
                hourPointer = resources.getDrawable(R.drawable.hand1_hour);
                minutePointerShadow = resources.getDrawable(R.drawable.hand1_minute_shadow);
                hourPointerShadow = resources.getDrawable(R.drawable.hand1_hour_shadow);
                minutePointerSprite.setBitmap(((BitmapDrawable) minutePointer).getBitmap());
                hourPointerSprite.setBitmap(((BitmapDrawable) hourPointer).getBitmap());
                minutePointerShadowSprite.setBitmap(((BitmapDrawable) minutePointerShadow).getBitmap());
                hourPointerShadowSprite.setBitmap(((BitmapDrawable) hourPointerShadow).getBitmap());
            }else if(position == 7){
                minutePointer = resources.getDrawable(R.drawable.hand2_minute);
                hourPointer = resources.getDrawable(R.drawable.hand2_hour);
                minutePointerShadow = resources.getDrawable(R.drawable.hand2_minute_shadow);
                hourPointerShadow = resources.getDrawable(R.drawable.hand2_hour_shadow);
                minutePointerSprite.setBitmap(((BitmapDrawable) minutePointer).getBitmap());
                hourPointerSprite.setBitmap(((BitmapDrawable) hourPointer).getBitmap());
                minutePointerShadowSprite.setBitmap(((BitmapDrawable) minutePointerShadow).getBitmap());
                hourPointerShadowSprite.setBitmap(((BitmapDrawable) hourPointerShadow).getBitmap());
            }
        }


        /**
         * Rebuilds the resources, DigitalClock, backgrounds and hand sprites; hands always start
         * as the hand1 set, and setClockStyle at the end may replace them.
         */
        public void loadBitmaps(){
            resources =  getResources();

            digitalClock = new DigitalClock(getApplicationContext(), scale, isInAmbientMode(), isRound, isMoto);

            // The Moto 360 shares the round preview background.
            if(isMoto || isRound){
                backgroundDrawable = resources.getDrawable(R.drawable.preview_round);
            }else {
                backgroundDrawable = resources.getDrawable(R.drawable.preview_square);
            }

            backgroundDrawableAmbient = resources.getDrawable(R.drawable.ambientbackground);

            // mBackgroundBitmap is the unscaled source; the screen-sized copy is made lazily in
            // onDraw through scaleBitmaps.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();

            minutePointer = resources.getDrawable(R.drawable.hand1_minute);
            hourPointer = resources.getDrawable(R.drawable.hand1_hour);
            minutePointerShadow = resources.getDrawable(R.drawable.hand1_minute_shadow);
            hourPointerShadow = resources.getDrawable(R.drawable.hand1_hour_shadow);

            minutePointerSprite = new SpriteSingle(((BitmapDrawable) minutePointer).getBitmap());
            hourPointerSprite = new SpriteSingle(((BitmapDrawable) hourPointer).getBitmap());
            minutePointerShadowSprite = new SpriteSingle(((BitmapDrawable) minutePointerShadow).getBitmap());
            hourPointerShadowSprite = new SpriteSingle(((BitmapDrawable) hourPointerShadow).getBitmap());

            // Hands are drawn at the face centre, and shadows at shadowRotationVector, which lies
            // shadowDeltaY pixels lower.
            minutePointerSprite.setDrawPosition(pointerPosition);
            hourPointerSprite.setDrawPosition(pointerPosition);
            minutePointerShadowSprite.setDrawPosition(shadowRotationVector);
            hourPointerShadowSprite.setDrawPosition(shadowRotationVector);

            minutePointerSprite.setFiterBitmap(true);
            hourPointerSprite.setFiterBitmap(true);
            minutePointerShadowSprite.setFiterBitmap(true);
            hourPointerShadowSprite.setFiterBitmap(true);

            // Applies the persisted style so the face reopens in the last chosen style.
            setClockStyle(prefManager.getSelectedStyle());
        }

        @Override
        public void onDestroy() {
            // Pending redraws are cancelled first so no tick fires into a destroyed engine; the
            // phone is then told to stop its service and activity.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            new SendStopServiceTask().execute();
            new SendStopActivityTask().execute();
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both flags default to false when the property is absent; mLowBitAmbient is read in
            // onAmbientModeChanged.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            // In ambient mode the system calls this once a minute, and that call is the only
            // redraw there, because the minute timer runs only while the face is visible.
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            // Keeps the digital clock's ambient state in step before the background is chosen.
            digitalClock.setInAmbientMode(inAmbientMode);

            if (mLowBitAmbient && !inAmbientMode) {
            }

            // Ambient mode always uses the ambient drawable. Interactive mode prefers a received
            // image from SavedImageData and otherwise the default background. Each branch nulls
            // the scaled copy so that onDraw rescales the new source.
            if(isInAmbientMode()){
                mBackgroundBitmap = ((BitmapDrawable) backgroundDrawableAmbient).getBitmap();
                mBackgroundScaledBitmap = null;
            }else{
                if(SavedImageData.hasNewBitmap()){
                    mBackgroundBitmap = SavedImageData.getActualBitmap();
                    mBackgroundScaledBitmap = null;
                } else {
                    mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
                    mBackgroundScaledBitmap = null;
                }

                // The "dd" pattern yields a two-digit day, for example "07", and it is refreshed
                // only on leaving ambient mode.
                dayInMonth = day.format(Calendar.getInstance().getTime());
            }

            // updateTimer restarts the minute chain or stops it, depending on visibility.
            invalidate();
            updateTimer();
        }

        /**
         * Sets values for keys in the provided {@link DataMap}, without overwriting any existing values.
         */
        private void addStringKeyIfMissing(DataMap config, String key, String color) {
            // Leaves an existing value untouched and writes the given one only for an absent key.
            if (!config.containsKey(key)) {
                config.putString(key, color);
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Get Time
            mTime.setToNow();

            // The digital clock receives the time every frame, even while the analog hands are
            // shown.
            digitalClock.setTime(mTime.minute, mTime.hour);

            // Overwrites the Moto 360's fixed 320 from onApplyWindowInsets with the real bounds.
            width = bounds.width();
            height = bounds.height();

            centerX = width / 2f;
            centerY = height / 2f;

            // Check if the background needs to be resized
            if(mBackgroundScaledBitmap == null || mBackgroundScaledBitmap.getWidth() != width || mBackgroundScaledBitmap.getHeight() != height){
                // Recentres on the current bounds; with 320x320 bounds the hands pivot at
                // (160,160) and the shadows at (160,162) for shadowDeltaY 2.
                pointerPosition.set(centerX, centerY);
                rotationVector.set(centerX, centerY);
                shadowRotationVector.set(centerX, centerY + shadowDeltaY);

                minutePointerSprite.setDrawPosition(pointerPosition);
                hourPointerSprite.setDrawPosition(pointerPosition);
                hourPointerSprite.setDrawPosition(pointerPosition);
                minutePointerSprite.setDrawPosition(pointerPosition);

                // Sets scaleVector for the new size before the hands are scaled with it.
                scaleBitmaps();

                // The scale is applied only when the scaled background had to be rebuilt, which
                // also happens after every background swap, because those swaps null
                // mBackgroundScaledBitmap.
                hourPointerSprite.scale(scaleVector);
                minutePointerSprite.scale(scaleVector);
                hourPointerShadowSprite.scale(scaleVector);
                minutePointerShadowSprite.scale(scaleVector);
            }

            // Draw the background
            if (mBackgroundScaledBitmap != null) {
                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, bgPaint);
            }

            // analog is a Boolean, so this comparison unboxes it; it is set only through
            // setClockStyle.
            if(analog == true){ // Check if it is not a digital clock

                /*
                * Pointer angles for the hour, minute and second hands.
                */

                // Second's rotation.
                secRot = mTime.second / 30f * (float) Math.PI;

                // Minute's rotation.
                minutes = mTime.minute;
                // Minutes map to radians at pi/30 each; for example, 15 minutes gives pi/2, which
                // is 90 degrees.
                minRot = minutes / 30f * (float) Math.PI;

                // Hour's rotation.
                hrRot = (mTime.hour + minutes / 60f) / 6f * (float) Math.PI;

                // The sprites rotate in degrees. For the hour hand, 3:30 gives (3 + 0.5) / 6 * pi,
                // which is 105 degrees; 15:30 gives 465 degrees, the same angle, so 24-hour values
                // wrap correctly. Shadows turn by the same angle about their lowered pivot.
                minutePointerSprite.rotate((float) Math.toDegrees(minRot), rotationVector);
                minutePointerShadowSprite.rotate((float) Math.toDegrees(minRot), shadowRotationVector);


                hourPointerSprite.rotate((float) Math.toDegrees(hrRot), rotationVector);
                hourPointerShadowSprite.rotate((float) Math.toDegrees(hrRot), shadowRotationVector);

                // Draw order: each shadow goes before its hand, and the hour hand before the
                // minute hand, so the minute hand lies on top.
                hourPointerShadowSprite.onDraw(canvas, bgPaint);
                hourPointerSprite.onDraw(canvas, bgPaint);


                minutePointerShadowSprite.onDraw(canvas, bgPaint);
                minutePointerSprite.onDraw(canvas, bgPaint);

            }else{
                // The digital path uses clockPaint, a default Paint created with the engine.
                digitalClock.onDraw(canvas, clockPaint);
            }
        }

        /**
         * Scale factors are relative to 320 pixels; for example, 400x400 bounds give 1.25 on each
         * axis. Also pushes the scale to DigitalClock and builds a filtered, screen-sized copy of
         * mBackgroundBitmap, which must not be null here.
         */
        public void scaleBitmaps(){
            xScaleValue = width / 320f;
            yScaleValue = height / 320f;
            scaleVector.setX(xScaleValue);
            scaleVector.setY(yScaleValue);

            digitalClock.setScale(scaleVector);

            mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height, true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // The time zone receiver is registered only while visible; onVisibilityChanged
                // re-reads the zone here to cover changes missed while hidden.
                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                // Hidden faces also stop receiving phone messages, because unregisterReceiver
                // drops mMessageReceiver as well.
                unregisterReceiver();
            }

            // Check and trigger whether or not timer should be running.
            updateTimer();
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            // Clearing any pending tick first ensures that at most one timer chain exists.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * runs while the watch face is visible.
         */
        private boolean shouldTimerBeRunning() {
            // Visibility is the only condition; ambient state does not stop the timer here.
            return isVisible();
        }

        /**
         * Handle updating the time periodically.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // The delay lands on the next whole minute; for example, if timeMs % 60000
                        // is 12345, the next tick comes 47655 ms later.
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        private void registerReceiver() {
            // The flag makes repeated visible events register only once and keeps
            // unregisterReceiver from unregistering what was never registered.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);

            // register to listen for the messages from the mobile device, replacing the
            // registration from onCreate so that each message is handled once
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
                    mMessageReceiver, new IntentFilter("newMessage"));
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            // Clears the flag before unregistering so the pair stays symmetric with
            // registerReceiver.
            AnalogWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);

            // stop listening for the messages from the mobile device
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(
                    mMessageReceiver);
        }

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the new zone ID in its "time-zone" extra; Time.clear sets
                // that zone and resets the fields, and setToNow refills them.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent) {
                String messageType = intent.getStringExtra("messageType");
                // The image is taken from SavedImageData, not from the intent. While ambient, the
                // swap is skipped, and onAmbientModeChanged picks up the new bitmap when
                // interactive mode returns.
                if(messageType.equals("bitmap")) {
                    intent.getStringExtra("message");
                    if(SavedImageData.hasNewBitmap() && isInAmbientMode() == false){
                        mBackgroundBitmap = SavedImageData.getActualBitmap();
                        mBackgroundScaledBitmap = null;
                        invalidate();
                    }

                } else if(messageType.equals("style")){
                    // A missing extra defaults to 0, the first digital font; the style is
                    // persisted before it is applied, so loadBitmaps restores it next time.
                    int styleNumber = intent.getIntExtra("message", 0);

                    prefManager.setSelectedStyle(styleNumber);

                    setClockStyle(styleNumber);

                    invalidate();

                }

                // The immediate acquire and release only turns the screen on so the change is
                // seen.
                wakeLock.acquire();
                wakeLock.release();
            }
        };

        final static int MSG_UPDATE_TIME = 0;
        /**
         * Computed in onApplyWindowInsets and handed to the DigitalClock constructor; scaleVector
         * holds the per-draw factors.
         */
        private Vector2D scale;

        private final String TAG = "InstaWFWearable";

        private GoogleApiClient mGoogleApiClient;
        private DigitalClock digitalClock;

        float logoYPositionScaled = 1, hrRot, secRot, minRot, centerX, centerY;
        float xScaleValue = 1, yScaleValue = 1;
        boolean mRegisteredTimeZoneReceiver, mLowBitAmbient, mBurnInProtection, isRound = false;
        private boolean isMoto = false;
        /**
         * Boxed Boolean switched by setClockStyle; true draws the analog hands.
         */
        private Boolean analog = true;
        /**
         * Set from the insets, then overwritten from the canvas bounds on every onDraw.
         */
        int width,
                height;

        int minutes;

        SimpleDateFormat day = new SimpleDateFormat("dd");
        String dayInMonth = day.format(Calendar.getInstance().getTime());

        Paint mTickPaint, clockPaint = new Paint();
        
        Resources resources;
        Time mTime;

        Bitmap mBackgroundScaledBitmap, mBackgroundBitmap;

        // for keeping the phone updated if a message was not sent live and needs to be queued
        private Map<Integer, AndroidWearNetworkMessage> outstandingMessages;

        private PrefManager prefManager;

        /**
         * Pixel offset of the shadow pivot below the hand pivot; it is not multiplied by the
         * scale.
         */
        int shadowDeltaY = 2;

        /**
         * Initial centre of the 320 design space, (160,160); onDraw resets it to the real centre
         * when rescaling.
         */
        Vector2D pointerPosition = new Vector2D(320f / 2, 320f / 2);
        Vector2D scaleVector = new Vector2D(1, 1);
        Vector2D rotationVector = new Vector2D(320 / 2f, 320 / 2f);
        /**
         * Derived once from rotationVector at construction, giving (160,162) with the default
         * offset.
         */
        Vector2D shadowRotationVector = new Vector2D(rotationVector.getX(), rotationVector.getY() + shadowDeltaY);

        Drawable backgroundDrawableAmbient, backgroundDrawable, minutePointer, hourPointer, minutePointerShadow, hourPointerShadow;

        SpriteSingle hourPointerSprite, minutePointerSprite, minutePointerShadowSprite, hourPointerShadowSprite;

        Paint bgPaint;
        PowerManager.WakeLock wakeLock;

        /**
         * getNodes blocks, so the lookup runs in the background and the send happens in
         * onPostExecute; only the first connected node is messaged, and with no node nothing is
         * sent or queued.
         */
        private class SendStartServiceTask extends AsyncTask<String, Void, ArrayList<String>> {
            @Override
            protected ArrayList<String> doInBackground(String... args) {
                return getNodes();
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {

                if (result.size() > 0) {
                    sendStartServiceMessage(result.get(0));
                }
            }
        }

        private class SendStopServiceTask extends AsyncTask<String, Void, ArrayList<String>> {
            @Override
            protected ArrayList<String> doInBackground(String... args) {
                return getNodes();
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {

                if (result.size() > 0) {
                    sendStopServiceMessage(result.get(0));
                }
            }
        }

        private class SendStopActivityTask extends AsyncTask<String, Void, ArrayList<String>> {
            @Override
            protected ArrayList<String> doInBackground(String... args) {
                return getNodes();
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {

                if (result.size() > 0) {
                    sendStopActivityMessage(result.get(0));
                }
            }
        }

        @Override
        public void onConnected(Bundle bundle) {
            // Each successful connect flushes the queue; when no node is reachable yet, the queue
            // is kept for a later connect.
            sendCollectedMessages();
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

        }


        /**
         * Sends a DataMap with "service" set to 0. When the client is disconnected, the message is
         * queued under the next index and a connect is started, so onConnected delivers it later.
         */
        private void sendStartServiceMessage(String node) {
            // the message will be used to tell the paired device to start the service
            DataMap config = new DataMap();
            config.putInt("service", 0);
            byte[] rawData = config.toByteArray();
            // check if the client is connected
            if (!mGoogleApiClient.isConnected()) {
                outstandingMessages.put(outstandingMessages.size(), new AndroidWearNetworkMessage("/watch_face_config/Analog", rawData));
                mGoogleApiClient.connect();
            } else {
                Wearable.MessageApi.sendMessage(mGoogleApiClient, node, "/watch_face_config/Analog", rawData);

            }

        }


        /**
         * Same path and queuing rules as the start message, with "service" set to 1.
         */
        private void sendStopServiceMessage(String node) {
            // message to force the service to stop
            DataMap config = new DataMap();
            config.putInt("service", 1);
            byte[] rawData = config.toByteArray();


            // check if it is connected
            if (!mGoogleApiClient.isConnected()) {
                outstandingMessages.put(outstandingMessages.size(), new AndroidWearNetworkMessage("/watch_face_config/Analog", rawData));
                mGoogleApiClient.connect();
            } else {
                // send the message!
                Wearable.MessageApi.sendMessage(mGoogleApiClient, node, "/watch_face_config/Analog", rawData);

            }

        }


        /**
         * Uses the same path as the service messages and differs only in the DataMap key,
         * "activity" set to 0.
         */
        private void sendStopActivityMessage(String node) {
            // message to force the activity to stop
            DataMap config = new DataMap();
            config.putInt("activity", 0);
            byte[] rawData = config.toByteArray();


            // check if it is connected
            if (!mGoogleApiClient.isConnected()) {
                outstandingMessages.put(outstandingMessages.size(), new AndroidWearNetworkMessage("/watch_face_config/Analog", rawData));
                mGoogleApiClient.connect();
            } else {
                // send the message!
                Wearable.MessageApi.sendMessage(mGoogleApiClient, node, "/watch_face_config/Analog", rawData);

            }

        }

        /**
         * helper method to get the list of connected nodes, we are assuming its the paired phone
         */
        private ArrayList<String> getNodes() {
            // await() blocks until the node list arrives and must not run on the main thread,
            // which is why every caller is an AsyncTask. Node IDs are returned in the order given,
            // and callers use the first.
            ArrayList<String> results = new ArrayList<String>();

            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();

            for (Node node : nodes.getNodes()) {
                results.add(node.getId());
            }

            return results;
        }

        /**
         * helper method to send the collected messages in queue
         */
        private void sendCollectedMessages() {
            // The flush needs the node list, which blocks, so it runs in its own task.
            new SendCollectedMessagesTask().execute();
        }


        private class SendCollectedMessagesTask extends AsyncTask<String, Void, ArrayList<String>> {
            @Override
            protected ArrayList<String> doInBackground(String... args) {
                return getNodes();
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                // keep the queue while no node is connected
                if (result.isEmpty()) {
                    return;
                }
                // send the message to the node
                for (int i = 0; i < outstandingMessages.size(); i++) {
                    // Queued messages go out in key order 0..size-1, all to the first node,
                    // without waiting for results; the queue is then cleared regardless of the
                    // outcome.
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, result.get(0), outstandingMessages.get(i).getMessagePath(), outstandingMessages.get(i).getMessageData());
                }
                // all messages will have been sent!
                outstandingMessages.clear();
            }
        }
    }
}
