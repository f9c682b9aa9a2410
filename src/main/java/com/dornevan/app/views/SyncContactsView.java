/*
 * Prompts the user to sync address book contacts and switches between an intro panel, a loading
 * panel and hiding itself, following UserManager's contact list state. It registers with
 * UserManager at construction so evalUI runs again when a contact load starts or completes.
 * Tapping the add-friends button or the promo image opens a confirm dialog whose OK button starts
 * the sync. A SyncContactViewListener is told to hide the host's content while contacts are
 * missing or loading, and to show it once they are loaded.
 */
package com.dornevan.app.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.dornevan.app.R;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.util.UI;

import timber.log.Timber;

public class SyncContactsView extends LinearLayout implements UserManager.OnLoadContactsListener {

    SyncContactViewListener listener = null;

    private ViewGroup introContainer;
    private ViewGroup loadingContainer;

    private Dialog dialog;
    private Context context;

    public SyncContactsView(Context context) {
        super(context);
        this.context = context;
        layoutInit();
    }

    public SyncContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        layoutInit();
    }

    private void layoutInit() {
        inflate(getContext(), R.layout.sync_contacts_view, this);

        introContainer = ((ViewGroup)findViewById(R.id.introContainer));
        loadingContainer = ((ViewGroup)findViewById(R.id.loadingContainer));

        // Registration and the dialog are set up only outside the layout editor's preview; the
        // dialog is built once here and reused by every show.
        if ( ! isInEditMode() ) {
            final UserManager uman = UserManager.getInstance();
            uman.addLoadContactsListener(this);

            // build dialog
            dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sync_contacts);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            View okButton = dialog.findViewById(R.id.okButton);
            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves the current user, then starts a sync only when the list is neither
                    // loaded nor loading, so repeated taps do not start a second load; evalUI runs
                    // at once so the loading panel appears as the dialog closes.
                    AccountManager.getInstance().saveCurrentUser();

                    if ( ! uman.isLoadedContactList() && ! uman.isLoadingContactList() ) {
                        uman.syncContacts(context);
                    }
                    // now hide to load screens show sync contacts ui
                    evalUI();

                    dialog.dismiss();
                }
            });

            View cancelButton = dialog.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        // attach the dialog
        View addFriendsButton = findViewById(R.id.addFriendsButton);
        addFriendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });

        View promoImage = findViewById(R.id.promoImage);
        promoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });
    }

    public void hideFooterCopy() {
        View v = findViewById(R.id.footerCopy);
        UI.gone(v);
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Maps three states to views: once loaded, this view and both panels are hidden and the host
     * content is shown; while loading, the loading panel shows; otherwise the intro panel shows.
     * The host content is hidden in both of the last two.
     */
    public void evalUI() {
        UserManager uman = UserManager.getInstance();
        if ( uman.isLoadedContactList() ) {
            Timber.d("has loaded the contact list");
            UI.gone(this);
            UI.gone(introContainer);
            UI.gone(loadingContainer);

            if ( listener != null ) {
                listener.showContent();
            }
        } else if ( uman.isLoadingContactList() ) {
            Timber.d("is in loading state");
            UI.visible(this);
            UI.visible(loadingContainer);
            UI.gone(introContainer);

            if ( listener != null ) {
                listener.hideContent();
            }
        } else {
            Timber.d("contact list not loaded");
            UI.visible(this);
            UI.gone(loadingContainer);
            UI.visible(introContainer);

            if ( listener != null ) {
                listener.hideContent();
            }
        }
    }

    /**
     * Both load events just re-run evalUI, which reads the current state from UserManager rather
     * than from the event.
     */
    public void onTaskCompleted() {
        Timber.d("got completd event $$$$$$");
        evalUI();
    }

    @Override
    public void onTaskStarted() {
        evalUI();
    }

    public void setSyncContactViewListener(SyncContactViewListener listener) {
        this.listener = listener;
    }

    public interface SyncContactViewListener {
        public void showContent();
        public void hideContent();
    }
}
