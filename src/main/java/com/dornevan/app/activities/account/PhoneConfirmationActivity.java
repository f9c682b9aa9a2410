/*
 * Second step of phone sign-in: reads the number, country code and check token from the launching
 * Intent, lets the user enter a four-digit SMS code, and submits it to the account service with
 * this activity as the callback. When a reply carries a user, the phone is normalized and the user
 * is matched or stored in the local data source before connecting to Firebase with the user's
 * token. After that, a user with a name and access token goes to the thread list, and any other
 * user is passed to goToNextStep. The resend link requests a fresh code and replaces checkToken,
 * so later submissions use the new token. The loading HUD is shown before each request and handed
 * to the parent through delegateBryqHudToParentForDismisal.
 */
package com.dornevan.app.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.dornevan.app.R;
import com.dornevan.app.activities.ThreadListActivity;
import com.dornevan.app.activities.util.StartActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.models.User;
import com.dornevan.app.modules.PhoneConfirmationActivityModule;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.network.PhoneConfirmationResponse;
import com.dornevan.app.network.UserResponse;
import com.dornevan.app.services.BryqService;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PhoneUtil;
import com.dornevan.app.util.StringUtil;
import com.dornevan.app.views.BryqHud;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class PhoneConfirmationActivity extends BaseActivity implements Callback<UserResponse>,
        BaseActivity.GoToNextStep {

    /**
     * Supplied by the module returned from getModules, and shown only after a resend succeeds.
     */
    @Inject
    ResendConfirmationDialogFragment dialog;

    @InjectView(R.id.loadingHud) BryqHud loadingHud;
    @InjectView(R.id.submitLink) Button nextButton;
    @InjectView(R.id.phoneInput) EditText phoneInput;

    private String phoneNumber = null;
    private String countryCode = null;
    private String checkToken = null;
    /**
     * Boxed flag that defaults to false and is forwarded to ThreadListActivity as the newUser
     * extra.
     */
    private Boolean isNewUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance(this).trackVerifcationScreen();
        initializeVariables();
        phoneInput.addTextChangedListener(new TextWatcher() {
                      @Override
                      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                      }

                      @Override
                      public void onTextChanged(CharSequence s, int start, int before, int count) {
                          // Enables submit only at exactly four characters, counted untrimmed:
                          // '1234' enables it, while '123' or '12345' disable it.
                          nextButton.setEnabled(phoneInput.getText().length() == 4);
                      }

                      @Override
                      public void afterTextChanged(Editable s) {

                      }
                  }
        );
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_phone_confirmation;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Object[] getModules() {
        return new Object[] { new PhoneConfirmationActivityModule() };
    }

    private void initializeVariables() {
        // Each extra is read only when present, so a missing one leaves its field null (or
        // isNewUser false), and that value is passed unchanged to the service calls.
        if (this.getIntent().hasExtra("phoneNumber")) {
            this.phoneNumber = this.getIntent().getStringExtra("phoneNumber");
        }
        if (this.getIntent().hasExtra("countryCode")) {
            this.countryCode = this.getIntent().getStringExtra("countryCode");
        }
        if (this.getIntent().hasExtra("checkToken")) {
            this.checkToken = this.getIntent().getStringExtra("checkToken");
        }
        if (this.getIntent().hasExtra("newUser")) {
            this.isNewUser = this.getIntent().getBooleanExtra("newUser", false);
        }
    }

    @OnClick(R.id.submitLink)
    public void nextButtonClicked() {
        submitConfirmationCode();
    }

    private void submitConfirmationCode() {
        // Accepts the code when its trimmed length is four. The HUD goes up before the request,
        // and success or failure below receives the reply.
        if (phoneInput.getText().toString().trim().length() == 4) {
            loadingHud.setVisibility(View.VISIBLE);
            accountService.performSMSConfirmation(phoneNumber, countryCode, checkToken,
                    phoneInput.getText().toString(), this
            );
        } else {
            showError("Please enter the confirmation code that was sent to your phone.");
        }
    }

    @OnClick(R.id.reconfirmPhoneNote)
    public void reconfirmPhoneNoteClicked() {
        resendConfirmationCode();
    }

    private void resendConfirmationCode() {
        loadingHud.setVisibility(View.VISIBLE);
        accountService.requestPhoneNumberRegistrationCode(phoneNumber, countryCode,
                new Callback<PhoneConfirmationResponse>() {
                    @Override
                    public void success(PhoneConfirmationResponse phoneConfirmationResponse, Response response) {
                        // Keeps the check token from the new request, so the next submission pairs
                        // the code with the token of the most recent SMS.
                        checkToken = phoneConfirmationResponse.getResponse().getData().getCheckToken();
                        loadingHud.setVisibility(View.GONE);
                        showResendConfirmationDialog();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showError("There was an error sending your confirmation code. Please check your connection and try again.");
                    }
                }
        );
    }

    private void showThreadList() {
        Intent threadIntent = new Intent(PhoneConfirmationActivity.this, ThreadListActivity.class);
        threadIntent.putExtra("newUser", isNewUser);
        startActivity(threadIntent);
        // finishAffinity ends this activity together with the sign-in activities below it in the
        // task, so back from the thread list leaves the app instead of returning here.
        finishAffinity();
    }

    private void showResendConfirmationDialog() {
        dialog.show(getFragmentManager());
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing this activity, so it
        // stays in place when the app returns.
        moveTaskToBack(true);
    }

    @Override
    protected BryqHud delegateBryqHudToParentForDismisal() {
        return this.loadingHud;
    }

    @Override
    public void goToNextStep(Object... dataSource) {
        Timber.d("Showing profile entry");
        // Only the first argument is used. Here it is the confirmed User from the Firebase success
        // path, which generateIntent turns into the next Intent. The leave animation plays while
        // this activity finishes.
        startActivity(this.generateIntent(this, dataSource[0]));
        finish();
        overridePendingTransition(0, R.anim.animation_leave);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Retrofit callbacks
    @Override
    public void success(UserResponse smsConfirmationResponse, Response response) {
        // A reply without a user means the code was rejected; only this case shows the
        // invalid-code message.
        User user = smsConfirmationResponse.getResponse().getData().getUser();
        if (user == null) {
            showError("That confirmation code is not valid. Please check your entry and try again.");

        } else {
            // synchronize current user and db
            user.phone = countryCode + phoneNumber;
            BryqDataSource dataSource = BryqDataSource.getInstance(getApplicationContext());

            // The phone is first built by joining country code and number (for example '1' and
            // '5551234567' give '15551234567') and then normalized. Both display strings come from
            // the normalized value.
            user.phone = PhoneUtil.normalizePhone(user.phone);
            user.isMember = true;
            user.normalDisplay = PhoneUtil.normalDisplay(user.phone);
            user.shortDisplay = PhoneUtil.shortDisplay(user.phone);
            // Looks up by the normalized form so that it matches how the phone was stored above.
            User existingUser = dataSource.findUserByPhone(PhoneUtil.normalizePhone(user.phone));
            // The row's sqlId is copied back either way; only a new row sets the current user
            // here. An existing row is left unchanged.
            if (existingUser == null) {
                Timber.d("adding current user to db");
                User newUser = dataSource.createUser(user);
                user.sqlId = newUser.sqlId;
                AccountManager.getInstance().setCurrentUser(user);
            } else {
                Timber.d("current user is in db");
                user.sqlId = existingUser.sqlId;
            }
            // Every later step waits for Firebase. The callback captures user, so it sees the
            // phone, sqlId and display values set above.
            NetworkManager.getInstance().firebaseConnect(user.firebaseToken, new NetworkManager.FirebaseCallback() {
                @Override
                public void gotSuccess() {
                    Timber.d("firebase was authorized");
                    Intent intent = new Intent(PhoneConfirmationActivity.this, BryqService.class);
                    startService(intent);
                    // A non-empty name plus an access token marks a returning user: analytics
                    // login, the API auth token and the current user are set before opening the
                    // thread list. Any other user is recorded as signed up and passed on to
                    // goToNextStep.
                    if (StringUtil.notEmpty(user.name) && user.getAccessToken() != null) {
                        AnalyticsManager.getInstance(PhoneConfirmationActivity.this).loggedIn(user);
                        AnalyticsManager.getInstance(PhoneConfirmationActivity.this).trackLogin();
                        AnalyticsManager.getInstance(PhoneConfirmationActivity.this).updateProfile(user);
                        String userToken = user.getAccessToken();
                        NetworkManager.setAuthenticationToken(userToken);
                        AccountManager.getInstance().setCurrentUser(user);
                        showThreadList();
                    } else {
                        AccountManager.getInstance().setCurrentUser(user);
                        AnalyticsManager.getInstance(PhoneConfirmationActivity.this).signedUp(user);
                        goToNextStep(user);
                    }
                }

                @Override
                public void gotError() {
                    showError("Something went wrong while processing your request. Please try again.");
                    // Both Firebase failure paths show a message and return to StartActivity.
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing StartActivity
                    // in the task.
                    Intent startActIntent = new Intent(PhoneConfirmationActivity.this, StartActivity.class);
                    startActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startActIntent);
                    finish();
                }

                @Override
                public void gotRevoked() {
                    showError("You were logged out.");
                    Intent startActIntent = new Intent(PhoneConfirmationActivity.this, StartActivity.class);
                    startActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startActIntent);
                    finish();
                }
            });
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // Network or server failures on submission only show a message; the entered code stays in
        // the field for another try.
        showError("Something went wrong while processing your request. Please try again.");
    }
}
