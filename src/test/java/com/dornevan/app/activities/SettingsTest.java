/*
 * Robolectric tests drive the settings screen and the screens it opens: name, photo, blocked
 * people, links and logout. Each test builds an activity, taps views found by their label through
 * shown, and passes the next started intent to started, which checks the target class and builds
 * that screen from the intent. Tests that need server data sign up a member with signUpElsewhere
 * and sign in with signIn, which waits for ThreadManager's first sync. The layout-only tests use a
 * stored session from settingsFromInbox and need no server. Results are checked on the server
 * through serverUser and on the device through storedUser, BryqDataSource and AccountManager.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.dornevan.app.AppTestSupport;
import com.dornevan.app.BackendStandIn;
import com.dornevan.app.R;
import com.dornevan.app.activities.intro.WalkthroughActivity;
import com.dornevan.app.activities.util.StartActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.BryqSQLiteHelper;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import info.evelio.drawable.RoundedAvatarDrawable;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.device.GalleryStandInProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen opened from the inbox and the screens it leads to (name, photo, blocked
 * people, links, logout), against the backend stand-in.
 */
@Config(qualifiers = "en-rUS-h900dp")
public class SettingsTest extends AppTestSupport {

    @Before
    public void startBackend() {
        BackendStandIn.ensureStarted();
    }

    @Test
    public void inboxMenuOpensSettingsWithAccountAndMoreInfo() {
        // The inbox is built from a stored session, and its settings menu item opens this screen.
        SettingsActivity settings = settingsFromInbox();

        // The expected "+1 201-555-0123" is how the stored phone "12015550123" from
        // settingsFromInbox must appear. Each top call also fails unless its label is found
        // exactly once.
        int[] order = {top(settings, "My Account"), top(settings, "+1 201-555-0123"), top(settings, "Ann Lee"),
                top(settings, "Blocked People"), top(settings, "More Info"), top(settings, "Terms Of Use"), top(settings, "Feedback")};
        // Each label's y position must be strictly below the one before it, so two rows at the
        // same height also fail.
        for (int i = 1; i < order.length; i++) {
            assertTrue(order[i - 1] < order[i]);
        }
    }

    @Test
    public void linksOpenPagesAndMail() {
        SettingsActivity settings = settingsFromInbox();

        // Each click's intent is taken from the activity's queue of started intents in click
        // order, so every link is checked against its own intent.
        shown(settings, "Terms Of Use").get(0).performClick();
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://company.example/terms", terms.getDataString());
        shown(settings, "Privacy Policy").get(0).performClick();
        assertEquals("http://company.example/privacy", shadowOf(settings).getNextStartedActivity().getDataString());

        // Mail links must start a chooser that wraps the send intent; assertMail unwraps it and
        // checks the recipient.
        shown(settings, "Support").get(0).performClick();
        assertMail(shadowOf(settings).getNextStartedActivity(), "needsomehelp@company.example");
        shown(settings, "Feedback").get(0).performClick();
        assertMail(shadowOf(settings).getNextStartedActivity(), "talktome@company.example");
    }

