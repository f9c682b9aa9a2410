/*
 * Plays one message full screen: an AnimatedTextView reveals the text while a CountDownTimer shows
 * the whole seconds left, with an optional photo or sender tooltip alongside. startAnimation with
 * a thread and message picks the image from the local database or a URL, then the text overload
 * resets the UI, asks PlaybackUtil for the playback time and starts the text and the timer
 * together. The text view reports its elapsed time through animatedTextViewTick, and the timer
 * compares that with playbackTime. Whichever timer callback first sees the time used up marks the
 * message read, and once the server call returns it tells the registered MyAnimationListeners that
 * playback finished.
 */
package com.dornevan.app.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.managers.RemoteCallbackListener;
import com.dornevan.app.managers.ThreadManager;
import com.dornevan.app.models.Message;
import com.dornevan.app.models.MessageThread;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PlaybackUtil;
import com.dornevan.app.util.StringUtil;
import com.dornevan.app.util.UI;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import timber.log.Timber;

public class PlayerView extends RelativeLayout implements AnimatedTextView.AnimationTimeListener {

    private final static String LOG_TAG = "BRYQ:PlayerView";

    private TextView countDownText;

    private CountDownTimer countdownTimer;
    private MessageThread mThread;
    private Message mMessage;
    /**
     * True from the start of a playback until a timer callback or exitAnimation ends it; the timer
     * checks it so the read marking and finished callbacks run once per playback.
     */
    private boolean animating = false;
    private ViewGroup authorToolTip = null;

    private  MyAnimationListener animListener;
    private ArrayList<MyAnimationListener> animListeners;

    private final Handler mHandler = new Handler();

    private ProgressBar progressBar;

    private AnimatedTextView textView;

    /**
     * Whole seconds left, as text; written by both the text ticks and the timer ticks, and
     * compared with its previous value so listeners hear a timer tick only when the shown number
     * changes.
     */
    private String secUntilFinished = "";
    private String endMessage = "";
    /**
     * Milliseconds the text should take, from PlaybackUtil; animationElapsed holds the text view's
     * own elapsed time, and playback counts as done once it reaches this value.
     */
    private int playbackTime = 0;
    private int animationElapsed = 0;
    private Uri imageUri;

    public PlayerView(Context context) {
        super(context);
        layoutInit();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInit();
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutInit();
    }

    public String getSecUntilFinished() {
        return secUntilFinished;
    }

    public MessageThread getMessageThread() {
        return mThread;
    }

