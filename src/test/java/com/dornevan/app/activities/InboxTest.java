package com.dornevan.app.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dornevan.app.AppTestSupport;
import com.dornevan.app.BackendStandIn;
import com.dornevan.app.R;
import com.dornevan.app.util.BryqDataSource;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The inbox with two members, A on this device and B elsewhere, against the backend stand-in.
 */
@Config(qualifiers = "en-rUS")
public class InboxTest extends AppTestSupport {

    @Before
    public void startBackend() {
        BackendStandIn.ensureStarted();
    }

    @Test
    public void syncBringsThreadsNewestFirstAndLiveMessagesAppear() throws Exception {
        String a = newPhone();
        String b = newPhone();
        signUpElsewhere(a, "Al");
        JsonObject bea = signUpElsewhere(b, "Bea");
        sendElsewhere(bea, "Hi Al", "1" + a);

        Intent inbox = signInHere(a);
        BryqDataSource dataSource = BryqDataSource.getInstance(context());
        waitFor("threads", () -> dataSource.findAllVisibleMessageThreads().size() == 2);

        ThreadListActivity activity = Robolectric.buildActivity(ThreadListActivity.class, inbox).setup().get();
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.listView);
        waitFor("rows", () -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("+1 " + b.substring(0, 3) + "-" + b.substring(3, 6) + "-" + b.substring(6) + "\n(Bea)",
                ((TextView) first.findViewById(R.id.nameView)).getText().toString());
        assertEquals("1", ((TextView) first.findViewById(R.id.unreadCount)).getText().toString());
        assertEquals("Bryq crew", ((TextView) list.getChildAt(1).findViewById(R.id.nameView)).getText().toString());

        sendElsewhere(bea, "Again", "1" + a);
        waitFor("live message", () -> "2".equals(((TextView) list.getChildAt(0).findViewById(R.id.unreadCount)).getText().toString()));
    }
}
