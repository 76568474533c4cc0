/*
 * Lets the user search the Instagram API for users or hashtags, shows the hits in a list, fetches
 * one recent image for the chosen entry and sends it as a Base64 PNG inside a DataMap message to
 * the paired wearable, alongside a choice of eight watch face styles. Searches and downloads run
 * in AsyncTasks whose onPostExecute swaps userList, userProfilePictures and the list adapter
 * together, so list positions index all three alike. Messages to the wearable are queued in
 * outstandingMessages while the GoogleApiClient is disconnected and flushed in onConnected. Local
 * broadcasts on "changeServiceState" let other components start or stop ImageUpdateService,
 * request an image fetch or close the activity, and the update-interval spinner broadcasts
 * "newTime" and stores its value through PrefManager.
 */
package com.hg.livewf.companionApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.hg.livewf.AndroidWearNetworkMessage;
import com.hg.livewf.PrefManager;
import com.hg.livewf.R;
import com.hg.livewf.oauth.InstagramApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the GoogleApiClient callbacks itself so that every successful connect, including the
 * reconnect from onStart, reaches onConnected and flushes any queued wearable messages.
 */
public class InstagramWatchfaceCompanionActivity extends ActionBarActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "InstagramWatchface";

    /**
     * Every message this activity sends to the wearable uses this one path, whether sent directly
     * or queued; the payload's messagetype entry tells the kinds apart.
     */
    private static final String PATH_WITH_FEATURE = "/watch_face_config/Analog";

    /**
     * DataMap keys: messagetype holds "newBitmap" or "newStyle", bitmap holds the Base64 PNG text
     * from bitMapToString, and style holds the chosen style index 0 to 7.
     */
    public final static String KEY_MESSAGETYPE = "messagetype";
    public final static String KEY_BITMAP = "bitmap";
    public final static String KEY_STYLE = "style";

    private GoogleApiClient mGoogleApiClient;
    /**
     * Read from the launch intent in onCreate; when it is null every send method skips its work
     * and onConnected shows the no-device dialog instead of flushing.
     */
    private String mPeerId;

    /**
     * Keys are always 0 to size-1 in insertion order, because each put uses the current size as
     * its key; sendCollectedMessages walks them by index and then clears the map, which restarts
     * numbering at 0.
     */
    private Map<Integer, AndroidWearNetworkMessage> outstandingMessages;

    private Spinner updateTimeInterval;

    /**
     * Both task fields are created unexecuted in onCreate, replaced by each new search and set to
     * null when a search finishes, so newSearchForUserOrTag must handle null, pending, running and
     * finished tasks.
     */
    private searchTagTask searchTagTask;
    private searchUserTask searchUserTask;

    private InstagramApp mApp;
    /**
     * The result list; its visible rows are patched in place by the picture download tasks.
     */
    ListView userListView;
    /**
     * Shown when a search or image fetch starts and hidden by the matching task's onPostExecute.
     */
    private ProgressBar spinner;
    /**
     * Mode toggle image; its state lives in usertagswitchstate, which decides whether a submit
     * runs a user or a tag search.
     */
    private ImageView usertagswitch;

    private TextView infoText;

    private boolean searchButtonClicked = false;

    /**
     * The last submitted term for each mode, cleared when its search fails. An identical repeat is
     * refused with a toast.
     */
    private String lastUserSearch = "";
    private String lastTagSearch = "";

    /**
     * Kept so the inner tasks can build the list adapter and start follow-up downloads on the
     * activity.
     */
    private Activity thisActivity = this;
    /**
     * The trimmed text of the latest submit, used as the search term in either mode.
     */
    private String searchedUserName = "";

    CustomListAdapter adapter;
    /**
     * One map per result row with keys "profilepicture" and "profilename", in the same order as
     * userList.
     */
    List<HashMap<String, Object>> userProfilePictures;

    /**
     * Set in onCreate to true only when the display is wider than 1080 pixels.
     */
    private boolean widescreen = false;
    /**
     * true means user search, false means tag search; changed by the toggle's click handler and by
     * the selection restored in onCreate.
     */
    private boolean usertagswitchstate = true;

    LinearLayout styleSelectorLayout;
    private PrefManager prefManager;
    private EditText searchUserText;
    private InputStream imageInputStream;
    private String imageUrl;
    private Bitmap actualBitmap;

    private Button btnConnect;

    /**
     * The seven bitmaps below are decoded once in createStyleSelectorLayout and handed to all
     * eight style views, which share them.
     */
    private Bitmap background;
    private Bitmap clockBackground;
    private Bitmap selectedOutline;
    private Bitmap minutePointer;
    private Bitmap minuteShadow;
    private Bitmap hourPointer;
    private Bitmap hourShadow;

    /**
     * Indexed by list position in the item click handlers; each finished search replaces it
     * wholesale with that task's foundUsers.
     */
    ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
    ArrayList<String> userNameList = new ArrayList<String>();

    /**
     * Restored from PrefManager in onCreate; an entry whose name is "Error" is not restored, and
     * one whose picture URL is "Tag" is treated as a hashtag.
     */
    private UserInfo selectedUser;
    private Bitmap testBitmap;

    /**
     * Static base context, set at the start of onCreate and used for PrefManager, local broadcasts
     * and the style views.
     */
    public static Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before PrefManager is built and before any broadcast below uses it.
        context = getBaseContext();

        // Unexecuted tasks stay in PENDING status, so the first search sees non-null, non-running
        // tasks and takes the plain start path.
        searchTagTask = new searchTagTask(this);
        searchUserTask = new searchUserTask(this);

        // Receives service control and info-text updates from other components; the matching
        // unregister is in onDestroy.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("changeServiceState"));
        prefManager = new PrefManager(context);
        // Cleared again in onDestroy, so the stored flag covers this activity's lifetime.
        prefManager.setActivityRunning(true);
        setContentView(R.layout.main);

        // The peer id of the wearable that opened this screen; it stays null when the activity is
        // started without that extra.
        mPeerId = getIntent().getStringExtra("android.support.wearable.watchface.extra.PEER_ID");
        prefManager.savePeerId(mPeerId);

        // Connection is asynchronous; onConnected or onConnectionFailed reports the outcome later,
        // and sends made before then are queued.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();

        // Initialize Hashmap for outstanding messages
        outstandingMessages = new HashMap<Integer, AndroidWearNetworkMessage>();

        userListView = (ListView) findViewById(R.id.userSearchDisplay);
        usertagswitch = (ImageView) findViewById(R.id.userTagSwitch);

        spinner = (ProgressBar)findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);

        infoText = (TextView)findViewById(R.id.infoText);

        // Flips between user mode and tag mode and shows the matching icon; the new mode applies
        // to the next submit.
        usertagswitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!usertagswitchstate) {
                    usertagswitch.setImageResource(R.drawable.userselected);
                    usertagswitchstate = true;
                }
                else {
                    usertagswitch.setImageResource(R.drawable.tagselected);
                    usertagswitchstate = false;
                }
            }
        });

        ComponentName name = getIntent().getParcelableExtra("android.support.wearable.watchface.extra.WATCH_FACE_COMPONENT");

        searchUserText = (EditText)findViewById(R.id.userSearch);

        // Submitting from the keyboard's Done action runs the same search as the button; returning
        // false leaves the action unconsumed so the editor's default handling still runs.
        searchUserText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    newSearchForUserOrTag();
                }
                return false;
            }
        });

        ImageButton searchUser = (ImageButton)findViewById(R.id.confirmUsername);

        searchUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSearchForUserOrTag();
            }
        });

        updateTimeInterval = (Spinner)findViewById(R.id.updateTimeSpinner);

        // Create an ArrayAdapter using the string array and a default Spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.updateTimes, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner and show the saved interval; the entries are in the
        // order of the minutes below
        updateTimeInterval.setAdapter(adapter);
        // Example: a saved interval of 60 is at index 4 of the minute list, so the spinner opens
        // on its fifth entry.
        updateTimeInterval.setSelection(Arrays.asList(5, 10, 15, 30, 60, 180, 360, 720, 1440).indexOf(prefManager.getUpdateTimeIntervall()));
        // A Spinner also reports its initial selection after layout, so this listener runs once at
        // startup and re-sends and re-saves the stored interval.
        updateTimeInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Matches on the visible label text, so each label in the updateTimes array must
                // equal one of these cases exactly; any other label sends and saves nothing.
                String time = (String) adapterView.getItemAtPosition(pos);
                // Both the action and the extra are named "newTime"; the extra carries the
                // interval in minutes, for example 180 for "3 hours".
                Intent changeTimeIntent = new Intent("newTime");
                switch (time) {
                    case "5 min":
                        changeTimeIntent.putExtra("newTime", 5);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(changeTimeIntent);
                        prefManager.saveUpdateTimeIntervall(5);
                        break;

                    case "10 min":
                        changeTimeIntent.putExtra("newTime", 10);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(changeTimeIntent);
                        prefManager.saveUpdateTimeIntervall(10);
                        break;

                    case "15 min":
                        changeTimeIntent.putExtra("newTime", 15);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(changeTimeIntent);
                        prefManager.saveUpdateTimeIntervall(15);
                        break;

                    case "30 min":
                        changeTimeIntent.putExtra("newTime", 30);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(changeTimeIntent);
                        prefManager.saveUpdateTimeIntervall(30);
                        break;

                    case "1 hour":
                        changeTimeIntent.putExtra("newTime", 60);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(changeTimeIntent);
                        prefManager.saveUpdateTimeIntervall(60);
                        break;

                    case "3 hours":
                        changeTimeIntent.putExtra("newTime", 180);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(changeTimeIntent);
                        prefManager.saveUpdateTimeIntervall(180);
                        break;

                    case "6 hours":
                        changeTimeIntent.putExtra("newTime", 360);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(changeTimeIntent);
                        prefManager.saveUpdateTimeIntervall(360);
                        break;

                    case "12 hours":
                        changeTimeIntent.putExtra("newTime", 720);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(changeTimeIntent);
                        prefManager.saveUpdateTimeIntervall(720);
                        break;

                    case "24 hours":
                        changeTimeIntent.putExtra("newTime", 1440);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(changeTimeIntent);
                        prefManager.saveUpdateTimeIntervall(1440);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Compares the display's pixel width against 1080 to set the widescreen flag.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels > 1080) {
            widescreen = true;
        }
        else {
            widescreen = false;
        }

        mApp = new InstagramApp(this, "YOUR_INSTAGRAM_CLIENT_ID","http://live_watch_face");

        mApp.setListener(listener);
        // Picks the info text by login state: the search hint when a token exists, the login hint
        // otherwise.
        if(mApp.hasAccessToken()) {
            infoText.setText(getString(R.string.nosearchinfo));
        }
        else {
            infoText.setText(getString(R.string.nologininfo));
        }

        selectedUser = prefManager.getSelectedUser();
        // Restores the last chosen entry only when logged in and a real entry was stored. Entries
        // made by searchTagTask carry "Tag" as picture URL, so they refetch by tag name and switch
        // to tag mode; user entries refetch by numeric id and switch to user mode.
        if(mApp.hasAccessToken()&& !selectedUser.getName().equals("Error")) {
            if (selectedUser.getProfilePictureURL().equals("Tag")) {
                getImageFromTag(selectedUser.getName());
                searchUserText.setText(selectedUser.getName());
                usertagswitch.setImageResource(R.drawable.tagselected);
                usertagswitchstate = false;
            }
            else {
                getImageFromUserId(selectedUser.getId());
                searchUserText.setText(selectedUser.getName());
                usertagswitch.setImageResource(R.drawable.userselected);
                usertagswitchstate = true;
            }

        }

        // Starts the update service only when the stored flag says it is not running; this line
        // does not set the flag itself.
        if(prefManager.getServiceRunning() == false )startService(new Intent(this, ImageUpdateService.class));

        // Runs last because the style views read the saved style from prefManager.
        createStyleSelectorLayout();

    }

    /**
     * Releases each style view, unregisters the receiver and cancels both search tasks; the cast
     * assumes every child of the style layout is a StyleSelectorView, which holds because only
     * createStyleSelectorLayout adds to it.
     */
    @Override
    public void onDestroy() {

        for (int i = 0; i<styleSelectorLayout.getChildCount(); i++){
            ((StyleSelectorView)styleSelectorLayout.getChildAt(i)).releaseResources();
        }

        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(mMessageReceiver);
        prefManager.setActivityRunning(false);
        actualBitmap = null;
        testBitmap = null;
        adapter = null;
        userListView = null;
        userNameList = null;
        userProfilePictures = null;
        // Either field may be null after its search finished, so both are checked before
        // cancelling.
        if(searchTagTask != null && searchUserTask != null) {
            searchTagTask.cancel(true);
            searchUserTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Runs a search in the current mode only with an access token. An identical repeat in the same
     * mode is refused; otherwise any running task is cancelled and a new one started. Starting one
     * mode clears the other mode's last term, so user "abc", then tag "abc", then user "abc" all
     * run. At startup both last terms are empty, so an empty field is refused as already searched.
     */
    public void newSearchForUserOrTag() {
        if(mApp.hasAccessToken()) {
            searchedUserName = searchUserText.getText().toString().trim();
            if (!usertagswitchstate) {
                if (lastTagSearch.equals(searchedUserName)) {
                    Toast.makeText(this, "Already searched.", Toast.LENGTH_SHORT).show();
                } else if (searchTagTask != null && searchUserTask != null &&
                        !searchTagTask.getStatus().equals(AsyncTask.Status.RUNNING) &&
                        !searchUserTask.getStatus().equals(AsyncTask.Status.RUNNING)) {

                    // The new task replaces the field and the last term is recorded only once
                    // network is confirmed, so an offline attempt can be repeated.
                    if (isNetworkAvailable()) {
                        searchTagTask = (searchTagTask) new searchTagTask(this).execute(searchedUserName);
                        spinner.setVisibility(View.VISIBLE);
                        lastTagSearch = searchedUserName;
                        lastUserSearch = "";
                    } else {
                        Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (searchTagTask != null && searchUserTask != null) {
                        searchTagTask.cancel(true);
                        searchUserTask.cancel(true);
                    }

                    if (isNetworkAvailable()) {
                        searchTagTask = (searchTagTask) new searchTagTask(this).execute(searchedUserName);
                        spinner.setVisibility(View.VISIBLE);
                        lastTagSearch = searchedUserName;
                        lastUserSearch = "";
                    } else {
                        Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (usertagswitchstate) {
                if (lastUserSearch.equals(searchedUserName)) {
                    Toast.makeText(this, "Already searched.", Toast.LENGTH_SHORT).show();
                } else if (searchTagTask != null && searchUserTask != null &&
                        !searchTagTask.getStatus().equals(AsyncTask.Status.RUNNING) &&
                        !searchUserTask.getStatus().equals(AsyncTask.Status.RUNNING)) {

                    if (isNetworkAvailable()) {
                        searchUserTask = (searchUserTask) new searchUserTask(this).execute(searchedUserName);
                        spinner.setVisibility(View.VISIBLE);
                        lastUserSearch = searchedUserName;
                        lastTagSearch = "";
                    } else {
                        Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (searchTagTask != null && searchUserTask != null) {
                        searchTagTask.cancel(true);
                        searchUserTask.cancel(true);
                    }

                    if (isNetworkAvailable()) {
                        searchUserTask = (searchUserTask) new searchUserTask(this).execute(searchedUserName);
                        spinner.setVisibility(View.VISIBLE);
                        lastUserSearch = searchedUserName;
                        lastTagSearch = "";
                    } else {
                        Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        else {
            Toast.makeText(this, "Please log in to Instagram first!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the eight style previews in index order, so child index i of the layout holds the
     * view made with i. Indices 0 to 5 differ by font name from string resources, and 6 and 7 by
     * analog style 1 and 2.
     */
    public void createStyleSelectorLayout() {

        // Decoded once here and shared by every style view; onDestroy asks each view to release
        // its resources.
        background = BitmapFactory.decodeResource(getResources(), R.drawable.preview_square);
        clockBackground = BitmapFactory.decodeResource(getResources(), R.drawable.background_mishmash80brk);
        selectedOutline = BitmapFactory.decodeResource(getResources(), R.drawable.selector);
        minutePointer = BitmapFactory.decodeResource(getResources(), R.drawable.hand1_minute);
        minuteShadow = BitmapFactory.decodeResource(getResources(), R.drawable.hand1_minute_shadow);
        hourPointer = BitmapFactory.decodeResource(getResources(), R.drawable.hand1_hour);
        hourShadow = BitmapFactory.decodeResource(getResources(), R.drawable.hand1_hour_shadow);


        Resources res = getResources();

        styleSelectorLayout = (LinearLayout)findViewById(R.id.styleSelectorLayout);
        for(int i = 0; i < 8; i++) {
            StyleSelectorView customView = new StyleSelectorView(context, i, background, clockBackground,
                    selectedOutline, minutePointer, minuteShadow, hourPointer, hourShadow);

            switch(i) {
                case 0:
                    customView.changeFont(res.getString(R.string.fontOne));
                    break;
                case 1:
                    customView.changeFont(res.getString(R.string.fontTwo));
                    break;
                case 2:
                    customView.changeFont(res.getString(R.string.fontThree));
                    break;
                case 3:
                    customView.changeFont(res.getString(R.string.fontFour));
                    break;
                case 4:
                    customView.changeFont(res.getString(R.string.fontFive));
                    break;
                case 5:
                    customView.changeFont(res.getString(R.string.fontSix));
                    break;
                case 6:
                    customView.changeAnalogStyle(1);
                    break;
                case 7:
                    customView.changeAnalogStyle(2);
                    break;
                default:
                    break;
            }
            // Marks the saved style on startup; only that one view starts selected.
            if(i == prefManager.getSelectedStyle())customView.setViewSelected(true);
            // A click selects this view, clears every other view, sends the style index to the
            // wearable and saves it, in that order.
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((StyleSelectorView)v).setViewSelected(true);
                    v.invalidate();
                    setOtherCustomViewsUnselected(((StyleSelectorView)v).getPosition());
                    sendNewStyleMessage(((StyleSelectorView)v).getPosition());
                    prefManager.setSelectedStyle(((StyleSelectorView) v).getPosition());
                }
            });
            styleSelectorLayout.addView(customView);
        }
    }

    /**
     * Relies on child index and style position being equal, which holds because views are added in
     * index order; invalidate forces each cleared view to redraw.
     */
    public void setOtherCustomViewsUnselected(int pos) {
        for (int i = 0; i < styleSelectorLayout.getChildCount(); i++) {
            if(i != pos) {
                ((StyleSelectorView) styleSelectorLayout.getChildAt(i)).setViewSelected(false);
                styleSelectorLayout.getChildAt(i).invalidate();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The connect item logs out after a confirmation when a token exists and starts authorization
     * otherwise, both only with a network; the info item shows DialogInfo and the Home item closes
     * the activity. Handled items return true, others go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){

            case R.id.instaconnect:
                if (isNetworkAvailable()) {
                    if (mApp.hasAccessToken()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Disconnect from Instagram?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Dropping the token also resets the info text to the
                                        // login hint, so the screen matches the logged-out state.
                                        mApp.resetAccessToken();
                                        infoText.setText(getString(R.string.nologininfo));
                                        //  Action for 'Yes' Button
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //  Action for 'NO' Button
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                    else {
                        mApp.authorize();
                    }
                }
                else {
                    Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
                }


                break;
            case R.id.menu_info:
                DialogInfo infoDialog = new DialogInfo();
                infoDialog.show(getFragmentManager(),"InfoDialog");
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }

    /**
     * Returns false both when there is no active network and when the active one is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Login result callback: success needs no action here, while failure shows the error text as a
     * toast.
     */
    InstagramApp.OAuthAuthenticationListener listener = new InstagramApp.OAuthAuthenticationListener() {

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFail(String error) {
            Toast.makeText(InstagramWatchfaceCompanionActivity.this, error, Toast.LENGTH_SHORT)
                    .show();
        }
    };

    /**
     * Reconnects each time the activity becomes visible; onStop disconnects, so messages created
     * while stopped are queued and flushed by onConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Called on every connect; with a peer id it flushes the queue, otherwise it shows the
     * no-device dialog, so that dialog reappears on each start without a peer.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
        }

        if (mPeerId != null) {
            sendCollectedMessages();
        } else {
            displayNoConnectedDeviceDialog();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
        }
    }

    /**
     * Modal notice that no wearable is connected; its OK button only closes it.
     */
    private void displayNoConnectedDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageText = getResources().getString(R.string.title_no_device_connected);
        String okText = getResources().getString(R.string.ok_no_device_connected);
        builder.setMessage(messageText)
                .setCancelable(false)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends a single key and string value straight to the peer; unlike the two senders below it
     * does not queue when the client is disconnected.
     */
    private void sendConfigUpdateMessage(String configKey, String color) {
        if (mPeerId != null) {
            DataMap config = new DataMap();
            config.putString(configKey, color);
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, PATH_WITH_FEATURE, rawData);

            if (Log.isLoggable(TAG, Log.DEBUG)) {

            }
        }
    }


    /**
     * PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT breaks the text into
     * lines.
     */
    public String bitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }


    /**
     * Builds the recent-media URL for a numeric user id with the stored token; the download task
     * hides the spinner again when it finishes.
     */
    public void getImageFromUserId(int id) {
        if(isNetworkAvailable()) {
            String authUrl = InstagramApp.apiUrl() + "/v1/users/" + id + "/media/recent/?access_token="
                    + prefManager.getAccessToken();
            spinner.setVisibility(View.VISIBLE);

            new imageDownloadTask(this).execute(authUrl);
        }
        else {
            Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The tag is URL-encoded, so "a b" becomes "a+b" in the path; UTF-8 is a required charset on
     * every Java platform, so the catch is not expected to run.
     */
    public void getImageFromTag(String tag) {
        if (isNetworkAvailable()) {
            try {
                String authUrl = InstagramApp.apiUrl() + "/v1/tags/" + URLEncoder.encode(tag, "UTF-8")
                        + "/media/recent?access_token=" + prefManager.getAccessToken();
                spinner.setVisibility(View.VISIBLE);
                new imageDownloadTask(this).execute(authUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Joins all lines with no separator, which keeps JSON valid because line breaks there are only
     * whitespace. On a read error it returns null, and the callers then fail inside their own try
     * and return null.
     */
    public String streamToString(InputStream stream) {
        try {

            StringBuffer m_outString = new StringBuffer();

            BufferedReader m_br;

            m_br = new BufferedReader(new InputStreamReader(stream));
            String m_read = m_br.readLine();
            while (m_read != null) {
                m_outString.append(m_read);

                m_read = m_br.readLine();

            }
            return m_outString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error while loading image.", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Fetches one user's profile picture for a result row; params[0] is the picture URL and
     * params[1] the row index as a string, and the result map carries "position" and "bitmap".
     */
    private class DownloadProfilePictureTask extends AsyncTask<String, Void, HashMap<String, Object>> {

        /**
         * Lets onPostExecute detect that the activity is gone and skip its UI work.
         */
        WeakReference weakReference;

        private DownloadProfilePictureTask(InstagramWatchfaceCompanionActivity activity) {

            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            try {

                // With the stored "None" token the download is skipped and the row keeps its
                // placeholder.
                if(prefManager.getAccessToken().equals("None"))return null;

                HashMap<String, Object> tempHashMap = new HashMap<>();
                URL picture_url = new URL(params[0]);
                // For an image URL the content object is an InputStream, which BitmapFactory
                // decodes directly.
                InputStream myInput = (InputStream) picture_url.getContent();
                Bitmap myBitmap = BitmapFactory.decodeStream(myInput);
                myInput.close();

                tempHashMap.put("position", Integer.parseInt(params[1]));
                tempHashMap.put("bitmap", myBitmap);

                return tempHashMap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);
            InstagramWatchfaceCompanionActivity activity = (InstagramWatchfaceCompanionActivity) weakReference.get();
            if (activity == null) {
                return;
            }
            if(result != null) {
                int pos = (int)result.get("position");
                // Only the rows on screen have views, counted from the first visible row. The
                // adapter copy below keeps the bitmap for rows drawn later.
                int child = pos - userListView.getFirstVisiblePosition();
                // Example: with row 3 as the first visible row, a result for position 5 goes to
                // child 2; a row scrolled out of view gets only the adapter copy.
                if(child >= 0 && child < userListView.getChildCount()) {
                    ImageView imageViewer = (ImageView) userListView.getChildAt(child).findViewById(R.id.profilepicture);
                    imageViewer.setImageBitmap((Bitmap) result.get("bitmap"));
                }
                adapter.setContent(pos, (Bitmap) result.get("bitmap"));
            }

        }
    }

    /**
     * Given a recent-media URL, parses data[0].images.low_resolution.url from the JSON reply,
     * downloads that image with fetch and decodes it; an empty data array, a missing key or a
     * failed request all end as a null result.
     */
    private class imageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        WeakReference weakReference;

        private imageDownloadTask(InstagramWatchfaceCompanionActivity activity) {

            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {

                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();

                InputStream inputstream = conn.getInputStream();

                String inputString = streamToString(inputstream);
                inputstream.close();
                JSONObject instagramObject = (JSONObject) new JSONTokener(inputString).nextValue();
                JSONArray userData = instagramObject.getJSONArray("data");


                JSONObject mainImageJsonObject = userData.getJSONObject(0);

                JSONObject imageListObject = mainImageJsonObject.getJSONObject("images");

                JSONObject imageListURL = imageListObject.getJSONObject("low_resolution");

                String imageUrlString = imageListURL.getString("url");

                InputStream imageStream = fetch(imageUrlString);

                return BitmapFactory.decodeStream(imageStream);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            InstagramWatchfaceCompanionActivity activity = (InstagramWatchfaceCompanionActivity) weakReference.get();
            if (activity == null) {
                return;
            }
            // The spinner is hidden for both outcomes, since it was shown by getImageFromUserId or
            // getImageFromTag.
            spinner.setVisibility(View.GONE);
            if(result != null) {
                // A fetched image goes both to the wearable and to every style preview as its
                // background.
                sendNewPictureMessage(result);
                for (int i = 0; i < styleSelectorLayout.getChildCount(); i++) {
                    ((StyleSelectorView) styleSelectorLayout.getChildAt(i)).setBackground(result);
                }
            }
            else {
                // A null result is reported as access denied when the network is up, and as
                // missing internet otherwise.
                if(isNetworkAvailable()) {
                    Toast.makeText(InstagramWatchfaceCompanionActivity.this, "Access denied. Please follow that user first!", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(InstagramWatchfaceCompanionActivity.this, "No internet connection.", Toast.LENGTH_SHORT).show();
                }
            }


        }
    }

    /**
     * Wraps the image as a "newBitmap" DataMap. While disconnected it queues the bytes under key
     * size() and starts a connect, so two queued messages get keys 0 and 1 and onConnected sends
     * them in that order.
     */
    private void sendNewPictureMessage(Bitmap bitmap) {
        if (mPeerId != null) {
            DataMap config = new DataMap();
            config.putString(KEY_MESSAGETYPE, "newBitmap");
            config.putString(KEY_BITMAP, bitMapToString(bitmap));
            byte[] rawData = config.toByteArray();
            if(!mGoogleApiClient.isConnected()) {
                outstandingMessages.put(outstandingMessages.size(), new AndroidWearNetworkMessage(PATH_WITH_FEATURE, rawData));
                mGoogleApiClient.connect();
            }
            else {
                Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, PATH_WITH_FEATURE, rawData);
            }
        }
    }

    /**
     * Same send-or-queue flow as sendNewPictureMessage, carrying messagetype "newStyle" and the
     * style index as an int.
     */
    public void sendNewStyleMessage(int style) {
        Log.d(TAG, "sendPictureMessage called! : mPeerId: " + mPeerId );
        if (mPeerId != null) {
            DataMap config = new DataMap();
            config.putString(KEY_MESSAGETYPE, "newStyle");
            config.putInt(KEY_STYLE, style);
            byte[] rawData = config.toByteArray();
            if (!mGoogleApiClient.isConnected()) {
                outstandingMessages.put(outstandingMessages.size(), new AndroidWearNetworkMessage(PATH_WITH_FEATURE, rawData));
                mGoogleApiClient.connect();
            }
            else {
                Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, PATH_WITH_FEATURE, rawData);
                Log.d(TAG, "Bitmap sent to wearable!");
            }
        }
    }

    // My Download image method:
    private static InputStream fetch(String address) throws IOException
    {
        // Uses a new DefaultHttpClient for each call; BufferedHttpEntity reads the whole body into
        // memory, so the returned stream does not depend on the connection. A malformed address
        // makes URI.create throw, which the calling task catches.
        HttpGet httpRequest = new HttpGet(URI.create(address));
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(httpRequest);
        HttpEntity entity = response.getEntity();
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        return bufHttpEntity.getContent();
    }

    /**
     * Searches hashtags by name and builds one list row per tag with the hashtag icon; after the
     * list is in place it starts one tagProfilepictureDownloadTask per row to replace the icon
     * with that tag's first recent image.
     */
    private class searchTagTask extends AsyncTask<String, Void, List<HashMap<String, Object>>>{

        WeakReference weakReference;
        private ArrayList<UserInfo> foundUsers;

        private searchTagTask(InstagramWatchfaceCompanionActivity activity) {

            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected List<HashMap<String, Object>> doInBackground(String... params) {
            try {
                // A "None" token ends the search with null, which onPostExecute treats as failure
                // and clears lastTagSearch.
                if(prefManager.getAccessToken().equals("None"))return null;

                Bitmap hashtagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hashtag);

                String searchedTag = new String(params[0]);
                URL url = new URL(InstagramApp.apiUrl() + "/v1/tags/search?q=" + URLEncoder.encode(searchedTag, "UTF-8") + "&access_token=" + prefManager.getAccessToken());

                URLConnection conn = url.openConnection();

                InputStream inputstream = conn.getInputStream();

                String inputString = streamToString(inputstream);


                JSONObject instagramObject = (JSONObject) new JSONTokener(inputString).nextValue();
                JSONArray userData = instagramObject.getJSONArray("data");
                // Collected apart from userList, which item clicks index into. onPostExecute puts
                // it in place together with the rows, which are built from it in the same order.
                foundUsers = new ArrayList<>();
                for(int i=0; i<userData.length();i++) {
                    JSONObject mainImageJsonObject = userData.getJSONObject(i);
                    // Each tag becomes a UserInfo with a fixed id of 123 and "Tag" as its picture
                    // URL; onCreate checks that "Tag" value to restore a tag selection.
                    foundUsers.add(new UserInfo(mainImageJsonObject.getString("name"), 123, "Tag"));
                }
                List<HashMap<String, Object>> profilePicturesList = new ArrayList<>();
                for(int i = 0; i < foundUsers.size(); i++) {
                    HashMap<String, Object> hashMapEntry = new HashMap<>();
                    hashMapEntry.put("profilepicture", hashtagBitmap);
                    hashMapEntry.put("profilename", foundUsers.get(i).getName());
                    profilePicturesList.add(hashMapEntry);
                }
                inputstream.close();

                return profilePicturesList;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute( List<HashMap<String, Object>> result) {
            super.onPostExecute(result);
            InstagramWatchfaceCompanionActivity activity = (InstagramWatchfaceCompanionActivity) weakReference.get();
            if (activity == null) {
                // Clears the field even when the activity is gone, so the task is not kept.
                searchTagTask = null;
                return;
            }
            spinner.setVisibility(View.GONE);
            if(result != null) {
                // The info text is cleared only when there are hits; an empty result shows an
                // empty list and leaves the previous text.
                if(result.size() > 0) {infoText.setText("");}

                // Lists and adapter are replaced together so a click position indexes the same
                // entry in userList that the row shows.
                userList = foundUsers;
                userProfilePictures = result;
                adapter = new CustomListAdapter(thisActivity, result);
                userListView.setAdapter(adapter);

                userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        // A click fetches that tag's image, stores the tag as the selection
                        // restored on next launch and puts its name into the search field.
                        getImageFromTag(userList.get(position).getName());
                        prefManager.storeSelectedUser(userList.get(position));
                        searchUserText.setText(userList.get(position).getName());
                    }
                });
                // One download per row, keyed by its index; each result is applied to that row by
                // tagProfilepictureDownloadTask.
                for(int i = 0; i < userList.size(); i++) {
                    String[] params = new String[2];
                    params[1] = i + "";
                    try {
                        params[0] = InstagramApp.apiUrl() + "/v1/tags/" + URLEncoder.encode(userList.get(i).getName(), "UTF-8") + "/media/recent?access_token=" + prefManager.getAccessToken();
                        if (isNetworkAvailable()) {new tagProfilepictureDownloadTask((InstagramWatchfaceCompanionActivity) thisActivity).execute(params); }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

            }
            else {
                // a failed search may be tried again
                lastTagSearch = "";
            }
        // Setting the field to null marks the search finished; newSearchForUserOrTag then takes
        // its start path without cancelling.
        searchTagTask = null;
        }
    }

    /**
     * Searches users by name; each hit keeps its username, numeric id and profile picture URL,
     * rows start with a shared placeholder, and DownloadProfilePictureTask later fills in each
     * row's real picture.
     */
    private class searchUserTask extends AsyncTask<String, Void, List<HashMap<String, Object>>>{

        WeakReference weakReference;
        private ArrayList<UserInfo> foundUsers;

        private searchUserTask(InstagramWatchfaceCompanionActivity activity) {

            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected List<HashMap<String, Object>> doInBackground(String... params) {
            try {

                if(prefManager.getAccessToken().equals("None"))return null;

                String searchedUser = new String(params[0]);
                URL url = new URL(InstagramApp.apiUrl() + "/v1/users/search?q=" + URLEncoder.encode(searchedUser, "UTF-8") + "&access_token=" + prefManager.getAccessToken());

                URLConnection conn = url.openConnection();

                InputStream inputstream = conn.getInputStream();

                String inputString = streamToString(inputstream);


                JSONObject instagramObject = (JSONObject) new JSONTokener(inputString).nextValue();
                JSONArray userData = instagramObject.getJSONArray("data");
                foundUsers = new ArrayList<>();
                for(int i=0; i<userData.length();i++) {
                    JSONObject mainImageJsonObject = userData.getJSONObject(i);
                    // Ids are parsed into an int, so an id above 2147483647 makes parseInt throw
                    // and the whole search returns null.
                    foundUsers.add(new UserInfo(mainImageJsonObject.getString("username"),
                            Integer.parseInt(mainImageJsonObject.getString("id")), mainImageJsonObject.getString("profile_picture")));
                }

                // Decoded once and shared by all rows until their own pictures arrive.
                Bitmap profilePicture = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
                List<HashMap<String, Object>> profilePicturesList = new ArrayList<>();
                for(int i = 0; i < foundUsers.size(); i++) {
                    HashMap<String, Object> hashMapEntry = new HashMap<>();
                    hashMapEntry.put("profilepicture", profilePicture);
                    hashMapEntry.put("profilename", foundUsers.get(i).getName());
                    profilePicturesList.add(hashMapEntry);
                }
                inputstream.close();

                return profilePicturesList;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute( List<HashMap<String, Object>> result) {
            super.onPostExecute(result);
            InstagramWatchfaceCompanionActivity activity = (InstagramWatchfaceCompanionActivity) weakReference.get();
            if (activity == null) {
                searchUserTask = null;
                return;
            }
            spinner.setVisibility(View.GONE);
            if(result != null) {
                if(result.size() > 0) {infoText.setText("");}

                userList = foundUsers;
                userProfilePictures = result;
                adapter = new CustomListAdapter(thisActivity, result);
                userListView.setAdapter(adapter);

                userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        // A click fetches the user's recent image by id, stores the user as the
                        // selection restored on next launch and shows the username in the search
                        // field.
                        getImageFromUserId(userList.get(position).getId());
                        prefManager.storeSelectedUser(userList.get(position));
                        searchUserText.setText(userList.get(position).getName());
                    }
                });
                // Profile picture downloads start only with a network; without one, every row
                // keeps the placeholder.
                if(isNetworkAvailable()) {

                    for (int i = 0; i < userList.size(); i++) {
                        String[] params = new String[2];
                        params[0] = userList.get(i).getProfilePictureURL();
                        params[1] = i + "";
                        new DownloadProfilePictureTask((InstagramWatchfaceCompanionActivity) thisActivity).execute(params);
                    }
                }
            }
            else {
                // a failed search may be tried again
                lastUserSearch = "";
            }
            // Marks the search finished, as in searchTagTask.
            searchUserTask = null;
        }
    }

    /**
     * Fetches the first recent image of one tag for a list row; params[0] is the tag's
     * recent-media URL and params[1] the row index. It parses the same JSON path as
     * imageDownloadTask but returns the position with the bitmap.
     */
    private class tagProfilepictureDownloadTask extends AsyncTask<String, Void, HashMap<String, Object>> {

        WeakReference weakReference;

        private tagProfilepictureDownloadTask(InstagramWatchfaceCompanionActivity activity) {

            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            try {

                HashMap<String, Object> tempHashMap = new HashMap<>();
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();

                InputStream inputstream = conn.getInputStream();

                String inputString = streamToString(inputstream);
                inputstream.close();
                JSONObject instagramObject = (JSONObject) new JSONTokener(inputString).nextValue();
                JSONArray userData = instagramObject.getJSONArray("data");


                // A tag with no recent media has an empty data array, so this throws and the row
                // shows a toast instead of a picture.
                JSONObject mainImageJsonObject = userData.getJSONObject(0);

                JSONObject imageListObject = mainImageJsonObject.getJSONObject("images");

                JSONObject imageListURL = imageListObject.getJSONObject("low_resolution");

                String imageUrlString = imageListURL.getString("url");

                InputStream imageStream = fetch(imageUrlString);

                Bitmap myBitmap = BitmapFactory.decodeStream(imageStream);

                tempHashMap.put("position", Integer.parseInt(params[1]));
                tempHashMap.put("bitmap", myBitmap);


                return tempHashMap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);
            InstagramWatchfaceCompanionActivity activity = (InstagramWatchfaceCompanionActivity) weakReference.get();
            if (activity == null) {
                return;
            }
            // Same visible-row and adapter update as DownloadProfilePictureTask; a failed row
            // instead shows a toast, so several failures give several toasts.
            if(result != null) {
                int pos = (int)result.get("position");
                int child = pos - userListView.getFirstVisiblePosition();
                if(child >= 0 && child < userListView.getChildCount()) {
                    ImageView imageViewer = (ImageView) userListView.getChildAt(child).findViewById(R.id.profilepicture);
                    imageViewer.setImageBitmap((Bitmap) result.get("bitmap"));

                }
                adapter.setContent(pos, (Bitmap) result.get("bitmap"));
            }
            else {
                if(isNetworkAvailable()) {
                    Toast.makeText(InstagramWatchfaceCompanionActivity.this, "Access denied. Please follow that user first!", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(InstagramWatchfaceCompanionActivity.this, "No internet connection.", Toast.LENGTH_SHORT).show();
                }
            }



        }
    }

    /**
     * Sends queued messages in key order 0 to size-1, which matches insertion order because the
     * senders key each entry by the size at queue time; the map is cleared afterwards whatever the
     * send results are.
     */
    private void sendCollectedMessages() {
        for(int i = 0; i < outstandingMessages.size(); i++) {
            Wearable.MessageApi.sendMessage(
                    mGoogleApiClient, mPeerId, outstandingMessages.get(i).getMessagePath(), outstandingMessages.get(i).getMessageData());
        }
        outstandingMessages.clear();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            // serviceState codes: 0 starts the update service if the flag says stopped, 1 stops it
            // if running, 2 fetches an image by IDForSearch, 3 by TagForSearch, and 4 closes the
            // activity. A missing extra reads as 5 and matches none.
            if(intent.getIntExtra("serviceState", 5) == 0) {
                if(prefManager.getServiceRunning() == false) {
                    startService(new Intent(InstagramWatchfaceCompanionActivity.this, ImageUpdateService.class));
                    prefManager.setServiceRunning(true);
                }
            }
            else if(intent.getIntExtra("serviceState", 5) == 1) {
                if(prefManager.getServiceRunning() == true) {
                    stopService(new Intent(InstagramWatchfaceCompanionActivity.this, ImageUpdateService.class));
                    prefManager.setServiceRunning(false);
                }
            }
            else if(intent.getIntExtra("serviceState", 5) == 2) {
                getImageFromUserId(intent.getIntExtra("IDForSearch", 0));
            }
            else if(intent.getIntExtra("serviceState", 5) == 3) {
                getImageFromTag(intent.getStringExtra("TagForSearch"));
            }
            else if(intent.getIntExtra("serviceState", 5) == 4) {
                finish();
            }

            // infoTextState defaults to 0, so any broadcast without it, such as a serviceState 2
            // request, also sets the login hint text.
            if(intent.getIntExtra("infoTextState", 0) == 0) {
                infoText.setText(getString(R.string.nologininfo));
            }
            else if(intent.getIntExtra("infoTextState", 0) == 1) {
                infoText.setText(getString(R.string.nosearchinfo));
            }

        }
    };

}
