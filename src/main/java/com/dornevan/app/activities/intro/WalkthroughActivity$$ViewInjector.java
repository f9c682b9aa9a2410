/*
 * Binds the start button of WalkthroughActivity: inject finds R.id.startButton in the source and
 * forwards its clicks to startButtonClicked on the target. reset has nothing to undo because no
 * view is kept in a field.
 */
package com.dornevan.app.activities.intro;

import android.view.View;

import butterknife.ButterKnife;

import com.dornevan.app.R;

public class WalkthroughActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final WalkthroughActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.startButton, "method 'startButtonClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0) {
          target.startButtonClicked();
        }
      });
  }

  public static void reset(WalkthroughActivity target) {
  }
}
