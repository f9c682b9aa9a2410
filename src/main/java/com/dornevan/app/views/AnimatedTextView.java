/*
 * A TextView that types text out over time by reposting a single Runnable, characterAdder, on a
 * Handler; each run consumes one or more characters of mText, updates displayString and schedules
 * the next run. animateText resets all progress, reads the character, pause and delete delays from
 * PlaybackUtil's playback settings, and starts the chain, while exitAnimation and stopAnimating
 * end it. Text between braces is typed and then removed, a bracketed digit pauses, and runs of
 * spaces collapse to one. updateText stores the final text, shows it at once sized by length when
 * idle, and otherwise leaves it for the end of the animation, which shows it or the placeholder.
 */
package com.dornevan.app.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.util.PlaybackUtil;

import timber.log.Timber;

/**
 * Types text out one character at a time. Text inside {} is typed and then deleted again,
 * and a [digit] marker pauses the animation. A listener gets the accumulated animation time on each tick.
 */
public class AnimatedTextView extends TextView {

    public static interface AnimationTimeListener {
        public void animatedTextViewTick(int newAnimationTime);
    }

    /**
     * Receives the running animationTime after each tick that advances the visible animation;
     * zero-delay skips do not notify it.
     */
    public AnimationTimeListener listener;

    //amount of time to wait after each animation tick
    private long mDelay = 500L;
    // amount of time to wait when pausing the animation
    private long pauseDelay = 500L;
    //amount of time to wait when using delete mode
    private long deleteDelay = 1000L;
    //total time of accumulated character animation ticks...
    private int animationTime = 0;
    /**
     * Final text shown when an animation finishes, or immediately when updateText runs while idle.
     */
    private String newText = "";
    private CharSequence mText = "";
    /**
     * Index of the next character of mText that characterAdder will consume.
     */
    private int mIndex = 0;
    private boolean animating = false;
    private boolean deleteMode = false;
    /**
     * Length of displayString when a '{' was read, i.e. where the text is cut back to at the
     * matching '}'; -1 outside a delete block.
     */
    private int deleteOffset = -1;
    private String displayString = "";
    /**
     * Set by '{', '}' and '[' handling and cleared by each typed non-space character.
     */
    private boolean whiteSpaceDeleteFlag = false;
    /**
     * True right after a space was shown, so following spaces are skipped without delay; the saved
     * copy below is taken at '{' and restored at '}'.
     */
    private boolean usedWhiteSpace = false;
    private boolean usedWhiteSpaceOutside = false;

    private int placeholderStyle = R.style.CreatePreviewPlaceholder;
    private int animationStyle = R.style.CreatePreview;

    private int previewPlaceholderTextId = R.string.preview_placeholder;
    private String previewPlaceholderText = "";

    private boolean topAlignText = false;
    /**
     * Consumed by showPlaceholderMode, which clears it, so the placeholder replaces the text only
     * once per setting.
     */
    private boolean placeholderFlag = false;
    private boolean fullScreenPlayback =false;

    /**
     * Checked at the start of each tick; once set, the next tick ends the chain without posting
     * again or showing newText.
     */
    private boolean exitFlag = false;

    /**
     * Created without a Looper argument, so it posts to the thread that constructed the view.
     */
    private Handler mHandler = new Handler();
    private Context context;

