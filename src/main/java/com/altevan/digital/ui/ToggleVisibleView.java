package com.altevan.digital.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;

/**
 * <BR>Class: ToggleVisibleView
 * <BR>Description: LinearLayout Extension for toggling visibility with an animation.
 */
public class ToggleVisibleView extends LinearLayout {

    /**
     * Target state, set before each fade starts. During a fade-out it is already false while
     * getVisibility() still reports VISIBLE.
     */
    private boolean visible;

    private AnimationListener animationListener;

    public ToggleVisibleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The flag starts false whatever the layout's visibility is, so the first show() always
        // animates.
        visible = false;
        animationListener = new VisibilityAnimationListener();
    }

    /**
     * <BR>Method: hide
     * <BR>Description: Fades out the view if its currently visible
     */
    public void hide() {
        if (isVisible()) {
            final Animation hideTransition = new AlphaAnimation(1, 0);
            hideTransition.setDuration(300);
            // Replacing the listener through setAnimationListener removes the default one, so
            // nothing switches the view to INVISIBLE after a fade-out.
            if (animationListener != null) {
                hideTransition.setAnimationListener(animationListener);
            }

            visible = false;
            // Stays VISIBLE so the fade can be seen; the listener hides the view when the
            // animation ends.
            setVisibility(VISIBLE);
            startAnimation(hideTransition);
        }
    }

    /**
     * <BR>Method: isVisible
     * <BR>Description: Needed because views visibility is VISIBLE the entire time the view fades
     *   out.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * <BR>Method: show
     * <BR>Description: Fades in the view if its currently hidden
     */
    public void show() {
        if (!isVisible()) {
            final Animation showTransition = new AlphaAnimation(0, 1);
            showTransition.setDuration(300);
            if (animationListener != null) {
                showTransition.setAnimationListener(animationListener);
            }

            visible = true;
            setVisibility(VISIBLE);
            startAnimation(showTransition);
        }
    }

    /**
     * <BR>Method: setAnimationListener
     * <BR>Description: Sets a listener that is attached to the show and hide animations
     */
    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    private class VisibilityAnimationListener implements AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // Reads the flag at end time, so a show() called mid-fade-out leaves the view visible.
            if (isVisible()) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
