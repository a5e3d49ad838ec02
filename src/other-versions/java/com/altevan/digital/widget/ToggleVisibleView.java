package com.altevan.digital.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Simple View that can be be hidden and shown with animation.
 * You can set a listener that will get called when the animation completes. It replaces the
 * default listener, which sets the final visibility of the view.
 */
public class ToggleVisibleView extends LinearLayout {

    public static final String TAG = "ToggleVisibleView";

    /**
     * Fade duration in milliseconds.
     */
    public static final int TOGGLE_VISIBLE_VIEW_SPEED = 300;

    private boolean mIsShowing = false;

    /**
     * This listener sets the final visibility. Replacing it leaves that to the caller.
     */
    private Animation.AnimationListener mAnimationListener = new DefaultAnimationListener();

    public ToggleVisibleView(Context context) {
        super(context);
        mIsShowing = (getVisibility() == View.VISIBLE);
    }

    public ToggleVisibleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors read the initial visibility.
        mIsShowing = (getVisibility() == View.VISIBLE);
    }

    /**
     * Start the animation to show the View, if it was hidden.
     */
    public void show() {
        if(!isShowing()) {
            Animation ani = new AlphaAnimation(0.0f, 1.0f);
            ani.setDuration(TOGGLE_VISIBLE_VIEW_SPEED);
            if(mAnimationListener != null) {
                ani.setAnimationListener(mAnimationListener);
            }
            // Flipped before the animation starts, so repeated calls during a fade are ignored and
            // onAnimationEnd() sees the target state.
            mIsShowing = true;
            setVisibility(View.VISIBLE);

            startAnimation(ani);
        }
    }

    /**
     * Start the animation to hide the View, if it was showing.
     */
    public void hide() {
        if(isShowing()) {
            Animation ani = new AlphaAnimation(1.0f, 0.0f);
            ani.setDuration(TOGGLE_VISIBLE_VIEW_SPEED);
            if(mAnimationListener != null) {
                ani.setAnimationListener(mAnimationListener);
            }
            mIsShowing = false;
            // Kept VISIBLE so the fade-out is drawn. The default listener sets INVISIBLE when it
            // ends.
            setVisibility(View.VISIBLE);
            startAnimation(ani);
        }
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void toggleVisibility() {
        if(isShowing()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Set an AnimationListener that will get called after the animation completes.
     * @param listener AnimationListener
     */
    public void setAnimationListener(Animation.AnimationListener listener) {
        // Passing null removes all callbacks, so after hide() the view stays VISIBLE at its
        // fade-out end.
        mAnimationListener = listener;
    }

    /**
     * Default handler to change the visibility of the view after the animation completes.
     */
    private class DefaultAnimationListener implements Animation.AnimationListener {

        public void onAnimationStart(Animation animation) {
            // Do Nothing...
        }

        public void onAnimationEnd(Animation animation) {
            if(isShowing()) {
                setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's layout space, unlike GONE.
                setVisibility(View.INVISIBLE);
            }
        }

        public void onAnimationRepeat(Animation animation) {
            // Do Nothing
        }

    }

}
