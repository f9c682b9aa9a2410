/*
 * Runs the compose screen, where a message is typed, previewed, optionally given a photo, and
 * passed to SelectRecipientsActivity. onCreate wires every listener. Buttons insert "{...}" brace
 * pairs and "[1]" markers. A TextWatcher keeps the AnimatedTextView preview in step with the text
 * and removes the partner of a deleted brace or bracket. A long press plays the text full screen
 * in the PlayerView until the touch-up callback closes it. Photo selection chains
 * startActivityForResult calls (gallery or camera, then the editor), and the editor's URI feeds
 * both the preview and the continue intent.
 */
package com.dornevan.app.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.dornevan.app.R;
import com.dornevan.app.activities.util.StartActivity;
import com.dornevan.app.layouts.TouchToViewLayout;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.util.PlaybackUtil;
import com.dornevan.app.util.ToastUtil;
import com.dornevan.app.util.UI;
import com.dornevan.app.views.AnimatedTextView;
import com.dornevan.app.views.PlayerView;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import timber.log.Timber;

/**
 * Holds the views and flags shared by the anonymous listeners created in onCreate; those listeners
 * talk to each other only through these fields, so a field changed in one listener is seen by all
 * the others.
 */
public class CreateActivity extends Activity {

    /**
     * Source for every insertion, length check, preview update and the text extra sent on
     * continue.
     */
    private EditText et;
    /**
     * Root layout: its viewer-showing flag is set on long press and cleared on touch-up and in
     * onResume, and its height compared with the root view's height drives the keyboard check.
     */
    private TouchToViewLayout ttvLayout;
    /**
     * Full-screen player shown only between a long press on the preview area and the following
     * touch-up.
     */
    private PlayerView viewer;
    /**
     * Inline preview that is kept updated with the final message on every text change and animated
     * when the preview area is tapped.
     */
    private AnimatedTextView tv;

    private ViewGroup previewAreaContainer;
    private ImageView photoPreview;
    private ImageButton removePhotoButton;
    private ImageButton addPhotoButton;


    private ImageButton addTimeButton;
    private ImageButton continueButton;
    /**
     * Kept in a field so that onTextChanged can detach and reattach this same watcher around its
     * own edits.
     */
    private TextWatcher tw;

    /**
     * Inserts braces; while the substitution tooltip is showing it carries the tooltip icon, and
     * every path that hides that tooltip sets the normal icon back.
     */
    private ImageButton deleteButtonOn;

    private Context context;

    private LinearLayout subTooltip;
    private LinearLayout pauseTooltip;

    /**
     * Loaded from preferences in onCreate and set true the first time the matching tooltip
     * appears, so each tooltip shows once for as long as the stored flag survives.
     */
    private Boolean seenSubTooltip = false;
    private Boolean seenPauseTooltip = false;
    /**
     * When true, the default message plays once in onCreate and false is stored at once, so later
     * launches skip it.
     */
    private Boolean showFirstTimeAnimate = true;
    private ToastUtil toastUtil = null;

    /**
     * Rewritten on every global layout pass by the listener registered in checkSoftKeyboard.
     */
    private boolean keyboardIsOpen = false;
    /**
     * Snapshot taken on long press so the touch-up callback knows whether to reopen the keyboard.
     */
    private boolean keyboardIsOpenWhenViewerOpened = false;

    /**
     * Taken from the launching intent's extras; each stays null when absent and is forwarded on
     * continue only when non-null.
     */
    private String groupId = null;
    private String groupUID = null;
    private String phoneNum = null;

    /**
     * Distinct request codes let onActivityResult tell gallery, camera and editor results apart.
     */
    private static int RESULT_CAPTURE_CAMERA = 1001;
    private static int RESULT_CAPTURE_GALLERY = 1002;
    private static int RESULT_CAPTURE_CROP = 1003;

    /**
     * MediaStore row created before the camera starts; the camera writes into it, and it is read
     * on success or deleted on a cancelled capture.
     */
    private Uri cameraImageUri;
    /**
     * Set from the editor result and cleared by hidePreview; non-null means a photo is attached,
     * which decides the viewer image and the imageUploadPath extra.
     */
    private Uri previewImageUri;

