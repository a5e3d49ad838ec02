package com.altevan.digital.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose drawable is placed by a Matrix: pinch zoom, panning, and (animated) zoom and
 * pan to a given scale and translation.
 */
public class TransformImageViewBase extends ImageView {

    /** The scale when the current pinch began. */
    protected float mOriginalScale = 1.0f;
    /** The finger distance at the last pinch step; 0 until a pinch starts. */
    protected float mPreviousDistance = 0;
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final PointF mMidPoint = new PointF();
    private boolean mIsZooming = false;
    private boolean mIsZoomingConstrained = false;
    private Runnable mAnimation;

    public TransformImageViewBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TransformImageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public TransformImageViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public boolean isZooming() {
        return mIsZooming;
    }

    public void setIsZooming(boolean zooming) {
        mIsZooming = zooming;
    }

    public boolean isZoomingConstrained() {
        return mIsZoomingConstrained;
    }

    public void setIsZoomingConstrained(boolean constrained) {
        mIsZoomingConstrained = constrained;
    }

    public float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    public void setOriginalScale(float scale) {
        mOriginalScale = scale;
    }

    /** Records the point between the first two pointers; pinches scale around it. */
    public void setMidPoint(MotionEvent event) {
        mMidPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Scales by the change in distance between two fingers. Returns false (not handled) unless
     * exactly two pointers are down.
     */
    public boolean handleTwoFingerZoomEvent(MotionEvent event) {
        if (event.getPointerCount() != 2) {
            return false;
        }
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (mPreviousDistance > 0 && distance > 0) {
            float factor = distance / mPreviousDistance;
            cancelAnimation();
            mMatrix.postScale(factor, factor, mMidPoint.x, mMidPoint.y);
            setImageMatrix(mMatrix);
            setIsZooming(true);
        }
        mPreviousDistance = distance;
        return true;
    }

    /**
     * Moves the image by dx, dy. With keepInBounds an image larger than the view keeps covering
     * it, and a smaller one stays inside it.
     */
    public void panBy(float dx, float dy, boolean keepInBounds) {
        cancelAnimation();
        mMatrix.postTranslate(dx, dy);
        Drawable drawable = getDrawable();
        if (keepInBounds && drawable != null) {
            RectF rect = new RectF(drawable.getBounds());
            mMatrix.mapRect(rect);
            mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()),
                    correction(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, int size) {
        if (end - start >= size) {
            return start > 0 ? -start : (end < size ? size - end : 0);
        }
        return start < 0 ? -start : (end > size ? size - end : 0);
    }

    /** Clears zoom and pan: the image is drawn at its own size from the top left. */
    public void resetTransformations() {
        cancelAnimation();
        mMatrix.reset();
        setImageMatrix(mMatrix);
    }

    /** Sets the image to the given scale and translation at once. */
    public void zoomAndPanTo(double scale, double panX, double panY) {
        cancelAnimation();
        mMatrix.setScale((float) scale, (float) scale);
        mMatrix.postTranslate((float) panX, (float) panY);
        setImageMatrix(mMatrix);
    }

    /** Moves from the current scale and translation to the given ones over durationMs. */
    public void zoomAndPanTo(final double scale, final double panX, final double panY, final double durationMs) {
        cancelAnimation();
        mMatrix.getValues(mValues);
        final float startScale = mValues[Matrix.MSCALE_X];
        final float startX = mValues[Matrix.MTRANS_X];
        final float startY = mValues[Matrix.MTRANS_Y];
        final long startTime = SystemClock.uptimeMillis();
        mAnimation = new Runnable() {
            @Override
            public void run() {
                float t = (float) Math.min(1.0, (SystemClock.uptimeMillis() - startTime) / durationMs);
                // decelerate towards the target
                float f = 1 - (1 - t) * (1 - t);
                mMatrix.setScale(startScale + (float) (scale - startScale) * f, startScale + (float) (scale - startScale) * f);
                mMatrix.postTranslate(startX + (float) (panX - startX) * f, startY + (float) (panY - startY) * f);
                setImageMatrix(mMatrix);
                if (t < 1) {
                    mHandler.postDelayed(this, 16);
                } else {
                    mAnimation = null;
                }
            }
        };
        mAnimation.run();
    }

    private void cancelAnimation() {
        if (mAnimation != null) {
            mHandler.removeCallbacks(mAnimation);
            mAnimation = null;
        }
    }
}
