package com.hg.livewf;

import android.content.Context;
import android.content.SharedPreferences;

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

}
