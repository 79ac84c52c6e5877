/*
 * Shows an ImageView in its own overlay window and moves it by changing that window's x and y. The
 * layout params are shared: the constructor seeds them from the saved position, and addToScreen
 * attaches the view with them. The drag listener edits them and pushes them to the WindowManager.
 * mIsOnScreen is set by addToScreen and cleared on removal, so drags and removal touch the window
 * only while it is attached.
 */
package net.solbeno.android.qube.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import net.solbeno.android.qube.preferences.QubePreferences;

/**
 * A button in its own overlay window above other apps. It can be dragged and keeps its place in
 * QubePreferences; dropping it on the bottom edge of the screen closes it.
 */
public class FloatingScreenshotButton {

    public interface Listener {
        void onTap();

        void onClose();
    }

    private final WindowManager mWindowManager;
    private final ImageView mButton;
    private final WindowManager.LayoutParams mParams;
    /**
     * Pixels a finger may move before the touch counts as a drag instead of a tap.
     */
    private final int mTouchSlop;
    private Listener mListener;
    private boolean mIsOnScreen;

    public FloatingScreenshotButton(Context context, int icon) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mButton = new ImageView(context);
        mButton.setImageResource(icon);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // From API 26, windows over other apps must use TYPE_APPLICATION_OVERLAY; older versions
        // use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key events, Back included, going to the app underneath.
        mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y offsets from the screen's top-left corner; with no saved
        // position, both stay 0.
        mParams.gravity = Gravity.TOP | Gravity.START;
        Point position = QubePreferences.getInstance().getFloatingScreenshotButtonPosition();
        if (position != null) {
            mParams.x = position.x;
            mParams.y = position.y;
        }
        mButton.setOnTouchListener(new DragListener());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @return false when the app may not draw over other apps
     */
    public boolean addToScreen() {
        // Below API 23 the overlay permission is granted at install, so no check is made.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(mButton.getContext())) {
            return false;
        }
        mWindowManager.addView(mButton, mParams);
        mIsOnScreen = true;
        return true;
    }

    /**
     * Fades the button out, then takes it off the screen.
     */
    public void removeFromScreen() {
        mButton.animate().alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                removeFromScreenImmediately();
            }
        });
    }

    public void removeFromScreenImmediately() {
        // The flag keeps a second call, such as a fade-out ending after an immediate removal, away
        // from a detached view.
        if (mIsOnScreen) {
            mIsOnScreen = false;
            mWindowManager.removeViewImmediate(mButton);
        }
    }

    public void setButtonVisible(boolean visible) {
        mButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setButtonGone() {
        mButton.setVisibility(View.GONE);
    }

    private final class DragListener implements View.OnTouchListener {
        private float mDownX;
        private float mDownY;
        private int mStartX;
        private int mStartY;
        private boolean mIsDragging;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are needed because the window moves under the finger,
                    // which would shift coordinates relative to the view.
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mStartX = mParams.x;
                    mStartY = mParams.y;
                    mIsDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mDownX;
                    float dy = event.getRawY() - mDownY;
                    // Once past the slop, the drag stays on until the next ACTION_DOWN, and the
                    // window jumps to the full offset. With a slop of 24 px, a 30 px move places
                    // it 30 px from its start.
                    if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                        mIsDragging = true;
                    }
                    if (mIsDragging && mIsOnScreen) {
                        mParams.x = mStartX + Math.round(dx);
                        mParams.y = mStartY + Math.round(dy);
                        mWindowManager.updateViewLayout(mButton, mParams);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!mIsDragging) {
                        if (mListener != null) {
                            mListener.onTap();
                        }
                    } else if (event.getRawY() >= mButton.getResources().getDisplayMetrics().heightPixels - mButton.getHeight()) {
                        removeFromScreen();
                        if (mListener != null) {
                            mListener.onClose();
                        }
                    } else {
                        QubePreferences.getInstance().setFloatingScreenshotButtonPosition(new Point(mParams.x, mParams.y));
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
