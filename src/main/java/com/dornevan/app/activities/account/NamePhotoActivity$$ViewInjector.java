/*
 * Binds the four views of NamePhotoActivity's layout into its fields and wires two click handlers,
 * and reset clears those fields again. inject looks each id up through the finder's required
 * lookup and casts the view to the field's widget type. For the avatar and submit views it also
 * installs a listener that forwards every tap to the activity's avatarClicked and
 * nextButtonClicked.
 */
package com.dornevan.app.activities.account;

import android.view.View;

import butterknife.ButterKnife;

import com.dornevan.app.R;

/**
 * {@link butterknife.ViewInjector} for com.dornevan.app.activities.account.NamePhotoActivity
 */
public class NamePhotoActivity$$ViewInjector {

    /**
     * Call this method to inject the target to the given host
     * @param finder     {@link butterknife.ButterKnife.Finder}
     * @param target the activity whose fields are injected
     * @param source the container of the views to be injected
     */
    public static void inject(final ButterKnife.Finder finder, final com.dornevan.app.activities.account.NamePhotoActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.nameInput, "field 'nameInput'");
        target.nameInput = (android.widget.EditText) view;
        // One view both fills a field and gets a listener, so the description string names the
        // field and the method for the lookup's error message.
        view = finder.findRequiredView(source, R.id.avatar, "field 'avatarSelection' and method 'avatarClicked'");
        target.avatarSelection = (android.widget.ImageView) view;
        view.setOnClickListener(
            new android.view.View.OnClickListener() {
                @Override public void onClick(
                    android.view.View view
                ) {
                    target.avatarClicked();
                }
            });
        view = finder.findRequiredView(source, R.id.submitLink, "field 'nextButton' and method 'nextButtonClicked'");
        target.nextButton = (android.widget.Button) view;
        view.setOnClickListener(
            new android.view.View.OnClickListener() {
                @Override public void onClick(
                    android.view.View view
                ) {
                    target.nextButtonClicked();
                }
            });
        // The cast must match the layout's actual view class; this one is the app's own hud view,
        // not a stock widget.
        view = finder.findRequiredView(source, R.id.loadingHud, "field 'loadingHud'");
        target.loadingHud = (com.dornevan.app.views.BryqHud) view;
    }

    /**
     * Nulls only the four view fields; the click listeners that inject installed stay on the views
     * themselves.
     */
    public static void reset(com.dornevan.app.activities.account.NamePhotoActivity target) {
      target.nameInput = null;
      target.avatarSelection = null;
      target.nextButton = null;
      target.loadingHud = null;
    }
}
