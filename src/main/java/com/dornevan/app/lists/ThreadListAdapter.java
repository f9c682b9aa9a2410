/*
 * Supplies the rows of a swipeable list of message threads. getView binds each MessageThread to a
 * recycled row through ThreadViewHolder, using the data source and UserManager for unread counts,
 * names, styles, avatars and an optional preview of one chosen message. It also wires delete,
 * block and gesture handlers to the row. A long press starts playback in the shared PlayerView and
 * records playingThreadId and playingMessageId, which showPreviewLastPlayed later copies into
 * threadPreviewIds. updateCountDownView writes the remaining time into the row captured in
 * counterView. The handlers cast the context to ThreadListActivity, so the adapter must be built
 * with that activity.
 */
package com.dornevan.app.lists;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.activities.CreateActivity;
import com.dornevan.app.activities.ThreadActivity;
import com.dornevan.app.activities.ThreadListActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.PlayerManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;
import com.dornevan.app.network.BlockUserCallback;
import com.dornevan.app.user.UserService;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PlaybackUtil;
import com.dornevan.app.util.ToastUtil;
import com.dornevan.app.util.UI;
import com.dornevan.app.views.PlayerView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;

import timber.log.Timber;

/**
 * Row binding lives in getView; the remaining public methods adjust the shared playback, preview
 * and sent-label state that getView reads on the next bind.
 */
public class ThreadListAdapter extends BryqBaseAdapter {

    /**
     * Used only by the block button, to block the other participant of a one-to-one thread.
     */
    private UserService userService;

    /**
     * Holds the views found in one inflated row. It is stored as the row's tag so a recycled row
     * reuses them without calling findViewById again.
     */
    class ThreadViewHolder {
        TextView unreadCountView;
        TextView userCountView;
        TextView countDownText;
        TextView sentMsgView;
        ViewGroup progressArea;
        ViewGroup previewArea;
        ImageView avatarView;
        ImageView imageArea;
        TextView previewText;
        TextView textView;
        TextView textViewMultiLine;
        Button deleteButton;
        Button blockButton;
        ViewGroup container;
    }


    private Context context;
    /**
     * Player view taken from PlayerManager's application-wide instance. Its isAnimating state
     * hides delete buttons, blocks long presses on other threads and decides which row shows the
     * countdown.
     */
    private PlayerView viewer;
    private LayoutInflater inflater;
    private List<MessageThread> threads;
    /**
     * Formats preview times as hour, minute and am/pm marker, for example 3:07 PM.
     */
    private DateFormat msgDateFormat = new SimpleDateFormat("h:mm a");

    /**
     * Together with sentMessageId, marks the thread whose row shows the sent label. Both are
     * cleared once a matching row is bound, so the label appears on one bind only.
     */
    private String sentMessageUID = null;
    private String sentMessageId = null;
    /**
     * Countdown text of the row whose thread is playing. It is set in getView and on long press,
     * and read by updateCountDownView.
     */
    private TextView counterView = null;

    /**
     * A value of -1 means nothing has been played yet. Both ids are set together when a long press
     * starts playback.
     */
    private long playingThreadId = -1;
    private long playingMessageId = -1;

    /**
     * Maps a thread's sqlId to the sqlId of the message previewed under that row. Rows with no
     * entry have their preview and alert areas hidden.
     */
    private Hashtable<Long, Long> threadPreviewIds = new Hashtable<Long, Long>();

    /**
     * The context is kept for inflation, preferences and dialogs. It is also cast to
     * ThreadListActivity and Activity by the handlers.
     */
    public ThreadListAdapter(Context context, UserService userService) {
        super();
        this.context = context;
        this.userService = userService;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewer = PlayerManager.getInstance(context.getApplicationContext()).getPlayerViewer();
    }

    /**
     * Copies the last playback pair into the preview map, so the played message is previewed under
     * its thread on the next bind.
     */
    public void showPreviewLastPlayed() {
        threadPreviewIds.put(playingThreadId, playingMessageId);
    }