    @Test
    public void phoneRowOnARecycledRowViewOpensNothing() {
        SettingsActivity settings = settingsFromInbox();
        StickyListHeadersListView list = (StickyListHeadersListView) settings.findViewById(R.id.listView);
        // The view built for position 7 is passed back as convertView for position 0, so the phone
        // row has to rebind a reused view.
        View feedbackRow = list.getAdapter().getView(7, null, list);
        View phoneRow = list.getAdapter().getView(0, feedbackRow, list);
        // Neither the row container nor its name may start an activity, even though the reused
        // view came from a row that does.
        phoneRow.findViewById(R.id.container).performClick();
        phoneRow.findViewById(R.id.settingsName).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTheAccountAndNextSignInSyncsAgain() throws Exception {
        String phone = signInNew("Al");
        // A member who has just signed up has exactly one thread after the first sync, which gives
        // the later resync something to count.
        assertEquals(1, ThreadManager.getInstance().getThreadList().size());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        shown(settings, settings.getString(R.string.log_out)).get(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the logout, so the account must still be signed in once
        // queued work has run.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs work posted to the main looper, where the dialog's result would take effect.
        ShadowLooper.idleMainLooper();
        assertTrue(AccountManager.getInstance().isLoggedIn());
        shown(settings, settings.getString(R.string.log_out)).get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Checks that every local trace of the session is gone and that the app returns to launch.
        assertLoggedOut();

        signIn(phone);
        // The database file was deleted at logout, so signing in again has to create it, and the
        // sync restores the single thread.
        assertTrue(BryqDataSource.getInstance(context()).didCreateDatabase());
        assertEquals(1, ThreadManager.getInstance().getThreadList().size());
    }

    @Test
    public void unknownSessionFromTheApiLogsOut() throws Exception {
        String phone = signInNew("Al");
        User current = AccountManager.getInstance().getCurrentUser();
        // The server does not know this token, so the next authenticated request is rejected.
        current.setAccesToken("not-a-session");

        // Any authenticated call works as the trigger. The number carries the leading "1" country
        // code, matching how phones are stored.
        UserManager.getInstance().getMembersFromContactsByPhones(Collections.singletonList("1" + phone), context(), new UserManager.UserManagerCallback() {
        });
        // The logout follows the rejected call, not the call itself, so the test waits until
        // isLoggedIn turns false.
        waitFor("logout", () -> !AccountManager.getInstance().isLoggedIn());

        assertLoggedOut();
        assertEquals(context().getString(R.string.session_expired_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nameSavesOnlyAChangedNonBlankName() throws Exception {
        String phone = signInNew("Al");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        UpdateNameActivity screen = open(settings.get(), "Name", UpdateNameActivity.class);
        EditText name = (EditText) screen.findViewById(R.id.nameInput);
        View save = screen.findViewById(R.id.submitLink);
        // The field starts with the current name, so save stays hidden until the text changes.
        assertEquals("Al", name.getText().toString());
        assertFalse(save.isShown());
        // Text made only of spaces counts as blank, and text equal to the current name counts as
        // unchanged. Neither may show save.
        name.setText("  ");
        assertFalse(save.isShown());
        name.setText("Al");
        assertFalse(save.isShown());
        name.setText("Alan Poe");
        assertTrue(save.isShown());

        save.performClick();
        waitFor("saved", () -> screen.getString(R.string.name_changed_success_toast).equals(ShadowToast.getTextOfLatestToast()));
        // After saving, the new name is the current one, so save hides again.
        assertFalse(save.isShown());
        // The new name must reach all four copies: the server, the stored preferences, the
        // in-memory user and the local database row.
        assertEquals("Alan Poe", serverUser().get("bryq_username").getAsString());
        assertEquals("Alan Poe", storedUser().name);
        assertEquals("Alan Poe", AccountManager.getInstance().getCurrentUser().name);
        assertEquals("Alan Poe", BryqDataSource.getInstance(context()).findUserByPhone("1" + phone).name);
        // Pausing and resuming makes settings show the name again. It must appear exactly once,
        // not twice or still the old value.
        settings.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shown(settings.get(), "Alan Poe").size());
    }

    @Test
    public void photoFromGalleryBecomesTheAvatarAndIsUploaded() throws Exception {
        // Registers the gallery provider so the picked image URI can be opened.
        Robolectric.buildContentProvider(GalleryStandInProvider.class).create(GalleryStandInProvider.AUTHORITY);
        String phone = signInNew("Al");
        UpdatePhotoActivity screen = open(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "Set Picture", UpdatePhotoActivity.class);
        ImageView avatar = (ImageView) screen.findViewById(R.id.avatar);
        View next = screen.findViewById(R.id.submitLink);
        // Tapping next before an image is chosen shows a dialog titled with the no-image message
        // and does not upload.
        next.performClick();
        assertEquals(screen.getString(R.string.walkthrough_no_image_selected_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        avatar.performClick();
        // Item 0 of the avatar dialog must lead to an ACTION_PICK intent.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning the picked URI makes the screen start the photo editor. The editor is run, and
        // its result code and intent are handed back as if the user had finished editing.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(GalleryStandInProvider.imageUri()));
        Intent edit = shadowOf(screen).getNextStartedActivity();
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // After editing, the avatar shows the rounded image and next becomes visible.
        assertTrue(avatar.getDrawable() instanceof RoundedAvatarDrawable);
        assertTrue(next.isShown());

        next.performClick();
        waitFor("upload", () -> screen.getString(R.string.photo_upload_success_toast).equals(ShadowToast.getTextOfLatestToast()));
        String circle = serverUser().get("profile_photo_circle_url").getAsString();
        // The circle photo URL must be served from the backend's /photos/ path and copied into
        // both the stored and the in-memory user.
        assertTrue(circle.startsWith(BackendStandIn.API + "/photos/"));
        assertEquals(circle, storedUser().profilePhotoCircleUrl);
        assertEquals(circle, AccountManager.getInstance().getCurrentUser().profilePhotoCircleUrl);
        // The full-size URL is checked separately, in the local database row for this member.
        assertEquals(serverUser().get("profile_photo_url").getAsString(), BryqDataSource.getInstance(context())
                .findUserByPhone("1" + phone).profilePhotoUrl);

        // A fresh screen must load the uploaded avatar by itself.
        UpdatePhotoActivity again = Robolectric.buildActivity(UpdatePhotoActivity.class).setup().get();
        ImageView shown = (ImageView) again.findViewById(R.id.avatar);
        // Picasso hands decoded images back in batches, 200 ms apart on the device clock
        waitFor("current avatar", () -> {
            // Each check advances the main looper clock by 200 ms so loaded images are delivered.
            // The check passes only once a bitmap of width 160 is shown.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 160;
        });
    }

    @Test
    public void userBlockedFromTheInboxIsListedAndCanBeUnblocked() throws Exception {
        String b = newPhone();
        // Bea and Al are both signed up through the server. Bea then messages Al, so Al's inbox
        // has a thread with her to block.
        JsonObject bea = signUpElsewhere(b, "Bea");
        String phone = newPhone();
        signUpElsewhere(phone, "Al");
        sendElsewhere(bea, "Hi", "1" + phone);
        signIn(phone);
        ThreadListActivity inbox = Robolectric.buildActivity(ThreadListActivity.class).setup().get();
        SwipeListView list = (SwipeListView) inbox.findViewById(R.id.listView);
        waitFor("rows", () -> list.getChildCount() == 2);
        // The first row is the thread to block. Its block button must end with the block toast.
        list.getChildAt(0).findViewById(R.id.blockButton).performClick();
        waitFor("blocked", () -> inbox.getString(R.string.block_user_toast).equals(ShadowToast.getTextOfLatestToast()));

        BlockedActivity blocked = open(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "Blocked People", BlockedActivity.class);
        ListView rows = (ListView) blocked.findViewById(R.id.listView);
        waitFor("blocked list", () -> rows.getChildCount() == 1);
        assertEquals("Bea", ((TextView) rows.getChildAt(0).findViewById(R.id.contactName)).getText().toString());
        // A non-empty list hides the empty view.
        assertFalse(blocked.findViewById(R.id.emptyView).isShown());

        rows.getChildAt(0).findViewById(R.id.unblockButton).performClick();
        waitFor("unblocked", () -> blocked.getString(R.string.unblock_alert).equals(ShadowToast.getTextOfLatestToast()));
        // Lets the removal posted after the unblock toast reach the list before the rows are
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getChildCount());
        assertTrue(blocked.findViewById(R.id.emptyView).isShown());
        BlockedActivity again = Robolectric.buildActivity(BlockedActivity.class).setup().get();
        // A new screen reloads the list. An adapter count of zero shows that the unblock reached
        // the server and was not only a local change.
        waitFor("empty list from the server", () -> ((ListView) again.findViewById(R.id.listView)).getAdapter().getCount() == 0);
    }

    /**
     * Signs a new member of that name in on this device and waits for the first sync to end.
     */
    private String signInNew(String name) throws Exception {
        String phone = newPhone();
        // A phone from newPhone is registered through the server first, so signing in here finds
        // an existing member.
        signUpElsewhere(phone, name);
        signIn(phone);
        return phone;
    }

    private void signIn(String phone) throws Exception {
        // Both signInNew and the logout test use this; the wait makes thread counts reliable right
        // after sign-in.
        signInHere(phone);
        waitFor("sync", () -> ThreadManager.getInstance().didInit());
    }

    /**
     * The signed-in user as the server has it (an update without fields changes nothing).
     */
    private static JsonObject serverUser() throws Exception {
        // Posts an empty body with the current token and unwraps response.data.user from the
        // reply.
        return JsonParser.parseString(BackendStandIn.post("/users/me/update", "", AccountManager.getInstance().getCurrentUser().getAccessToken()))
                .getAsJsonObject().getAsJsonObject("response").getAsJsonObject("data").getAsJsonObject("user");
    }

    private User storedUser() {
        // Reads the user JSON kept under "user" in the "bryq_data" preferences. Gson returns null
        // when the key is missing.
        return new Gson().fromJson(context().getSharedPreferences("bryq_data", Context.MODE_PRIVATE).getString("user", null), User.class);
    }

    private void assertLoggedOut() {
        // Logout must clear the preferences, delete the database file, empty the thread list, drop
        // the Firebase connection and stop BryqService.
        assertTrue(context().getSharedPreferences("bryq_data", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(context().getDatabasePath(BryqSQLiteHelper.DATABASE_NAME).exists());
        assertTrue(ThreadManager.getInstance().getThreadList().isEmpty());
        assertFalse(NetworkManager.getInstance().isFirebaseConnected());
        assertEquals(BryqService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The app must then restart at StartActivity, which, with no session and after its 1500 ms
        // delay, opens the walkthrough.
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(WalkthroughActivity.class.getName(), shadowOf(startActivity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A stored session (no server needed), its inbox, and the settings its menu opens.
     */
    private SettingsActivity settingsFromInbox() {
        User user = new User();
        user.pubId = "p1";
        user.phone = "12015550123";
        user.name = "Ann Lee";
        // Only a local session is stored, so the screens can render without a server.
        storeCurrentUser(user, "token-1");
        ThreadListActivity inbox = Robolectric.buildActivity(ThreadListActivity.class).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.action_settings);
        return started(inbox, SettingsActivity.class);
    }

    /**
     * Taps the settings row of that label and opens the screen it starts.
     */
    private static <T extends Activity> T open(SettingsActivity settings, String row, Class<T> screen) {
        // Takes the first view matching the label and expects the click to start the given screen.
        shown(settings, row).get(0).performClick();
        return started(settings, screen);
    }

    private static <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent open = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        // Builds the screen from the started intent itself, so its extras reach the new activity.
        return Robolectric.buildActivity(screen, open).setup().get();
    }

    private static ArrayList<View> shown(SettingsActivity settings, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Text matching with FIND_VIEWS_WITH_TEXT is a case-insensitive substring match, so a
        // short label can also match longer text.
        settings.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private static int top(SettingsActivity settings, String text) {
        ArrayList<View> views = shown(settings, text);
        assertEquals(text, 1, views.size());
        int[] location = new int[2];
        views.get(0).getLocationInWindow(location);
        // Index 1 of the window location is the y coordinate.
        return location[1];
    }

    private static void assertMail(Intent chooser, String address) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, and the recipient must be the
        // only entry in EXTRA_EMAIL.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{address}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
