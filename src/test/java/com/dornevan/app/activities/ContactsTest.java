/*
 * Runs the contacts features of the app against the backend process that BackendStandIn starts and
 * an address book served by ContactsStandInProvider. Before each test, accounts for me and bea are
 * signed up on the backend from outside this device, and bea and carl are added to the address
 * book, with only bea's number formatted. Most tests then sign in here and sync. Because syncing,
 * address-book watching and incoming messages all finish asynchronously, the tests poll with
 * waitFor, reading stored users through BryqDataSource. waitForMessages ends each messaging test
 * only once its messages are stored and their broadcasts delivered.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevan.app.AppTestSupport;
import com.dornevan.app.BackendStandIn;
import com.dornevan.app.R;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.User;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.util.AccountUtil;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.StringUtil;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.device.ContactsStandInProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts against the address-book and backend stand-ins: sync, address-book changes, member
 * refresh, crew and recent, the contacts screen and invites. Al (this device) has Bea (a member)
 * and Carl (not a member) in his address book.
 */
@Config(qualifiers = "en-rUS")
public class ContactsTest extends AppTestSupport {

    /**
     * Each test gets new numbers from newPhone, since JUnit creates a new instance for every test.
     * The numbers lack the leading "1" that stored users carry.
     */
    private final String me = newPhone();
    private final String bea = newPhone();
    private final String carl = newPhone();
    /**
     * Sign-up answers from the backend. The token inside them lets the tests act as these members
     * from outside this device.
     */
    private JsonObject meElsewhere;
    private JsonObject beaElsewhere;
    /**
     * Address-book row ids returned by addContact, used to change the photo, rename or delete
     * those rows later.
     */
    private long beaId;
    private long carlId;
    /**
     * The intent that signInHere returns; one test opens the inbox with it.
     */
    private Intent inbox;

    @Before
    public void startBackendAndAddressBook() throws Exception {
        BackendStandIn.ensureStarted();
        Robolectric.buildContentProvider(ContactsStandInProvider.class).create(ContactsContract.AUTHORITY);
        meElsewhere = signUpElsewhere(me, "Al");
        beaElsewhere = signUpElsewhere(bea, "Bea");
        // Bea's number is written in a formatted style, for example "2015550111" as "(201)
        // 555-0111". Sync must still store her under "1" plus the digits and match her to the
        // member account.
        beaId = ContactsStandInProvider.addContact("Bea B", "(" + bea.substring(0, 3) + ") " + bea.substring(3, 6) + "-" + bea.substring(6));
        carlId = ContactsStandInProvider.addContact("Carl", carl);
    }

    private User stored(String phone) {
        // Stored users are keyed by the number with a leading "1", so callers pass the bare
        // fields.
        return BryqDataSource.getInstance(context()).findUserByPhone("1" + phone);
    }

    private void signInAndSync() throws Exception {
        inbox = signInHere(me);
        UserManager.getInstance().syncContacts(context());
        // Both conditions are needed: the contact list loaded and the service back in READY.
        waitFor("sync", () -> UserManager.getInstance().isLoadedContactList() && BryqService.state == BryqService.READY);
    }

    /**
     * Waits until this device stored the thread's messages and sent each one's new-message
     * broadcast, then lets the broadcasts arrive: no realtime event of this test is left for the
     * next one, and no ordered broadcast is still queued when the next message's comes (Robolectric
     * hands both to one receiver instance in one looper turn).
     */
    private void waitForMessages(int count, String other) throws InterruptedException {
        // The thread key is generateUID2 of both numbers with the "1" prefix, this device's number
        // first.
        String group = StringUtil.generateUID2(new ArrayList<>(Arrays.asList("1" + me, "1" + other)));
        waitFor("messages", () -> {
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            List<String> sent = new ArrayList<>();
            for (int i = 0; i < broadcasts.size(); i++) { // by index: the service may add one meanwhile
                sent.add(broadcasts.get(i).getStringExtra("messageFbId"));
            }
            List<Message> messages = BryqDataSource.getInstance(context()).findMessagesForGroupByFbId(group);
            // Both the count and a broadcast for each fbId are required, so a message that is
            // stored but not yet announced keeps the wait going.
            return messages.size() == count && messages.stream().allMatch(m -> sent.contains(m.fbId));
        });
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, int action, long downTime, long time) {
        // Every touch lands at (10,10). The caller chooses downTime and the event time, which
        // controls whether two taps count as a double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 10, 10, 0));
    }

