/*
 * Robolectric tests cover how StartActivity routes a launch and how the walkthrough leads to the
 * phone form. With no stored session, StartActivity shows its tagline and opens the walkthrough
 * only after the main looper clock advances 1500 ms. With a session stored through
 * storeCurrentUser, it starts BryqService and opens the inbox at once. The last test checks that
 * the phone form takes its country and dialing code from the device locale.
 */
package com.dornevan.app.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dornevan.app.AppTestSupport;
import com.dornevan.app.R;
import com.dornevan.app.activities.account.PhoneFormActivity;
import com.dornevan.app.activities.intro.WalkthroughActivity;
import com.dornevan.app.activities.util.StartActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.models.User;
import com.dornevan.app.services.BryqService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launch, walkthrough and the way to the phone form.
 */
public class StartTest extends AppTestSupport {

    @Test
    public void loggedOutLaunchShowsStartThenWalkthrough() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        start.getWindow().getDecorView().findViewsWithText(shown, start.getString(R.string.start_tagline), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // Until the clock moves, nothing is started and the activity stays open.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void noPhoneIsTheCurrentUsersWhileLoggedOut() {
        // With no stored user, no phone matches the current user.
        assertFalse(AccountManager.isCurrentUser("12015550123"));
    }

    @Test
    public void pauseWithinTheDelayLeavesOneWalkthroughToOpen() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // Pausing and resuming within the delay must not schedule a second launch. After 1500 ms
        // exactly one walkthrough intent is queued, and the next call finds none.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(WalkthroughActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void loggedInLaunchStartsServiceAndOpensInbox() {
        User user = new User();
        user.pubId = "abc";
        user.phone = "12015550123";
        storeCurrentUser(user, "token-1");

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        // The service and inbox intents are queued without advancing the clock, so the logged-in
        // path does not wait for the delay.
        Intent service = shadowOf(start).getNextStartedService();
        assertEquals(BryqService.class.getName(), service.getComponent().getClassName());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ThreadListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void walkthroughOpensPhoneFormWithLocaleCountry() {
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walkthrough.findViewById(R.id.startButton).performClick();
        Intent next = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(PhoneFormActivity.class.getName(), next.getComponent().getClassName());

        PhoneFormActivity form = Robolectric.buildActivity(PhoneFormActivity.class, next).setup().get();
        // Under the en-rUS qualifier, the form must show United States with dialing code +1.
        assertEquals("United States", ((Button) form.findViewById(R.id.phoneCountry)).getText().toString());
        assertEquals("+1", ((TextView) form.findViewById(R.id.countryCodeTextView)).getText().toString());
    }
}
