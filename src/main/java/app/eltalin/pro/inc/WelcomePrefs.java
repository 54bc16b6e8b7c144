/*
 * Keeps first-launch, tracking, sponsor and screen-shown values in one preferences file. A single
 * editor is made in the constructor and reused by every setter, each of which commits at once.
 * Getters fall back to defaults: true for first launch, empty strings, false for the screen flags.
 */
package app.eltalin.pro.inc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores first-launch state, tracking and sponsor values, and screen-shown flags in the
 * "eltalin-welcome" preferences.
 */
public class WelcomePrefs {

    Context context;
    SharedPreferences prefs;
    /**
     * Shared by all setters; since each commits right away, no change waits for a later call.
     */
    SharedPreferences.Editor editor;
    int mode = Context.MODE_PRIVATE;

    public WelcomePrefs(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("eltalin-welcome", mode);
        editor = prefs.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
        editor.commit();
    }

    public void setTrackId(String trackid) {
        editor.putString("trackid", trackid);
        editor.commit();
    }

    public void setSponsor(String sponsor) {
        editor.putString("sponsor", sponsor);
        editor.commit();
    }

    public String getSponsor() {
        return prefs.getString("sponsor", "");
    }

    public String getTrackId() {
        return prefs.getString("trackid", "");
    }

    /**
     * This stays true until setFirstTimeLaunch(false) is stored; LoginManager calls onFirstLaunch
     * while it is true.
     */
    public boolean isFirstTimeLaunch() {
        return prefs.getBoolean("IsFirstTimeLaunch", true);
    }

    public boolean isMainActivityShown() {
        return prefs.getBoolean("mainactivity", false);
    }

    public void setMainActivityShown(boolean shown) {
        setBoolean("mainactivity", shown);
    }

    public boolean isWalletShown() {
        return prefs.getBoolean("wallet", false);
    }

    public void setWalletShown(boolean shown) {
        setBoolean("wallet", shown);
    }

    /**
     * Public, so any key can be written here, including the ones the screen-flag setters use.
     */
    public void setBoolean(String key, boolean status) {
        editor.putBoolean(key, status);
        editor.commit();
    }
}