    @Test
    public void syncFromRecipientsPromptStoresContactsMarksMembersAndShowsSections() throws Exception {
        // The user signs in but does not sync, so the recipients list starts with the sync prompt
        // row, and the prompt dialog's OK button starts the sync.
        signInHere(me);
        SelectRecipientsActivity recipients = Robolectric.buildActivity(SelectRecipientsActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) recipients.findViewById(R.id.list);
        assertEquals(recipients.findViewById(R.id.syncContactView), list.getAdapter().getItem(0));

        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor("sync", () -> UserManager.getInstance().isLoadedContactList() && BryqService.state == BryqService.READY);

        assertEquals("Bea B", stored(bea).contactsName);
        assertTrue(stored(bea).isMember);
        assertEquals("Carl", stored(carl).contactsName);
        assertFalse(stored(carl).isMember);
        assertTrue(context().getSharedPreferences("bryq_data", Context.MODE_PRIVATE).getBoolean("syncContacts", false));
        // Only bea is a member, so there is exactly one friend. Afterwards the list holds just the
        // two contacts, bea then carl, and the prompt row is gone.
        assertEquals(1, BryqDataSource.getInstance(context()).findAllFriends().size());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(stored(bea), list.getAdapter().getItem(0));
        assertEquals(stored(carl), list.getAdapter().getItem(1));
    }

    @Test
    public void addressBookChangesReachTheStoredUsers() throws Exception {
        signInAndSync();
        // These changes are made after sync and are never pushed by the test, so the waits prove
        // that the app picks up address-book changes on its own.
        String dan = newPhone();
        ContactsStandInProvider.addContact("Dan", dan);
        waitFor("added", () -> stored(dan) != null && stored(dan).isContact);
        assertEquals("Dan", stored(dan).contactsName);
        ContactsStandInProvider.rename(carlId, "Carla");
        waitFor("renamed", () -> "Carla".equals(stored(carl).contactsName));
        ContactsStandInProvider.delete(beaId);
        // A deleted contact stays stored with isContact cleared, and carl's entry is unaffected.
        waitFor("deleted", () -> !stored(bea).isContact);
        assertTrue(stored(carl).isContact);
    }

