/*
 * Keeps the logged-in user in one process-wide instance, backed by the private "bryq_data"
 * SharedPreferences file. getCurrentUser lazily rebuilds the user from the stored JSON and token,
 * then tooltipInit and init copy stored flags onto it; setCurrentUser stores a new user and copies
 * the same flags. The setSeen and setHas methods write a flag to storage and mirror it on the
 * in-memory user, so a user must be loaded before they are called. clearCurrentUser removes some
 * stored keys, while clearUserData wipes the file and drops the cached user.
 */
package com.dornevan.app.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.dornevan.app.models.User;
import com.dornevan.app.util.PhoneUtil;
import com.google.gson.Gson;

import timber.log.Timber;

/**
 * Manages session state
 *
 */
public class AccountManager {

    /**
     * Cached user; null means not loaded yet, and getCurrentUser then tries storage.
     */
    private User currentUser = null;
    private Context context;
    /**
     * Null when the instance came from the no-argument constructor; every preference read or write
     * goes through it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Preference keys used here and by other classes; AnalyticsManager reads FIRST_APP_OPEN from
     * its own separate preferences file.
     */
    public static final String SEEN_FIND_FRIENDS_TOOLTIP = "seen_find_friends_tooltip";
    public static final String SEEN_THREAD = "seenThread";
    public static final String FIRST_APP_OPEN = "firstAppOpen";
    public static final String HAS_BLOCKED_USER = "has_blocked_user";
    public static final String SEEN_TAP_HOLD_TOOLTIP = "seen_tap_hold_tooltip";
    public static final String SENT_SECOND_BRYQ = "secondBryqSent";
    public static final String SEEN_TAP_START_TOOLTIP = "seen_tap_start_tooltip";

    /**
     * Leaves both context and preferences null.
     */
    protected AccountManager() {
    }

    protected AccountManager(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("bryq_data",
                Context.MODE_PRIVATE);
    }

    /**
     * Single shared instance, created by whichever getInstance overload runs first.
     */
    private static AccountManager instance = null;

