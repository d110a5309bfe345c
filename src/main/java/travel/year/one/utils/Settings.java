/*
 * Stores and reads the app's persistent state (user identity, account, step-counting mode and step
 * length, current goal path and session, last award and notification IDs, and update and stats
 * timestamps) in one private SharedPreferences file. Every accessor opens that same file through
 * Application.getContext(), so the application context must exist before any call. Setters write
 * with apply(), which commits to disk in the background but updates the in-memory preferences at
 * once, so a getter called right after sees the new value. All methods are static synchronized and
 * run one at a time under the Settings class lock. String setters treat null as "remove the
 * entry"; clearGoal drops only the goal-related entries, while clearAll wipes the whole file.
 */
package travel.year.one.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.UUID;

import travel.year.one.activities.Application;

public class Settings {
    /**
     * Name of the preferences file every accessor shares; the keys below are entries inside it,
     * and renaming any of them leaves values already saved under the old name unreachable.
     */
    private static final String SHARED_KEY = "DATA";
    private static final String DEVICEID_KEY = "device";
    private static final String USERID_KEY = "uid";
    private static final String HASH_KEY = "hash";
    private static final String USERNAME_KEY = "uname";
    private static final String USEREMAIL_KEY = "uemail";
    private static final String ACCOUNTID_KEY = "account";
    private static final String STEPSMODE_KEY = "mode";
    private static final String STEPLENGTH_KEY = "slen";
    private static final String USERCODE_KEY = "ucode";
    private static final String PATHID_KEY = "id";
    private static final String SESSIONID_KEY = "sessionid";
    private static final String LASTAWARDID_KEY = "awardid";
    private static final String STATSLASTDAY_KEY = "lsday";
    private static final String LASTNOTIFICATIONID_KEY = "notificationid";
    private static final String DETAILSUPDATE_KEY = "details_update";

    /**
     * Saved by constant name through toString and read back with valueOf, so renaming a constant
     * makes valueOf throw IllegalArgumentException for values saved under the old name.
     */
    public enum STEPSMODE {GOOGLEFIT, HARDWARE}

    /**
     * Returns a random UUID created on first call and reused afterwards; clearAll drops it, so the
     * next call creates a different one.
     */
    synchronized static public String getDeviceID() {
        // The class lock means two first calls cannot each create and store a different UUID, and
        // apply() makes the stored value visible to the next call before the disk write finishes.
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        String device = settings.getString(DEVICEID_KEY, null);
        if (device == null) {
            device = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(DEVICEID_KEY, device);
            editor.apply();
        }
        return device;
    }