    @Test
    public void contactWhosePhotoWentAwayGetsTheDefaultAvatarInListAndNotification() throws Exception {
        // The photo is set before sync so that bea's stored user gets it, and her row first shows
        // a bitmap other than the default one.
        ContactsStandInProvider.setPhoto(beaId, context().getResources().openRawResource(R.drawable.wt_cool_pic).readAllBytes());
        signInAndSync();
        SelectRecipientsActivity recipients = Robolectric.buildActivity(SelectRecipientsActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) recipients.findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        Bitmap defaultAvatar = ((BitmapDrawable) recipients.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
        assertNotSame(defaultAvatar, ((BitmapDrawable) avatar.getDrawable()).getBitmap());

        // the photo is gone from the address book while the stored user still has one
        ContactsStandInProvider.setPhoto(beaId, null);
        // The old row is passed back in as the view to reuse, so the same avatar view is bound
        // again after the address-book photo is removed.
        list.getAdapter().getView(0, row, list);
        assertSame(defaultAvatar, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
        // A message from bea must still produce exactly one notification while her photo is gone.
        sendElsewhere(beaElsewhere, "Hi Al", "1" + me);
        waitForMessages(1, bea);
        waitFor("notification", () -> notifications.size() == 1);
    }

    @Test
    public void bryqServiceRefreshesMembersAtMostEverySixHours() throws Exception {
        signInAndSync();
        assertFalse(stored(carl).isMember);
        // Carl signs up only after sync, so his stored member flag is out of date until a refresh.
        signUpElsewhere(carl, "Carl");
        PausedExecutorService tasks = new PausedExecutorService();
        // With the AsyncTask executor paused, queued refresh tasks can be run on demand or
        // counted.
        ShadowPausedAsyncTask.overrideExecutor(tasks);

        BryqService service = Robolectric.buildService(BryqService.class).create().get();
        service.checkSyncMemberData();
        tasks.runAll();
        waitFor("member refresh", () -> stored(carl).isMember);

        // A second check straight after the first must queue nothing, because the last refresh is
        // still recent.
        service.checkSyncMemberData();
        assertFalse(tasks.hasQueuedTasks());
    }

    @Test
    public void serverCrewAndRecentListsMarkStoredUsersLive() throws Exception {
        signInAndSync();
        UserManager.getInstance().loadCrew();
        UserManager.getInstance().loadRecentRecipients();
        // one at a time: each new conversation is an ordered broadcast to the same receiver
        sendElsewhere(meElsewhere, "Hi Carl", "1" + carl);
        waitForMessages(1, carl);
        sendElsewhere(meElsewhere, "Hi Bea", "1" + bea);
        waitFor("recent", () -> stored(carl).isRecent && stored(bea).isRecent);
        // Sending from me makes carl and bea recent, but being recent alone does not make bea
        // crew.
        assertFalse(stored(bea).isCrew);
        waitForMessages(1, bea);

        sendElsewhere(beaElsewhere, "Hi Al", "1" + me);
        // Once bea writes back, she becomes crew and leaves recent, and carl does not become crew.
        // Her thread then holds two messages.
        waitFor("crew", () -> stored(bea).isCrew);
        assertFalse(stored(bea).isRecent);
        assertFalse(stored(carl).isCrew);
        waitForMessages(2, bea);
    }

    @Test
    public void crewAndRecentListsStayLiveAfterLogoutAndSignInAgain() throws Exception {
        signInAndSync();
        UserManager.getInstance().loadCrew();
        UserManager.getInstance().loadRecentRecipients();
        // After logout and a new sign-in, loadCrew and loadRecentRecipients are called again, and
        // the lists must keep updating.
        AccountUtil.getInstance().logout(context());
        signInAndSync();
        UserManager.getInstance().loadCrew();
        UserManager.getInstance().loadRecentRecipients();
        sendElsewhere(meElsewhere, "Hi Carl", "1" + carl);
        waitFor("recent", () -> stored(carl).isRecent);
        waitForMessages(1, carl);
    }

    @Test
    public void usersWithOnePhoneAreOneSetEntry() {
        User one = new User();
        one.phone = "1" + bea;
        User two = new User();
        two.phone = "1" + bea;
        // Two separate User objects with the same phone collapse into one set entry, so equals and
        // hashCode depend on the phone.
        assertEquals(1, new HashSet<>(Arrays.asList(one, two)).size());
    }

    @Test
    public void newUserFlagSurvivesParceling() {
        User user = new User();
        user.newUser = true;
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, so createFromParcel starts at the first value
        // written.
        parcel.setDataPosition(0);
        assertTrue(User.CREATOR.createFromParcel(parcel).newUser);
    }

    @Test
    public void friendsTabFromInboxShowsNumberOnTapComposesOnDoubleTapAndBlocks() throws Exception {
        signInAndSync();
        ThreadListActivity threads = Robolectric.buildActivity(ThreadListActivity.class, inbox).setup().get();
        shadowOf(threads).clickMenuItem(R.id.action_contacts);
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, shadowOf(threads).getNextStartedActivity()).setup().get();
        ListView friends = (ListView) contacts.friendsFragment.getView().findViewById(R.id.listView);
        // Bea is the only member, so the friends tab shows a single row.
        waitFor("friend row", () -> friends.getChildCount() == 1);
        View row = friends.getChildAt(0);
        assertEquals("Bea B", ((TextView) row.findViewById(R.id.contactName)).getText().toString());

        View front = row.findViewById(R.id.front);
        TextView number = (TextView) row.findViewById(R.id.contactNumber);
        long t = SystemClock.uptimeMillis();
        touch(front, MotionEvent.ACTION_DOWN, t, t);
        touch(front, MotionEvent.ACTION_UP, t, t + 50);
        // A down and an up 50 ms apart, followed by 400 ms of idling, count as one tap: the number
        // shows and is hidden again 3 s later.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals(stored(bea).normalDisplay, number.getText().toString());
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, number.getVisibility());

        t = SystemClock.uptimeMillis();
        touch(front, MotionEvent.ACTION_DOWN, t, t);
        touch(front, MotionEvent.ACTION_UP, t, t + 50);
        // The second tap starts 150 ms after the first, which makes a double tap, and it starts
        // composing to bea's stored number.
        touch(front, MotionEvent.ACTION_DOWN, t + 150, t + 150);
        touch(front, MotionEvent.ACTION_UP, t + 150, t + 200);
        // The compose intent is read from the activities started through the application.
        Intent compose = shadowOf(contacts.getApplication()).getNextStartedActivity();
        assertEquals(CreateActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("1" + bea, compose.getStringExtra("phoneNum"));

        row.findViewById(R.id.blockButton).performClick();
        waitFor("block", () -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));
        // The blocked list is read as me, signed the same way as BackendStandIn's sign, and it
        // must contain bea's number in quotes.
        String token = meElsewhere.get("authentication_token").getAsString();
        HttpURLConnection blocked = (HttpURLConnection) new URL(BackendStandIn.API + "/users/me/blocked").openConnection();
        blocked.setRequestProperty("X-BRYQ-Auth-Token", token);
        blocked.setRequestProperty("X-BRYQ-Auth-Signature", StringUtil.generateUID2(token));
        try (Scanner answer = new Scanner(blocked.getInputStream(), "UTF-8")) {
            assertTrue(answer.useDelimiter("\\A").next().contains("\"1" + bea + "\""));
        }
    }

