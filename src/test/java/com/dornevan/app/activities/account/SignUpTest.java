/*
 * Exercises phone sign-up under Robolectric against BackendStandIn. The flow covers phone entry
 * with a country picker in PhoneFormActivity, code checks and resending in
 * PhoneConfirmationActivity, name and photo in NamePhotoActivity, and a fresh process entering
 * through StartActivity. Screens are chained by taking the intent each one started from its shadow
 * and building the next activity from it. Codes come from requestCode and smsCode, and server work
 * is asynchronous, so every step that reaches the network is followed by waitFor.
 * signedInProfileStep and pickEditedPhoto are shared sequences, and get and dialogMessage read
 * private fields and the latest dialog.
 */
package com.dornevan.app.activities.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.dornevan.app.AppTestSupport;
import com.dornevan.app.BackendStandIn;
import com.dornevan.app.R;
import com.dornevan.app.activities.ThreadListActivity;
import com.dornevan.app.activities.util.StartActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.User;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.BryqSQLiteHelper;

import com.dornevan.app.managers.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.device.GalleryStandInProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone sign-up against the backend stand-in: phone form, code confirmation, name and photo.
 */
@Config(qualifiers = "en-rUS")
public class SignUpTest extends AppTestSupport {

    @Before
    public void startBackend() {
        // Every test reaches the backend, so it is started before each one.
        BackendStandIn.ensureStarted();
    }