    public Message getMessage() {
        return mMessage;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Registers a listener once; adding the same one again is ignored, so it is not told twice of
     * each tick.
     */
    public void addAnimationListener(MyAnimationListener listener) {
        if ( ! animListeners.contains(listener) ) {
            animListeners.add(listener);
        }
    }

    public void removeAnimationListener(MyAnimationListener listener) {
        animListeners.remove(listener);
    }

    public interface MyAnimationListener {
        public void onTick(String secondsRemaining);
        public void finished(String endMessage);
    }

    /**
     * Empty implementations of both callbacks, so a subclass overrides only the one it needs.
     */
    abstract public static class AnimationListener implements MyAnimationListener {
        @Override
        public void onTick(String secondsRemaining) {
        }

        @Override
        public void finished(String endMessage) {
        }
    }

    /**
     * Every constructor ends here: the listener list is created, the viewer layout is inflated
     * into this view, and the text view is wired to report its elapsed time back through
     * animatedTextViewTick.
     */
    private void layoutInit() {
        animListeners = new ArrayList<>();
        inflate(getContext(), R.layout.viewer, this);

        progressBar = (ProgressBar) findViewById(R.id.countDownProgress);
        textView = (AnimatedTextView) findViewById(R.id.textView);
        textView.setTopAlignText(true);
        textView.setFullScreenPlayback(true);
        textView.setAnimationListener(this);

        countDownText = (TextView) findViewById(R.id.countDownText);

        authorToolTip = (ViewGroup)findViewById(R.id.tooltipAuthor);
    }

    /**
     * A local URI is set directly, while a remote one is loaded by Picasso, scaled to fill the
     * view and cropped. The bottom container's height is then set to 0, which hideImage undoes by
     * setting it back to MATCH_PARENT.
     */
    public void showImage(Uri imageUri, boolean local) {
        this.imageUri = imageUri;

        ImageView imgView = (ImageView)findViewById(R.id.image);
        if ( local ) {
            imgView.setImageURI(this.imageUri);
        } else {
            Picasso.with(getContext()).load(imageUri).fit().centerCrop().into(imgView);
        }
        imgView.setVisibility(VISIBLE);

        LinearLayout layout = (LinearLayout)findViewById(R.id.bottomContainer);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = 0;
        invalidate();
    }

    /**
     * Same as the URI version but decodes the photo from stored bytes; the local flag is not used.
     */
    public void showImage(byte[] imgData, boolean local) {
        this.imageUri = imageUri;

        ImageView imgView = (ImageView)findViewById(R.id.image);

        imgView.setImageBitmap(BitmapFactory.decodeByteArray(imgData, 0, imgData.length));
        imgView.setVisibility(VISIBLE);

        LinearLayout layout = (LinearLayout)findViewById(R.id.bottomContainer);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = 0;
        invalidate();
    }

    public void hideImage() {
        imageUri = null;
        ImageView imgView = (ImageView)findViewById(R.id.image);
        imgView.setVisibility(GONE);

        LinearLayout layout = (LinearLayout)findViewById(R.id.bottomContainer);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        invalidate();
    }

    /**
     * Every child gets the full bounds of this view, so the viewer's layers are stacked over each
     * other instead of placed by RelativeLayout rules.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    /**
     * Sets the current thread and message and chooses the image before the text starts: a photo
     * stored in the local database wins, then the message's URL, with photoMobileUrl preferred
     * over imageUrl; with neither, the image is hidden. The text overload is then called with no
     * extra listener.
     */
    public void startAnimation(MessageThread thread, Message msg, final String endMessage,
                               final boolean showLastRead) {
        if ( mThread != thread && mThread != null ) {
            // turn off last read for previous thread when changing threads
            mThread.showLastRead = false;
        }

        mThread = thread;
        mMessage = msg;

        // on start of animation remove any images or show any images
        BryqDataSource dataSource = BryqDataSource.getInstance(getContext().getApplicationContext());

        boolean hasDBPhoto = dataSource.hasMessageThumbnail(msg.sqlId);
        if ( hasDBPhoto ) {
            Timber.d("showing binary image");

            byte[] photoBytes = dataSource.findMessagePhoto(msg.sqlId);
            showImage(photoBytes, false);
        } else if ( ! hasDBPhoto && StringUtil.notEmpty(mMessage.imageUrl) ) {
            Timber.d("showing url based image");
            showImage(Uri.parse(StringUtil.notEmpty(mMessage.photoMobileUrl) ? mMessage.photoMobileUrl : mMessage.imageUrl), false);
        } else {
            Timber.d("hiding image");
            hideImage();
        }

        startAnimation(mMessage.text, endMessage, null, showLastRead);
    }

    /**
     * Starts one playback of the given text. Any running timer is cancelled first so an old
     * countdown cannot tick or finish into the new playback; a listener passed here joins the
     * shared list and stays in it afterwards.
     */
    public void startAnimation(CharSequence message, final String endMessage, MyAnimationListener listener, final boolean showLastRead) {
        this.endMessage = endMessage;
        animating = true;
        mHandler.removeCallbacksAndMessages(null);

        if ( countdownTimer != null ) {
            countdownTimer.cancel();
        }
        if ( listener != null && ! animListeners.contains(listener) ) {
            animListeners.add(listener);
        }

        // show tool tip here with mMessage
        if ( mThread != null && mMessage != null && showLastRead ) {
            // The sender tooltip appears only in threads with more than two participants and only
            // when showLastRead is set; it stays fully opaque for 3000 ms, then fades out over
            // 1000 ms and stays hidden through fillAfter.
            if (mThread.participants != null && mThread.participants.size() > 2) {
                TextView authorName = (TextView) findViewById(R.id.senderName);
                if (mMessage.owner != null) {
                    if (mMessage.owner.hasThreadDetailDisplayName()) {
                        authorName.setText(mMessage.owner.threadDetailDisplayName());
                    } else {
                        authorName.setText(mMessage.owner.normalDisplay);
                    }
                } else {
                    Timber.d("user is null should hide tooltip");
                }

                UI.visible(authorToolTip);
                authorToolTip.setAlpha(1f);
                Animation showAnimation = new AlphaAnimation(1f, 1f);
                showAnimation.setDuration(3000);
                final Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
                fadeOutAnimation.setDuration(1000);
                fadeOutAnimation.setStartOffset(3000);
                fadeOutAnimation.setFillAfter(true);
                authorToolTip.startAnimation(showAnimation);
                authorToolTip.startAnimation(fadeOutAnimation);
            } else {
                UI.gone(authorToolTip);
            }
        } else {
            UI.gone(authorToolTip);
        }

        String trimmedMessage = "";
        if ( message != null ) {
            // Any leading run of whitespace becomes one space, so "   hi" plays as " hi"; a null
            // message plays as an empty string.
            trimmedMessage = message.toString().replaceAll("^\\s+", " ");
        }

        // Must run before playbackTime is computed, because resetUI zeroes playbackTime and
        // animationElapsed.
        resetUI();

        playbackTime = PlaybackUtil.getInstance(getContext().getApplicationContext()).getPlaybackTime(trimmedMessage);
        PlaybackUtil.getInstance(getContext().getApplicationContext()).getMaxStringPlaybackSize(trimmedMessage);

        textView.updateText(endMessage);
        textView.animateText(trimmedMessage);

        // The timer runs 2 s past the playback time with 500 ms ticks. For example, 5000 ms of
        // playback gives a 7000 ms timer. onFinish completes playback if the text ticks never
        // reach playbackTime.
        countdownTimer = new CountDownTimer(playbackTime + 2000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                String lastSec = secUntilFinished;
                // Rounds the time left up to whole seconds: playbackTime 5000 and animationElapsed
                // 3200 leave 1800 ms, shown as 2; at 5000 elapsed it reaches 0.
                secUntilFinished = Integer.toString(new Double(Math.ceil((playbackTime - animationElapsed) / 1000.0)).intValue());

                // Completion is judged from the text view's elapsed time, not the timer's own
                // clock; clearing animating here keeps onFinish from repeating the read marking.
                if ( animationElapsed >= playbackTime && animating ) {
                    animating = false;
                    // animation complete since time is up
                    Timber.d("finishedDataInit playedback based on time");

                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && "".equals(endMessage) ) {
                        // re-layout the text on Lollipop and later when there is no end message
                        textView.requestLayout();
                    }

                    countDownText.setText("0");

                    // Listeners hear finished only after markMessageRead calls back, and only when
                    // a thread is set; with no thread the playback ends without a finished
                    // callback.
                    if ( mThread != null ) {
                        // mark the current message as read when the text completes
                        mThread.readMessage(mMessage);
                        mThread.showLastRead = showLastRead;
                        ThreadManager.getInstance().markMessageRead(mMessage, new RemoteCallbackListener<Boolean>() {
                            @Override
                            public void gotSuccess(Boolean aBoolean, Exception ex) {
                                // animation callback
                                Timber.d("Marking message as read: fbid=" + mMessage.fbId);
                                if (animListeners.size() > 0) {
                                    for (MyAnimationListener l : animListeners) {
                                        l.finished(endMessage);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // only do things if the integer countDown value changes.
                    if (lastSec == null || ! lastSec.equals(secUntilFinished) ) {
                        countDownText.setText(secUntilFinished);

                        // animation callback
                        if (animListeners.size() > 0) {
                            for (MyAnimationListener l : animListeners) {
                                l.onTick(secUntilFinished);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                Timber.d("called on finish" + this.hashCode());

                // Covers the case where the text ticks never reached playbackTime within the extra
                // 2000 ms; the animating check skips it when onTick already ended the playback.
                if ( animating ) {
                    animating = false;
                    // animation complete since time is up
                    Timber.d("finishedDataInit playedback based on time");

                    countDownText.setText("0");

                    Timber.d("Called on finishedDataInit");

                    if ( mThread != null ) {
                        // mark the current message as read when the text completes
                        mThread.readMessage(mMessage);
                        mThread.showLastRead = showLastRead;

                        ThreadManager.getInstance().markMessageRead(mMessage, new RemoteCallbackListener<Boolean>() {
                            @Override
                            public void gotSuccess(Boolean aBoolean, Exception ex) {
                                // animation callback
                                if (animListeners.size() > 0) {
                                    for (MyAnimationListener l : animListeners) {
                                        l.finished(endMessage);
                                    }
                                }
                                Timber.d("Marking message as read: fbid=" + mMessage.fbId);
                            }
                        });
                    }
                }
            }
        };

        countdownTimer.start();
    }

    /**
     * Stops playback at once: cancels the timer and the text animation, then clears the countdown
     * and text, with no finished callback and no read marking. startAnimation must have run first,
     * since the timer is created there.
     */
    public void exitAnimation() {
        countdownTimer.cancel();
        textView.exitAnimation();
        animating = false;

        resetUI();
    }

    /**
     * Zeroes the timing state and empties the text and countdown; callable on its own, and also
     * run at the start of every playback.
     */
    public void resetUI() {
        playbackTime = 0;
        animationElapsed = 0;
        textView.reset();
        textView.updateText("");
        countDownText.setText("");
    }

    /**
     * Called by the AnimatedTextView with its elapsed milliseconds. It stores the value for the
     * timer's completion check, shows the rounded-up seconds left, and while time remains passes
     * them to each listener; reaching playbackTime is left to the timer.
     */
    @Override
    public void animatedTextViewTick(int animationTime) {
        this.animationElapsed = animationTime;
        secUntilFinished =
                Integer.toString(new Double(Math.ceil((playbackTime - this.animationElapsed) / 1000.0)).intValue());
        countDownText.setText(secUntilFinished);

        if ( (playbackTime - animationTime) > 0 ) {
            // animation is not done yet

            if (animListeners.size() > 0) {
                for (MyAnimationListener l : animListeners) {
                    l.onTick(secUntilFinished);
                }
            } else {
                for (MyAnimationListener l : animListeners) {
                    l.finished(endMessage);
                }
            }
        }
    }

}