    /**
     * Empties every preview, so after the next bind all preview areas are hidden. Called when new
     * playback starts, and on taps while the viewer is idle.
     */
    public void clearPreviewLastPlayed() {
        threadPreviewIds.clear();
    }

    /**
     * Finds the message's thread by its threadId and maps the thread's sqlId to the message's
     * sqlId. If no thread is found, nothing is stored.
     */
    public void addThreadPreview(Message m) {
        BryqDataSource dataSource = BryqDataSource.getInstance(context.getApplicationContext());
        MessageThread mt = dataSource.findMessageThreadByFbId(m.threadId);
        if ( mt != null ) {
            threadPreviewIds.put(mt.sqlId, m.sqlId);
        }
    }

    /**
     * The list is kept as given. The delete handler later removes from this same list.
     */
    public void setThreads(List<MessageThread> newThreads) {
        this.threads = newThreads;
    }

    public void setSentMessageUID(String uid) {
        this.sentMessageUID = uid;
    }

    public void setSentMessageId(String id) {
        this.sentMessageId = id;
    }

    /**
     * Returns 0 until a non-null list has been set, so the list view asks for no rows before then.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (threads != null) {
            count = threads.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return threads.get(position);
    }

    /**
     * The position doubles as the id, so ids shift when a thread is removed from the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one thread's row and attaches new listeners on every call. Recycled rows therefore
     * never keep handlers bound to an earlier thread or position.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final UserManager um = UserManager.getInstance();

        final MessageThread mt = threads.get(position);

        final BryqDataSource dataSource = BryqDataSource.getInstance(this.context.getApplicationContext());
        // The unread count is read on every bind. It drives the badge, the choice between Unread
        // and plain name styles, and the progress area.
        final long unreadCount = dataSource.getUnreadMessageCountByFbId(mt.id);

        final ThreadViewHolder holder;
        // A new row is inflated against the parent without being attached; the list view attaches
        // it itself.
        if (convertView == null) {
            holder = new ThreadViewHolder();
            convertView = this.inflater.inflate(R.layout.activity_thread_list_item, parent, false);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            holder.textView = (TextView) convertView.findViewById(R.id.nameView);
            holder.textViewMultiLine = (TextView) convertView.findViewById(R.id.nameViewMultiLine);
            holder.unreadCountView = (TextView) convertView.findViewById(R.id.unreadCount);
            holder.userCountView = (TextView) convertView.findViewById(R.id.userCountView);
            holder.container = (ViewGroup) convertView.findViewById(R.id.front);
            holder.progressArea = (ViewGroup) convertView.findViewById(R.id.progressArea);
            holder.previewArea = (ViewGroup) convertView.findViewById(R.id.messagePreview);
            holder.previewText = (TextView) convertView.findViewById(R.id.subheadText);
            holder.imageArea = (ImageView) convertView.findViewById(R.id.imageArea);
            holder.deleteButton = (Button) convertView.findViewById(R.id.deleteButton);
            holder.blockButton = (Button) convertView.findViewById(R.id.blockButton);
            holder.countDownText = (TextView) convertView.findViewById(R.id.countDownText);
            holder.sentMsgView = (TextView) convertView.findViewById(R.id.sentMsgTextView);
            convertView.setTag(holder);
        } else {
            holder = (ThreadViewHolder) convertView.getTag();
        }

        // Only the top row animates, and only when the account's secondBryqSent check passes. The
        // override of createAnimation also writes a preference value.
        if (AccountManager.getInstance(context.getApplicationContext()).secondBryqSent() && (position == 0)) {
            createAnimation(holder.container);
        }

        // While the viewer plays this thread, its countdown text becomes the target of
        // updateCountDownView.
        if (viewer.isAnimating() && viewer.getMessageThread().id.equals(mt.id)) {
            counterView = holder.countDownText;
        }

        // A thread with no participants cannot name a displayed user, so its row is hidden
        // instead.
        if (mt.participants != null && mt.participants.size() != 0) {
            UI.visible(convertView);
            UI.visible(holder.avatarView);
            // If we are current playing, keep delete hidden to avoid overlapping events
            if ((playingThreadId > 0 && playingThreadId == mt.sqlId) || viewer.isAnimating()) {
                UI.gone(holder.deleteButton);
            } else {
                UI.visible(holder.deleteButton);
            }

            // First-run rule: until the current user has seen the tap-and-hold tooltip, the delete
            // button stays hidden on the crew account's thread. Otherwise it is shown again unless
            // this thread is playing or the viewer is busy.
            User u1 = um.getUser(mt.displayedUser().normalizedPhone());
            if ((!AccountManager.getInstance().getCurrentUser().seenTapHoldToopTip) && u1 != null && u1.phone.equals(UserManager.BRYQ_CREW_PHONE)) {
                holder.deleteButton.setVisibility(View.GONE);
            } else if (!((playingThreadId > 0 && playingThreadId == mt.sqlId) || viewer.isAnimating())) {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            // On Yes, the thread is removed from the list at once and then deleted through
            // ThreadManager. The list is refreshed immediately, and again when the delete reports
            // success.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // kill everything.
                                    final ThreadManager threadManager = ThreadManager.getInstance();
                                    // Closes any row swiped open before the list shrinks.
                                    final SwipeListView slv = ((SwipeListView) parent.findViewById(R.id.listView));
                                    slv.closeOpenedItems();
                                    // The position was captured when this row was bound, so it
                                    // removes the entry that was shown in this row at that moment.
                                    threads.remove(position);
                                    threadManager.deleteThread(mt.id, new ThreadManager.ThreadManagerListener() {
                                        @Override
                                        public void threadOperationCallback(Boolean success, Exception e) {
                                            if (success) {
                                                Timber.d("thread operation full completed");

                                                // On success the thread's preview entry is dropped,
                                                // so its message is no longer looked up.
                                                threadPreviewIds.remove(mt.sqlId);
                                                notifyDataSetChanged();
                                                ((ThreadListActivity) context).evalEmptyMessagesView();
                                                ((ThreadListActivity) context).checkShowTapAndHoldTooltip();
                                            } else {
                                                ToastUtil toastUtil = new ToastUtil(context, inflater);
                                                toastUtil.showToast(context.getString(R.string.error_standard_message));
                                            }
                                        }
                                    });

                                    // This toast and the refresh below run right away, without
                                    // waiting for the deletion callback.
                                    ToastUtil toastUtil = new ToastUtil(context, inflater);
                                    toastUtil.showToast("Gone, forever!");

                                    notifyDataSetChanged();
                                    ((ThreadListActivity) context).evalEmptyMessagesView();
                                    ((ThreadListActivity) context).checkShowTapAndHoldTooltip();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Timber.d("not deleting photo");
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.confirm_delete_thread)
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
            });

            // Blocking is offered only in one-to-one threads, and only when the displayed user is
            // not the current user.
            if ( mt.participants != null && mt.participants.size() == 2 && ! AccountManager.isCurrentUser(mt.displayedUser().phone) ) {
                UI.visible(holder.blockButton);
            } else {
                UI.gone(holder.blockButton);
            }

            holder.blockButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    User blockedUser;

                    // Picks the participant who is not the current user. It checks index 0 and
                    // otherwise falls back to index 1, which fits the two-participant case in
                    // which the button is shown.
                    if ( AccountManager.isCurrentUser(mt.participants.get(0)) ){
                        blockedUser = mt.participants.get(1);
                    } else {
                        blockedUser = mt.participants.get(0);
                    }

                    // The callback gets the parent and position, so it can act on this row once
                    // the block finishes.
                    userService.performBlockUser(blockedUser.normalizedPhone(), new BlockUserCallback(context, inflater, parent, position));
                }
            });

            // Resets the name views to their default before the branches below, which may switch
            // to the multi-line view.
            UI.visible(holder.textView);
            UI.gone(holder.textViewMultiLine);
            // Adding the flag with OR leaves it unchanged when a recycled row already has it.
            holder.unreadCountView.setPaintFlags(holder.unreadCountView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Style selection: unread or read picks the Unread or plain family, more than two
            // participants picks Multi over Solo, and a display name with a contact picks the
            // single-line Name style. For example, 3 unread in a four-person thread with a named
            // contact gives ThreadList_Name_Unread_Multi and a badge of "3".
            if (unreadCount > 0) {
                UI.visible(holder.unreadCountView);
                holder.unreadCountView.setText(Long.toString(unreadCount));

                User u = um.getUser(mt.displayedUser().normalizedPhone());
                if (u == null) {
                    // not stored: the thread's own participant stands in
                    u = mt.displayedUser();
                }

                // The Bryq crew account always counts as a contact
                if (u != null && u.phone != null && u.phone.equals(UserManager.BRYQ_CREW_PHONE)) {
                    u.isContact = true;
                }

                // Both name views get the same text, so whichever one the branch left visible
                // shows it.
                if (u.hasThreadDisplayName()) {
                    if (mt.participants.size() > 2) {
                        UI.visible(holder.userCountView);
                        if (u.isContact) {
                            holder.textView.setTextAppearance(this.context, R.style.ThreadList_Name_Unread_Multi);
                        } else {
                            holder.textViewMultiLine.setTextAppearance(this.context, R.style.ThreadList_NamePhone_Unread_Multi);
                            UI.gone(holder.textView);
                            UI.visible(holder.textViewMultiLine);
                        }
                    } else {
                        UI.gone(holder.userCountView);
                        if (u.isContact) {
                            holder.textView.setTextAppearance(this.context, R.style.ThreadList_Name_Unread_Solo);
                        } else {
                            holder.textViewMultiLine.setTextAppearance(this.context, R.style.ThreadList_NamePhone_Unread_Solo);
                            UI.gone(holder.textView);
                            UI.visible(holder.textViewMultiLine);
                        }
                    }
                    holder.textView.setText(u.threadDisplayName());
                    holder.textViewMultiLine.setText(u.threadDisplayName());
                } else {
                    // Without a display name, the thread's displayed user supplies normalDisplay,
                    // and only the single-line view is styled.
                    if (mt.participants.size() > 2) {
                        UI.visible(holder.userCountView);
                        holder.textView.setTextAppearance(this.context,
                                u.isContact ? R.style.ThreadList_Phone_Unread_Multi : R.style.ThreadList_NamePhone_Unread_Multi);
                    } else {
                        UI.gone(holder.userCountView);
                        holder.textView.setTextAppearance(this.context,
                                u.isContact ? R.style.ThreadList_Phone_Unread_Solo : R.style.ThreadList_NamePhone_Unread_Solo);
                    }
                    holder.textView.setText(mt.displayedUser().normalDisplay);
                }
            } else {
                UI.gone(holder.unreadCountView);
                User u = um.getUser(mt.displayedUser().normalizedPhone());
                if (u == null) {
                    // not stored: the thread's own participant stands in
                    u = mt.displayedUser();
                }

                // The Bryq crew account always counts as a contact
                if (u != null && u.phone != null && u.phone.equals(UserManager.BRYQ_CREW_PHONE)) {
                    u.isContact = true;
                }

                // Same layout choices as the unread branch, but using the plain style family.
                if (u.hasThreadDisplayName()) {
                    if (mt.participants.size() > 2) {
                        UI.visible(holder.userCountView);
                        if (u.isContact) {
                            holder.textView.setTextAppearance(this.context, R.style.ThreadList_Name_Multi);
                        } else {
                            holder.textViewMultiLine.setTextAppearance(this.context, R.style.ThreadList_NamePhone_Multi);
                            UI.gone(holder.textView);
                            UI.visible(holder.textViewMultiLine);
                        }
                    } else {
                        UI.gone(holder.userCountView);
                        if (u.isContact) {
                            holder.textView.setTextAppearance(this.context, R.style.ThreadList_Name_Solo);
                        } else {
                            holder.textViewMultiLine.setTextAppearance(this.context, R.style.ThreadList_NamePhone_Solo);
                            UI.gone(holder.textView);
                            UI.visible(holder.textViewMultiLine);
                        }
                    }
                    holder.textView.setText(u.threadDisplayName());
                    holder.textViewMultiLine.setText(u.threadDisplayName());
                } else {
                    // Without a display name, a contact here gets the NamePhone style and a
                    // non-contact the Phone style.
                    holder.textView.setText(mt.displayedUser().normalDisplay);
                    if (mt.participants.size() > 2) {
                        UI.visible(holder.userCountView);
                        holder.textView.setTextAppearance(this.context,
                                u.isContact ? R.style.ThreadList_NamePhone_Multi : R.style.ThreadList_Phone_Multi);
                    } else {
                        UI.gone(holder.userCountView);
                        holder.textView.setTextAppearance(this.context,
                                u.isContact ? R.style.ThreadList_NamePhone_Solo : R.style.ThreadList_Phone_Solo);
                    }

                }
            }

            // Overrides the earlier count-view choices: more than two participants shows two
            // fewer, so a five-person thread shows "+3".
            if (mt.participants.size() > 2) {
                holder.userCountView.setText("+" + Integer.toString(mt.participants.size() - 2));
                UI.visible(holder.userCountView);
            } else {
                UI.gone(holder.userCountView);
            }

            // Only a user found in UserManager gets a rendered avatar; any other user gets the
            // default drawable.
            User contact = um.getUser(mt.displayedUser().normalizedPhone());
            if (contact != null) {
                UI.renderAvatar(holder.avatarView, this.context, contact);
            } else {
                holder.avatarView.setImageResource(R.drawable.default_avatar);
            }

            // Three states: this thread is playing, so the countdown shows the viewer's remaining
            // seconds; it has unread messages; or it has neither, in which case both areas are
            // hidden.
            if (viewer.isAnimating() && mt.id.equals(viewer.getMessageThread().id)) {
                UI.xoGone(holder.progressArea, holder.unreadCountView);
                holder.countDownText.setText(viewer.getSecUntilFinished());
            } else if (unreadCount > 0) {
                UI.xoGone(holder.unreadCountView, holder.progressArea);
            } else {
                UI.gone(holder.progressArea);
                UI.gone(holder.unreadCountView);
            }

            // The alert text is looked up on the row directly instead of being cached in the
            // holder.
            final TextView alertTextArea = (TextView) convertView.findViewById(R.id.alertTextView);

            // A preview appears only for threads with an entry, added by addThreadPreview or
            // showPreviewLastPlayed.
            boolean showLastRead = this.threadPreviewIds.containsKey(mt.sqlId);
            if (showLastRead) {

                Message lastReadMsg = dataSource.findMessage(this.threadPreviewIds.get(mt.sqlId));

                // Preview text priority: a screenshot warning from someone else shows italic
                // "Screenshot", text that is blank after trimming shows the italic empty-message
                // string, and anything else shows the text in normal type.
                if (lastReadMsg != null && lastReadMsg.isScreenshotWarning && !lastReadMsg.isOwnMessage()) {
                    holder.previewText.setText("Screenshot");
                    holder.previewText.setTypeface(null, Typeface.ITALIC);
                } else if (lastReadMsg != null && lastReadMsg.finalText.trim().length() == 0) {
                    holder.previewText.setText(R.string.empty_message_text);
                    holder.previewText.setTypeface(null, Typeface.ITALIC);
                } else if (lastReadMsg != null) {
                    holder.previewText.setText(lastReadMsg.finalText);
                    holder.previewText.setTypeface(null, Typeface.NORMAL);
                }

                // The alert is hidden only for a screenshot warning about a screenshot the current
                // user did not take.
                alertTextArea.setText(R.string.alert_double_tab_group);
                if (lastReadMsg != null &&
                        lastReadMsg.isScreenshotWarning &&
                        !lastReadMsg.youDidTakeScreenshot) {
                    UI.gone(alertTextArea);
                } else {
                    UI.visible(alertTextArea);
                }

                UI.visible(holder.previewArea);
                TextView previewTime = (TextView) convertView.findViewById(R.id.subheadTextDate);
                if (lastReadMsg != null) {
                    previewTime.setText(msgDateFormat.format(lastReadMsg.createAt));
                }

                // A thumbnail stored in the data source is decoded here from its bytes. Without
                // one, Picasso loads the thumbnail URL, fitted and center-cropped into the image
                // area.
                if (lastReadMsg != null && lastReadMsg.hasImage()) {
                    boolean hasDbThumbnail = dataSource.hasMessageThumbnail(lastReadMsg.sqlId);
                    if (hasDbThumbnail) {
                        byte[] thumbBytes = dataSource.findMessageThumbnail(lastReadMsg.sqlId);
                        Bitmap bm = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        holder.imageArea.setImageBitmap(bm);
                    } else {
                        Picasso.with(this.context)
                                .load(lastReadMsg.photoThumbnailUrl)
                                .fit()
                                .centerCrop()
                                .into(holder.imageArea);
                    }
                    UI.visible(holder.imageArea);
                } else {
                    UI.gone(holder.imageArea);
                }
            } else {
                UI.gone(alertTextArea);
                UI.gone(holder.previewArea);
            }

            // A new detector is built on each bind so its callbacks see this row's thread, holder
            // and position.
            final GestureDetectorCompat compat = new GestureDetectorCompat(this.context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public void onLongPress(MotionEvent event) {

                    // While another thread is playing, a long press on this row does nothing.
                    if (viewer.isAnimating() && !mt.id.equals(viewer.getMessageThread().id)) {
                        return;
                    }

                    // Proceeds only while the activity reports a touch in progress.
                    if (((ThreadListActivity) context).isTouching()) {

                        // Clears the thread's notification count before looking up its last unread
                        // message.
                        ThreadManager.getInstance().clearNotificationCountForThread(mt.sqlId);

                        BryqDataSource dataSource = BryqDataSource.getInstance(context.getApplicationContext());
                        Message unreadMessage = dataSource.findLastUnreadMessage(mt.sqlId);
                        // With no unread message, the long press shows nothing.
                        if (unreadMessage != null) {
                            counterView = holder.countDownText;
                            ((ThreadListActivity) context).setViewerShowing();
                            // Show overlay
                            UI.visible(viewer);
                            makeFullscreen();

                            // If the viewer is already playing this thread, the overlay is shown
                            // again but playback is not restarted. Otherwise previews are cleared
                            // and the new playback ids are recorded.
                            if (!viewer.isAnimating()) {
                                clearPreviewLastPlayed();

                                playingMessageId = unreadMessage.sqlId;
                                playingThreadId = mt.sqlId;
                                mt.setShowLastRead(false);
                                ((ThreadListActivity) context).clearScreenshotPreview();

                                // Playback starts only for a message with non-empty text, passed
                                // through PlaybackUtil's getFinalMessage.
                                if (unreadMessage != null && unreadMessage.text.length() > 0) {

                                    ((ThreadListActivity) context).registerScreenshotListener(mt.id);

                                    // Playing a crew message marks the tooltip as seen, which ends
                                    // the first-run rule that hides this thread's delete button.
                                    if (unreadMessage.owner.normalizedPhone().equals(UserManager.BRYQ_CREW_PHONE)) {
                                        ((ThreadListActivity) context).markSeenTapHoldTooltip();
                                    }
                                    viewer.startAnimation(mt, unreadMessage,
                                            PlaybackUtil.getInstance(context.getApplicationContext())
                                                    .getFinalMessage(unreadMessage.text), true);
                                }
                            }
                        }
                    }
                }

                // Opens CreateActivity for this thread. Each extra is added only when its value is
                // non-empty.
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!viewer.isAnimating()) {
                        clearPreviewLastPlayed();
                    }

                    ((ThreadListActivity) context).clearScreenshotPreview();

                    Intent intent = new Intent(context, CreateActivity.class);
                    if (mt.id != null && mt.id.length() > 0) {
                        intent.putExtra("groupId", mt.id);
                    }
                    if (mt.UID != null && mt.UID.length() > 0) {
                        intent.putExtra("groupUID", mt.UID);
                    }
                    context.startActivity(intent);
                    return true;
                }

                // Opens ThreadActivity by threadId, or by threadUID only when the id is null.
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (!viewer.isAnimating()) {
                        clearPreviewLastPlayed();
                        ((ThreadListActivity) context).clearScreenshotPreview();
                    }

                    final Intent threadIntent = new Intent(context, ThreadActivity.class);

                    if (mt.id != null) {
                        threadIntent.putExtra("threadId", mt.id);
                    } else {
                        threadIntent.putExtra("threadUID", mt.UID);
                    }
                    context.startActivity(threadIntent);
                    return true;
                }
            });

            // Returning false lets the swipe list still receive the touch after the detector has
            // seen it.
            holder.container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    compat.onTouchEvent(motionEvent);
                    return false;
                }
            });

            // Matches the sent thread by id or by UID. The label stays at full opacity for 3000
            // ms, fades out over 1000 ms, and stays faded because of fill-after.
            if ((sentMessageId != null && mt.id != null && sentMessageId.equals(mt.id))
                    || (sentMessageUID != null && mt.UID != null && sentMessageUID.equals(mt.UID))) {
                UI.visible(holder.sentMsgView);
                Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(1000);
                fadeOutAnimation.setStartOffset(3000);
                fadeOutAnimation.setFillAfter(true);

                AlphaAnimation showAnimation = new AlphaAnimation(1.0f, 1.0f);
                showAnimation.setDuration(3000);

                holder.sentMsgView.startAnimation(showAnimation);
                holder.sentMsgView.startAnimation(fadeOutAnimation);

                // Clearing both ids makes the label play on this one bind only.
                sentMessageId = null;
                sentMessageUID = null;
            } else {
                UI.gone(holder.sentMsgView);
            }
        } else {
            Timber.d("hiding thread because it's in a weird state fbid: " + mt.id);
            UI.gone(convertView);
        }

        return convertView;
    }

    /**
     * After the base animation, writes 3 under the key secondBryqSent in the private preferences
     * file bryq_data. apply makes the write asynchronous.
     */
    @Override
    public void createAnimation(View container) {
        super.createAnimation(container);
        SharedPreferences sharedPreferences = context.getSharedPreferences("bryq_data", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("secondBryqSent", 3).apply();
    }

    /**
     * Copies the viewer's remaining-seconds string into the captured row.
     */
    public void updateCountDownView() {
        if (counterView != null && viewer != null) {
            counterView.setText(viewer.getSecUntilFinished());
        }

        // The remaining time counts as finished only when the string is exactly "0". The write
        // below runs only when playback has not finished, so the value it sets is always GONE.
        boolean isDonePlayingBryq = viewer.getSecUntilFinished().equals("0");
        int visibility = isDonePlayingBryq ? View.VISIBLE : View.GONE;
        if (!isDonePlayingBryq) {
            ((ThreadListActivity) context).findViewById(R.id.deleteButton).setVisibility(visibility);
        }
    }

    /**
     * Unregisters the activity's screenshot listener and lets it check the tap-to-start tooltip
     * before hiding the viewer.
     */
    public void hidePlayer() {
        Timber.d("called hide player");
        ((ThreadListActivity) context).unRegisterScreenshotListener();
        ((ThreadListActivity) context).checkShowTapToStartTooltip();
        UI.gone(viewer);
    }

    /**
     * Hides the action bar and sets the decor view to full screen. LAYOUT_STABLE keeps the layout
     * from resizing as the system bars hide.
     */
    private void makeFullscreen() {
        ActionBar actionBar;
        actionBar = ((Activity) context).getActionBar();
        actionBar.hide();
        View decorView = ((Activity) context).getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);
    }

}
