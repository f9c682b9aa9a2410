/*
 * Robolectric tests of the compose-then-choose-recipients flow: CreateActivity takes the text, and
 * SelectRecipientsActivity builds tokens and a sectioned list, then sends through the backend or
 * by SMS. compose sets the screen and field fields that every other helper reads, so it must run
 * first in each test, and again whenever a new screen is wanted. rows and row read only the
 * rendered list children, so assertions see what is actually laid out. Results are checked through
 * toasts, started activities, ShadowSmsManager and values read with the app's own realtime
 * connection.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dornevan.app.AppTestSupport;
import com.dornevan.app.BackendStandIn;
import com.dornevan.app.R;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.StringUtil;
import com.dornevan.app.views.ContactsCompletionView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.device.ContactsStandInProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing recipients and sending (SelectRecipientsActivity) for member A on this device, with
 * members B (crew: messages both ways) and C (recent: A wrote to C), and a group thread of B, A
 * and C, against the backend stand-in.
 */
@Config(qualifiers = "en-rUS-w360dp-h1000dp")
public class RecipientsTest extends AppTestSupport {

    /**
     * Field initializers run for each test instance, so each test gets three new phones.
     */
    private final String a = newPhone(), b = newPhone(), c = newPhone();
    private JsonObject bea, cy;
    /**
     * Set by compose and replaced on each call.
     */
    private SelectRecipientsActivity screen;
    private ContactsCompletionView field;

    @Before
    public void world() throws Exception {
        BackendStandIn.ensureStarted();
        JsonObject al = signUpElsewhere(a, "Al");
        bea = signUpElsewhere(b, "Bea");
        cy = signUpElsewhere(c, "Cy");
        sendElsewhere(al, "hi", "1" + b);
        sendElsewhere(al, "hi", "1" + c);
        sendElsewhere(bea, "hi all", "1" + a, "1" + c);
        // Registered before sign-in so that contact reads go to ContactsStandInProvider.
        Robolectric.buildContentProvider(ContactsStandInProvider.class).create(ContactsContract.AUTHORITY);
        signInHere(a);
        BryqDataSource data = BryqDataSource.getInstance(context());
        // Four threads: the welcome thread, Al to Bea, Al to Cy, and Bea's group.
        waitFor("threads", () -> data.findAllVisibleMessageThreads().size() == 4);
    }