    private static final String SEEN_SUBST_TOOLTIP = "seen_subst_tooltip";
    private static final String SEEN_PAUSE_TOOLTIP = "seen_pause_tooltip";
    private static final String SHOW_FIRST_TIME_ANIMATE = "show_first_time_animate";

    /**
     * Capacity one: it holds "{" while a brace opened by the button is still unclosed, and because
     * "{" is added only when absent, add never exceeds that capacity.
     */
    private Queue<String> bracketQueue; //for auto-inserting curly braces

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toastUtil = new ToastUtil(this,getLayoutInflater());


        context = this;
        setContentView(R.layout.activity_create);
        // The action bar is hidden from the start; makeFullscreen hides it again, and
        // makeNormalScreen leaves it hidden.
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getActionBar().hide();

        bracketQueue = new ArrayBlockingQueue<String>(1);

        // The same file name is reused by the listeners that persist the tooltip flags.
        SharedPreferences prefs =
                context.getSharedPreferences("bryq_data", Context.MODE_PRIVATE);

        // Missing keys fall back to false, false and true, so a first run shows both tooltips and
        // the default animation.
        seenSubTooltip = prefs.getBoolean(SEEN_SUBST_TOOLTIP, false);
        seenPauseTooltip = prefs.getBoolean(SEEN_PAUSE_TOOLTIP, false);
        showFirstTimeAnimate = prefs.getBoolean(SHOW_FIRST_TIME_ANIMATE, true);

        boolean seenTapToStartTooltip = AccountManager.getInstance().getCurrentUser().seenStartTooltip;
        if (!seenTapToStartTooltip) {
            // save it so start tooltip shows only once.
            AccountManager.getInstance().setSeenTapToStartTooltip();
        }

