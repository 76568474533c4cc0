/*
 * Drives the watch face engine under Robolectric the way the Wear host does. startWatchFace
 * creates the service and engine, applies round or square insets and makes the engine visible, and
 * draw then renders a 320x320 frame for pixel checks. Phone input reaches the config listener
 * service as DataMap messages, and outgoing traffic is read from the Wearable.NodeApi and
 * MessageApi lists. setUp resets the shared state that tests change: the broadcast singleton, time
 * zone, AsyncTask executor, message lists and clock. Colours are matched with a per-channel
 * tolerance against pixels sampled from the drawables.
 */
package com.hg.livewf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.util.Base64;
import android.view.WindowInsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TimeZone;

/**
 * The watch face's jobs, started as the Wear host starts it on a 320x320 watch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-mdpi")
public class WatchFaceTest {

    /**
     * One hour in milliseconds; SystemClock times below are built from it, so with UTC as default
     * 3 * HOUR reads as 03:00.
     */
    static final long HOUR = 3600_000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears receivers that engines from earlier tests left registered, so stale receivers
        // cannot react to this test's broadcasts.
        freshLocalBroadcasts();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // AsyncTask work runs inline on the calling thread, so its results are in place when the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Wearable.MessageApi.sentMessages.clear();
        Wearable.NodeApi.connectedNodes.clear();
        new SavedImageData();
        // Each test starts at 03:00 UTC, where the analog minute hand points at 12 and the hour
        // hand at 3.
        SystemClock.setCurrentTimeMillis(3 * HOUR);
    }

    /** LocalBroadcastManager is a process-wide singleton: receivers of earlier tests go with it. */
    public static void freshLocalBroadcasts() throws Exception {
        // Nulling the private static field makes the next getInstance build a new manager with no
        // receivers; this depends on the field being named "mInstance".
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static CanvasWatchFaceService.Engine startWatchFace(boolean round) {
        // The host's order is kept: the engine gets its insets before it becomes visible, so the
        // shape is known before the first frame.
        AnalogWatchFaceService service = Robolectric.buildService(AnalogWatchFaceService.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onVisibilityChanged(true);
        // Runs work the start-up posted to the main looper, such as message sends, before the
        // caller checks anything.
        idle();
        return engine;
    }

    static Bitmap draw(CanvasWatchFaceService.Engine engine) {
        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        // The bounds match the bitmap; the large-face check instead passes 400x400 bounds to scale
        // the hands.
        engine.onDraw(new Canvas(frame), new Rect(0, 0, 320, 320));
        return frame;
    }

    static void idle() {
        // Runs every task queued on the paused main looper, including handler posts and broadcast
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the phone's message to the watch's listener service, as the Wear host does. */
    static void phoneSends(DataMap message) {
        // A new listener service is built per message, so only state it saves outside itself
        // reaches the engine.
        Robolectric.buildService(AnalogWatchFaceConfigListenerService.class).create().get()
                .onMessageReceived(new MessageEvent("phone", "/watch_face_config/Analog", message.toByteArray()));
        idle();
    }

    static void phoneSendsStyle(int style) {
        DataMap message = new DataMap();
        message.putString("messagetype", "newStyle");
        message.putInt("style", style);
        phoneSends(message);
    }

    static Bitmap solid(int color) {
        Bitmap picture = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    static void phoneSendsPicture(Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the watch can rebuild the exact pixels, as the sameAs check in
        // pictureFromThePhoneBecomesTheBackground needs.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        DataMap message = new DataMap();
        message.putString("messagetype", "newBitmap");
        message.putString("bitmap", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        phoneSends(message);
    }

    /** The colour of a placeholder drawable at (x, y). */
    static int colorOf(int drawable, int x, int y) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
                .getPixel(x, y);
    }

    public static boolean near(int expected, int actual) {
        // Each RGB channel must differ by less than 20, and alpha is ignored: #ff0000 and #ee1010
        // differ by 17, 16 and 16, so they count as near.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 20
                && Math.abs(Color.green(expected) - Color.green(actual)) < 20
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 20;
    }

    static void assertColor(String what, int expected, int actual) {
        assertTrue(what + ": expected #" + Integer.toHexString(expected) + ", got #" + Integer.toHexString(actual),
                near(expected, actual));
    }

    /** The frame's pixel at radius px from the centre, angle degrees clockwise from 12 o'clock. */
    static int at(Bitmap frame, double angle, int radius) {
        // Screen y grows downward, so the cosine is subtracted: angle 90 at radius 60 gives (220,
        // 160), and angle 0 at radius 110 gives (160, 50).
        return frame.getPixel((int) Math.round(160 + radius * Math.sin(Math.toRadians(angle))),
                (int) Math.round(160 - radius * Math.cos(Math.toRadians(angle))));
    }

    @Test
    public void analogHandsPointAtTheTime() {
        CanvasWatchFaceService.Engine engine = startWatchFace(true);
        phoneSendsStyle(6);
        // The minute hand drawable's colour at (160, 100) stands for any hand pixel, since both
        // hands are checked against it.
        int hand1 = colorOf(R.drawable.hand1_minute, 160, 100);

        // the minute hand reaches 130 px from the centre, the hour hand 80 px
        Bitmap threeOClock = draw(engine);
        assertColor("minute hand at 12", hand1, at(threeOClock, 0, 110));
        assertColor("hour hand at 3", hand1, at(threeOClock, 90, 60));
        assertFalse("no hand at 6", near(hand1, at(threeOClock, 180, 60)));

        SystemClock.setCurrentTimeMillis(10 * HOUR + HOUR / 2);
        Bitmap halfPastTen = draw(engine);
        assertColor("minute hand at 6", hand1, at(halfPastTen, 180, 110));
        // At 10:30 the hour hand stands at 10.5 * 30 = 315 degrees, halfway between 10 and 11.
        assertColor("hour hand between 10 and 11", hand1, at(halfPastTen, 315, 60));
        assertFalse("no hand at 12", near(hand1, at(halfPastTen, 0, 110)));

        phoneSendsStyle(7);
        int hand2 = colorOf(R.drawable.hand2_minute, 160, 100);
        // It is still 10:30, so the style 7 minute hand is looked for at 6 o'clock.
        assertColor("second hand set", hand2, at(draw(engine), 180, 110));

        // a 400 px face scales the hands by 400 / 320 from its first frame: the minute hand reaches 162 px
        Bitmap large = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        startWatchFace(true).onDraw(new Canvas(large), new Rect(0, 0, 400, 400));
        // The clock still reads 10:30, so the minute hand points down: y 355 is 155 px below the
        // centre and inside its 162 px reach, and y 370 at 170 px is beyond it.
        assertColor("scaled minute hand", hand2, large.getPixel(200, 200 + 155));
        assertFalse(near(hand2, large.getPixel(200, 200 + 170)));
    }

    @Test
    public void digitalStylesDrawTheTimeOverTheirBackground() {
        CanvasWatchFaceService.Engine engine = startWatchFace(true);
        int[] backgrounds = {R.drawable.background_numans100, R.drawable.background_ptsans110italic,
                R.drawable.background_share110bold, R.drawable.background_mishmash80brk, R.drawable.background_xolonium75};
        Bitmap previous = null;
        for (int style = 0; style < 5; style++) {
            phoneSendsStyle(style);
            Bitmap frame = draw(engine);
            // the style's background is centred on (160, 260); its top left corner shows beside the text
            Bitmap background = BitmapFactory.decodeResource(context.getResources(), backgrounds[style]);
            // The offsets 164 and 264 read 4 px inside the top-left corner of a background centred
            // on (160, 260).
            assertColor("style " + style + " background", background.getPixel(0, 0),
                    frame.getPixel(164 - background.getWidth() / 2, 264 - background.getHeight() / 2));
            // The 160x50 crop from (80, 235) covers the time text, and more than 100 near-white
            // pixels in it count as drawn text.
            Bitmap text = Bitmap.createBitmap(frame, 80, 235, 160, 50);
            assertTrue("style " + style + " draws white text", countNear(text, Color.WHITE) > 100);
            // At the same 03:00, each crop must differ from the previous style's, so two styles
            // cannot share a font.
            assertFalse("style " + style + " has its own font", previous != null && text.sameAs(previous));
            previous = text;
        }

        phoneSendsStyle(5);
        // 12:34 gives four distinct LED digits, 1, 2, 3 and 4, one per frame.
        SystemClock.setCurrentTimeMillis(12 * HOUR + 34 * 60_000L);
        Bitmap led = draw(engine);
        // LED digits: two frames of led_font for the hours left of the centre, two for the minutes right of it
        int[] xs = {114, 136, 184, 206};
        int[] digits = {1, 2, 3, 4};
        for (int i = 0; i < 4; i++) {
            assertColor("LED digit " + digits[i], colorOf(R.drawable.led_font, digits[i] * 40 + 20, 32), led.getPixel(xs[i], 260));
        }
    }

    static int countNear(Bitmap bitmap, int color) {
        // Scans every pixel once, so the cost grows with width times height.
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (near(color, bitmap.getPixel(x, y))) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void ambientModeShowsTheAmbientBackgroundOnly() {
        CanvasWatchFaceService.Engine engine = startWatchFace(true);
        int ambient = colorOf(R.drawable.ambientbackground, 160, 160);
        int plate = colorOf(R.drawable.background_numans100, 0, 0);

        engine.onAmbientModeChanged(true);
        Bitmap frame = draw(engine);
        assertColor("ambient background", ambient, frame.getPixel(60, 160));
        // (64, 224) holds the clock background's corner in interactive mode, so the ambient colour
        // there shows that the clock background is hidden.
        assertColor("no clock background", ambient, frame.getPixel(64, 224));

        engine.onAmbientModeChanged(false);
        Bitmap preview = draw(engine);
        assertColor("preview back", colorOf(R.drawable.preview_round, 160, 160), preview.getPixel(60, 160));
        // Leaving ambient brings back both the round preview background and the clock background
        // at the same spot.
        assertColor("clock background back", plate, preview.getPixel(64, 224));

        engine.onAmbientModeChanged(true);
        phoneSendsPicture(solid(Color.RED));
        // A picture that arrives during ambient is stored, but it is shown only after ambient
        // ends.
        assertColor("picture waits while ambient", ambient, draw(engine).getPixel(60, 160));
        engine.onAmbientModeChanged(false);
        assertColor("picture after ambient", Color.RED, draw(engine).getPixel(60, 160));
    }

    @Test
    public void screenShapePicksBackgroundAndLayout() {
        int plate = colorOf(R.drawable.background_numans100, 0, 0);
        Bitmap round = draw(startWatchFace(true));
        // The round background leaves the corners transparent, unlike the square one sampled
        // below.
        assertEquals("round face leaves the corners", Color.TRANSPARENT, round.getPixel(3, 3));
        assertColor("round background", colorOf(R.drawable.preview_round, 160, 160), round.getPixel(60, 160));
        assertColor("round layout centres the clock", plate, round.getPixel(64, 260));

        Bitmap square = draw(startWatchFace(false));
        assertColor("square background", colorOf(R.drawable.preview_square, 0, 0), square.getPixel(3, 3));
        // The square layout shifts the clock right, so its background reaches x 310 and no longer
        // covers (64, 260).
        assertColor("square layout moves the clock right", plate, square.getPixel(310, 275));
        assertFalse(near(plate, square.getPixel(64, 260)));

        // A "Moto 360" build model is drawn round even with square insets, and its clock sits at y
        // 255 instead of 260.
        ShadowBuild.setModel("Moto 360");
        Bitmap moto = draw(startWatchFace(false));
        assertEquals("Moto 360 is round", Color.TRANSPARENT, moto.getPixel(3, 3));
        assertColor("Moto 360 layout", plate, moto.getPixel(64, 255));
    }

    @Test
    public void pictureFromThePhoneBecomesTheBackground() {
        CanvasWatchFaceService.Engine engine = startWatchFace(true);
        Bitmap picture = solid(Color.rgb(20, 200, 60));
        phoneSendsPicture(picture);
        assertTrue(SavedImageData.hasNewBitmap());
        // The decoded bitmap must equal the sent picture, which the lossless PNG encoding makes
        // possible.
        assertTrue(picture.sameAs(SavedImageData.getActualBitmap()));
        Bitmap frame = draw(engine);
        // (3, 3) is transparent on a round face without a picture, so its colour here shows the
        // picture covers the whole frame.
        assertColor("picture as background", picture.getPixel(0, 0), frame.getPixel(3, 3));
        assertColor("picture as background", picture.getPixel(0, 0), frame.getPixel(60, 160));
    }

    @Test
    public void styleFromThePhoneIsAppliedSavedAndRestored() {
        CanvasWatchFaceService.Engine engine = startWatchFace(true);
        int hand1 = colorOf(R.drawable.hand1_minute, 160, 100);
        // The default style is digital, so no hand colour appears at 12.
        assertFalse("digital at first", near(hand1, at(draw(engine), 0, 110)));

        phoneSendsStyle(6);
        assertColor("analog after the message", hand1, at(draw(engine), 0, 110));
        // The style is saved through PrefManager, and the next engine start reads it back.
        assertEquals(6, new PrefManager(context).getSelectedStyle());

        assertColor("restored on the next start", hand1, at(draw(startWatchFace(true)), 0, 110));
    }

    @Test
    public void timeTicksAndTimeZoneChangesRedrawTheRightTime() {
        CanvasWatchFaceService.Engine engine = startWatchFace(true);
        phoneSendsStyle(6);
        int hand1 = colorOf(R.drawable.hand1_minute, 160, 100);
        draw(engine);
        // Clearing frameDue after a draw means a true value below can only come from the tick.
        engine.frameDue = false;

        // At 03:15 the minute hand points at 3, which is 90 degrees.
        SystemClock.setCurrentTimeMillis(3 * HOUR + 15 * 60_000L);
        engine.onTimeTick();
        assertTrue("a tick asks for a frame", engine.frameDue);
        assertColor("minute hand at 3", hand1, at(draw(engine), 90, 110));

        // 03:15 UTC is 12:15 in Tokyo (UTC+9), so the hour hand is a quarter of the way from 12 to
        // 1: 0.25 * 30 = 7.5 degrees.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        idle();
        Bitmap tokyo = draw(engine);
        assertColor("12:15 in Tokyo: hour hand just past 12", hand1, at(tokyo, 7.5, 60));
        // 97.5 degrees is where the hour hand stands at 3:15 UTC, so the old zone must no longer
        // be drawn.
        assertFalse(near(hand1, at(tokyo, 97.5, 60)));
    }

    public static DataMap decode(MessageEvent event) {
        // Every message from the watch uses the same config path, so a wrong path fails here
        // before the payload is read.
        assertEquals("/watch_face_config/Analog", event.getPath());
        return DataMap.fromByteArray(event.getData());
    }

    @Test
    public void engineTellsThePhoneToStartAndStop() {
        startWatchFace(true);
        // With no connected node nothing is sent, not even the start message.
        assertTrue("no node, nothing sent", Wearable.MessageApi.sentMessages.isEmpty());

        Wearable.NodeApi.connectedNodes.add(new Node("phone"));
        Wearable.NodeApi.connectedNodes.add(new Node("tablet"));
        CanvasWatchFaceService.Engine engine = startWatchFace(true);
        List<MessageEvent> sent = Wearable.MessageApi.sentMessages;
        // With two nodes the engine sends one message, to the first node in the list only.
        assertEquals(1, sent.size());
        assertEquals("phone", sent.get(0).getNodeId());
        assertEquals(0, decode(sent.get(0)).getInt("service"));

        engine.onDestroy();
        idle();
        // onDestroy adds two messages after the start message: "service" 1, then "activity" 0.
        assertEquals(3, sent.size());
        assertEquals(1, decode(sent.get(1)).getInt("service"));
        assertTrue(decode(sent.get(2)).containsKey("activity"));
        assertEquals(0, decode(sent.get(2)).getInt("activity"));
    }

    @Test
    public void messagesMadeWhileDisconnectedAreSentInOrderOnConnect() throws Exception {
        Wearable.NodeApi.connectedNodes.add(new Node("phone"));
        CanvasWatchFaceService.Engine engine = startWatchFace(true);
        Wearable.MessageApi.sentMessages.clear();
        // Reaches the engine's private API client by reflection so the test can cut its
        // connection.
        Field client = engine.getClass().getDeclaredField("mGoogleApiClient");
        client.setAccessible(true);
        ((GoogleApiClient) client.get(engine)).disconnect();

        engine.onDestroy();
        idle();
        List<MessageEvent> sent = Wearable.MessageApi.sentMessages;
        // Although the client was disconnected, both shutdown messages arrive once the looper
        // idles, with "service" before "activity".
        assertEquals(2, sent.size());
        assertArrayEquals(new String[]{"service", "activity"},
                new String[]{decode(sent.get(0)).containsKey("service") ? "service" : "",
                        decode(sent.get(1)).containsKey("activity") ? "activity" : ""});

        // the queue is emptied once sent: a second connection sends nothing again
        ((GoogleApiClient) client.get(engine)).disconnect();
        ((GoogleApiClient) client.get(engine)).connect();
        idle();
        // The count stays at 2 after reconnecting, so already sent messages are not sent again.
        assertEquals(2, sent.size());
    }
}
