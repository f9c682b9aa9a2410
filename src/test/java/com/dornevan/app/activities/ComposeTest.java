/*
 * Drives the compose screen under Robolectric and checks what a user sees: how braces and pauses
 * are typed and deleted, the character limit, when continue appears, the animated preview, the
 * hold-to-view viewer, the leave prompt and the photo attach flow. Before each test, openCompose
 * stores a signed-in user and builds CreateActivity with group and phone extras, which the photo
 * test later expects passed on unchanged. The tap and answer helpers click a view by id or a
 * button of the newest dialog. The photo tests register GalleryStandInProvider so that picking and
 * capturing have an image store to work with.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.dornevan.app.AppTestSupport;
import com.dornevan.app.R;
import com.dornevan.app.models.User;
import com.dornevan.app.views.AnimatedTextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stubs.device.GalleryStandInProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The compose screen (CreateActivity): its editing rules, preview, viewer and photo.
 */
@Config(qualifiers = "en-rUS")
public class ComposeTest extends AppTestSupport {

    /**
     * Rebuilt before each test, so no text, photo or dialog carries over from one test to the
     * next; entry is its text field.
     */
    private CreateActivity create;
    private EditText entry;

    @Before
    public void openCompose() {
        // The user is stored before the activity is built, so it is already in place when setup()
        // runs onCreate.
        User me = new User();
        me.phone = "12015550199";
        storeCurrentUser(me, "token");
        // These three extras are checked again on the intent that continue starts.
        create = Robolectric.buildActivity(CreateActivity.class, new Intent()
                .putExtra("groupId", "g1").putExtra("groupUID", "u1").putExtra("phoneNum", "2015550111")).setup().get();
        entry = (EditText) create.findViewById(R.id.createEntry);
    }

    private void tap(int id) {
        create.findViewById(id).performClick();
    }

