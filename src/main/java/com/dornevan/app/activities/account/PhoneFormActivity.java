/*
 * First step of phone sign-in: takes a default country from the device locale, checks the typed
 * number against the selected region on each edit, and requests a registration code for it. The
 * country code, region and name are kept in fields and change together when a country is chosen in
 * the picker dialog. That choice arrives as an UpdateSelectedCountryEvent on the bus while the
 * activity is resumed. On success, the reply's data becomes the Intent for the next activity, and
 * the sign-in activities in the task are finished.
 */
package com.dornevan.app.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.dornevan.app.R;
import com.dornevan.app.modules.PhoneFormActivityModule;
import com.dornevan.app.network.Data;
import com.dornevan.app.network.PhoneConfirmationResponse;
import com.dornevan.app.views.BryqHud;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class PhoneFormActivity extends BaseActivity implements Callback<PhoneConfirmationResponse>,
        BaseActivity.GoToNextStep {

    @InjectView(R.id.termsNoticeText) TextView termsTextView;
    @InjectView(R.id.countryCodeTextView) TextView countryCodeTextView;
    @InjectView(R.id.submitLink) Button nextButton;
    @InjectView(R.id.phoneCountry) Button phoneCountryButton;
    @InjectView(R.id.loadingHud) BryqHud loadingHud;
    @InjectView(R.id.phoneInput) EditText phoneEntry;

    @Inject CountryPickerDialogFragment dialogFragment;

    /**
     * Calling code such as 1 or 44. phoneRegion is derived from it, so the two must change
     * together.
     */
    private Integer countryCode;
    private String countryName;
    private String phoneRegion;
    private Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analyticsManager.trackPhoneEntry();

        locale = getResources().getConfiguration().locale;
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        // For example, a locale country of 'GB' gives 44, and 44 maps back to region 'GB'. The
        // region comes from the code rather than from the locale directly.
        countryCode = getCountryCodeFromLocale();
        phoneRegion = phoneNumberUtil.getRegionCodeForCountryCode(countryCode);
        // The country name is shown in the locale's own language.
        countryName = locale.getDisplayCountry(locale);

        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setLinkTextColor(Color.DKGRAY);
        phoneCountryButton.setText(countryName);

        Timber.d("countryName=" + countryName);
        countryCodeTextView.setText("+" + countryCode);
        phoneEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isNumberValid(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Returns nothing; the result only sets whether submit is enabled. Parse exceptions from a
     * malformed entry count as invalid, and so does an empty field.
     */
    private void isNumberValid(String s) {
        Boolean isValidEntry;
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(s, phoneRegion);
            isValidEntry = phoneEntry.getText().length() > 0 &&
                    phoneNumberUtil.isValidNumberForRegion(phoneNumber, phoneRegion);
        } catch (Exception e) {
            isValidEntry = false;
        }

        nextButton.setEnabled(isValidEntry);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_phone_form;
    }

    private int getCountryCodeFromLocale() {
        String country = locale.getCountry();
        return phoneNumberUtil.getCountryCodeForRegion(country);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected Object[] getModules() {
        return new Object[] { new PhoneFormActivityModule() };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so country events posted while paused are
        // not received here.
        bus.register(this);
    }

    @Override
    protected void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @OnClick(R.id.submitLink)
    public void nextButton() {
        nextButtonClicked();
    }

    public void nextButtonClicked() {
        String phone = phoneEntry.getText().toString();
        loadingHud.setVisibility(View.VISIBLE);
        // Sends the raw typed text and the calling code as a string, e.g. '44'. The reply arrives
        // in success or failure below.
        accountService.requestPhoneNumberRegistrationCode(phone, String.valueOf(countryCode), this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Retrofit callbacks
    @Override
    public void success(PhoneConfirmationResponse phoneConfirmationResponse, Response response) {
        Data data = phoneConfirmationResponse.getResponse().getData();
        goToNextStep(data);
    }

    @Override
    public void failure(RetrofitError error) {
        showError("There was an error sending your confirmation code. Please check your connection and try again.");
    }

    @OnClick(R.id.phoneCountry)
    public void phoneCountryButtonClicked() {
        showCountryPicker();
    }

    @Subscribe
    public void updateSelectedCountry(UpdateSelectedCountryEvent event) {
        // set global values for country code / phone region / country name
        countryCode = event.getCountryCode();
        countryName = event.getCountryName();

        countryCodeTextView.setText("+" + event.getCountryCode());
        phoneCountryButton.setText(event.getCountryName());
        // The region is recomputed from the new code, and the entry is checked again, because a
        // number valid for one region may be invalid for another.
        phoneRegion = phoneNumberUtil.getRegionCodeForCountryCode(countryCode);

        // update the number validity
        isNumberValid(phoneEntry.getText().toString());
    }

    private void showCountryPicker() {
        dialogFragment.show(getFragmentManager());
    }

    @Override
    protected BryqHud delegateBryqHudToParentForDismisal() {
        return loadingHud;
    }

    // Called back after retrofit success
    @Override
    public void goToNextStep(Object... dataSource) {
        Intent phoneConfirmIntent = generateIntent(PhoneFormActivity.this, dataSource[0]);
        startActivity(phoneConfirmIntent);
        // finishAffinity ends this activity along with the others below it in the task, so the
        // form is gone from the back stack once confirmation starts.
        finishAffinity();
    }
}