    /**
     * This constructor leaves previewPlaceholderText empty, so placeholder mode shows no text for
     * views built in code.
     */
    public AnimatedTextView(Context context) {
        super(context);
        this.context = context;
    }

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        this.context = context;
        // Skipped in the layout editor, where placeholder setup is not run.
        if (!isInEditMode()) {
            previewPlaceholderText = res.getString(previewPlaceholderTextId);
            showPlaceholderMode();
        }
    }

    public Boolean isAnimating() {
        return animating;
    }

    public void setAnimationListener(AnimationTimeListener listener) {
            this.listener = listener;
    }

    public void setFullScreenPlayback(boolean fullScreenPlayback){
        this.fullScreenPlayback = fullScreenPlayback;
    }

    public String getFinalText() {
        return newText;
    }

    public void setTopAlignText(boolean topAlign) {
        topAlignText = topAlign;
    }

    public void setPlaceholderFlag(boolean flag) {
        placeholderFlag = flag;
    }

    public void exitAnimation()
    {
        exitFlag=true;
    }



    /**
     * reset runs first so queued ticks and old counters are cleared, and exitFlag is cleared so an
     * earlier exit request cannot stop the new run; the first character appears after one
     * character delay.
     */
    public void animateText(CharSequence text) {
        reset();
        setText("");
        showAnimationMode();
        exitFlag = false;
        animating = true;
        mHandler.removeCallbacksAndMessages(null);
        // The delays are read on every call, so a change in playback settings takes effect from
        // the next animation.
        mDelay = PlaybackUtil.getInstance(getContext().getApplicationContext()).getPlaybackSettings().charDisplayDelay;
        pauseDelay = PlaybackUtil.getInstance(getContext().getApplicationContext()).getPlaybackSettings().pauseDelay;
        deleteDelay = PlaybackUtil.getInstance(getContext().getApplicationContext()).getPlaybackSettings().deleteBlockDelay;
        mText = text;
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    /**
     * Leaves mIndex and displayString as they are and does not show newText, so the view keeps the
     * partly typed text.
     */
    public void stopAnimating() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(characterAdder);
        animating = false;
    }

    /**
     * While an animation runs, only the stored text changes; characterAdder shows it when it
     * reaches the end.
     */
    public void updateText(String newText) {

        this.newText = newText;

        if (!animating) {
            float fontDimen = getOptimalFontDimen(newText);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontDimen);
            // Empty or null text shows the placeholder when placeholderFlag is set and a blank
            // view otherwise.
            if(newText == null || newText.length() == 0) {

                if(placeholderFlag){
                    //show placeholder text
                    showPlaceholderMode();
                }
                else{
                    showAnimationMode();
                    setText("");
                }

            }
            else {
                placeholderFlag =false;
                showAnimationMode();
                setText(newText);

            }
        }
    }


    private float getOptimalFontDimen(String newText)
    {
        // The size comes from PlaybackUtil's playback length for the text rather than its raw
        // character count.
        int textLength=PlaybackUtil.getInstance(getContext().getApplicationContext()).getMaxStringPlaybackSize(newText);
        return getOptimalFontDimen(textLength);
    }

    /**
     * Picks a font size resource from the text length; longer text gets a smaller font.
     */
    private float getOptimalFontDimen(int textLength){


        int fontResId;
        // Full-screen sizes step down at fixed lengths, e.g. 120 falls in 100..143 and gets
        // viewer_font_L.
        if(fullScreenPlayback){
            if (textLength < 66)
                fontResId = R.dimen.viewer_font_XXL;
            else if (textLength < 100 )
                fontResId = R.dimen.viewer_font_XL;
            else if (textLength < 144 )
                fontResId = R.dimen.viewer_font_L;
            else if (textLength < 190)
                fontResId = R.dimen.viewer_font_M;
            else if (textLength < 250 )
                fontResId = R.dimen.viewer_font_S;
            else if (textLength < 300 )
                fontResId = R.dimen.viewer_font_XS;
            else
                fontResId = R.dimen.viewer_font_XXS;
        }

        else {
            // Outside full screen, 1..49 gets L, 0 and 50..99 keep M, e.g. 120 gets XS and 200
            // gets XXXS.
            fontResId = R.dimen.viewer_font_M;
            if (textLength > 0 && textLength < 50) {
                fontResId = R.dimen.viewer_font_L;
            } else if (textLength >= 100 && textLength < 130) {
                fontResId = R.dimen.viewer_font_XS;
            } else if (textLength >= 130 && textLength < 180) {
                fontResId = R.dimen.viewer_font_XXS;
            } else if (textLength >= 180) {
                fontResId = R.dimen.viewer_font_XXXS;
            }
        }
        return getResources().getDimension(fontResId);
    }


    /**
     * Clears progress only; mText, newText, exitFlag, placeholderFlag and the saved whitespace
     * state outside a block survive.
     */
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        deleteOffset = -1;
        deleteMode = false;
        animating = false;
        displayString = "";
        mIndex = 0;
        usedWhiteSpace = false;
        whiteSpaceDeleteFlag = false;
        animationTime = 0;
    }

    /**
     * Branches are tested in order and the first match wins; each continuing branch posts exactly
     * one further tick, while the exit and end-of-text branches post none, ending the chain.
     */
    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            animating = true;
            if(exitFlag) {
                Timber.d("exiting animation");
                animating = false;
            }
            else if (mIndex >= mText.length()) {

                reset();
                Timber.d("finishedDataInit");

                if (placeholderFlag){
                    //show placeholder text
                    showPlaceholderMode();
                }
                else {
                    setText(newText);
                }

            }
            else if (usedWhiteSpace && Character.isSpaceChar(mText.charAt(mIndex))) {

                //ignore the space
                mIndex++;
                mHandler.postDelayed(characterAdder, 0);

            } else if (!usedWhiteSpace && Character.isSpaceChar(mText.charAt(mIndex))) {
                usedWhiteSpace = true;
                displayString += mText.charAt(mIndex);
                setText(displayString);
                mIndex++;
                animationTime += mDelay;
                mHandler.postDelayed(characterAdder, mDelay);

                if (listener != null)
                    listener.animatedTextViewTick(animationTime);

            } else if (whiteSpaceDeleteFlag && Character.isSpaceChar(mText.charAt(mIndex))) {
                whiteSpaceDeleteFlag = true;
                mIndex++;
                mHandler.postDelayed(characterAdder, 0);

            } else if (deleteMode && mText.charAt(mIndex) == '}') {

                //delete all the characters we saw since deletemode began
                whiteSpaceDeleteFlag = true;
                // Restores the whitespace state from before the block so a space typed inside the
                // block does not swallow one after it.
                usedWhiteSpace = usedWhiteSpaceOutside;
                displayString = displayString.substring(0, deleteOffset);
                setText(displayString);
                deleteOffset = -1;
                deleteMode = false;
                animationTime += deleteDelay;
                mIndex++;
                mHandler.postDelayed(characterAdder, 0);

                if (listener != null)
                    listener.animatedTextViewTick(animationTime);

            } else if ((mText.charAt(mIndex) == '{') && deleteMode == false) {
                usedWhiteSpaceOutside = usedWhiteSpace;
                whiteSpaceDeleteFlag = true;
                deleteMode = true;
                mIndex++;
                deleteOffset = displayString.length();
                mHandler.postDelayed(characterAdder, 0);

            } else if (deleteMode && mIndex + 1 < mText.length() && mText.charAt(mIndex + 1) == '}') {

                //last character of a delete block: wait the delete delay before removing it
                displayString += mText.charAt(mIndex);
                mIndex++;
                setText(displayString);
                animationTime += mDelay;
                mHandler.postDelayed(characterAdder, deleteDelay);


                if (listener != null)
                    listener.animatedTextViewTick(animationTime);

            } else if (mText.charAt(mIndex) == '[' && mIndex + 2 < mText.length()) {
                //possible pause marker
                whiteSpaceDeleteFlag = true;
                char numChar = mText.charAt(mIndex + 1);
                char bracketChar = mText.charAt(mIndex + 2);
                boolean pauseFlag = Character.isDigit(numChar) && bracketChar == ']';

                if (pauseFlag) {
                    mIndex = mIndex + 3; //skip entire pause block
                    animationTime += pauseDelay;
                    mHandler.postDelayed(characterAdder, pauseDelay);

                    if (listener != null)
                        listener.animatedTextViewTick(animationTime);

                } else {
                    whiteSpaceDeleteFlag = false;
                    usedWhiteSpace = false;
                    displayString +=  mText.charAt(mIndex);
                    setText(displayString);
                    ++mIndex;
                    animationTime += mDelay;
                    mHandler.postDelayed(characterAdder, mDelay);

                    if (listener != null)
                        listener.animatedTextViewTick(animationTime);
                }
            } else if (Character.isHighSurrogate(mText.charAt(mIndex)) && (mIndex + 1 < mText.length())) {

                whiteSpaceDeleteFlag = false;
                usedWhiteSpace = false;

                //a surrogate pair (e.g. an emoji) is shown as a single character
                if(Character.isSurrogatePair(mText.charAt(mIndex), mText.charAt(mIndex + 1))) {
                    int codepoint = Character.codePointAt(mText, mIndex);
                    mIndex += 2; // we consume two characters
                    try {
                        displayString += new String(new String(Character.toChars(codepoint)).getBytes(), "UTF-8");
                    } catch (Exception e) {
                        Timber.d("Error trying to decode emoji");
                    }
                }
                else{
                    displayString += mText.charAt(mIndex);
                    mIndex++;
                }
                setText(displayString);

                long delay;
                // Like the branch above, the character before a closing '}' waits deleteDelay so
                // the block is visible before removal.
                if (deleteMode && mIndex < mText.length() && mText.charAt(mIndex) == '}')
                    delay = deleteDelay;
                else
                    delay = mDelay;

                animationTime += mDelay;
                mHandler.postDelayed(characterAdder, delay);

                if (listener != null)
                    listener.animatedTextViewTick(animationTime);

            } else {
                //everything else -> normal case
                whiteSpaceDeleteFlag = false;
                usedWhiteSpace = false;
                displayString += mText.charAt(mIndex);
                setText(displayString);
                mIndex++;
                if (mIndex <= mText.length()) {
                    animationTime += mDelay;
                    mHandler.postDelayed(characterAdder, mDelay);

                    if (listener != null)
                        listener.animatedTextViewTick(animationTime);
                } else {
                    reset();

                    if (placeholderFlag) {
                        //show placeholder text
                        showPlaceholderMode();
                    } else {
                        setText(newText);
                    }
                }
            }
        }
    };

    /**
     * Overwritten by the playback settings on the next animateText call.
     */
    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }

    //in some mode where the text isn't animating
    private void showPlaceholderMode(){

        float fontDimen = getOptimalFontDimen(previewPlaceholderText);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontDimen);
        setTextAppearance(context, placeholderStyle);

        setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        setText(Html.fromHtml(previewPlaceholderText));

        placeholderFlag = false;
    }

    /**
     * Gravity follows topAlignText, then the animation style replaces the placeholder appearance.
     */
    private void showAnimationMode(){
        if(topAlignText)
            setGravity(Gravity.TOP|Gravity.LEFT);
        else
            setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

        setTextAppearance(context, animationStyle);
    }



}
