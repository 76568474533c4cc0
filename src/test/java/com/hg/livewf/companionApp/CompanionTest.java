/*
 * Tests the companion activity's screen and its search, pick and style-preview work. Each test may
 * log in first, then starts the activity with or without a watch peer and acts through the base
 * class helpers. It then checks the result rows, toasts, stored preferences and the messages
 * recorded as sent to the watch. Pictures are compared by pixel colour after being decoded from
 * the messages or drawn from the preview views.
 */
package com.hg.livewf.companionApp;

import static com.hg.livewf.WatchFaceTest.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.hg.livewf.PrefManager;
import com.hg.livewf.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The companion's search, pick and send jobs.
 */
public class CompanionTest extends CompanionTestBase {

    @Test
    public void screenShowsEveryViewThePreviewsAndTheHint() {
        InstagramWatchfaceCompanionActivity loggedOut = start("watch").get();
        assertEquals(context.getString(R.string.nologininfo), ((TextView) loggedOut.findViewById(R.id.infoText)).getText());
        // The interval spinner has nine entries and the style strip holds eight previews.
        assertEquals(9, ((Spinner) loggedOut.findViewById(R.id.updateTimeSpinner)).getCount());
        assertEquals(8, ((LinearLayout) loggedOut.findViewById(R.id.styleSelectorLayout)).getChildCount());
        assertTrue("style 0 is selected by default", selected(preview(loggedOut, 0)));

        logIn();
        // Storing style 6 before start makes preview 6 the only one drawn with the selector
        // outline.
        new PrefManager(context).setSelectedStyle(6);
        InstagramWatchfaceCompanionActivity loggedIn = start("watch").get();
        assertEquals(context.getString(R.string.nosearchinfo), ((TextView) loggedIn.findViewById(R.id.infoText)).getText());
        for (int i = 0; i < 8; i++) {
            assertEquals("preview " + i, i == 6, selected(preview(loggedIn, i)));
        }
        // the analog preview shows 9:30 from its first frame: hour hand left, minute hand down
        Bitmap analog = draw(preview(loggedIn, 6));
        // Takes one pixel of the hour-hand image as the colour to look for on the drawn preview.
        int hand = BitmapFactory.decodeResource(context.getResources(), R.drawable.hand1_hour).getPixel(160, 100);
        // The checks are taken from (155, 155): the pixel 30 left and the one 60 below carry the
        // hand colour, and the one 60 above must not.
        assertEquals(hand, analog.getPixel(155 - 30, 155));
        assertEquals(hand, analog.getPixel(155, 155 + 60));
        assertTrue(hand != analog.getPixel(155, 155 - 60));

        // a preview whose font moved its face puts the face back for a font that does not move it
        preview(loggedIn, 1).changeFont(context.getString(R.string.fontFour));
        // sameAs compares size, config and every pixel, so preview 1 must draw exactly like
        // preview 3 once both use fontFour.
        assertTrue(draw(preview(loggedIn, 1)).sameAs(draw(preview(loggedIn, 3))));
    }

