/*
 * Binds a message thread's messages into list rows: the user's own messages, screenshot warnings
 * and other people's messages. For unread messages from others, the row shows a placeholder;
 * touching it starts a download, and a long press plays the message in the shared PlayerView.
 * setThread must be called before loadMessages, because loadMessages fills both the message list
 * and the date-header metadata that getView reads; until then getCount is zero. The class
 * implements the viewer's animation listener: onTick writes to the countdown field captured by
 * getView or by the long-press handler, and finished swaps the played message for the data
 * source's copy. Delete and block actions go through a confirmation dialog, ThreadManager and
 * UserService.
 */
package com.dornevan.app.lists;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.activities.ThreadActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.PlayerManager;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.models.User;
import com.dornevan.app.network.BlockUserCallback;
import com.dornevan.app.tasks.ImageDownloadTask;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import timber.log.Timber;

public class ThreadAdapter extends BryqBaseAdapter implements PlayerView.MyAnimationListener {

    private Context context;
    private List<Message> messages;

    /**
     * Last seconds string passed to onTick.
     */
    private String animTimeSeconds = "2";
    /**
     * Set to true when a long press gets past its checks and shows the viewer.
     */
    private boolean longPress = false;

    // date format used to display header date info.
    private DateFormat headerDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
    /**
     * Time shown on each row, for example 9:05 PM; the header format above gives the day instead.
     */
    private DateFormat msgDateFormat = new SimpleDateFormat("h:mm a");

    /**
     * Keyed by list position: a key present means the row at that position shows a date header.
     * ThreadManager builds it from the thread id and the current list, and it is rebuilt after
     * each load and each delete.
     */
    private Hashtable<Integer, Boolean> metadata;
    /**
     * Shared player view from PlayerManager. getView asks it whether a message is animating, and
     * which one, to decide delete-button visibility and where the countdown goes.
     */
    private PlayerView viewer;
    private UserService userService;

    /**
     * Thread whose id is used to load messages and to rebuild the date metadata.
     */
    private MessageThread thread;

    /**
     * -1 means nothing has been played yet. A long press that starts playback sets it, and getView
     * then hides the delete button at that position.
     */
    private int lastPlayedPosition = -1;

    // countdown text of the message currently playing, updated on every tick
    private TextView countdownText = null;

    private LayoutInflater inflater;

    /**
     * messages stays null until loadMessages runs, so the list reports zero rows after
     * construction.
     */
    public ThreadAdapter(Context context, UserService userService) {
        this.context = context;
        this.userService = userService;
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        BryqDataSource.getInstance(context);

        messages = null;

        viewer = PlayerManager.getInstance(context).getPlayerViewer();
    }

    public int getLastPlayedPosition() {
        return lastPlayedPosition;
    }

    public void setThread(MessageThread mt) {
        thread = mt;
    }

    /**
     * Replaces the list with the data source's messages for the thread id, swapping a null or
     * empty result for a new ArrayList so later size and remove calls have a list to work on. When
     * no thread is set, metadata is left as it was. This method does not refresh the list itself:
     * callers such as the download callback call notifyDataSetChanged afterwards.
     */
    public void loadMessages() {
        BryqDataSource dataSource = BryqDataSource.getInstance(context);
        if (thread != null) {
            messages = dataSource.findMessagesForGroupByFbId(thread.id);
            if (messages != null && messages.size() != 0) {
                Timber.d("got messages messages for thread: " + thread.id + " size: " + messages.size());
            } else {
                Timber.d("didn't get any messages for thread: " + thread.id);
                this.messages = new ArrayList<Message>();
            }

            // Built from the list actually held, so an empty thread gets metadata for an empty
            // list.
            metadata = ThreadManager.getInstance().genThreadDateMetaForThread(thread.id, messages);
        } else {
            Timber.d("thread is null in the adapter");
            this.messages = new ArrayList<Message>();
        }
    }

    public List<Message> getMessages() {
        return messages;
    }

