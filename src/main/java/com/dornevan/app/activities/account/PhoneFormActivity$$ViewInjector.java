/*
 * Binds PhoneFormActivity's views. inject finds each required view by id in source and casts it
 * into the matching field. It also wires the submit and country buttons so their clicks forward to
 * nextButton and phoneCountryButtonClicked. reset sets all six view fields back to null. A missing
 * id or a view of the wrong type fails inside inject, before the activity uses any field.
 */
package com.dornevan.app.activities.account;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dornevan.app.R;
import com.dornevan.app.views.BryqHud;

public class PhoneFormActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhoneFormActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.termsNoticeText, "field 'termsTextView'");
    target.termsTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.countryCodeTextView, "field 'countryCodeTextView'");
    target.countryCodeTextView = (TextView) view;
    // The submit view fills the nextButton field, and its click calls the method of the same name,
    // which in turn calls nextButtonClicked.
    view = finder.findRequiredView(source, R.id.submitLink, "field 'nextButton' and method 'nextButton'");
    target.nextButton = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.nextButton();
        }
      });
    view = finder.findRequiredView(source, R.id.phoneCountry, "field 'phoneCountryButton' and method 'phoneCountryButtonClicked'");
    target.phoneCountryButton = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.phoneCountryButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.loadingHud, "field 'loadingHud'");
    target.loadingHud = (BryqHud) view;
    view = finder.findRequiredView(source, R.id.phoneInput, "field 'phoneEntry'");
    target.phoneEntry = (EditText) view;
  }

  public static void reset(PhoneFormActivity target) {
    target.termsTextView = null;
    target.countryCodeTextView = null;
    target.nextButton = null;
    target.phoneCountryButton = null;
    target.loadingHud = null;
    target.phoneEntry = null;
  }
}