    @Test
    public void userSearchListsTheUsersWithTheirPictures() {
        logIn();
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        search(activity, "alpine");
        // Each result row is a map holding the name under "profilename" and a decoded Bitmap under
        // "profilepicture".
        assertEquals(2, results(activity).getAdapter().getCount());
        assertEquals("alpine_lake", row(activity, 0).get("profilename"));
        assertEquals("alpine_goat", row(activity, 1).get("profilename"));
        assertEquals(rgb("2E7D32"), ((Bitmap) row(activity, 0).get("profilepicture")).getPixel(5, 5));
        assertEquals(rgb("6D4C41"), ((Bitmap) row(activity, 1).get("profilepicture")).getPixel(5, 5));
        // A search with results empties the info line.
        assertEquals("", ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
    }

    @Test
    public void tagSearchListsTheTagsWithTheirNewestPicture() {
        logIn();
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        activity.findViewById(R.id.userTagSwitch).performClick();
        search(activity, "sun");
        // Tag rows reuse the same map keys, with the thumbnail taken from each tag's newest
        // picture.
        assertEquals(3, results(activity).getAdapter().getCount());
        assertEquals("sunset", row(activity, 0).get("profilename"));
        assertEquals("sunflower", row(activity, 2).get("profilename"));
        assertEquals(rgb("FF7043"), ((Bitmap) row(activity, 0).get("profilepicture")).getPixel(5, 5));
        assertEquals(rgb("FFCA28"), ((Bitmap) row(activity, 1).get("profilepicture")).getPixel(5, 5));
        assertEquals(rgb("C0CA33"), ((Bitmap) row(activity, 2).get("profilepicture")).getPixel(5, 5));
    }

    @Test
    public void searchChecksLoginRepeatsNetworkAndAccess() {
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        search(activity, "alpine");
        assertEquals("Please log in to Instagram first!", ShadowToast.getTextOfLatestToast());
        // Before login the search is refused with a toast and no adapter is ever set on the list.
        assertNull(results(activity).getAdapter());

        logIn();
        search(activity, "alpine");
        // The term is trimmed before comparing, so " alpine " repeats "alpine" and is refused.
        search(activity, " alpine ");
        assertEquals("Already searched.", ShadowToast.getTextOfLatestToast());
        // the other mode may search the same term: "alpine" is no tag, so the list empties
        activity.findViewById(R.id.userTagSwitch).performClick();
        search(activity, "alpine");
        assertEquals(0, results(activity).getAdapter().getCount());

        // A tag with no pictures gives the same access-denied toast as a private user.
        search(activity, "seaside");
        assertEquals("a tag without pictures gets no thumbnail", "Access denied. Please follow that user first!",
                ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.userTagSwitch).performClick();
        search(activity, "secret");
        // Picking a private user shows the toast and sends nothing to the watch.
        pick(activity, 0);
        assertEquals("a private user's pictures", "Access denied. Please follow that user first!",
                ShadowToast.getTextOfLatestToast());
        assertTrue(sent().isEmpty());

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search(activity, "city");
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedResultGoesToTheWatchAndThePreviewsAndIsFetchedOnTheNextStart() {
        logIn();
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        search(activity, "city");
        pick(activity, 0);
        // One pick sends one message, addressed to the peer id the activity was started with.
        assertEquals(1, sent().size());
        assertEquals("watch", sent().get(0).getNodeId());
        assertEquals("the newest picture", rgb("FFD600"), picture(message(0)).getPixel(10, 10));
        // the selected preview 0 shows it as it is, the others dimmed
        int yellow = rgb("FFD600");
        // Dimming scales each channel by 155/255 with integer division, so a channel of 255
        // becomes 155. The near check allows small differences from drawing.
        int dimmed = Color.rgb(Color.red(yellow) * 155 / 255, Color.green(yellow) * 155 / 255, 0);
        for (int i = 0; i < 8; i++) {
            assertTrue("preview " + i, near(i == 0 ? yellow : dimmed, draw(preview(activity, i)).getPixel(20, 20)));
        }
        assertEquals("city_lights", new PrefManager(context).getSelectedUser().getName());

        // Starting again fetches the stored user and sends the picture again, and the search field
        // shows the stored name.
        InstagramWatchfaceCompanionActivity next = start("watch").get();
        assertEquals(2, sent().size());
        assertEquals(rgb("FFD600"), picture(message(1)).getPixel(10, 10));
        assertEquals("city_lights", ((EditText) next.findViewById(R.id.userSearch)).getText().toString());

        next.findViewById(R.id.userTagSwitch).performClick();
        search(next, "sunrise");
        pick(next, 0);
        assertEquals(rgb("FFCA28"), picture(message(2)).getPixel(10, 10));
        // A stored tag is fetched again on start by its name.
        start("watch");
        assertEquals("a stored tag is fetched by name", rgb("FFCA28"), picture(message(3)).getPixel(10, 10));

        // a row tapped while the next search is still running picks from the rows on screen
        next.findViewById(R.id.userTagSwitch).performClick();
        ((EditText) next.findViewById(R.id.userSearch)).setText("alpine");
        // The search starts without an idle, so the pick taps the row still on screen from the
        // sunrise search. After the idle in pick, the list shows the alpine users while the stored
        // choice stays sunrise.
        next.findViewById(R.id.confirmUsername).performClick();
        pick(next, 0);
        assertEquals("sunrise", new PrefManager(context).getSelectedUser().getName());
        assertEquals("alpine_lake", row(next, 0).get("profilename"));
    }

    @Test
    public void tappedPreviewIsTheOnlySelectedOneAndIsSentAndSaved() {
        InstagramWatchfaceCompanionActivity activity = start("watch").get();
        // The tap stores the style and sends a newStyle message carrying it.
        preview(activity, 4).performClick();
        for (int i = 0; i < 8; i++) {
            assertEquals("preview " + i, i == 4, selected(preview(activity, i)));
        }
        assertEquals("newStyle", message(0).getString("messagetype"));
        assertEquals(4, message(0).getInt("style"));
        assertEquals(4, new PrefManager(context).getSelectedStyle());
    }

    @Test
    public void withoutAWatchNothingIsSentAndConnectingSaysSo() {
        logIn();
        // A null peer id makes the activity show the no-device dialog. The style tap and the pick
        // that follow send nothing.
        InstagramWatchfaceCompanionActivity activity = start(null).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.title_no_device_connected), shadowOf(dialog).getMessage());
        preview(activity, 2).performClick();
        search(activity, "city");
        pick(activity, 0);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void messagesMadeWhileDisconnectedAreSentInOrderOnConnect() {
        logIn();
        ActivityController<InstagramWatchfaceCompanionActivity> controller = start("watch");
        InstagramWatchfaceCompanionActivity activity = controller.get();
        search(activity, "alpine");
        // After pause and stop, the two style taps and the pick are still recorded as three
        // messages, in the order they were made.
        controller.pause().stop();
        preview(activity, 7).performClick();
        preview(activity, 1).performClick();
        pick(activity, 1);
        assertEquals(3, sent().size());
        assertEquals(7, message(0).getInt("style"));
        assertEquals(1, message(1).getInt("style"));
        assertEquals(rgb("D84315"), picture(message(2)).getPixel(10, 10));
    }
}
