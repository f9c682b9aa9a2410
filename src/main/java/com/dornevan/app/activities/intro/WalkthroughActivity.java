/*
 * Intro screen for logged-out users: it records an analytics view when created and opens the phone
 * form when the start button is pressed.
 */
package com.dornevan.app.activities.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevan.app.R;
import com.dornevan.app.activities.account.PhoneFormActivity;
import com.dornevan.app.managers.AnalyticsManager;

public class WalkthroughActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        AnalyticsManager.getInstance(this).trackIntroScreen();
        // Must come after setContentView, because binding looks up startButton in the inflated
        // layout.
        ButterKnife.inject(this);
    }

    @OnClick(R.id.startButton)
    public void startButtonClicked() {
        Intent i = new Intent(this, PhoneFormActivity.class);
        startActivity(i);
    }
}