    /**
     * Returns null until setUserID stores a value, and again after setUserID(null) or clearAll.
     */
    synchronized static public String getUserID() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getString(USERID_KEY, null);
    }

    /**
     * A null uid removes the entry instead of storing it, so later reads return null again; each
     * of the other string setters follows the same rule.
     */
    synchronized static public void setUserID(String uid) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (uid == null)
            editor.remove(USERID_KEY);
        else
            editor.putString(USERID_KEY, uid);
        editor.apply();
    }

    synchronized static public String getUserName() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getString(USERNAME_KEY, null);
    }

    synchronized static public void setUserName(String name) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (name == null)
            editor.remove(USERNAME_KEY);
        else
            editor.putString(USERNAME_KEY, name);
        editor.apply();
    }

    synchronized static public String getHash() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getString(HASH_KEY, null);
    }

    synchronized static public void setHash(String hash) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (hash == null)
            editor.remove(HASH_KEY);
        else
            editor.putString(HASH_KEY, hash);
        editor.apply();
    }

    synchronized static public String getUserEmail() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getString(USEREMAIL_KEY, null);
    }

    synchronized static public void setUserEmail(String email) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (email == null)
            editor.remove(USEREMAIL_KEY);
        else
            editor.putString(USEREMAIL_KEY, email);
        editor.apply();
    }

    synchronized static public String getAccountID() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getString(ACCOUNTID_KEY, null);
    }

    synchronized static public void setAccountID(String aid) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (aid == null)
            editor.remove(ACCOUNTID_KEY);
        else
            editor.putString(ACCOUNTID_KEY, aid);
        editor.apply();
    }

    /**
     * Needed because getStepsMode reports GOOGLEFIT even when nothing is stored, so only this
     * method tells whether a mode was ever saved.
     */
    synchronized static public boolean hasStepsMode() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.contains(STEPSMODE_KEY);
    }

    synchronized static public STEPSMODE getStepsMode() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        // A stored string that matches no constant name makes valueOf throw
        // IllegalArgumentException.
        return STEPSMODE.valueOf(settings.getString(STEPSMODE_KEY, STEPSMODE.GOOGLEFIT.toString()));
    }

    /**
     * mode must not be null, because toString on null throws NullPointerException before anything
     * is written.
     */
    synchronized static public void setStepsMode(STEPSMODE mode) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(STEPSMODE_KEY, mode.toString());
        editor.apply();
    }

    /**
     * Defaults to 0.6 when unset; StepsStorage multiplies steps by this value and divides by 1000
     * to get kilometres, so it is read as metres per step.
     */
    synchronized static public float getStepLength() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getFloat(STEPLENGTH_KEY, (float) 0.6);
    }

    synchronized static public void setStepLength(float length) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(STEPLENGTH_KEY, length);
        editor.apply();
    }

    synchronized static public String getUserCode() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getString(USERCODE_KEY, null);
    }

    /**
     * Despite the parameter name, this writes the user-code entry; null removes it.
     */
    synchronized static public void setUserCode(String uid) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (uid == null)
            editor.remove(USERCODE_KEY);
        else
            editor.putString(USERCODE_KEY, uid);
        editor.apply();
    }

    synchronized static public String getPathID() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getString(PATHID_KEY, null);
    }

    synchronized static public void setPathID(String id) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (id == null)
            editor.remove(PATHID_KEY);
        else
            editor.putString(PATHID_KEY, id);
        editor.apply();
    }

    synchronized static public String getSessionID() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getString(SESSIONID_KEY, null);
    }

    synchronized static public void setSessionID(String sid) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (sid == null)
            editor.remove(SESSIONID_KEY);
        else
            editor.putString(SESSIONID_KEY, sid);
        editor.apply();
    }

    /**
     * Returns 0 when unset; getInt yields a primitive that is boxed, so the result is never null.
     */
    synchronized static public Integer getLastAwardID() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getInt(LASTAWARDID_KEY, 0);
    }

    /**
     * laid is unboxed for putInt, so a null argument throws NullPointerException.
     */
    synchronized static public void setLastAwardID(Integer laid) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LASTAWARDID_KEY, laid);
        editor.apply();
    }

    synchronized static public Integer getLastNotificationID() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        // Returns 0 when unset and is never null, the same as getLastAwardID.
        return settings.getInt(LASTNOTIFICATIONID_KEY, 0);
    }

    /**
     * lnid is unboxed for putInt, so it must not be null.
     */
    synchronized static public void setLastNotificationID(Integer lnid) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LASTNOTIFICATIONID_KEY, lnid);
        editor.apply();
    }

    /**
     * Returns 0 when unset, meaning no update time has been recorded.
     */
    synchronized static public Long getDetailsUpdateTime() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return settings.getLong(DETAILSUPDATE_KEY, 0);
    }

    /**
     * time is unboxed for putLong, so a null argument throws NullPointerException.
     */
    synchronized static public void setDetailsUpdateTime(Long time) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(DETAILSUPDATE_KEY, time);
        editor.apply();
    }

    /**
     * Builds a new Calendar in the default time zone on each call, so the caller can change it
     * without affecting stored data.
     */
    synchronized static public Calendar getStatsLastDay() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();
        // When nothing is stored, the default is the current moment, so an unset value looks the
        // same as "now" to the caller.
        cal.setTimeInMillis(settings.getLong(STATSLASTDAY_KEY, System.currentTimeMillis()));
        return cal;
    }

    synchronized static public void setStatsLastDay(Calendar cal) {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only the instant in milliseconds is kept; the Calendar's time zone and first-day
        // settings are lost and rebuilt from defaults on read.
        editor.putLong(STATSLASTDAY_KEY, cal.getTimeInMillis());
        editor.apply();
    }

    /**
     * Removes the path, session and stats-day entries in one edit so they disappear together;
     * identity, device ID, step settings and the award and notification counters stay.
     */
    synchronized static public void clearGoal() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(PATHID_KEY);
        editor.remove(SESSIONID_KEY);
        editor.remove(STATSLASTDAY_KEY);
        editor.apply();
    }

    synchronized static public void clearAll() {
        final SharedPreferences settings = Application.getContext().getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Empties every key in the file, including the device ID, so the next getDeviceID call
        // creates a new one.
        editor.clear();
        editor.apply();
    }
}
