/*
 * Shows an image through a Matrix. fitImage resets it to zoom 1 with the whole image fitted,
 * pinching scales it between 1 and MAX_ZOOM around the fingers' focus, and dragging pans it while
 * zoomed. Every change goes through applyMatrix, which shifts the mapped image to stay centred or
 * cover the view before handing the matrix to the ImageView. The fit is redone when the drawable
 * or the view size changes.
 */
package de.zalritro.idgard.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import de.zalritro.idgard.listeners.DocListener;

/**
 * Image fitted into the view that can be zoomed by pinching and panned while zoomed. At zoom 1 a
 * horizontal swipe asks the DocListener for the next (to the left) or previous page.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix matrix;
    /**
     * Scale relative to the fitted image, not to the drawable's pixels; 1 means fitted.
     */
    private float zoom = 1f;
    /**
     * Last pointer position, the origin of the next pan step.
     */
    private PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private DocListener docListener;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        matrix = new Matrix();
        // MATRIX scale type makes setImageMatrix take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped to 1..4, and only the clamped ratio is applied, so matrix and zoom stay
                // in step: at zoom 3.5 with scale factor 1.5 the product 5.25 is cut to 4, and the
                // matrix scales by 4 / 3.5, about 1.14.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // No page turn while zoomed (the drag pans), without a listener, during a pinch,
                // or when the fling is mostly vertical.
                if (zoom > 1f || docListener == null || scaleDetector.isInProgress()
                        || Math.abs(velocityX) <= Math.abs(velocityY))
                    return false;
                // Negative velocityX means the finger moved to the left.
                if (velocityX < 0)
                    docListener.loadNextPage();
                else
                    docListener.loadPreviousPage();
                return true;
            }
        });
        fitImage();
    }

    public void setDocListener(DocListener docListener) {
        this.docListener = docListener;
    }

    public void clearZoom() {
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the pan logic, which then checks
        // scaleDetector.isInProgress.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // At zoom 1 no pan is done, since applyMatrix would centre the image again anyway.
                if (zoom > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    applyMatrix();
                }
                // Updated on every move, also during a pinch, so a pan that follows a pinch does
                // not jump.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer that stays down carries on the pan.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                // If pointer 0 lifts, pointer 1 takes over; otherwise pointer 0.
                last.set(event.getX(index), event.getY(index));
                break;
            default:
                // A down event sets the origin, so the first move is measured from the touch
                // point.
                last.set(event.getX(), event.getY());
        }
        // Returns true to keep getting the rest of the gesture.
        return true;
    }

    /**
     * Zoom 1: the whole image centred in the view.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Reset even when returning early, so a later pinch starts from 1.
        zoom = 1f;
        // Called from the super constructor before the matrix exists.
        if (matrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
            return;
        // View 1000×500 and image 2000×2000: min(0.5, 0.25) = 0.25, so 500×500, which applyMatrix
        // then moves 250 to the right.
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        // setScale replaces any earlier scale and translation.
        matrix.setScale(scale, scale);
        applyMatrix();
    }

    /**
     * Keeps the image centred along an axis where it is smaller than the view, else keeps the
     * view covered.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            // Shifts by the correction for each axis, computed from the image's mapped bounds.
            matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /**
     * Narrower than the view: start 0, end 500, size 1000 gives 250, centring it. Wider with a gap
     * at the start (start 100) gives -100. Wider with a gap at the end (end 900, size 1000) gives
     * +100. Otherwise 0.
     */
    private static float offset(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        return end < size ? size - end : 0;
    }
}