    @Test
    public void emptyFriendsTabLeadsToTheInviteTab() throws Exception {
        // No sync is done, so the friends tab is empty, and tapping its image switches to the
        // invite tab.
        User al = new User();
        al.phone = "1" + me;
        storeCurrentUser(al, "token");
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        contacts.friendsFragment.getView().findViewById(R.id.no_bryq_friends_imageview).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(contacts.findViewById(R.id.inviteTab).isSelected());
        assertTrue(contacts.friendsFragment.isHidden());
        assertFalse(contacts.nonFriendsFragment.isHidden());
    }

    @Test
    public void inviteTabTextsSelectedNonFriendsAndReportsTheResult() throws Exception {
        String dan = newPhone();
        // Dan is a contact but not a member. The message sent from me makes him a recent
        // recipient.
        ContactsStandInProvider.addContact("Dan", dan);
        signInAndSync();
        UserManager.getInstance().loadRecentRecipients();
        sendElsewhere(meElsewhere, "Hi Dan", "1" + dan);
        waitFor("recent", () -> stored(dan).isRecent);
        waitForMessages(1, dan);

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        contacts.findViewById(R.id.inviteTab).performClick();
        View tab = contacts.nonFriendsFragment.getView();
        ListView list = (ListView) tab.findViewById(R.id.listView);
        waitFor("invite rows", () -> list.getChildCount() == 1);
        // Only carl is listed for an invite, so dan, being recent, is left out.
        assertEquals("Carl", ((TextView) list.getChildAt(0).findViewById(R.id.contactName)).getText().toString());
        View next = tab.findViewById(R.id.nextButton);
        assertEquals(View.GONE, next.getVisibility());

        list.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+1" + carl, sms.getDestinationAddress());
        assertEquals(context().getString(R.string.invite_message), sms.getText());

        // The saved intent of the sent PendingIntent is replayed as an ordered broadcast with a
        // chosen result code, standing for the radio's report.
        Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
        context().sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Couldn't send the SMS.  Your radio may be off.", ShadowToast.getTextOfLatestToast());
        // After a failure the button stays visible so the invite can be sent again. After success
        // it hides, and one more looper turn clears the row's checkbox.
        assertEquals(View.VISIBLE, next.getVisibility());

        context().sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Invite sent!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, next.getVisibility());
        ShadowLooper.idleMainLooper();
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
    }
}
