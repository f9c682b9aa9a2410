/*
 * Binds the confirmation screen's views to a PhoneConfirmationActivity. inject looks up each
 * required view in source by id, casts it into the matching field, and attaches click listeners
 * that forward to the activity's handlers. reset sets the view fields back to null. inject must
 * run before the activity touches these fields.
 */
package com.dornevan.app.activities.account;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.dornevan.app.R;
import com.dornevan.app.views.BryqHud;

public class PhoneConfirmationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhoneConfirmationActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.submitLink, "field 'nextButton' and method 'nextButtonClicked'");
    target.nextButton = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.nextButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.phoneInput, "field 'phoneInput'");
    target.phoneInput = (EditText) view;
    view = finder.findRequiredView(source, R.id.loadingHud, "field 'loadingHud'");
    target.loadingHud = (BryqHud) view;
    // This view only gets a click listener and is kept in no field, so reset has nothing to clear
    // for it.
    view = finder.findRequiredView(source, R.id.reconfirmPhoneNote, "method 'reconfirmPhoneNoteClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.reconfirmPhoneNoteClicked();
        }
      });
  }

  public static void reset(PhoneConfirmationActivity target) {
    target.nextButton = null;
    target.phoneInput = null;
    target.loadingHud = null;
  }
}
