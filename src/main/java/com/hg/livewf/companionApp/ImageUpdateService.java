/*
 * Runs a repeating timer on the main looper and relays the watch's Wear messages as local
 * "changeServiceState" broadcasts. On each tick, once every stored interval in minutes, it asks
 * for a fresh search of the stored user or tag. onCreate must run first: it creates prefManager,
 * which every other path reads, and registers the "newTime" receiver that onDestroy unregisters. A
 * "newTime" broadcast restarts the countdown with the interval it carries.
 */
package com.hg.livewf.companionApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.hg.livewf.AnalogWatchFaceUtil;
import com.hg.livewf.PrefManager;

/**
 * While started, asks the companion activity every saved interval to fetch the stored user or tag
 * again. It is also the phone's Wear listener: the watch's service and activity messages become
 * "changeServiceState" broadcasts.
 */
public class ImageUpdateService extends WearableListenerService {

    /**
     * Bound to the main looper, so updateImage runs on the main thread whichever thread calls
     * schedule.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PrefManager prefManager;

    private final Runnable updateImage = new Runnable() {
        @Override
        public void run() {
            // The request goes out before the timer is re-armed, and the interval is read again on
            // each run, so a changed saved interval applies from the next cycle.
            requestStoredChoice();
            schedule(prefManager.getUpdateTimeIntervall());
        }
    };

    private final BroadcastReceiver newTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the broadcast has no "newTime" extra, the saved interval is used instead; either
            // way the countdown starts over from now.
            schedule(intent.getIntExtra("newTime", prefManager.getUpdateTimeIntervall()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefManager = new PrefManager(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(newTimeReceiver, new IntentFilter("newTime"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        schedule(prefManager.getUpdateTimeIntervall());
        // START_STICKY lets the system recreate the service after it is killed; onStartCommand
        // then runs again and re-arms the timer.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the pending run ends the self-rescheduling chain; without it updateImage would
        // keep firing after the service is gone.
        handler.removeCallbacks(updateImage);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newTimeReceiver);
        super.onDestroy();
    }

    private void schedule(int minutes) {
        // Cancelling first keeps at most one pending updateImage, so repeated starts or newTime
        // broadcasts never stack timers.
        handler.removeCallbacks(updateImage);
        handler.postDelayed(updateImage, TimeConverter.MinutesToMilliseconds(minutes));
    }

    /**
     * A stored tag is marked by the picture URL "Tag"; anything else stored is a user.
     */
    private void requestStoredChoice() {
        UserInfo selectedUser = prefManager.getSelectedUser();
        // Nothing is broadcast without a token or while the stored entry is named "Error", but
        // updateImage still re-arms the timer.
        if (!prefManager.hasAccessToken() || selectedUser.getName().equals("Error")) {
            return;
        }
        Intent intent = new Intent("changeServiceState");
        if (selectedUser.getProfilePictureURL().equals("Tag")) {
            // Tag searches send serviceState 3 with the tag name, and user searches send 2 with
            // the user ID.
            intent.putExtra("serviceState", 3);
            intent.putExtra("TagForSearch", selectedUser.getName());
        } else {
            intent.putExtra("serviceState", 2);
            intent.putExtra("IDForSearch", selectedUser.getId());
        }
        sendChangeServiceState(intent);
    }

    /**
     * {"service":0} starts and {"service":1} stops this service, {"activity":0} closes the activity.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are dropped without a broadcast.
        if (!messageEvent.getPath().equals(AnalogWatchFaceUtil.PATH_WITH_FEATURE)) {
            return;
        }
        DataMap message = DataMap.fromByteArray(messageEvent.getData());
        Intent intent = new Intent("changeServiceState");
        if (message.containsKey("service")) {
            // The "service" value is passed through unchanged as serviceState, and a map that
            // holds both keys takes this branch.
            intent.putExtra("serviceState", message.getInt("service"));
        } else if (message.containsKey("activity")) {
            // Any "activity" message maps to serviceState 4, whatever value it carries.
            intent.putExtra("serviceState", 4);
        } else {
            return;
        }
        sendChangeServiceState(intent);
    }

    /**
     * The activity shows the login prompt for infoTextState 0 and the search prompt for 1.
     */
    private void sendChangeServiceState(Intent intent) {
        // Every broadcast from this service carries infoTextState, recomputed from the token at
        // send time.
        intent.putExtra("infoTextState", prefManager.hasAccessToken() ? 1 : 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