    /**
     * Only the first call opens the preferences store from the given Context; later calls just
     * replace the stored Context, which does not reopen the preferences.
     */
    public static AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        } else {
            instance.setContext(context);
        }
        return instance;
    }

    /**
     * Creates a preference-less instance if none exists yet, so the preference-backed methods work
     * only if getInstance(Context) ran first.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Both sides are normalized, so differently formatted numbers for the same phone match. A null
     * phone, or no user logged in, gives false.
     */
    public static boolean isCurrentUser(String phone) {
        return (phone != null && AccountManager.getInstance().getCurrentUser() != null) ? AccountManager.getInstance().getCurrentUser().normalizedPhone().equals(PhoneUtil.normalizePhone(phone)) : false;
    }

    public static boolean isCurrentUser(User u) {
        if (u == null) {
            return false;
        }
        return isCurrentUser(u.phone);
    }

    /**
     * Order matters: the user is stored first, then the blocked and tooltip flags are loaded from
     * storage onto it; the user must be non-null, since saving reads its access token.
     */
    public void setCurrentUser(User user) {
        this.currentUser = user;
        this.saveCurrentUser();
        this.init();
        this.tooltipInit();
    }

    /**
     * Each flag defaults to false when its key is missing, for example after clearCurrentUser
     * removed the tap-hold and tap-start keys.
     */
    private void tooltipInit() {
        boolean seenTapHoldTooltip = sharedPreferences.getBoolean(SEEN_TAP_HOLD_TOOLTIP, false);
        boolean seenTapToStartTooltip = sharedPreferences.getBoolean(SEEN_TAP_START_TOOLTIP, false);
        boolean seenFindFriendsTooltip = sharedPreferences.getBoolean(SEEN_FIND_FRIENDS_TOOLTIP, false);
        this.currentUser.seenStartTooltip = seenTapToStartTooltip;
        this.currentUser.seenTapHoldToopTip = seenTapHoldTooltip;
        this.currentUser.seenFindFriendsTooltip = seenFindFriendsTooltip;
        Timber.d("seen start " + this.currentUser.seenStartTooltip);
        Timber.d("seen tap hold " + this.currentUser.seenTapHoldToopTip);
        Timber.d("seen find friends " + this.currentUser.seenFindFriendsTooltip);
    }

    private void init() {
        this.currentUser.hasBlockedUser = sharedPreferences.getBoolean(HAS_BLOCKED_USER, false);
    }


    /**
     * apply writes to storage asynchronously, while the in-memory flag changes at once; a current
     * user must already be loaded.
     */
    public void setSeenTapToStartTooltip() {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(SEEN_TAP_START_TOOLTIP, true);
        prefsEditor.apply();
        this.currentUser.seenStartTooltip = true;
    }

    public void setSeenFindFriendsTooltip() {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(SEEN_FIND_FRIENDS_TOOLTIP, true);
        prefsEditor.apply();
        this.currentUser.seenFindFriendsTooltip = true;
    }

    public void setSeenTapHoldTooltip() {
        Timber.d("set seen tap and hold tooltip");
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(SEEN_TAP_HOLD_TOOLTIP, true);
        prefsEditor.apply();
        this.currentUser.seenTapHoldToopTip = true;
    }

    /**
     * Writes false instead of removing the key; reads give the same result either way, since the
     * default is false.
     */
    public void setNotSeenTapHoldTooltip() {
        Timber.d("set seen tap and hold tooltip");
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(SEEN_TAP_HOLD_TOOLTIP, false);
        prefsEditor.apply();
        this.currentUser.seenTapHoldToopTip = false;
    }

    public void setHasBlockedUser() {
        Timber.d("set seen tap and hold tooltip");
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(HAS_BLOCKED_USER, true);
        prefsEditor.apply();
        this.currentUser.hasBlockedUser = true;
    }

    /**
     * The token and sync flag are also stored under their own keys; getCurrentUser needs both
     * "user" and "userToken" to be present.
     */
    public void saveCurrentUser() {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        Gson gson = new Gson();
        String userJson = gson.toJson(this.currentUser);
        Timber.d("saving user json" + userJson);
        prefsEditor.putString("user", userJson);
        prefsEditor.putString("userToken", this.currentUser.getAccessToken());
        prefsEditor.putBoolean("syncContacts", this.currentUser.syncContacts);
        prefsEditor.apply();
    }

    public User getCurrentUser() {
        // Storage is read only while nothing is cached; once a user is held, later changes to
        // storage are not picked up.
        if (null == currentUser) {

            Gson gson = new Gson();
            String userJson = sharedPreferences.getString("user", null);
            String userToken = sharedPreferences.getString("userToken", null);
            Boolean syncContacts = sharedPreferences.getBoolean("syncContacts", false);

            // A user JSON without a token counts as logged out: with "user" present but
            // "userToken" missing, currentUser stays null and isLoggedIn returns false.
            if (null != userJson && null != userToken) {
                currentUser = gson.fromJson(userJson, User.class);
            }
            if (null != currentUser) {
                // The display strings and isMember are recomputed on every load instead of being
                // taken from the JSON.
                currentUser.normalDisplay = PhoneUtil.normalDisplay(currentUser.phone);
                currentUser.shortDisplay = PhoneUtil.shortDisplay(currentUser.phone);
                currentUser.isMember = true;

                //init tooltips
                this.tooltipInit();
                this.init();
            }
        }

        return this.currentUser;
    }

    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * Removes only the user JSON, two tooltip keys and "dialog_auto_open"; the token, sync,
     * find-friends and blocked keys stay, and the in-memory user is left as is, so getCurrentUser
     * keeps returning it until clearUserData or setCurrentUser.
     */
    public void clearCurrentUser() {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.remove("user");
        prefsEditor.remove(SEEN_TAP_HOLD_TOOLTIP);
        prefsEditor.remove(SEEN_TAP_START_TOOLTIP);
        prefsEditor.remove("dialog_auto_open");
        prefsEditor.apply();
    }

    //clears all stored data
    public void clearUserData() {
        // Wipes every key in "bryq_data", then nulls the cache so the next getCurrentUser finds
        // nothing and returns null.
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.clear();
        prefsEditor.apply();
        currentUser = null;
    }

    public boolean secondBryqSent() {
        // True only for a stored count of exactly 2; a missing key reads as 0, giving false.
        return sharedPreferences.getInt(SENT_SECOND_BRYQ, 0) == 2;

    }

    public boolean firstTimeOnThread() {
        // A missing key reads as true, so a fresh install counts as a first time on a thread.
        return sharedPreferences.getBoolean(SEEN_THREAD, true);

    }
}
