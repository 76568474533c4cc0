/*
 * Tests the companion activity's Instagram sign-in and sign-out, its handling of
 * "changeServiceState" local broadcasts, its info menu, the timed image update service, and the
 * messages a watch face sends to the phone. Each test starts the activity through the base class
 * against the local Instagram API server, drives it through menu items, views and dialog buttons,
 * then idles the main looper so posted work and broadcasts run before it asserts. The state the
 * tests check is held in PrefManager: the access token, the update interval and the
 * service-running flag. Messages to the watch are checked through the recorded sent list, and
 * service starts and stops through the application shadow.
 */
package com.hg.livewf.companionApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.hg.livewf.PrefManager;
import com.hg.livewf.R;
import com.hg.livewf.WatchFaceTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The companion's account, info, interval and watch-to-phone jobs.
 */
public class CompanionServiceTest extends CompanionTestBase {

    /**
     * Reads the info line as plain text, so callers can compare it with the login prompt or search
     * prompt string resources.
     */
    String hint(InstagramWatchfaceCompanionActivity activity) {
        return ((TextView) activity.findViewById(R.id.infoText)).getText().toString();
    }

    /** Opens the login page and sends its WebView where the page redirects, as a browser would. */
    void signIn(InstagramWatchfaceCompanionActivity activity, String from, String to) throws Exception {
        // While logged out, the connect item opens a login dialog holding a WebView, and the
        // newest dialog is taken to be that one.
        shadowOf(activity).clickMenuItem(R.id.instaconnect);
        Dialog login = ShadowDialog.getLatestDialog();
        WebView webView = findWebView(login.getWindow().getDecorView());
        String page = shadowOf(webView).getLastLoadedUrl();
        // The assert message is the loaded URL itself, so a failure shows which page the WebView
        // was given.
        assertTrue(page, page.startsWith(server.getBaseUrl() + "/oauth/authorize/?client_id="));
        // Replacing `from` with `to` lets a caller change the query before it reaches the server.
        // Passing "" for both leaves the URL unchanged.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.replace(from, to)).openConnection();
        // Without this the connection would follow the 302 itself, and the Location header the
        // WebView client must see would be lost.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // The client must claim the redirect target by returning true, and this is how the
        // activity reads the token or error from it. The dialog must be dismissed by then.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location")));
        assertFalse("the login page closes", login.isShowing());
        // Lets work posted while handling the redirect run before the caller checks the token,
        // toasts or hint.
        idle();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView in child order, or null
     * when there is none. signIn uses the result without a null check.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void connectSignsInAndDisconnectSignsOut() throws Exception {
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        // Asking for response_type=code makes the activity reject the redirect with a toast, so
        // the stored token stays "None".
        signIn(activity, "response_type=token", "response_type=code");
        assertEquals("Only response_type=token is supported.", ShadowToast.getTextOfLatestToast());
        assertEquals("None", new PrefManager(context).getAccessToken());

        // Passing the URL through unchanged gives a real token, and the search prompt replaces the
        // login prompt.
        signIn(activity, "", "");
        String token = new PrefManager(context).getAccessToken();
        assertFalse(token.equals("None"));
        assertEquals(context.getString(R.string.nosearchinfo), hint(activity));
        search(activity, "city");
        // One result from the server shows that the token the activity stored is the one the
        // server issued.
        assertEquals("the issued token is accepted", 1, results(activity).getAdapter().getCount());

        // Once logged in, the same menu item asks for confirmation instead of opening the login
        // page.
        shadowOf(activity).clickMenuItem(R.id.instaconnect);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect from Instagram?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("No keeps the token", token, new PrefManager(context).getAccessToken());

        shadowOf(activity).clickMenuItem(R.id.instaconnect);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("None", new PrefManager(context).getAccessToken());
        assertEquals(context.getString(R.string.nologininfo), hint(activity));

        // With no active network, a tap shows a toast and opens no dialog. Resetting ShadowDialog
        // first clears the earlier login dialog, so the null check only sees what this tap opened.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.instaconnect);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginPageKeepsOtherPagesAndReadsTheRedirect() {
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        shadowOf(activity).clickMenuItem(R.id.instaconnect);
        Dialog login = ShadowDialog.getLatestDialog();
        WebView webView = findWebView(login.getWindow().getDecorView());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A URL that is not the redirect target returns false, so the WebView loads it and the
        // dialog stays open.
        assertFalse("other pages load in the WebView", client.shouldOverrideUrlLoading(webView, server.getBaseUrl() + "/help"));
        assertTrue(login.isShowing());

        // A redirect carrying only an error is still claimed. With no description given, the toast
        // shows the error code itself and no token is stored.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://live_watch_face?error=access_denied"));
        idle();
        assertEquals("an error without description", "access_denied", ShadowToast.getTextOfLatestToast());
        assertEquals("None", new PrefManager(context).getAccessToken());
    }

    @Test
    public void serviceStateAndInfoTextBranches() {
        Application application = (Application) context;
        ActivityController<InstagramWatchfaceCompanionActivity> controller = start("watch");
        InstagramWatchfaceCompanionActivity activity = controller.get();
        // Clears services started during setup, so the checks below count only those started by
        // the broadcasts.
        shadowOf(application).clearStartedServices();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);

        // serviceState 1 while nothing is running stops nothing. infoTextState 1 shows the search
        // prompt.
        broadcasts.sendBroadcast(new Intent("changeServiceState").putExtra("serviceState", 1).putExtra("infoTextState", 1));
        idle();
        assertNull("not running: nothing to stop", shadowOf(application).getNextStoppedService());
        assertEquals(context.getString(R.string.nosearchinfo), hint(activity));

        // Two start requests in a row start the service once: the first poll finds a started
        // service and the second finds none.
        broadcasts.sendBroadcast(new Intent("changeServiceState").putExtra("serviceState", 0).putExtra("infoTextState", 1));
        broadcasts.sendBroadcast(new Intent("changeServiceState").putExtra("serviceState", 0).putExtra("infoTextState", 1));
        idle();
        assertTrue(shadowOf(application).getNextStartedService() != null);
        assertNull("started once", shadowOf(application).getNextStartedService());

        // An intent with no extras falls back to the login prompt, starts or stops nothing, and
        // leaves the activity open.
        broadcasts.sendBroadcast(new Intent("changeServiceState"));
        idle();
        assertEquals("no infoTextState: the login prompt", context.getString(R.string.nologininfo), hint(activity));
        assertNull("no serviceState: nothing started or stopped", shadowOf(application).getNextStoppedService());
        assertFalse(activity.isFinishing());

        // After destroy the receiver is gone, so infoTextState 1 no longer turns the login prompt
        // into the search prompt.
        controller.pause().stop().destroy();
        broadcasts.sendBroadcast(new Intent("changeServiceState").putExtra("infoTextState", 1));
        idle();
        assertEquals("a closed activity no longer listens", context.getString(R.string.nologininfo), hint(activity));
    }