    @Test
    public void phoneFormValidatesByCountryAndRequestsCode() {
        PhoneFormActivity form = Robolectric.buildActivity(PhoneFormActivity.class).setup().get();
        EditText phone = (EditText) form.findViewById(R.id.phoneInput);
        Button next = (Button) form.findViewById(R.id.submitLink);

        // Under the initial country neither entry enables Next; the second becomes valid only once
        // United Kingdom is chosen.
        phone.setText("20155");
        assertFalse(next.isEnabled());
        phone.setText("7400123456");
        assertFalse(next.isEnabled());

        form.findViewById(R.id.phoneCountry).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView countries = picker.getListView();
        // The scan keeps the last list position whose label matches.
        int uk = -1;
        for (int i = 0; i < countries.getCount(); i++) {
            if ("United Kingdom".equals(countries.getItemAtPosition(i))) {
                uk = i;
            }
        }
        shadowOf(countries).performItemClick(uk);
        // Picking a country updates both the dialling-code label and the country button.
        assertEquals("+44", ((TextView) form.findViewById(R.id.countryCodeTextView)).getText().toString());
        assertEquals("United Kingdom", ((Button) form.findViewById(R.id.phoneCountry)).getText().toString());

        assertTrue(next.isEnabled());

        next.performClick();
        // The code request is asynchronous; the confirmation screen starts only after the server
        // answers.
        waitFor("confirmation screen", () -> shadowOf(form).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(form).getNextStartedActivity();
        assertEquals(PhoneConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
        // The number is passed without its country code, and the country code without "+".
        assertEquals("7400123456", confirm.getStringExtra("phoneNumber"));
        assertEquals("44", confirm.getStringExtra("countryCode"));
        assertFalse(confirm.getStringExtra("checkToken").isEmpty());
        assertTrue(confirm.getBooleanExtra("newUser", false));
    }

    @Test
    public void codeConfirmationRefusesBadCodesAndSignsInNewUser() throws Exception {
        String number = newPhone();
        // requestCode without a country gives a code for "1" + number, which is the key smsCode
        // reads below.
        PhoneConfirmationActivity confirm = confirmationScreen(number, requestCode(number));
        EditText code = (EditText) confirm.findViewById(R.id.phoneInput);

        // A two-digit code is refused on the device at once, so the dialog is there right after
        // the click.
        code.setText("12");
        confirm.findViewById(R.id.submitLink).performClick();
        assertTrue(dialogMessage().startsWith("Please enter the confirmation code"));

        String right = smsCode("1" + number);
        // Chooses a well-formed code that is sure to differ from the right one.
        code.setText(right.equals("1111") ? "2222" : "1111");
        confirm.findViewById(R.id.submitLink).performClick();
        // A wrong code is refused by the server, so the dialog comes later.
        waitFor("refusal", () -> dialogMessage().contains("not valid"));

        code.setText(right);
        confirm.findViewById(R.id.submitLink).performClick();
        waitFor("profile step", () -> shadowOf(confirm).peekNextStartedActivity() != null);

        assertEquals(NamePhotoActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        // A new user goes on to the profile step; signing in also starts BryqService and connects
        // the realtime database.
        assertEquals(BryqService.class.getName(), shadowOf(confirm).getNextStartedService().getComponent().getClassName());
        assertTrue(NetworkManager.getInstance().isFirebaseConnected());
        User current = AccountManager.getInstance().getCurrentUser();
        assertEquals("1" + number, current.phone);
        assertNotNull(BryqDataSource.getInstance(context()).findUserByPhone("1" + number));
    }

    @Test
    public void germanNumberIsStoredAsTheServerHasIt() throws Exception {
        // The number is 1523 followed by a fresh number from its fourth character, registered
        // under country code 49.
        String number = "1523" + newPhone().substring(3);
        PhoneConfirmationActivity confirm = confirmationScreen(number, "49", requestCode(number, "49"));
        ((EditText) confirm.findViewById(R.id.phoneInput)).setText(smsCode("49" + number));
        confirm.findViewById(R.id.submitLink).performClick();
        waitFor("sign-in", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        // The stored phone is country code followed by the national number, with no "+".
        assertEquals("49" + number, AccountManager.getInstance().getCurrentUser().phone);
    }

    @Test
    public void resendReplacesTheCodeAndReturningMemberGoesToInbox() throws Exception {
        String number = newPhone();
        // Rita already exists on the server, so this sign-in is for a returning member.
        signUpElsewhere(number, "Rita");
        User row = new User();
        row.phone = "1" + number;
        // A local row for the number exists before sign-in; the final check proves sign-in reuses
        // this row's sqlId instead of inserting another.
        long rowId = BryqDataSource.getInstance(context()).createUser(row).sqlId;
        PhoneConfirmationActivity confirm = confirmationScreen(number, requestCode(number));
        String oldCode = smsCode("1" + number);

        confirm.findViewById(R.id.reconfirmPhoneNote).performClick();
        // The resend is done once its dialog fragment is shown, by which time the new code has
        // been issued.
        waitFor("resend dialog", () -> confirm.getFragmentManager().findFragmentByTag("ResendConfirmationDialogFragment") != null);
        String newCode = smsCode("1" + number);

        EditText code = (EditText) confirm.findViewById(R.id.phoneInput);
        // Only when the resend produced a different code can the old code's refusal be tested.
        if (!oldCode.equals(newCode)) {
            code.setText(oldCode);
            confirm.findViewById(R.id.submitLink).performClick();
            waitFor("refusal of the old code", () -> dialogMessage().contains("not valid"));
        }
        code.setText(newCode);
        confirm.findViewById(R.id.submitLink).performClick();
        waitFor("inbox", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertEquals(ThreadListActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        // The name comes from the server's record, not from anything typed here.
        assertEquals("Rita", AccountManager.getInstance().getCurrentUser().name);
        assertEquals(rowId, AccountManager.getInstance().getCurrentUser().sqlId);
    }

    @Test
    public void nameWithoutPhotoAsksThenSavesAndOpensInbox() throws Exception {
        NamePhotoActivity screen = signedInProfileStep();
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        User stored = dataSource.findUserByPhone(AccountManager.getInstance().getCurrentUser().phone);
        stored.profilePhotoUrl = BackendStandIn.API + "/photos/old.jpg";
        stored.profilePhotoUpdated = true;
        dataSource.updateUser(stored);
        EditText name = (EditText) screen.findViewById(R.id.nameInput);
        Button next = (Button) screen.findViewById(R.id.submitLink);
        // A name of only spaces counts as empty and keeps Next disabled.
        name.setText("   ");
        assertFalse(next.isEnabled());
        name.setText("Ann Lee");
        assertTrue(next.isEnabled());

        next.performClick();
        AlertDialog noImage = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive answer leads away from the no-image dialog to another dialog, and the
        // profile is not saved.
        noImage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotEquals(noImage, ShadowDialog.getLatestDialog());

        next.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("inbox", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ThreadListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        User current = AccountManager.getInstance().getCurrentUser();
        assertEquals("Ann Lee", current.name);
        assertEquals("Ann Lee", dataSource.findUserByPhone(current.phone).name);
        assertFalse(dataSource.findUserByPhone(current.phone).profilePhotoUpdated);

        // a new process: the stored session goes straight to the inbox and the service connects
        restartProcess();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(ThreadListActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // The service is built from the intent StartActivity queued and started with flags 0 and
        // start id 1.
        Robolectric.buildService(BryqService.class, shadowOf(start).getNextStartedService()).create().startCommand(0, 1);
        // BryqService.state is static, so it is read without a service instance.
        waitFor("service ready", () -> BryqService.state == BryqService.READY);
        waitFor("welcome thread", () -> BryqDataSource.getInstance(context()).findAllVisibleMessageThreads().size() == 1);
        // the crew and recent listeners come last; none of this process's work may reach the next test
        Field listeners = UserManager.class.getDeclaredField("eventListeners");
        // eventListeners is private, so reflection reads its size.
        listeners.setAccessible(true);
        waitFor("crew and recent listeners", () -> ((Map<?, ?>) get(listeners, UserManager.getInstance())).size() == 2);
    }

    @Test
    public void photoFromGalleryIsEditedUploadedAndStored() throws Exception {
        // Registers the gallery provider so the image URI returned for ACTION_PICK can be opened.
        Robolectric.buildContentProvider(GalleryStandInProvider.class).create(GalleryStandInProvider.AUTHORITY);
        NamePhotoActivity screen = signedInProfileStep();
        pickEditedPhoto(screen);

        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        String phone = AccountManager.getInstance().getCurrentUser().phone;
        // The upload finishes in the background and records the URL on the local user row.
        waitFor("photo upload", () -> dataSource.findUserByPhone(phone).profilePhotoUrl != null);
        assertTrue(dataSource.findUserByPhone(phone).profilePhotoUrl.startsWith(BackendStandIn.API + "/photos/"));

        ((EditText) screen.findViewById(R.id.nameInput)).setText("Bo");
        screen.findViewById(R.id.submitLink).performClick();
        waitFor("inbox", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("Bo", dataSource.findUserByPhone(phone).name);
    }

    @Test
    public void photoUploadWithNoStoredRecordStillSavesTheProfile() throws Exception {
        Robolectric.buildContentProvider(GalleryStandInProvider.class).create(GalleryStandInProvider.AUTHORITY);
        NamePhotoActivity screen = signedInProfileStep();
        String[] phone = {AccountManager.getInstance().getCurrentUser().phone};
        // Deleting the user's local row before the upload leaves no stored record for the result
        // to update.
        BryqSQLiteHelper.getHelper(context()).getWritableDatabase().delete("users", "phone = ?", phone);
        pickEditedPhoto(screen);
        Field uploaded = NamePhotoActivity.class.getDeclaredField("photoUploaded");
        uploaded.setAccessible(true);
        // photoUploaded is private and is polled through reflection until the upload reports done.
        waitFor("photo upload", () -> (Boolean) get(uploaded, screen));

        ((EditText) screen.findViewById(R.id.nameInput)).setText("Di");
        screen.findViewById(R.id.submitLink).performClick();
        waitFor("inbox", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // Even without a stored row, the current user ends up with the uploaded photo URL.
        assertTrue(AccountManager.getInstance().getCurrentUser().profilePhotoUrl.startsWith(BackendStandIn.API + "/photos/"));
    }

    /**
     * Taps the avatar and takes the first option, then answers ACTION_PICK with the provider's
     * image. It runs the FeatherActivity editor the app then starts and feeds the editor's result
     * back. The preview must be showing at the end.
     */
    private void pickEditedPhoto(NamePhotoActivity screen) {
        screen.findViewById(R.id.avatar).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(GalleryStandInProvider.imageUri()));

        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(screen.findViewById(R.id.looksGoodImage).isShown());
    }

    /**
     * Signs a new number in through the confirmation screen and opens the profile step it leads to.
     */
    private NamePhotoActivity signedInProfileStep() throws Exception {
        String number = newPhone();
        PhoneConfirmationActivity confirm = confirmationScreen(number, requestCode(number));
        ((EditText) confirm.findViewById(R.id.phoneInput)).setText(smsCode("1" + number));
        confirm.findViewById(R.id.submitLink).performClick();
        waitFor("profile step", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        // Building the profile screen from the started intent keeps whatever extras the
        // confirmation screen put on it.
        return Robolectric.buildActivity(NamePhotoActivity.class, shadowOf(confirm).getNextStartedActivity()).setup().get();
    }

    /**
     * Turns IllegalAccessException into AssertionError so the waitFor lambdas can read fields
     * without a checked exception.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns "" when there is no dialog or it is not an AlertDialog, so startsWith and contains
     * checks inside waitFor are simply false until the message appears.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog)) {
            return "";
        }
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }
}