    /**
     * Writes the text on the compose screen (which reloads crew and recents), continues, and
     * opens the recipients screen it starts.
     */
    private void compose(String text, Intent extras, String image) {
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, extras).setup().get();
        BryqDataSource data = BryqDataSource.getInstance(context());
        // Waits for the crew and recents that the compose screen reloads; rows built before they
        // arrive would lack those sections.
        waitFor("crew and recents", () -> data.findAllCrewUsers().size() == 1 && data.findAllRecentUsers().size() > 0);
        ((EditText) create.findViewById(R.id.createEntry)).setText(text);
        create.findViewById(R.id.continueButton).performClick();
        // The intent CreateActivity started is reused for the recipients screen; an image path is
        // added to it directly.
        Intent next = shadowOf(create).getNextStartedActivity();
        if (image != null) {
            next.putExtra("imageUploadPath", image);
        }
        screen = Robolectric.buildActivity(SelectRecipientsActivity.class, next).setup().get();
        field = (ContactsCompletionView) screen.findViewById(R.id.searchView);
        // Lets the recipients screen finish its posted setup before rows and tokens are read.
        ShadowLooper.idleMainLooper();
    }

    private void compose(String text) {
        compose(text, new Intent(), null);
    }

    private void send() {
        screen.findViewById(R.id.sendButton).performClick();
    }

    /**
     * The value at the path of the realtime database, read through the app's connection.
     */
    private Object realtime(String path) {
        AtomicReference<DataSnapshot> got = new AtomicReference<>();
        // A single-value read; the first snapshot delivered ends the wait.
        NetworkManager.getInstance().getFirebaseInstance().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got.set(snapshot);
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        waitFor(path, () -> got.get() != null);
        // getValue is null when nothing is stored at the path, which some tests assert.
        return got.get().getValue();
    }

    /**
     * Types the text into the token field and ends it with a comma.
     */
    private void type(String text) {
        // The comma ends the entry, so the field turns the typed text into a token.
        field.append(text);
        field.append(",");
        ShadowLooper.idleMainLooper();
    }

    private List<String> tokens() {
        List<String> names = new ArrayList<>();
        for (Object token : field.getObjects()) {
            // Each token is a User, shown by its contacts display name.
            names.add(((User) token).contactsDisplayName());
        }
        return names;
    }

    /**
     * The list as shown: "[header] name" per row, "(sync)" for the sync row.
     */
    private String rows() {
        // Only laid-out children are read, so the tall screen in @Config keeps every row on
        // screen.
        ViewGroup rows = ((StickyListHeadersListView) screen.findViewById(R.id.list)).getWrappedList();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView header = (TextView) row.findViewById(R.id.textHeader);
            TextView name = (TextView) row.findViewById(R.id.contactName);
            // A header is printed only where it is shown, so each section label appears at its
            // first row only.
            out.append(header != null && header.isShown() ? "[" + header.getText() + "] " : "")
                    .append(name != null ? name.getText() : "(sync)").append("; ");
        }
        return out.toString();
    }

    private View row(String name) {
        ViewGroup rows = ((StickyListHeadersListView) screen.findViewById(R.id.list)).getWrappedList();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = (TextView) rows.getChildAt(i).findViewById(R.id.contactName);
            if (shown != null && shown.getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        // The failure message lists all rows as shown, to make a missing row easy to read.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private void tapRow(String name) {
        row(name).findViewById(R.id.container).performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean checked(String name) {
        return ((CheckBox) row(name).findViewById(R.id.checkbox)).isChecked();
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Before contacts are synced, the list shows a sync row; after syncing, contacts are split
     * into members and non-members.
     */
    @Test
    public void listShowsCrewRecentFriendsAndContactsSections() throws Exception {
        String d = newPhone(), e = newPhone();
        signUpElsewhere(d, "Di");
        ContactsStandInProvider.addContact("Di Lee", d);
        ContactsStandInProvider.addContact("Ed Fox", e);
        compose("Hi");
        assertEquals("[My Crew] Bea; [Recents] Cy; [Add Friends] (sync); ", rows());

        // Confirming the dialog starts loading contacts.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor("contacts", () -> UserManager.getInstance().isLoadedContactList());
        ShadowLooper.idleMainLooper();
        // Di is a member, so Di Lee goes under "Friends on Bryq"; Ed is only a contact.
        assertEquals("[My Crew] Bea; [Recents] Cy; [Friends on Bryq] Di Lee; [Friends in your contacts] Ed Fox; ", rows());

        // A second compose keeps the loaded contacts sections.
        compose("Again");
        assertEquals("[My Crew] Bea; [Recents] Cy; [Friends on Bryq] Di Lee; [Friends in your contacts] Ed Fox; ", rows());
    }

    /**
     * Tapping a row and typing a token check and uncheck the same entry, and suggestions match by
     * name or by number.
     */
    @Test
    public void tokensAndRowsStayInStepAndAutocompleteFiltersByNameOrNumber() {
        compose("Hi");
        tapRow("Bea");
        assertEquals("[Bea]", tokens().toString());
        assertTrue(checked("Bea"));

        ListAdapter suggestions = field.getAdapter();
        // "CY" matching "Cy" shows that the name filter ignores case.
        field.append("CY");
        waitFor("name filter", () -> suggestions.getCount() == 1 && "Cy".equals(((User) suggestions.getItem(0)).name));
        // Removes the two typed characters before the digits are tried.
        field.getText().delete(field.length() - 2, field.length());
        // Cy's number from its fifth digit on is enough to match by number.
        field.append(c.substring(4));
        waitFor("number filter", () -> suggestions.getCount() == 1 && "Cy".equals(((User) suggestions.getItem(0)).name));
        field.append(",");
        ShadowLooper.idleMainLooper();
        assertEquals("[Bea, Cy]", tokens().toString());
        assertTrue(checked("Cy"));

        // Removing the first token (Bea) unchecks only her row.
        field.removeObject(field.getObjects().get(0));
        ShadowLooper.idleMainLooper();
        assertFalse(checked("Bea"));
        assertTrue(checked("Cy"));
    }

    /**
     * The own number, a 5-digit number, and mixing a non-member with others are each refused with
     * a toast and leave the tokens unchanged.
     */
    @Test
    public void refusedRecipientsShowTheirToast() throws Exception {
        compose("Hi");
        type(a);
        assertEquals(screen.getString(R.string.not_bryq_to_self), latestToast());
        type("12345");
        assertEquals("Hey, this is not a valid phone number.", latestToast());
        assertEquals("[]", tokens().toString());

        String e = newPhone();
        // A single non-member number is accepted as a token.
        type(e);
        assertEquals(1, tokens().size());
        // While a non-member token exists, a member cannot be added, and the row stays unchecked.
        tapRow("Bea");
        assertEquals(screen.getString(R.string.error_only_one_non_member), latestToast());
        assertFalse(checked("Bea"));
        type(newPhone());
        assertEquals("Hey, send to non bryq users one at a time, no groups :)", latestToast());
        assertEquals(1, tokens().size());
    }

    /**
     * A typed member number is looked up and becomes a member token, which then allows more
     * recipients.
     */
    @Test
    public void typedNumberOfMemberBecomesMemberTokenAfterLookup() throws Exception {
        String d = newPhone();
        signUpElsewhere(d, "Di");
        compose("Hi");
        type(d);
        User token = (User) field.getObjects().get(0);
        // The lookup sets isMember on the token already in the field.
        waitFor("lookup", () -> token.isMember);
        // The lookup does not store the number as a contact.
        assertTrue(BryqDataSource.getInstance(context()).findAllContacts().isEmpty());
        // Adding Bea is allowed because the typed token is now a member; a non-member token would
        // block it.
        tapRow("Bea");
        assertEquals(2, tokens().size());

        field.removeObject(token);
        ShadowLooper.idleMainLooper();
        // With Di removed, Bea and Cy make the two tokens.
        tapRow("Cy");
        assertEquals(2, tokens().size());
    }

    @Test
    public void replyPreselectsTheThreadsOtherParticipants() {
        MessageThread group = null;
        for (MessageThread thread : BryqDataSource.getInstance(context()).findAllVisibleMessageThreads()) {
            // Three participants marks Bea's group thread, the only one with three.
            if (thread.participants.size() == 3) {
                group = thread;
            }
        }
        compose("Back at you", new Intent().putExtra("groupId", group.id).putExtra("groupUID", group.UID), null);
        assertEquals("[Bea, Cy]", tokens().toString());
        assertTrue(checked("Bea"));
        assertTrue(checked("Cy"));
    }

    /**
     * A send with an image is refused while offline, then goes to both members with the image URL
     * and opens the inbox with the sent badge.
     */
    @Test
    public void sendToMembersPostsWithImageFansOutAndOpensInboxWithSentBadge() throws Exception {
        File image = new File(context().getCacheDir(), "photo.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        compose("Hi {there}", new Intent(), image.getPath());
        tapRow("Bea");
        tapRow("Cy");

        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the send shows the no-connection toast and leaves the button
        // enabled, so it can be retried.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send();
        assertEquals(screen.getString(R.string.error_no_connection_message), latestToast());
        assertTrue(screen.findViewById(R.id.sendButton).isEnabled());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        send();
        // peek leaves the intent in place for getNextStartedActivity below.
        waitFor("inbox", () -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent inbox = shadowOf(screen).getNextStartedActivity();
        assertEquals(ThreadListActivity.class.getName(), inbox.getComponent().getClassName());
        String threadId = inbox.getStringExtra("sentThreadId");
        for (JsonObject member : new JsonObject[]{bea, cy}) {
            String pubid = member.get("pubid").getAsString();
            assertNotNull(realtime("inboxes/" + pubid + "/groups/" + threadId));
            // Each recipient's copy is found by its text; the braces stay as typed in the stored
            // text.
            Map<?, ?> messages = (Map<?, ?>) realtime("messages/" + pubid + "/" + threadId);
            Map<?, ?> message = (Map<?, ?>) messages.values().stream()
                    .filter(m -> "Hi {there}".equals(((Map<?, ?>) m).get("text"))).findFirst().get();
            assertTrue(String.valueOf(message.get("image_url")).startsWith(BackendStandIn.API + "/photos/"));
        }

        // The inbox is opened with the intent it was given, so "sentThreadId" marks the badge.
        ThreadListActivity list = Robolectric.buildActivity(ThreadListActivity.class, inbox).setup().get();
        SwipeListView rows = (SwipeListView) list.findViewById(R.id.listView);
        List<String> badged = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.sentMsgTextView).getVisibility() == View.VISIBLE) {
                // A child index is offset by the first visible position to get its adapter item.
                badged.add(((MessageThread) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i)).id);
            }
        }
        assertEquals("[" + threadId + "]", badged.toString());
    }

    /**
     * A single non-member gets an SMS with a web link, and the SMS result decides whether the
     * message stays stored.
     */
    @Test
    public void sendToOneNonMemberTextsTheWebLinkAndFollowsTheSentResult() throws Exception {
        String e = newPhone();
        compose("See {you} soon");
        type(e);
        send();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor("sms", () -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams text = sms.getLastSentTextMessageParams();
        assertEquals("1" + e, text.getDestinationAddress());
        // The link starts at WEB_URL; what follows BackendStandIn.API's length is fetched as a
        // path.
        String link = text.getText().substring(text.getText().indexOf(NetworkManager.WEB_URL + "/"));
        // The web page shows "See soon": the "{you}" part of "See {you} soon" is missing from it.
        assertTrue(BackendStandIn.get(link.substring(BackendStandIn.API.length())).contains("See soon"));

        String threadId = StringUtil.generateUID2(new ArrayList<>(Arrays.asList("1" + a, "1" + e)));
        String stored = "messages/" + AccountManager.getInstance().getCurrentUser().pubId + "/" + threadId;
        assertNotNull(realtime(stored));
        // A generic failure result shows the error toast and removes the stored messages.
        text.getSentIntent().send(context(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        waitFor("failure", () -> "Error. Couldn't send the SMS".equals(latestToast()));
        assertNull(realtime(stored));

        compose("Again");
        type(e);
        send();
        // Compared by reference, so any new params object counts as the second SMS.
        waitFor("second sms", () -> sms.getLastSentTextMessageParams() != text);
        // RESULT_OK opens the inbox, started from the application with the thread id.
        sms.getLastSentTextMessageParams().getSentIntent().send(context(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        Intent inbox = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThreadListActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals(threadId, inbox.getStringExtra("sentThreadId"));
    }

    /**
     * Two texts are in flight at once; failing the second does not touch the first, and a 10-digit
     * toll-free number gets only the leading "1".
     */
    @Test
    public void twoPendingTextsEachFollowTheirOwnResultAndATollFreeNumberKeepsItsDigits() throws Exception {
        String e = newPhone();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Whatever was sent before, possibly null, so the wait below sees a new send.
        ShadowSmsManager.TextSmsParams earlier = sms.getLastSentTextMessageParams();
        compose("To E");
        type(e);
        send();
        waitFor("sms", () -> sms.getLastSentTextMessageParams() != earlier);
        ShadowSmsManager.TextSmsParams first = sms.getLastSentTextMessageParams();
        compose("To the toll-free number");
        type("8005550199");
        send();
        waitFor("second sms", () -> sms.getLastSentTextMessageParams() != first);
        // "8005550199" is sent to as "18005550199".
        assertEquals("18005550199", sms.getLastSentTextMessageParams().getDestinationAddress());

        // Only the second text fails.
        sms.getLastSentTextMessageParams().getSentIntent().send(context(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        waitFor("failure", () -> "Error. Couldn't send the SMS".equals(latestToast()));
        String threadId = StringUtil.generateUID2(new ArrayList<>(Arrays.asList("1" + a, "1" + e)));
        // The first text's messages stay stored, since its own result has not failed.
        assertNotNull(realtime("messages/" + AccountManager.getInstance().getCurrentUser().pubId + "/" + threadId));
    }
}