    @Test
    public void infoMenuShowsTheInfoDialog() {
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        idle();
        // The info item shows a DialogInfo fragment tagged "InfoDialog", and its alert shows the
        // info_text string.
        assertTrue(activity.getFragmentManager().findFragmentByTag("InfoDialog") instanceof DialogInfo);
        assertEquals(context.getString(R.string.info_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Counts the "changeServiceState" requests the update service makes. */
    List<Intent> requests() {
        // The receiver is never unregistered, so the returned list keeps collecting every matching
        // broadcast until the test ends.
        List<Intent> requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                requests.add(intent);
            }
        }, new IntentFilter("changeServiceState"));
        return requests;
    }

    /**
     * Moves the paused main looper's clock forward and runs each task that falls due on the way.
     * This is how tests reach the update service's timed runs without real waiting.
     */
    static void waitMinutes(long minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void updateServiceFetchesTheStoredChoiceAtTheChosenInterval() {
        // Creates and starts the update service before the receiver is registered (flags 0, start
        // id 1), so the list only sees requests made by its timer.
        Robolectric.buildService(ImageUpdateService.class).create().startCommand(0, 1);
        List<Intent> requests = requests();
        logIn();
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        // Logged in but with nothing picked, a full hour passes without a request.
        waitMinutes(60);
        assertTrue("no stored choice, nothing asked", requests.isEmpty());

        search(activity, "lake");
        pick(activity, 0);
        ((Spinner) activity.findViewById(R.id.updateTimeSpinner)).setSelection(5);
        idle();
        assertEquals(180, new PrefManager(context).getUpdateTimeIntervall());
        // Records how many messages were already sent, so the picture sent by the timed run can be
        // found at index sentBefore.
        int sentBefore = sent().size();
        // At 179 minutes nothing has been asked. The 180th minute brings exactly one request:
        // serviceState 2 with search id 1001 and infoTextState 1 for the picked user.
        waitMinutes(179);
        assertTrue(requests.isEmpty());
        waitMinutes(1);
        assertEquals(1, requests.size());
        assertEquals(2, requests.get(0).getIntExtra("serviceState", -1));
        assertEquals(1001, requests.get(0).getIntExtra("IDForSearch", -1));
        assertEquals(1, requests.get(0).getIntExtra("infoTextState", -1));
        assertEquals("the new picture goes to the watch", sentBefore + 1, sent().size());
        assertEquals(rgb("1565C0"), picture(message(sentBefore)).getPixel(1, 1));

        // In tag mode the timed request carries serviceState 3 and the tag name in TagForSearch
        // instead of an id.
        activity.findViewById(R.id.userTagSwitch).performClick();
        search(activity, "sunset");
        pick(activity, 0);
        waitMinutes(180);
        assertEquals(3, requests.get(1).getIntExtra("serviceState", -1));
        assertEquals("sunset", requests.get(1).getStringExtra("TagForSearch"));

        // Once the token is "None", a full interval passes with no new request, so the count stays
        // at 2.
        new PrefManager(context).storeAccessToken("None");
        waitMinutes(180);
        assertEquals("no token, nothing asked", 2, requests.size());

        // A new activity sets its spinner from the stored interval, and building it does not
        // overwrite that value.
        Spinner restored = (Spinner) start("watch").get().findViewById(R.id.updateTimeSpinner);
        assertEquals("the saved interval is shown again", "3 hours", restored.getSelectedItem());
        assertEquals(180, new PrefManager(context).getUpdateTimeIntervall());
    }

    @Test
    public void watchMessagesStartAndStopTheServiceAndCloseTheActivity() {
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        Application application = (Application) context;
        shadowOf(application).clearStartedServices();
        // A created ImageUpdateService acts as the phone-side listener. Watch messages are handed
        // to it directly through onMessageReceived.
        ImageUpdateService listener = Robolectric.buildService(ImageUpdateService.class).create().get();

        // the watch face's own messages: {"service":0} on start, {"service":1} and {"activity":0} on destroy
        Wearable.NodeApi.connectedNodes.add(new Node("phone"));
        // Starting the watch face and then destroying its engine records its three messages in
        // order, and they are replayed below.
        CanvasWatchFaceService.Engine engine = WatchFaceTest.startWatchFace(true);
        engine.onDestroy();
        idle();
        // Copies the list, so messages sent while handling the replays do not shift the indices
        // used here.
        List<MessageEvent> fromWatch = new ArrayList<>(sent());
        assertEquals(3, fromWatch.size());

        // The first message starts ImageUpdateService and sets the running flag.
        listener.onMessageReceived(fromWatch.get(0));
        idle();
        assertEquals(ImageUpdateService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertTrue(new PrefManager(context).getServiceRunning());

        // The second stops the service, clears the flag and puts the login prompt back on the
        // still-open activity.
        listener.onMessageReceived(fromWatch.get(1));
        idle();
        assertEquals(ImageUpdateService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertFalse(new PrefManager(context).getServiceRunning());
        assertEquals("logged out: the login prompt", context.getString(R.string.nologininfo), hint(activity));

        assertFalse(activity.isFinishing());
        // The third finishes the activity.
        listener.onMessageReceived(fromWatch.get(2));
        idle();
        assertTrue(activity.isFinishing());
    }
}
