/*
 * Shared setup and helpers for the companion tests. Before each test it resets local broadcasts,
 * installs the content handler factory, starts the local Instagram API server and sets
 * "instagram.api.url" to its address. It also makes AsyncTask work run on the calling thread and
 * clears the recorded watch messages; after each test it stops the server. Helpers start the
 * activity with a peer id, type and confirm searches, tap rows and previews, draw views into
 * bitmaps and decode sent messages. Those that act on the screen idle the main looper so posted
 * work finishes before the caller asserts.
 */
package com.hg.livewf.companionApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.hg.livewf.AndroidContentHandlerFactory;
import com.hg.livewf.PrefManager;
import com.hg.livewf.R;
import com.hg.livewf.WatchFaceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.Map;

import instagram.InstagramApiServer;

/**
 * Starts the companion as Android starts it on a 1080x1920 phone, against the Instagram API
 * replacement, and acts on its screen as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class CompanionTestBase {

    /**
     * Intent extra key under which the activity reads the watch node id.
     */
    static final String PEER_ID = "android.support.wearable.watchface.extra.PEER_ID";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * A fresh server per test, created in setUp and stopped in tearDown.
     */
    InstagramApiServer server;

    @Before
    public void setUp() throws Exception {
        WatchFaceTest.freshLocalBroadcasts();
        AndroidContentHandlerFactory.install();
        server = new InstagramApiServer();
        System.setProperty("instagram.api.url", server.getBaseUrl());
        // Running each task on the calling thread makes background fetches finish inside the click
        // that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The sent list is shared across tests, so clearing it makes message indices start at 0 in
        // each test.
        Wearable.MessageApi.sentMessages.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void logIn() {
        // Stores a token the server has issued, which counts as signed in without going through
        // the login page.
        new PrefManager(context).storeAccessToken(server.issueToken());
    }

    static ActivityController<InstagramWatchfaceCompanionActivity> start(String peerId) {
        // setup takes the activity through create, start and resume. A null peerId puts a null
        // extra, which tests use to mean no watch.
        ActivityController<InstagramWatchfaceCompanionActivity> controller = Robolectric.buildActivity(
                InstagramWatchfaceCompanionActivity.class, new Intent().putExtra(PEER_ID, peerId)).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void search(InstagramWatchfaceCompanionActivity activity, String term) {
        ((EditText) activity.findViewById(R.id.userSearch)).setText(term);
        activity.findViewById(R.id.confirmUsername).performClick();
        idle();
    }

    static ListView results(InstagramWatchfaceCompanionActivity activity) {
        return (ListView) activity.findViewById(R.id.userSearchDisplay);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> row(InstagramWatchfaceCompanionActivity activity, int position) {
        return (Map<String, Object>) results(activity).getAdapter().getItem(position);
    }

    static void pick(InstagramWatchfaceCompanionActivity activity, int position) {
        ListView list = results(activity);
        // performItemClick needs a row view, which is built fresh from the adapter. The position
        // also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static StyleSelectorView preview(InstagramWatchfaceCompanionActivity activity, int position) {
        return (StyleSelectorView) ((LinearLayout) activity.findViewById(R.id.styleSelectorLayout)).getChildAt(position);
    }

    static Bitmap draw(View view) {
        // The view must already be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The selected preview shows the selector's outline at its edge; the others are dimmed there. */
    static boolean selected(StyleSelectorView preview) {
        // The pixels must match exactly, so any dimming of that point makes the preview count as
        // unselected.
        return draw(preview).getPixel(7, 155) == BitmapFactory.decodeResource(
                preview.getResources(), R.drawable.selector).getPixel(2, 151);
    }

    static List<MessageEvent> sent() {
        return Wearable.MessageApi.sentMessages;
    }

    static DataMap message(int index) {
        // Decodes with the watch face test's decoder; the index is the send order since setUp.
        return WatchFaceTest.decode(sent().get(index));
    }

    /** The picture a newBitmap message carries. */
    static Bitmap picture(DataMap message) {
        assertEquals("newBitmap", message.getString("messagetype"));
        // The "bitmap" field holds PNG bytes as Base64 text. decodeByteArray returns null if the
        // bytes are not an image.
        byte[] png = Base64.decode(message.getString("bitmap"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    static int rgb(String hex) {
        // Parses six hex digits and sets alpha to full, so the value can be compared with getPixel
        // on opaque pixels; "000000" gives 0xff000000.
        return 0xff000000 | Integer.parseInt(hex, 16);
    }
}
