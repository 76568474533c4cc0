package com.hg.livewf;

import android.content.Context;
import android.content.SharedPreferences;

import com.hg.livewf.companionApp.UserInfo;

public class PrefManager {

    /**
     * Static, so each new PrefManager replaces the preferences and editor used by every instance.
     */
    private static SharedPreferences prefs;

    private static SharedPreferences.Editor prefManager;

    public PrefManager(Context context) {
        prefs = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        prefManager = prefs.edit();
    }

    public void setSelectedStyle(int selectedStyle) {
        prefManager.putInt("selectedStyle", selectedStyle);
        // commit writes synchronously; getSelectedStyle returns 0 when nothing was stored.
        prefManager.commit();
    }

    public int getSelectedStyle() {
        return prefs.getInt("selectedStyle", 0);
    }

    public void setActivityRunning(boolean activityRunning) {
        prefManager.putBoolean("activityRunning", activityRunning);
        prefManager.commit();
    }

    public void savePeerId(String peerId) {
        prefManager.putString("peerId", peerId);
        prefManager.commit();
    }

    public void saveUpdateTimeIntervall(int minutes) {
        prefManager.putInt("updateTimeIntervall", minutes);
        prefManager.commit();
    }

    /**
     * Minutes between two fetches of the stored choice; 5, the first spinner entry, when none was
     * saved.
     */
    public int getUpdateTimeIntervall() {
        return prefs.getInt("updateTimeIntervall", 5);
    }

    public void storeSelectedUser(UserInfo user) {
        prefManager.putString("selectedUserName", user.getName());
        prefManager.putInt("selectedUserId", user.getId());
        prefManager.putString("selectedUserPictureURL", user.getProfilePictureURL());
        prefManager.commit();
    }

    /**
     * The name is "Error" when no user or tag was stored.
     */
    public UserInfo getSelectedUser() {
        return new UserInfo(prefs.getString("selectedUserName", "Error"), prefs.getInt("selectedUserId", 0),
                prefs.getString("selectedUserPictureURL", ""));
    }

    public void setServiceRunning(boolean serviceRunning) {
        prefManager.putBoolean("serviceRunning", serviceRunning);
        prefManager.commit();
    }

    public boolean getServiceRunning() {
        return prefs.getBoolean("serviceRunning", false);
    }

    public void storeAccessToken(String accessToken) {
        prefManager.putString("accessToken", accessToken);
        prefManager.commit();
    }

    /**
     * "None" when no token is stored.
     */
    public String getAccessToken() {
        return prefs.getString("accessToken", "None");
    }

    public boolean hasAccessToken() {
        return !getAccessToken().equals("None");
    }

}