    @Override
    public int getCount() {
        // Zero before loadMessages, while messages is still null.
        int count = 0;
        if (messages != null) {
            count = messages.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when a message is removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The own-message test comes first, so an own screenshot warning is type 0. A screenshot
        // warning from someone else is 1, and any other message is 2.
        Message msg = messages.get(position);
        return msg.isOwnMessage() ? 0 : msg.isScreenshotWarning ? 1 : 2;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three values 0 to 2 returned by getItemViewType.
        return 3; // two for other, one for me
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Each bind re-sets listeners, visibility and text, because a recycled row still holds the
        // state of whatever message it showed before.
        final Message msg = messages.get(position);

        MessageViewHolder holder = null;
        if (convertView == null) {
            holder = new MessageViewHolder();

            // Only type 0 inflates the "me" layout. Types 1 and 2 share the "other" layout, so
            // their recycled views carry the same holder fields. Holders for the "me" layout leave
            // the new-message, progress and thumbnail fields null; those fields are only used in
            // the unread branch, which own messages never reach.
            if (getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.activity_thread_item_me, parent, false);

                holder.deleteButton = (Button) convertView.findViewById(R.id.deleteButton);
                holder.blockButton = (Button) convertView.findViewById(R.id.blockButton);

                holder.msgContainer = (ViewGroup) convertView.findViewById(R.id.msgContainer);

                holder.dateText = (TextView) convertView.findViewById(R.id.subheadTextDate);
                holder.nameView = (TextView) convertView.findViewById(R.id.authorName);
                holder.msgView = (TextView) convertView.findViewById(R.id.subheadText);
                holder.textArea = (ViewGroup) convertView.findViewById(R.id.textArea);

                holder.authorContainer = (ViewGroup) convertView.findViewById(R.id.authorContainer);
                holder.authorSeparator = convertView.findViewById(R.id.authorSeparator);

            } else {
                convertView = inflater.inflate(R.layout.activity_thread_item_other, parent, false);
                holder.deleteButton = (Button) convertView.findViewById(R.id.deleteButton);

                holder.msgContainer = (ViewGroup) convertView.findViewById(R.id.msgContainer);

                holder.dateText = (TextView) convertView.findViewById(R.id.subheadTextDate);

                holder.newMsgContainer = (ViewGroup) convertView.findViewById(R.id.newMsgContainer);

                holder.nameView = (TextView) convertView.findViewById(R.id.authorName);
                holder.msgView = (TextView) convertView.findViewById(R.id.subheadText);

                holder.textArea = (ViewGroup) convertView.findViewById(R.id.textArea);

                holder.newMsgIcon = (ImageView) convertView.findViewById(R.id.newMsgIcon);
                holder.newMsgTitle = (TextView) convertView.findViewById(R.id.newMsgTitle);

                holder.progressArea = (ViewGroup) convertView.findViewById(R.id.progressArea);
                holder.progressText = (TextView) convertView.findViewById(R.id.countDownText);

                holder.newMsgDateview = (TextView) convertView.findViewById(R.id.newMsgTime);

                holder.authorContainer = (ViewGroup) convertView.findViewById(R.id.authorContainer);
                holder.authorSeparator = convertView.findViewById(R.id.authorSeparator);

                holder.thumbImageView = (ImageView) convertView.findViewById(R.id.imageArea);
                holder.blockButton = (Button) convertView.findViewById(R.id.blockButton);
            }
            // The holder is cached on the view so that recycled rows skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        // Plays the intro animation only on the first row, and only when the account reports a
        // first visit to a thread. The createAnimation override below then writes the preference
        // flag.
        if (AccountManager.getInstance(context).firstTimeOnThread() && position == 0) {
            createAnimation(holder.msgContainer);
        }

        if (msg.isOwnMessage()) {
            // don't allow for your own message
            UI.gone(holder.blockButton);
        } else {
            UI.visible(holder.blockButton);
            // The listener is replaced on every bind so that it captures this row's message and
            // position. The block request sends the owner's normalized phone, and
            // BlockUserCallback receives the context, inflater, parent and position.
            holder.blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BryqDataSource ds = BryqDataSource.getInstance(context);

                    User blockedUser = msg.owner;

                    Timber.d("going to block user name:" + blockedUser.name + " number: " + blockedUser.phone);
                    userService.performBlockUser(blockedUser.normalizedPhone(), new BlockUserCallback(context, inflater, parent, position));
                }
            });
        }

        /**
         * don't show the delete button for the last played message or while a message is playing
         */
        if ((lastPlayedPosition >= 0 && lastPlayedPosition == position) || viewer.isAnimating()) {
            UI.gone(holder.deleteButton);
        } else {
            UI.visible(holder.deleteButton);
        }

        // Like the block listener, this is re-created per bind to capture the current msg and
        // position.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1. create dialog to present to user for confirmation
                // 2. verify user wants to delete
                // 3. delete message if confirmed
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ThreadManager threadManager = ThreadManager.getInstance();

                                // closes open swipe items
                                SwipeListView slv = (SwipeListView) parent.findViewById(R.id.listView);
                                slv.closeOpenedItems();

                                // make sure position is within the list bounds
                                if (position >= 0 && position < messages.size()) {
                                    // The message is removed locally first, so the row disappears
                                    // as soon as notifyDataSetChanged below runs, without waiting
                                    // for the delete callback.
                                    messages.remove(position);
                                }
                                // update date view
                                metadata = threadManager.genThreadDateMetaForThread(thread.id, messages);

                                // remove from firebase
                                threadManager.deleteMessage(msg, new ThreadManager.ThreadManagerListener() {
                                    @Override
                                    public void threadOperationCallback(Boolean success, Exception e) {
                                        if (success) {
                                            Timber.d("completed removed from firebase");
                                            notifyDataSetChanged();
                                        } else {
                                            Timber.d("error removing message from firebase");
                                        }
                                    }
                                });

                                // The toast is shown straight away, before the delete callback has
                                // reported back.
                                ToastUtil toastUtil = new ToastUtil(context, inflater);
                                toastUtil.showToast(context.
                                        getResources().
                                        getString(R.string.delete_message_toast));

                                notifyDataSetChanged();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Timber.d("not deleting photo");
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Both buttons share one listener, and the which argument tells them apart.
                builder.setMessage(R.string.confirm_delete_message).
                        setPositiveButton("Yes", dialogClickListener).
                        setNegativeButton("No", dialogClickListener).show();
            }
        });

        // set the date
        holder.dateText.setText(msgDateFormat.format(msg.createAt));

        // Read messages and own messages show their text. Unread messages from others go to the
        // else branch and show the download and play placeholder.
        if (msg.read || msg.isOwnMessage()) {
            UI.visible(holder.msgContainer);
            // if it is own message, set the text to be 'You'
            if (!msg.isOwnMessage()) {
                // Only other people's rows reach this line, so newMsgContainer is always inflated
                // here.
                UI.gone(holder.newMsgContainer);
                UI.visible(holder.textArea);
                holder.nameView.setText(msg.owner.threadDetailDisplayName());
            } else {
                holder.nameView.setText("You");
            }

            // screenshot warnings just show the text
            if (msg.isScreenshotWarning) {
                holder.msgView.setText("Screenshot");
                holder.msgView.setTypeface(null, Typeface.ITALIC);
            } else {
                // empty text shows a placeholder
                if (msg.finalText.trim().length() == 0) {
                    holder.msgView.setText(R.string.empty_message_text);
                    holder.msgView.setTypeface(null, Typeface.ITALIC);
                } else {
                    holder.msgView.setText(msg.finalText);
                    holder.msgView.setTypeface(null, Typeface.NORMAL);
                }
            }

            // Looked up from the row view on every bind, using the same id in both layouts.
            ImageView thumbImgView = (ImageView) convertView.findViewById(R.id.imageArea);
            if (msg.hasImage()) {
                UI.visible(thumbImgView);
                BryqDataSource dataSource = BryqDataSource.getInstance(context);

                // A thumbnail stored in the data source under the message's sqlId takes priority.
                // Otherwise Picasso loads the thumbnail URL, and fit plus centerCrop scale it to
                // fill the view.
                if (dataSource.hasMessageThumbnail(msg.sqlId)) {
                    byte[] thumbBytes = dataSource.findMessageThumbnail(msg.sqlId);
                    thumbImgView.setImageBitmap(BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length));
                } else {
                    // load the thumbImgView asset
                    Picasso.with(context).load(msg.photoThumbnailUrl).
                            fit().
                            centerCrop().
                            into(thumbImgView);
                }
            } else {
                // reused list, so hide the view
                UI.gone(thumbImgView);
            }
        } else {
            holder.nameView.setText(msg.owner.threadDetailDisplayName());

            UI.gone(holder.textArea);
            UI.visible(holder.newMsgContainer);

            // The countdown shows only on the row whose fbId matches the message the viewer is
            // playing. Capturing that row's TextView lets onTick and updateCountdownText keep
            // writing to it after a rebind.
            if (viewer.isAnimating() && msg.fbId.equals(viewer.getMessage().fbId)) {
                countdownText = holder.progressText;

                UI.visible(holder.progressArea);
                UI.gone(holder.newMsgIcon);

                holder.progressText.setText(viewer.getSecUntilFinished());
            } else {
                UI.visible(holder.newMsgIcon);
                UI.gone(holder.progressArea);
            }

            // set the title text of the new message area
            if (msg.state == Message.IMAGE_DL_FAILED) {
                holder.newMsgTitle.setText("message download failed.\r\ntap to retry.");
            } else if (msg.state == Message.IMAGE_DL_STARTED) {
                holder.newMsgTitle.setText("message downloading");
            } else if (msg.state == Message.IMAGE_DL_INIT) {
                holder.newMsgTitle.setText("message downloading");
            } else {
                holder.newMsgTitle.setText("tap & hold to view");
            }

            holder.newMsgDateview.setText(msgDateFormat.format(msg.createAt));

            // A final copy is needed so the anonymous long-press listener can reach this row's
            // progress text.
            final MessageViewHolder holder1 = holder;

            // consumes the up event when the viewer is not showing
            holder.newMsgContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    Timber.d("on touch action: " + action);

                    // activity returns viewer showing
                    boolean viewerShowing = ((ThreadActivity) context).isViewerShowing();

                    if (action == MotionEvent.ACTION_UP && !viewerShowing) {
                        Timber.d("viewer not show and up called");
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // This listener is set after the one above and replaces it. The download starts on
            // ACTION_DOWN, once per touch, for failed or not yet downloaded messages. Returning
            // true consumes the down, so no long press starts on a message that is not downloaded.
            holder.newMsgContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // start a download for failed or not yet downloaded messages
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                            && (msg.state == Message.IMAGE_DL_FAILED ||
                            msg.state == Message.IMAGE_DL_INIT)) {
                        Timber.d("need to download");
                        // On success, all messages are reloaded from the data source so the row
                        // picks up the message's new state, and the list is refreshed. On failure,
                        // only the ids and state are logged.
                        ImageDownloadTask downloadTask = new ImageDownloadTask(context, new ImageDownloadTask.ImageDownloadTaskCallback() {
                            @Override
                            public void finishedDownload(boolean result, Message m, Exception e) {
                                super.finishedDownload(result, m, e);
                                if (result) {
                                    // downloaded image, notify data set changed
                                    loadMessages();
                                    notifyDataSetChanged();
                                } else {
                                    Timber.d("DOWNLOAD FAILED: m.sql: " + m.sqlId + " m.fb" + m.fbId + " state: " + m.state);
                                }
                            }
                        });
                        // The task is given the message's local sqlId.
                        downloadTask.execute(msg.sqlId);
                        return true;
                    }
                    return false;
                }
            });

            /**
             * long press plays the message in the viewer if the user is still touching and no other
             * message is playing; the last played position is stored so its delete button stays hidden.
             */
            holder.newMsgContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The long press is ignored when a different message is already playing, or
                    // when the activity reports that the finger is no longer down. A long press on
                    // the message that is already playing passes this check and shows the viewer
                    // again without restarting playback.
                    if ((viewer.isAnimating() && !msg.fbId.equals(viewer.getMessage().fbId))
                            || !((ThreadActivity) context).isTouching()) {
                        return false;
                    }

                    Timber.d("Got long press call in thread view");
                    countdownText = holder1.progressText;
                    longPress = true;

                    // dismiss tooltip if the message is a bryq message
                    if (msg.owner.normalizedPhone().equals(UserManager.BRYQ_CREW_PHONE)) {
                        ((ThreadActivity) context).markSeenTapHoldTooltip();
                    }

                    // show viewer
                    ((ThreadActivity) context).setViewerShowing();
                    // The viewer is made visible and the window goes fullscreen even when playback
                    // is not started below.
                    UI.visible(viewer);
                    makeFullscreen();

                    // start the animation
                    if (!viewer.isAnimating() && msg.text.length() > 0) {
                        lastPlayedPosition = position;
                        viewer.startAnimation(thread, msg, PlaybackUtil.getInstance(context).getFinalMessage(msg.text), false);
                    }
                    // Returning false reports the long click as unhandled, for both the started
                    // and the already-playing case.
                    return false;
                }
            });
        }

        // hide the author header when the previous message has the same author
        if (position > 0 && msg.owner.normalizedPhone().
                equals(messages.
                        get(position - 1).
                        owner.
                        normalizedPhone())) {
            // Example: if rows 4 and 5 come from the same normalized phone, row 5 hides its author
            // header and shows the thin separator instead. Row 0 always shows the header.
            UI.gone(holder.authorContainer);
            UI.visible(holder.authorSeparator);
        } else {
            UI.visible(holder.authorContainer);
            UI.gone(holder.authorSeparator);
        }


        // metadata stores associated date metadata if necessary
        TextView headerView = (TextView) convertView.findViewById(R.id.dateText);
        // Only positions listed in metadata show a date header, and the key is looked up as a
        // boxed Integer.
        if (metadata.containsKey(new Integer(position))) {
            Date msgDate = msg.createAt;
            Date dateToday = new Date();
            // "Yesterday" is now minus 86,400,000 ms, which fits in an int. Days are compared as
            // strings formatted with the header pattern, so a message whose formatted date equals
            // today's string shows "Today".
            Date dateYesterday = new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24));

            String lastMsgDate = headerDateFormat.format(msgDate);
            String dateTodayStr = headerDateFormat.format(dateToday);
            String dateYestStr = headerDateFormat.format(dateYesterday);

            if (lastMsgDate.equals(dateTodayStr)) {
                headerView.setText("Today");
            } else if (lastMsgDate.equals(dateYestStr)) {
                headerView.setText("Yesterday");
            } else {
                headerView.setText(lastMsgDate);
            }

            // ensure this is a visible view
            UI.visible(headerView);
            // A date header also hides the separator, even when the author matches the previous
            // row, so a row never shows both.
            UI.gone(holder.authorSeparator);
        } else {
            UI.gone(headerView);
        }

        return convertView;
    }


    @Override
    public void createAnimation(View container) {
        super.createAnimation(container);

        // store the "seenThread" flag in the app data
        SharedPreferences sharedPreferences = context.getSharedPreferences("bryq_data", Context.MODE_PRIVATE);
        sharedPreferences.edit().
                putBoolean("seenThread", false).
                apply();
    }


    /**
     * Holds the views of one row for both layouts. Fields that only exist in the "other" layout
     * stay null for own-message rows.
     */
    class MessageViewHolder {
        TextView dateText;

        ViewGroup msgContainer;
        TextView nameView;
        TextView msgView;
        ViewGroup textArea;

        Button deleteButton;
        Button blockButton;

        ImageView newMsgIcon;
        TextView newMsgTitle;
        TextView newMsgDateview;
        ViewGroup newMsgContainer;
        ViewGroup progressArea;
        TextView progressText;
        ViewGroup authorContainer;
        View authorSeparator;
        ImageView thumbImageView;
    }

    /**
     * Called when a long press shows the viewer. It requires context to be an Activity with an
     * action bar: it hides that bar and sets fullscreen, stable-layout system UI flags on the
     * window's decor view.
     */
    private void makeFullscreen() {
        // hide the action bar and the status bar while the viewer is showing
        ActionBar actionBar = ((Activity) context).getActionBar();
        actionBar.hide();

        View decorView = ((Activity) context).getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Does nothing until a countdown TextView has been captured by getView or a long press.
     */
    public void updateCountdownText() {
        if (countdownText != null && viewer != null) {
            countdownText.setText(viewer.getSecUntilFinished());
        }
    }

    /**
     * Keeps the seconds passed in, but writes the viewer's own getSecUntilFinished value to the
     * captured countdown field.
     */
    @Override
    public void onTick(String seconds) {
        animTimeSeconds = seconds;
        countdownText.setText(viewer.getSecUntilFinished());
    }

    /**
     * When playback ends, looks up the viewer's message by fbId, fetches a fresh copy from the
     * data source, and puts it in place of the old one, so the row rebinds with the stored state.
     */
    @Override
    public void finished(String finalText) {
        // pull messages from DS, and reset
        BryqDataSource dataSource = BryqDataSource.getInstance(context);

        String fbId = viewer.getMessage().fbId;
        Message newMsg = dataSource.findMessageByFbId(fbId);

        // replace in array list
        int pos = -1;
        // Linear search by fbId; the first match wins.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).fbId.equals(fbId)) {
                pos = i;
                break;
            }
        }

        // pos stays -1 when the played message is no longer in the list, for example after it was
        // deleted, and the list is then left unchanged.
        if (pos >= 0) {
            messages.set(pos, newMsg);
        }

        // A refresh happens whether or not the message was found.
        notifyDataSetChanged();
    }
}