    /**
     * Draining the main looper lets the work posted by the dialog's click run before the caller
     * asserts.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bracesAndPausesAreInsertedAndDeletedAsPairs() {
        tap(R.id.deleteButtonOn);
        entry.getText().insert(entry.getSelectionStart(), "hi");
        tap(R.id.deleteButtonOn);
        tap(R.id.addTimeButton);
        assertEquals("{hi} [1]", entry.getText().toString());

        // Deleting only the "}" at index 3 also removes its "{", so the pair goes away together
        // and the space stays.
        entry.getText().delete(3, 4);
        assertEquals("hi [1]", entry.getText().toString());
        // In "hi [1]", index 5 is the "]", and deleting it removes the whole "[1]".
        entry.getText().delete(5, 6);
        assertEquals("hi ", entry.getText().toString());

        // With a selection, a single tap wraps the selected text in braces and adds no trailing
        // space.
        entry.setText("abcd");
        entry.setSelection(1, 3);
        tap(R.id.deleteButtonOn);
        assertEquals("a{bc}d", entry.getText().toString());
        entry.getText().delete(1, 2);
        assertEquals("abcd", entry.getText().toString());
    }

    @Test
    public void bracesTappedInTheMiddleLeaveTheCursorAfterEachBrace() {
        entry.setText("ab");
        entry.setSelection(1);
        tap(R.id.deleteButtonOn);
        entry.getText().insert(entry.getSelectionStart(), "x");
        tap(R.id.deleteButtonOn);
        entry.getText().insert(entry.getSelectionStart(), "y");
        assertEquals("a{x} yb", entry.getText().toString());
    }

    /**
     * The pause needs at least three characters, "[1]", so limit−2 characters plus the pause would
     * go over the limit. The text must stay as it was, and the toast appears instead.
     */
    @Test
    public void insertPastTheLimitShowsTheToastInstead() {
        int limit = create.getResources().getInteger(R.integer.msg_character_limit);
        String full = new String(new char[limit - 2]).replace('\0', 'a');
        entry.setText(full);
        entry.setSelection(full.length());
        tap(R.id.addTimeButton);
        assertEquals(full, entry.getText().toString());
        assertEquals(create.getString(R.string.max_character_alert_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continueShowsOnlyForRealContent() {
        View next = create.findViewById(R.id.continueButton);
        for (String empty : new String[]{"", "[1][2]", "   "}) {
            entry.setText(empty);
            assertEquals(empty, View.GONE, next.getVisibility());
        }
        entry.setText("[1] hi");
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void previewShowsFinalTextAndAnimatesOnTap() {
        AnimatedTextView preview = (AnimatedTextView) create.findViewById(R.id.previewView);
        entry.setText("Hi {there}[1] you");
        assertEquals("Hi you", preview.getText().toString());

        create.findViewById(R.id.previewAreaContainer).performClick();
        assertTrue(preview.isAnimating());
        // Ten seconds is enough for the whole animation to finish, after which the final text
        // shows again.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(preview.isAnimating());
        assertEquals("Hi you", preview.getText().toString());
    }

    @Test
    public void previewLeftByExitShowsTheNextText() {
        AnimatedTextView preview = (AnimatedTextView) create.findViewById(R.id.previewView);
        entry.setText("Hi there you");
        create.findViewById(R.id.previewAreaContainer).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        preview.exitAnimation();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(preview.isAnimating());
        preview.updateText("Bye");
        assertEquals("Bye", preview.getText().toString());
    }

    @Test
    public void viewerPlacedBelowItsParentsTopLaysOutInItsOwnBounds() {
        ViewGroup viewer = (ViewGroup) create.findViewById(R.id.viewer);
        viewer.layout(0, 100, 300, 500);
        assertEquals(0, viewer.getChildAt(0).getTop());
        assertEquals(400, viewer.getChildAt(0).getBottom());
    }

    @Test
    public void touchAndHoldShowsViewerUntilTheFingerLifts() {
        entry.setText("Hi {there}");
        View root = create.findViewById(R.id.createRootLayout);
        View viewer = create.findViewById(R.id.viewer);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // Idling past the long-press timeout plus a margin lets the long-press callback fire while
        // the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, viewer.getVisibility());

        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
        assertEquals(View.GONE, viewer.getVisibility());
    }

    @Test
    public void backWithTextAsksBeforeLeaving() {
        entry.setText("hi");
        create.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(create.getString(R.string.confirm_leave_create_screen), shadowOf(ask).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(create.isFinishing());

        create.onBackPressed();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPhotoIsEditedPreviewedRemovedAndPassedOn() {
        Robolectric.buildContentProvider(GalleryStandInProvider.class).create(GalleryStandInProvider.AUTHORITY);
        tap(R.id.addPhotoButton);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // The photo options list has two items: item 0 picks from the gallery and item 1 uses the
        // camera.
        assertEquals(2, options.getListView().getCount());
        shadowOf(options).clickOnItem(0);
        Intent pick = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(GalleryStandInProvider.imageUri()));
        Intent edit = shadowOf(create).getNextStartedActivity();
        assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
        // The editor activity is actually built, and its own result is passed back, so the compose
        // screen receives exactly what the editor returns.
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        shadowOf(create).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(View.VISIBLE, create.findViewById(R.id.photoPreview).getVisibility());
        assertEquals(View.VISIBLE, create.findViewById(R.id.removePhotoButton).getVisibility());

        entry.setText("Hi {there}");
        tap(R.id.continueButton);
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(SelectRecipientsActivity.class.getName(), next.getComponent().getClassName());
        // The forwarded text keeps its braces, unlike the preview, and the image path must point
        // to a file that exists.
        assertEquals("Hi {there}", next.getStringExtra("text"));
        assertTrue(new File(next.getStringExtra("imageUploadPath")).isFile());
        assertEquals("g1", next.getStringExtra("groupId"));
        assertEquals("u1", next.getStringExtra("groupUID"));
        assertEquals("2015550111", next.getStringExtra("phoneNum"));

        tap(R.id.removePhotoButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, create.findViewById(R.id.photoPreview).getVisibility());
        assertEquals(View.VISIBLE, create.findViewById(R.id.addPhotoButton).getVisibility());
        // The intent from the first continue was already taken at 378, so this reads the one
        // started after the photo was removed.
        tap(R.id.continueButton);
        assertNull(shadowOf(create).getNextStartedActivity().getStringExtra("imageUploadPath"));
    }

    @Test
    public void cancelledCameraCaptureRemovesItsEntryAndShowsNoPreview() {
        Robolectric.buildContentProvider(GalleryStandInProvider.class).create(MediaStore.AUTHORITY);
        // A resolvable camera activity is registered, because without one the capture intent would
        // have no activity to go to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(create.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(R.id.addPhotoButton);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent capture = shadowOf(create).getNextStartedActivity();
        Uri entryUri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(create).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, create.findViewById(R.id.photoPreview).getVisibility());
        assertEquals(View.VISIBLE, create.findViewById(R.id.addPhotoButton).getVisibility());
        // Column 0 of each row is compared with the id at the end of the capture URI; a cancelled
        // capture must leave no row with that id.
        try (Cursor images = create.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (images.moveToNext()) {
                assertFalse(entryUri.getLastPathSegment().equals(images.getString(0)));
            }
        }
    }
}
