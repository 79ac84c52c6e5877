/*
 * Turns two-finger touch sequences into rotation callbacks. A second finger landing records the
 * start angle of the line from pointer 0 to pointer 1. Each move reports the change through
 * getAngle, and any finger lifting ends the gesture.
 */
package net.solbeno.android.qube.view.textdraw;

import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers and reports how far it has turned since the
 * second finger touched down.
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        void onRotationStart();

        boolean onRotation(RotationGestureDetector rotationDetector);

        void onRotationEnd();
    }

    private final OnRotationGestureListener mListener;
    private boolean mIsRotating;
    private float mStartAngle;
    private float mAngle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    /**
     * Degrees between the fingers' line at the start and now, clockwise positive on screen, in
     * (-180, 180].
     */
    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only going to exactly two fingers starts a gesture; a third finger does not
                // restart it.
                if (event.getPointerCount() == 2) {
                    mStartAngle = lineAngle(event);
                    mAngle = 0.0f;
                    mIsRotating = true;
                    mListener.onRotationStart();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsRotating && event.getPointerCount() >= 2) {
                    float angle = lineAngle(event) - mStartAngle;
                    // Wraps the difference into (-180, 180]. A start of 170 and a current angle of
                    // -170 give -340, which is reported as 20.
                    mAngle = angle > 180.0f ? angle - 360.0f : (angle <= -180.0f ? angle + 360.0f : angle);
                    return mListener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Any lift ends the gesture, even with more fingers still down; a new gesture needs a
            // POINTER_DOWN that leaves exactly two.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsRotating) {
                    mIsRotating = false;
                    mListener.onRotationEnd();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static float lineAngle(MotionEvent event) {
        // atan2 on screen coordinates, where y grows downward, gives degrees that increase
        // clockwise.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
