/*
 * Shows an image through one transformation matrix that every gesture updates. fitImage sets the
 * matrix afresh whenever the image or the view size changes; zoomBy and one-finger panning compose
 * further scales and moves onto it, and keepInView corrects the position after each. zoom mirrors
 * the scale relative to the fitted image, and the double-tap, pan and canScrollHorizontally rules
 * are decided from it. Both gesture detectors see every touch event before the view's own pan
 * handling.
 */
package com.dorvarix.android.text.epc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that fits its image into the view and lets the user zoom it: pinch with two fingers,
 * or double-tap to zoom in at the tapped point and double-tap again to go back to the fitted view.
 * A zoomed image is panned with one finger and never leaves a gap at an edge it covers. Its
 * canScrollHorizontally tells a pager whether a horizontal drag still pans the image.
 */
public class TouchImageView extends ImageView {

    /**
     * Zoom is kept between 1 (fitted) and 4; a double tap from the fitted view goes to 2.5.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array filled from the matrix by keepInView and canScrollHorizontally.
     */
    private final float[] values = new float[9];

    /** Zoom relative to the fitted image: 1 is fitted. */
    private float zoom = 1f;
    /**
     * Last finger position; each move pans by the difference from it.
     */
    private float lastX, lastY;
    private boolean dragging = false;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Calls the superclass directly because the override below is meant for outside callers.
        super.setScaleType(ScaleType.MATRIX);
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a parent such as a pager from taking over the gesture while a pinch is
                    // in progress.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is the change since the previous scale event, so zoomBy
                // compounds it onto the current zoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fitted goes back to fitted; otherwise the factor is 2.5 / 1 = 2.5
                // around the tapped point.
                if (zoom > MIN_ZOOM) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM / zoom, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Zoom works on the image matrix only.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image always starts fitted, dropping any zoom the old one had.
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout the view has no size and fitImage does nothing; this call makes
        // the first real fit.
        fitImage();
    }

    /**
     * Scales the image to fit the view, centred, and sets the zoom back to 1.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            // Returning here leaves both the matrix and zoom as they were.
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // The smaller ratio keeps the whole image in view, e.g. a 2000x1000 image in a 1000x800
        // view gets 0.5, so it is 1000x500, moved down 150 to centre it.
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Zooms by factor around the point (focusX, focusY), kept within MIN_ZOOM and MAX_ZOOM.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        // The factor is recomputed from the clamped target so matrix and zoom stay in step, e.g.
        // zoom 3.5 times 1.5 gives 5.25, clamped to 4, so the factor used is 4/3.5.
        float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        factor = target / zoom;
        zoom = target;
        // Scaling about the focus point keeps the content under the fingers or the tap where it
        // was.
        matrix.postScale(factor, factor, focusX, focusY);
        keepInView();
        setImageMatrix(matrix);
    }

    /**
     * Moves the image so that it leaves no gap on a side it covers, and centres it on an axis
     * where it is smaller than the view.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        matrix.getValues(values);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The matrix scale includes the fit scale, so this is the image's size on screen; MTRANS_X
        // and MTRANS_Y are its left and top edges.
        float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float imageHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float dx = correction(values[Matrix.MTRANS_X], viewWidth, imageWidth);
        float dy = correction(values[Matrix.MTRANS_Y], viewHeight, imageHeight);
        matrix.postTranslate(dx, dy);
    }

    /**
     * In a 1000 px view a 600 px image at 100 is moved by 100 to sit at 200. A 2000 px image at 50
     * is moved by -50; at -1200 its right edge is at 800, so it is moved by 200; otherwise it
     * stays.
     */
    private static float correction(float trans, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        if (trans + imageSize < viewSize) {
            return viewSize - (trans + imageSize);
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the pan handling below.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning only happens when zoomed and not pinching, so at the fitted size drags
                // do nothing here.
                if (dragging && !scaleDetector.isInProgress() && zoom > MIN_ZOOM) {
                    float x = event.getX();
                    float y = event.getY();
                    matrix.postTranslate(x - lastX, y - lastY);
                    keepInView();
                    setImageMatrix(matrix);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger stops panning, so the pinch's finger motion is not also applied
                // as a move.
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on with the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                // Resetting the last position to the remaining finger keeps the image from jumping
                // on the next move.
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        // Every event is consumed, so the view always receives the rest of the gesture.
        return true;
    }

    /**
     * True while the zoomed image has more of itself to show in that direction: a negative
     * direction asks about its left part, a positive one about its right part.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable drawable = getDrawable();
        // At the fitted size this always answers false, leaving horizontal swipes to a pager.
        if (drawable == null || zoom <= MIN_ZOOM) {
            return false;
        }
        matrix.getValues(values);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float left = values[Matrix.MTRANS_X];
        if (imageWidth <= viewWidth) {
            return false;
        }
        if (direction < 0) {
            // The one-pixel margin treats an edge within a pixel of the view's edge as reached,
            // e.g. left at -0.5 gives false.
            return left < -1f;
        }
        return left + imageWidth > viewWidth + 1f;
    }
}