        subTooltip = (LinearLayout) findViewById(R.id.tooltipSubstitute);
        subTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the normal icon, which the substitution tooltip swapped for the tooltip
                // variant when it was shown.
                deleteButtonOn.setImageResource(R.drawable.icon_delete_on);
                subTooltip.setVisibility(View.GONE);
            }
        });

        pauseTooltip = (LinearLayout) findViewById(R.id.tooltipPause);
        pauseTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseTooltip.setVisibility(View.GONE);
            }
        });

        et = (EditText) findViewById(R.id.createEntry);
        // Focus comes first so the keyboard opened next is attached to this EditText.
        et.requestFocus();
        openSoftKeyboard();

        // Without extras all three fields stay null and continue adds none of them.
        if ((getIntent().getExtras() != null)) {
            groupId = getIntent().getExtras().getString("groupId");
            groupUID = getIntent().getExtras().getString("groupUID");
            phoneNum = getIntent().getExtras().getString("phoneNum");
            Timber.d("group id: " + groupId);
            Timber.d("group uid: " + groupUID);
            Timber.d("phoneNum: " + phoneNum);
        }



        ttvLayout = (TouchToViewLayout) findViewById(R.id.createRootLayout);
        viewer = (PlayerView) findViewById(R.id.viewer);
        deleteButtonOn = (ImageButton) findViewById(R.id.deleteButtonOn);
        deleteButtonOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subTooltip.setVisibility(View.GONE);
                deleteButtonOn.setImageResource(R.drawable.icon_delete_on);

                //Insert curly braces: {}
                final int CURLY_BRACES_SIZE = 2;
                // Each tap is checked as if it adds two characters: if the current length plus two
                // exceeds the limit resource, a toast is shown and nothing is inserted.
                int num_chars_to_insert = CURLY_BRACES_SIZE;
                int maxChars = getResources().getInteger(R.integer.msg_character_limit);
                int totalCharsAfterInsert = et.getText().length() + num_chars_to_insert;
                Boolean reachedCharMax = false;
                if (totalCharsAfterInsert > maxChars) {
                    reachedCharMax = true;
                }

                if (reachedCharMax) {
                    toastUtil.showToast(getString(R.string.max_character_alert_text));
                } else {
                    int selectionStart = et.getSelectionStart();
                    int selectionEnd = et.getSelectionEnd();
                    StringBuilder ms = new StringBuilder(et.getText());
                    // A selection is wrapped: for "hello world" with 6..11 selected, "{" goes in
                    // at 6, shifting the end to 12, so "}" goes in at 12, giving "hello {world}"
                    // with the cursor at 13.
                    if (selectionStart != selectionEnd) {
                         //Multicharacter insertion
                        ms = ms.insert(selectionStart, "{")
                                .insert(selectionEnd + 1, "}");
                        et.setText(ms.toString());
                        et.setSelection(selectionEnd + 2);
                    } else {
                         //Single character insertion
                        if (bracketQueue.contains("{")) {
                            //If there is an open curly brace, close it at the cursor
                            bracketQueue.remove();
                            // Closes the pending brace and empties the queue. The cursor then
                            // lands just after the inserted "} ".
                            ms.insert(et.getSelectionEnd(), "} ");
                            et.setText(ms.toString());
                            et.setSelection(selectionEnd + 2, selectionEnd + 2);
                        } else {
                            //If there is no open curly brace, open one at the cursor
                            bracketQueue.add("{");
                            ms.insert(et.getSelectionStart(),"{");
                            et.setText(ms.toString());
                            et.setSelection(selectionStart + 1, selectionStart + 1);
                        }
                    }
                    String selectedText = et.getText().toString().substring(selectionStart, selectionEnd);
                    Timber.d("selected: " + selectedText + " start:" + selectionStart + " end: " + selectionEnd);
                }
            }
        });

        previewAreaContainer = (ViewGroup) findViewById(R.id.previewAreaContainer);
        photoPreview = (ImageView) findViewById(R.id.photoPreview);

        addPhotoButton = (ImageButton) findViewById(R.id.addPhotoButton);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("Clicked");
                AlertDialog.Builder photoPickerBuilder = new AlertDialog.Builder(context);
                photoPickerBuilder.setItems(R.array.photo_picker_options,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 of the options array opens the gallery; any other choice opens
                        // the camera.
                        if (which == 0 ) {
                            showGalleryPicker("image/*");
                        } else {
                            showCameraPicker();
                        }

                    }
                });
                photoPickerBuilder.create().show();
            }
        });

        removePhotoButton = (ImageButton) findViewById(R.id.removePhotoButton);
        removePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // hidePreview resets the layout and clears the photo URI but
                                // leaves the buttons alone, so they are swapped back here.
                                hidePreview();
                                removePhotoButton.setVisibility(View.GONE);
                                addPhotoButton.setVisibility(View.VISIBLE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Timber.d("not removing photo");
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.confirm_remove_photo).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });


        tv = (AnimatedTextView) findViewById(R.id.previewView);
        previewAreaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                Animate for preview.
                If text is entered, use the text entered. Otherwise, use the default text
                 */
                if (et.getText().length() > 0) {
                    tv.animateText(et.getText());
                } else {
                    String defaultBryq = getResources().getString(R.string.default_bryq);
                    tv.updateText(PlaybackUtil.getInstance(context).getFinalMessage(defaultBryq));
                    tv.animateText(defaultBryq);
                }
            }
        });

        // false is written before animating, so even if this screen is closed mid-animation the
        // default plays only on this first run.
        if (showFirstTimeAnimate) {

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(SHOW_FIRST_TIME_ANIMATE, false);
            prefsEditor.apply();

            String defaultBryq = getResources().getString(R.string.default_bryq);
            tv.updateText(PlaybackUtil.getInstance(context).getFinalMessage(defaultBryq));
            tv.animateText(defaultBryq);
        }

        previewAreaContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Order matters: the keyboard state is saved before closing the keyboard, because
                // closing it relayouts the screen and the global layout listener then sets
                // keyboardIsOpen to false.
                makeFullscreen();

                //remember if keyboard was open when viewer was opened. we must hide keyboard to show viewer,
                //but want to reopen keyboard when viewer is closed so user can continue typing
                keyboardIsOpenWhenViewerOpened = keyboardIsOpen;

                // hide softkeyboard
                closeSoftKeyboard();
                //remove focus from the edittext
                et.clearFocus();
                // The attached photo, if any, is shown behind the text; otherwise a previous image
                // is hidden.
                if (previewImageUri != null) {
                    viewer.showImage(previewImageUri, true);
                } else {
                    viewer.hideImage();
                }
                // The viewer gets both the raw text and the final message that PlaybackUtil
                // derives from it, using the default message when nothing is typed.
                if (et.getText().length() > 0) {
                    viewer.startAnimation(et.getText(), PlaybackUtil.getInstance(context.getApplicationContext()).getFinalMessage(et.getText().toString()), null, false);
                } else {
                    String defaultBryq = getResources().getString(R.string.default_bryq);
                    viewer.startAnimation(defaultBryq, PlaybackUtil.getInstance(context).getFinalMessage(defaultBryq), null, false);
                }

                hideOpenToolTips();
                UI.visible(viewer);
                ttvLayout.setViewerShowing(true);
                return false;
            }
        });

        ttvLayout.setListener(new TouchToViewLayout.TouchListenerCallback() {
           @Override
            public void gotTouchUp(MotionEvent e) {
               // Undoes the long press: the viewer is reset, the system bars come back, the
               // keyboard reopens only if it was open before, and the viewer and layout flag are
               // cleared.
               super.gotTouchUp(e);
               viewer.resetUI();
               makeNormalScreen();
               if (keyboardIsOpenWhenViewerOpened) {
                   //ensure the edittext has focus so keyboard will open
                   et.requestFocus();
                   openSoftKeyboard();
               }
               viewer.setVisibility(View.GONE);
               ttvLayout.setViewerShowing(false);
            }
        });

        addTimeButton = (ImageButton) findViewById(R.id.addTimeButton);
        addTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap shows the pause tooltip and hides the substitution one; this runs
                // before the length check, so the tooltip appears even when the insertion is
                // refused.
                if (!seenPauseTooltip) {
                    seenPauseTooltip = true;
                    SharedPreferences prefs =
                            context.getSharedPreferences("bryq_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor=prefs.edit();
                    prefsEditor.putBoolean(SEEN_PAUSE_TOOLTIP, true);
                    prefsEditor.apply();

                    subTooltip.setVisibility(View.GONE);
                    deleteButtonOn.setImageResource(R.drawable.icon_delete_on);
                    //show first time pause message tooltip
                    pauseTooltip.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.walkthrough_bounce);
                    anim.setDuration(450L);
                    pauseTooltip.setAnimation(anim);
                    anim.start();
                }
                //insert a [1]
                int num_chars_to_insert = 3;
                int maxChars = getResources().getInteger(R.integer.msg_character_limit);
                int totalCharsAfterInsert = et.getText().length() + num_chars_to_insert;
                Boolean reachedCharMax = false;
                if (totalCharsAfterInsert > maxChars) {
                    reachedCharMax = true;
                }

                if (reachedCharMax) {
                    toastUtil.showToast(getString(R.string.max_character_alert_text));
                } else {
                    int selectionStart = et.getSelectionStart();
                    StringBuilder mv = new StringBuilder(et.getText());
                    // Only the selection start is used, so a selected range is not replaced: "hi"
                    // with the cursor at 2 becomes "hi[1]" with the cursor at 5.
                    mv.insert(selectionStart, "[1]");
                    et.setText(mv.toString());
                    et.setSelection(selectionStart + 3);
                }
            }
        });

        continueButton = (ImageButton) findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              //go to the select recipients screen
              Intent selectRecipientIntent = new Intent(context,SelectRecipientsActivity.class);
              // Each identifier received at launch is forwarded unchanged so the recipients screen
              // sees the same target.
              if (groupId != null) {
                selectRecipientIntent.putExtra("groupId",groupId);
                Timber.d("sending group id: " + groupId);
              }
              if (groupUID != null) {
                  selectRecipientIntent.putExtra("groupUID",groupUID);
                  Timber.d("Sending groupUID" + groupUID);
              }
              if (phoneNum != null) {
                  selectRecipientIntent.putExtra("phoneNum", phoneNum);
                  Timber.d("Sending phoneNum" + phoneNum);
              }
              //pass the entered text to SelectRecipientsActivity
              selectRecipientIntent.putExtra("text", et.getText().toString());

              if (previewImageUri != null) {
                  Timber.d("setting image upload path");
                  // The URI's path string is sent, not the URI itself.
                  selectRecipientIntent.putExtra("imageUploadPath", previewImageUri.getPath());
              }
              closeSoftKeyboard();
              startActivity(selectRecipientIntent);
            }
        });

        tw = new TextWatcher() {
            // Set by beforeTextChanged and consumed by onTextChanged of the same edit, which is
            // how the partner deletion crosses the two callbacks.
            private boolean deleteChar = false;
            private boolean deleteContents = false;
            private int deleteCharPos;

            @Override
            public void afterTextChanged(Editable s) {
                // Continue shows only for real content: "hi" shows it, while "", "   " and
                // "[1][2]" hide it; "[12]" shows it, since the pattern matches single-digit
                // markers only.
                continueButton.setVisibility(
                        (et.getText().toString().length() > 0 &&
                                !et.getText().toString().matches("^(\\[\\d\\])+$") &&
                                !et.getText().toString().matches("^[ ]*$")) ? View.VISIBLE : View.GONE);

                // Emptying the text puts the default final message back into tv, so a tap on the
                // preview then plays the default.
                if (et.getText().toString().length() == 0) {
                    String defaultBryq = getResources().getString(R.string.default_bryq);
                    tv.updateText(PlaybackUtil.getInstance(context).getFinalMessage(defaultBryq));
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                                          /*
                                    Position in string where the change begins.
                                     */
                                          final int start,
                                          /*
                                    Number of characters about to be replaced.
                                     */
                                          final int count,
                                           /*
                                   Number of characters replacing them
                                    */
                                          final int after) {
                // Animation is stopped before the text changes underneath it.
                if (tv.isAnimating()) {
                    //stop animation in preparation for changing the underlying editval
                    tv.stopAnimating();
                }
                // When the edit would reach the limit, a toast warns; the edit itself is not
                // blocked or trimmed here.
                int maxChars = getResources().getInteger(R.integer.msg_character_limit);
                if ((start + after) >= maxChars) {
                    toastUtil.showToast(getString(R.string.max_character_alert_text));
                }
                // A deletion is an edit where fewer characters come in than go out; only
                // single-character deletions look for a partner, so deleting a wider range removes
                // no extra characters.
                if (after < count) {
                    //this is a deletion
                    int deleteCharCount = count - after;
                    if (deleteCharCount == 1) {
                        //delete just one char at a time
                        char delChar = s.charAt(start + after);
                        int pos;
                        if (delChar == '}') {
                            //find the matching opening bracket and delete it too
                            pos = findComplementaryCharInv(s.toString(), start, '{', '}');
                            if (pos >= 0) {
                                deleteContents = false;
                                deleteChar = true;
                                deleteCharPos = pos;
                            }

                        } else if (delChar == '{') {
                            //find the matching closing bracket and delete it too
                            pos = findComplementaryChar(s.toString(), start, '{', '}');
                            // The queue is emptied whenever any "{" is deleted, whichever brace it
                            // was.
                            bracketQueue.poll(); //keep the queue in sync when user deletes an opening curly bracket
                            if (pos >= 0) {
                                deleteContents = false;
                                deleteChar = true;
                                deleteCharPos = pos;
                            }
                        } else if (delChar == ']') {
                            // Brackets take their contents along: "ab[1]c" deleting ']' at 4 gives
                            // partner 2, and onTextChanged removes 2..4 of "ab[1c", leaving "abc".
                            pos = findComplementaryCharInv(s.toString(), start, '[', ']');
                            if (pos >= 0) {
                                deleteContents = true;
                                deleteChar = true;
                                deleteCharPos = pos;
                            }
                        }
                        else if (delChar == '[') {
                            pos = findComplementaryChar(s.toString(), start, '[', ']');
                            if (pos >= 0) {
                                deleteContents = true;
                                deleteChar = true;
                                // One is added so the exclusive end of the later replace covers
                                // the ']': "ab[1]c" deleting '[' gives 4, and removing 2..4 of
                                // "ab1]c" leaves "abc".
                                deleteCharPos = pos + 1;

                            }
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int slength=s.length();
               /*
               Show the substitution tooltip once, when the user ends the first word with a space.
                */
                if (!seenSubTooltip) {
                    // split drops trailing empty strings, so "hello " yields one token ending in a
                    // space and shows the tooltip, while "hello world" yields two and does not.
                    String testSpaceText = et.getText().toString();
                    String[] inputToks = testSpaceText.split(" ");
                    if (inputToks.length == 1 && (et.getText().length() > 0)) {
                        //this is the first word, checking to see if user entered a space char to signal the
                        //end of the first word
                        int charPos = et.getText().length() - 1;
                        char testch = et.getText().charAt(charPos);
                        if (testch == ' ') {
                            if (!seenSubTooltip) {
                                seenSubTooltip = true;
                                SharedPreferences prefs =
                                        context.getSharedPreferences("bryq_data", Context.MODE_PRIVATE);
                                SharedPreferences.Editor prefsEditor=prefs.edit();
                                prefsEditor.putBoolean(SEEN_SUBST_TOOLTIP, true);
                                prefsEditor.apply();
                                //hide the pause message tooltip
                                pauseTooltip.setVisibility(View.GONE);
                                //show first time substitution tooltip
                                subTooltip.setVisibility(View.VISIBLE);
                                Animation anim = AnimationUtils.loadAnimation(context, R.anim.walkthrough_bounce);
                                anim.setDuration(450L);
                                deleteButtonOn.setImageResource(R.drawable.icon_delete_tooltip);
                                subTooltip.setAnimation(anim);
                                anim.start();
                            }
                        }
                    }
                }
                if (slength > 0) {
                    tv.updateText(PlaybackUtil.getInstance(context).getFinalMessage(et.getText().toString()));
                } else {
                    // An empty text sets tv's placeholder flag and clears its text instead of
                    // computing a final message.
                    tv.setPlaceholderFlag(true);
                    tv.updateText("");
                }
                if (deleteChar) {
                    Timber.d("auto deleting characters");
                    //remove the text change listener so our own edit
                    //doesn't cause a recursive call
                    et.removeTextChangedListener(tw);
                    // s is the text after the user's deletion, and deleteCharPos was computed for
                    // that text.
                    StringBuilder sb = new StringBuilder(s);

                    // Brackets remove the whole span between the partner position and the deletion
                    // point, in whichever order the two lie.
                    if( deleteContents ) {
                        if( deleteCharPos < start ) {
                            sb.replace( deleteCharPos, start, "" );
                        }
                        else {
                            sb.replace( start, deleteCharPos, "" );
                        }
                    }
                    else {
                        sb.deleteCharAt(deleteCharPos);
                    }
                    et.setText(sb.toString());
                    // The cursor ends where the removed span or character was: for "a{bc" with
                    // start 3 and partner 1 it goes to 2 in "abc", the spot the '}' held.
                    if( !deleteContents && deleteCharPos < start ) {
                        et.setSelection(start - 1);
                    }
                    else if( !deleteContents ) {
                        et.setSelection(deleteCharPos);
                    }
                    else if( deleteCharPos < start ) {
                        et.setSelection(deleteCharPos);
                    }
                    else
                        et.setSelection(start);

                    // Cleared so the next edit does not repeat the deletion.
                    deleteChar = false;
                    deleteCharPos = -1;
                    tv.updateText(PlaybackUtil.getInstance(context).getFinalMessage(et.getText().toString()));
                    // Reattaching is required; without it no later edit would be watched.
                    et.addTextChangedListener(tw);
                }
            }
        };

        et.addTextChangedListener(tw);

        // Registers the listener that keeps keyboardIsOpen current for the long-press logic.
        checkSoftKeyboard();
    }

    /**
     * Calls Activity's own back handling, bypassing this class's override, so confirming the
     * dialog leaves instead of showing the dialog again.
     */
    public void leaveActivity(){
        super.onBackPressed();
    }

    /**
     * Hides whichever tooltips are visible before the viewer opens, restoring the normal brace
     * icon along with the substitution tooltip.
     */
    public void hideOpenToolTips(){
        if (UI.isVisible(pauseTooltip)) {
            UI.gone(pauseTooltip);
        }
        if (UI.isVisible(subTooltip)) {
            deleteButtonOn.setImageResource(R.drawable.icon_delete_on);
            UI.gone(subTooltip);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //make sure the crew list is updated
        UserManager.getInstance().loadAllCrewAndRecents(null);

        // Returning to the screen, for example from a picker or the recipients screen, clears
        // viewer state that the touch-up callback would otherwise have cleared.
        if (ttvLayout.isViewerShowing()) {
            ttvLayout.setViewerShowing(false);
        }

        if (viewer.getVisibility() == View.VISIBLE) {
            if (viewer.isAnimating()) {
                //kill any animation still running in the viewer
                viewer.exitAnimation();
            }
            UI.gone(viewer);
        }
    }

    @Override
    public void onBackPressed() {
        // Captured so the dialog listener can reach leaveActivity on this instance.
        final CreateActivity activity = this;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //allow the user to leave
                        activity.leaveActivity();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Timber.d("do nothing don't want to leave.");
                        break;
                }
            }
        };

        // trim means whitespace-only text leaves without the confirmation dialog.
        if (et.getText().toString().trim().length() > 0) {
            //content has been entered, ask user to confirm exit
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_leave_create_screen).setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Computes the complementary position in an inverted string
     * i.e. if the user deletes a curly brace then the search for a matching open brace (our opening delimiter),
     * requires that we inverse the direction of the string (the StringBuffer.reverse will do this).
     */
    private int findComplementaryCharInv(String s, int start, char leftDelim, char rightDelim) {
        //"inverse the string"
        String reversed = new StringBuffer(s).reverse().toString();
        //start position in the reversed string
        int oppPos = s.length() - 1 - start;
        //call forward search for complementary char pos in the reversed string.
        //Note rightDelim is now on the left and leftDelim is on the right
        int pos = findComplementaryChar(reversed, oppPos, rightDelim, leftDelim);
        // Example: for "a{b}c" with '}' deleted at 3, the reversed "c}b{a" is searched from 1 and
        // gives 2, which maps to 5 - 2 - 2 = 1, the '{' index, still valid once the '}' after it
        // is gone.
        if (pos >= 0) {
            //adjust pos to the position in the source string (i.e. pos was placed in the context of the reversed string)
            pos = s.length() - 2 - pos;
        }
        return(pos);
    }

    /**
     * Searches past start for the next left and right delimiters and returns the right one's index
     * minus one, its position once the character at start is removed: "a{b}c" from 1 gives 2. It
     * returns -1 if no right delimiter follows or another left delimiter comes first, as in
     * "{a{b}}" from 0.
     */
    private int findComplementaryChar(String s, int start, char leftDelim, char rightDelim) {
        int pos = -1;
        int startPos = s.indexOf(leftDelim, start+1);
        int endPos = s.indexOf(rightDelim, start+1);
        if ((startPos < 0) || (startPos >= endPos)) {
            //no left delimiter comes before the next right delimiter
            if (endPos >= 0) {
                //position once the deleted char has been removed
                pos = endPos - 1;
            }
        }
        return(pos);
    }


    /**
     * The argument is a MIME type pattern for ACTION_PICK; the chosen item's URI returns under
     * RESULT_CAPTURE_GALLERY.
     */
    private void showGalleryPicker(String extension) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType(extension);
        startActivityForResult(intent, RESULT_CAPTURE_GALLERY);
    }

    private void showCameraPicker() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no camera app nothing happens and no MediaStore row is created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            //insert a new record in MediaStore and get the Uri back to store in an instance variable
            cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(takePictureIntent, RESULT_CAPTURE_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker result leaves any current preview as it was.
        if ((requestCode == RESULT_CAPTURE_GALLERY ||
                requestCode == RESULT_CAPTURE_CAMERA) && resultCode == RESULT_OK) {
            /**
             * Launch the photo editor
             */

            Uri fileUri;

            // Camera output is located through the URI stored before launch.
            if (requestCode == RESULT_CAPTURE_CAMERA) {
                fileUri = cameraImageUri;
            } else {
                //intent data will have the URI to the image selected in the gallery
                fileUri = data.getData();
            }

            if (fileUri != null) {
                ContentResolver cR = context.getContentResolver();
                String type = cR.getType(fileUri);
                // Anything whose resolved type is missing or not an image is ignored and no editor
                // opens.
                if (type != null && type.startsWith("image")) {
                    Timber.d("chose an image");
                    /*
                    launch the photo editor, its result comes back with RESULT_CAPTURE_CROP.
                     */
                    String[] effects = {"CROP", "EFFECTS", "DRAW", "TEXT"};
                    Intent newIntent = new Intent(this, FeatherActivity.class);
                    newIntent.putExtra("tools-list",effects);
                    newIntent.setData(fileUri);
                    newIntent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_SECRET");
                    startActivityForResult(newIntent, RESULT_CAPTURE_CROP);
                }
            }
        } else if (requestCode == RESULT_CAPTURE_CROP && resultCode == RESULT_OK) {
            /**
             * The photo editor returns an intent with the uri of the edited image.
             */
            previewImageUri = data.getData();
            showPreview();
        } else if (requestCode == RESULT_CAPTURE_CAMERA && cameraImageUri != null) {
            // A cancelled capture leaves its MediaStore entry empty, so that entry is removed.
            getContentResolver().delete(cameraImageUri, null, null);
        }
    }

    private void showPreview() {
        // d holds the screen density.
        final float d = context.getResources().getDisplayMetrics().density;
        //get a handle on the parent of the preview textview and replace the height with an explicit value
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewAreaContainer.getLayoutParams();
        params.height = (int) (157 * d);
        // The container height comes from the editor_size_with_image dimension; the cast requires
        // the container to sit in a RelativeLayout.
        params.height = (int) getResources().getDimension(R.dimen.editor_size_with_image);
        previewAreaContainer.setLayoutParams(params);

        // Add is swapped for remove so one photo is attached at a time.
        addPhotoButton.setVisibility(View.GONE);
        removePhotoButton.setVisibility(View.VISIBLE);

        photoPreview.setVisibility(View.VISIBLE);
        photoPreview.setImageURI(previewImageUri);
        photoPreview.invalidate();
    }

    private void hidePreview() {
        //get a handle on the parent of the preview textview and replace the height with an explicit value
        int defaultHeight = (int) getResources().getDimension(R.dimen.create_preview_area_height);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewAreaContainer.getLayoutParams();
        params.height = defaultHeight;
        previewAreaContainer.setLayoutParams(params);
        photoPreview.setVisibility(View.GONE);
        photoPreview.setImageResource(android.R.color.transparent);
        photoPreview.invalidate();

        // With the URI cleared, neither the viewer nor the continue intent includes a photo any
        // more.
        previewImageUri = null;
    }

    private void checkSoftKeyboard(){
        ttvLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The soft keyboard shrinks this layout, so a difference of more than 100 pixels
                // from the root view's height is taken as the keyboard being open.
                int heightDiff = ttvLayout.getRootView().getHeight() - ttvLayout.getHeight();
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    keyboardIsOpen = true;
                } else {
                    keyboardIsOpen = false;
                }
            }
        });
    }

    private void closeSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the EditText's window token, so it acts on the keyboard attached to this
        // window.
        imm.hideSoftInputFromWindow(et.getWindowToken(),0);
    }

    private void openSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called only on long press; makeNormalScreen reverses the system UI flags on touch-up.
     */
    private void makeFullscreen() {
        // This snippet hides the status bar.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        ActionBar bar = this.getActionBar();
        bar.hide();
    }

    private void makeNormalScreen() {
        // Restore the system bars.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * On restore, simply close this activity and go to the start activity.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Timber.d("restoring from saved state  ");
        // Instead of restoring view state, StartActivity is brought up with CLEAR_TOP and this
        // screen finishes.
        Intent startActivityIntent = new Intent(context, StartActivity.class);
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startActivityIntent);
        finish();
    }
}
