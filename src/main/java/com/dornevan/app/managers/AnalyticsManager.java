/*
 * Sends app usage events to Mixpanel through one shared instance, whose first getInstance(Context)
 * call also opens the MixpanelAPI client. Message events build their properties in
 * generateMessageProps, which looks up the message's thread through BryqDataSource and derives the
 * message type, recipient count and type, and edit counts. Most track calls are followed by flush,
 * which pushes the queue at once. The first-launch event is guarded by a flag in its own
 * preferences file, "bryq_data_analytics", so AccountManager.clearUserData does not reset it.
 */
package com.dornevan.app.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PlaybackUtil;
import com.dornevan.app.util.StringUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AnalyticsManager extends BaseManager {

    private static AnalyticsManager instance = null;
    /**
     * Static and set only when the first instance is created; every tracking method dereferences
     * it, so getInstance(Context) must run before any of them.
     */
    private static MixpanelAPI mixpanel;

    /**
     * Read only when the client is first created; changing it afterwards has no effect.
     */
    public static String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    public AnalyticsManager(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Later calls ignore the given Context and return the existing instance.
     */
    public static AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context);
            //init mixpanel as well
            mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);

        }
        return instance;
    }


    public void registerAppOpenedFirstTtime() {

        SharedPreferences preferences = context.getSharedPreferences("bryq_data_analytics",
                Context.MODE_PRIVATE);

        // Defaults to true when the key is absent, so the event fires on the first call after
        // install and never again once the flag is written false.
        boolean firstAppLaunch = preferences.getBoolean(AccountManager.FIRST_APP_OPEN, true);

        if (firstAppLaunch) {

            JSONObject firstAppStart = new JSONObject();

            // If the put fails, the event is still tracked with an empty property object.
            try {
                firstAppStart.put("UUID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

            } catch (JSONException e) {
                e.printStackTrace();

            }
            //track first event
            mixpanel.track("Downloads (First Time Opened)", firstAppStart);
            mixpanel.flush();
            //set first app start false
            preferences.edit().putBoolean(AccountManager.FIRST_APP_OPEN, false).apply();

        }
    }

    /**
     * Uses the same thread-derived properties as sentMessage, under the "SMS sent" event name.
     */
    public void bryqSentToNonBryqUser(Message message){
        JSONObject props = this.generateMessageProps(message);
        mixpanel.track("SMS sent",props);
        mixpanel.flush();
    }

    public void sentMessage(Message m) {
        JSONObject props = this.generateMessageProps(m);
        mixpanel.track("Message Sent", props);
        mixpanel.flush();
    }

    /**
     * Any exception inside the try, including one raised when no thread is found for m.threadId,
     * is caught and logged, and the properties gathered up to that point are returned.
     */
    private JSONObject generateMessageProps(Message m) {

        BryqDataSource dataSource = BryqDataSource.getInstance(this.context);

        MessageThread mt = dataSource.findMessageThreadByFbId(m.threadId);
        JSONObject props = new JSONObject();

        try {
            if (m.hasImage()) {
                props.put("msg_type", "photo");
            } else {
                props.put("msg_type", "text");
            }

            // One participant is subtracted, so a thread with 3 participants reports 2 recipients.
            props.put("recipients_count", mt.participants.size() - 1);

            //recipient type
            if (mt.participants.size() > 2) {
                //group message
                props.put("recipients_type", "member");
            } else if (mt.participants.size() == 2) {
                // With exactly two participants the label depends on the displayed user: null or a
                // non-member gives "contact", a member gives "member".
                User other = mt.displayedUser();
                if (other == null || !other.isMember) {
                    props.put("recipients_type", "contact");
                } else {
                    props.put("recipients_type", "member");
                }
            } else {
                // Reached with fewer than two participants; with zero, recipients_count above is
                // -1.
                props.put("recipients_type", "self");
                Timber.d("error because there is only one or zeroparticipants");

            }
            // Both texts must be non-null; a null text throws here and the remaining keys are
            // skipped.
            props.put("character_count", m.text.length());
            props.put("final_character_count", m.finalText.length());
            // Pause and delete counts are derived from the raw text, not from finalText.
            props.put("pauses_count", PlaybackUtil.getInstance(this.context).getPausesCount(m.text));
            props.put("deletes_count", PlaybackUtil.getInstance(this.context).getDeletesCount(m.text));

        } catch (Exception e) {
            e.printStackTrace();
            Timber.d("error sending message sent event");
        }

        return props;

    }


    //init profile with mixpanel
    public void initProfile(User u) {

        // Sent as an ordinary tracked event named "User"; "has avatar" comes from
        // StringUtil.notEmpty on the photo URL, and the sync flag is sent as the string "true" or
        // "false".
        JSONObject userProps = new JSONObject();
        try {
            userProps.put("$name", u.name);
            userProps.put("has avatar", StringUtil.notEmpty(u.profilePhotoUrl));
            userProps.put("phone", u.normalizedPhone());
            userProps.put("synced contacts", Boolean.toString(u.syncContacts));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mixpanel.track("User", userProps);
        mixpanel.flush();
    }


    public void updateProfile(User u) {

    }


    public void signedUp(User u) {

    }

    public void trackClickedNotification(String threadId) {

    }

    public void trackTookScreenshot() {

    }

    public void loggedIn(User u) {

    }


    public void autoLoggedIn(User u) {


    }

    // when the user successfully sends his bryq
    public void trackSentBryq(Message m) {
        // Same properties as sentMessage, under a different event name.
        JSONObject props = this.generateMessageProps(m);
        mixpanel.track("Sent To Bryq User", props);
        mixpanel.flush();
    }


    /**
     * Pushes queued events, such as the one from trackIntroScreen, which does not flush on its
     * own.
     */
    public void flush() {
        mixpanel.flush();
    }


    public void trackReceivedMessages(Message m) {

        // when the user passively receive messages from other

        try {
            JSONObject props = new JSONObject();

            mixpanel.track("Received Messages", props);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when tracking threw, so anything already queued is still pushed.
        mixpanel.flush();
    }

    public void trackAppOpened() {


    }

    public void trackIntroScreen() {

        JSONObject props = new JSONObject();

        // No flush here, so this event waits in the client's queue until a later flush.
        mixpanel.track("Viewed Intro Screen", props);

    }

    /**
     * These registration and invite events each send an empty property object and flush
     * immediately.
     */
    public void photoUploaded() {

        JSONObject props = new JSONObject();
        mixpanel.track("Registration - Photo Uploaded", props);
        mixpanel.flush();
    }


    public void trackRegistrationCompleted() {

        JSONObject props = new JSONObject();
        mixpanel.track("Registration Completed", props);
        mixpanel.flush();
    }

    public void trackPhoneEntry() {
        JSONObject props = new JSONObject();
        mixpanel.track("Viewed Phone Entry", props);
        mixpanel.flush();

    }

    public void trackVerifcationScreen() {

        JSONObject props = new JSONObject();
        mixpanel.track("Viewed SMS Verification", props);
        mixpanel.flush();

    }

    public void trackNamePhotoEntry() {

        JSONObject props = new JSONObject();
        mixpanel.track("Viewed Name and Photo Entry", props);
        mixpanel.flush();

    }

    public void trackLogin() {

    }

    public void trackSyncContacts(int contactCount, int friendsCount) {

        try {
            JSONObject props = new JSONObject();
            // Both counts are sent as decimal strings, so 120 becomes "120".
            props.put("contacts count", Integer.toString(contactCount));
            props.put("friends count", Integer.toString(friendsCount));
            mixpanel.track("Synced Contacts", props);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        mixpanel.flush();

    }

    public void trackSentInvite() {

        JSONObject props = new JSONObject();
        mixpanel.track("Sent Invite", props);
        mixpanel.flush();
    }
}
