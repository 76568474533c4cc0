/*
 * Reads and writes the app's settings in one private SharedPreferences file. The preferences and
 * editor are static, so all instances share them and each construction re-opens the same file. A
 * PrefManager must be constructed before any method is used. Each setter writes its key and
 * commits synchronously, and each getter supplies a fallback when the key is absent.
 */
package com.hg.livewf;

import android.content.Context;
import android.content.SharedPreferences;

import com.hg.livewf.companionApp.UserInfo;

public class PrefManager {

    private static SharedPreferences prefs;

    private static SharedPreferences.Editor editor;

    public PrefManager(Context context) {
        prefs = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void setSelectedStyle(int selectedStyle) {
        editor.putInt("selectedStyle", selectedStyle);
        editor.commit();
    }

    public int getSelectedStyle() {
        return prefs.getInt("selectedStyle", 0);
    }

    public void setActivityRunning(boolean activityRunning) {
        editor.putBoolean("activityRunning", activityRunning);
        editor.commit();
    }

    public void savePeerId(String peerId) {
        editor.putString("peerId", peerId);
        editor.commit();
    }

    public void saveUpdateTimeIntervall(int minutes) {
        editor.putInt("updateTimeIntervall", minutes);
        editor.commit();
    }

    /**
     * Minutes between two fetches of the stored choice; 5, the first spinner entry, when none was
     * saved.
     */
    public int getUpdateTimeIntervall() {
        return prefs.getInt("updateTimeIntervall", 5);
    }

    /**
     * All three user fields are written in a single commit, and getSelectedUser reads back the
     * same three keys.
     */
    public void storeSelectedUser(UserInfo user) {
        editor.putString("selectedUserName", user.getName());
        editor.putInt("selectedUserId", user.getId());
        editor.putString("selectedUserPictureURL", user.getProfilePictureURL());
        editor.commit();
    }

    /**
     * The name is "Error" when no user or tag was stored.
     */
    public UserInfo getSelectedUser() {
        // When nothing is stored, the id falls back to 0 and the picture URL to an empty string.
        return new UserInfo(prefs.getString("selectedUserName", "Error"), prefs.getInt("selectedUserId", 0),
                prefs.getString("selectedUserPictureURL", ""));
    }

    public void setServiceRunning(boolean serviceRunning) {
        editor.putBoolean("serviceRunning", serviceRunning);
        editor.commit();
    }

    public boolean getServiceRunning() {
        return prefs.getBoolean("serviceRunning", false);
    }

    public void storeAccessToken(String accessToken) {
        editor.putString("accessToken", accessToken);
        editor.commit();
    }

    /**
     * "None" when no token is stored.
     */
    public String getAccessToken() {
        return prefs.getString("accessToken", "None");
    }

    /**
     * Compares against the same fallback that getAccessToken uses, so a stored literal "None" also
     * counts as having no token.
     */
    public boolean hasAccessToken() {
        return !getAccessToken().equals("None");
    }

}
