/*
 * Lets the user place, drag, resize and rotate text labels over a zoomable image, and later draws
 * them into a bitmap. Each label is a TextInfo wrapping a TextState that holds positions and sizes
 * in both source (image) and view coordinates. After any gesture or layout change, the view-side
 * values are rederived from the source ones and the visible-image rectangle, and visibility is
 * recomputed. onTouchEvent sends one-finger events to tap and drag handling and two-finger events
 * to panning, and feeds every event to the scale and rotation detectors, which resize or rotate
 * the selected label or else zoom the image. Saved state keeps the labels' TextStates, the
 * selected label's id and the image zoom and pan state.
 */
package net.solbeno.android.qube.view.textdraw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.OvershootInterpolator;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.solbeno.android.qube.analytics.UiAnalyticsEvents;
import net.solbeno.android.qube.reporter.Reporter;
import net.solbeno.android.qube.utils.GeometryUtils;
import net.solbeno.android.qube.utils.MathUtils;
import net.solbeno.android.qube.utils.ScreenUtils;

public class TextDrawView extends SubsamplingScaleImageView {

    private static final String TAG = TextDrawView.class.getSimpleName();

    // Text overlay: indicator-related color constants.
    private static final int TEXT_BOUNDS_COLOR = 0x77000000;
    /**
     * Translucent black marks the highlighted label's bounds; translucent red is used when
     * updateVisibility found too little of the label inside the visible image.
     */
    private static final int TEXT_BOUNDS_COLOR_OUT_OF_VIEW = 0x77FF0000;

    // Text overlay: indicator-related dimension constants.
    private int mTextBoundsPadding;
    /**
     * Pixel values converted from dp in the constructor: the padding around the highlight
     * rectangle and its corner radius.
     */
    private int mTextBoundsRadius;

    // Text overlay: various text-related size limits.
    private int mTextTouchRadius;
    /**
     * Touch slack around a label's bounds for hit-testing, the finger travel needed before a press
     * becomes a drag, and the default, largest and smallest text sizes, all in pixels.
     */
    private int mTextDragStartThreshold;
    private int mTextSizeDefault;
    private int mTextSizeMax;
    private int mTextSizeMin;

    // Text overlay:paint for drawing text on canvas and its various indicators.
    private TextPaint mTextPaint;

    // Text overlay: key members and flags.
    private List<TextInfo> mTextInfos;
    /**
     * mTextInfos is the drawing order, where later entries are drawn on top and a touched label
     * moves to the end. mUndoStack keeps creation order. Both hold the same labels, since every
     * add, remove and restore updates both.
     */
    private List<TextInfo> mUndoStack;
    /**
     * Label under the finger during the current one-finger gesture, cleared on up or cancel.
     * mSelectedTextInfo is the label that scale, rotation and setSelectedTextColor act on, and
     * image panning is blocked while it is set.
     */
    private TextInfo mTouchedTextInfo;
    private TextInfo mSelectedTextInfo;
    private boolean mIsTouchEnabled;
    private boolean mIsOneFingerDown;
    private boolean mIsDraggingText;
    /**
     * Reference point for dragging; it is only advanced while a drag is active.
     */
    private PointF mFingerPosition;

    // Text overlay: animation-related members and flags.
    private ValueAnimator mTextAnimator;

    // Text overlay: scale-related members and flags.
    private boolean mIsScaling;
    private ScaleGestureDetector mScaleDetector;

    // Text overlay: rotation-related members and flags.
    private boolean mIsRotating;
    private RotationGestureDetector mRotationDetector;

    // Text overlay: panning-related members and flags.
    private boolean mIsPanning;
    /**
     * Captured at the pointer-down that starts a pan: the panning pointer's id, its view position
     * and the image center in source coordinates. Each move then computes the total offset since
     * that down.
     */
    private int mPanningFingerId;
    private PointF mPanningFingerDownPosition;
    private PointF mPanningFingerDownCenterRaw;
    /**
     * View-coordinate rectangle of the image part shown on screen; labels are clipped to it and
     * judged visible against it.
     */
    private RectF mDrawClipRect;

    // Text overlay: images-with-text saving-related member.
    private ImageViewState mImageViewState;

    private Listener mListener;

    /**
     * Callbacks to the host: onImageTap receives the tap in source coordinates, onTextTap fires
     * when the already selected label is tapped again, and onDrawingChange fires after a label is
     * added, removed or undone.
     */
    public interface Listener {
        void onImageTap(PointF position);
        void onTextTap(TextInfo textInfo);
        void onDrawingChange();
    }

    /**
     * One text label: its persistent TextState, plus a paint and a StaticLayout rebuilt from that
     * state, plus isVisible, the result computed by updateVisibility. isVisible is separate from
     * state.isVisible, which setVisible controls and drawing checks.
     */
    public final class TextInfo {
        private TextState state;
        private TextPaint paint;
        private StaticLayout layout;
        private boolean isVisible = true;

        /**
         * Builds a new label at a source position. The size arrives in view pixels and is passed
         * both divided by the current scale (at least 5) and unchanged, so at scale 2 a 64 px size
         * gives 32 source pixels. The update calls then run in dependency order: view position and
         * size, paint, layout, bounds from layout and position, and visibility from bounds.
         */
        private TextInfo(String text, int color, float textSize, PointF positionRaw) {
            // The creation time becomes the id that onRestoreInstanceState uses to find the
            // selected label again.
            this.state = new TextState(
                    System.currentTimeMillis(),
                    text,
                    color,
                    positionRaw,
                    sourceToViewCoord(positionRaw),
                    new RectF(),
                    new RectF(),
                    Math.max((textSize / getScale()), 5.0f),
                    textSize,
                    0.0f,
                    true);
            this.paint = new TextPaint();

            updateViewPosition();
            updateViewSize();
            updatePaint(true);
            updateLayout(true);
            updateBounds();
            updateVisibility();
        }

        /**
         * Restores a label from saved state without deriving paint, layout or bounds. It relies on
         * updateTextInfos, run from onReady or onSizeChanged, to fill these in before they are
         * used.
         */
        private TextInfo(TextState state) {
            this.state = state;
            this.paint = new TextPaint();
        }

        public String getText() {
            return state.text;
        }

        /**
         * Re-lays out the text and recomputes bounds around the unchanged center, so the label
         * grows or shrinks evenly on both sides, then rechecks visibility.
         */
        public void setText(String text) {
            this.state.text = text;

            updateLayout(true);
            updateBounds();
            updateVisibility();
            invalidate();
        }

        /**
         * Only the state changes here; the paint picks up the new color when updateLayout rebuilds
         * it during the next draw.
         */
        public void setColor(int color) {
            this.state.color = color;

            invalidate();
        }

        /**
         * Sets the flag that drawTextOnCanvas checks to skip the label; it leaves the computed
         * isVisible field alone.
         */
        public void setVisible(boolean visible) {
            this.state.isVisible = visible;

            invalidate();
        }

        /**
         * Returns a new point at the top-left of the unrotated view bounds, not the center stored
         * in positionView.
         */
        public PointF getPosition() {
            return new PointF(state.boundsView.left, state.boundsView.top);
        }

        /**
         * View and source positions are kept in step by converting one from the other. Until the
         * image is ready, both conversions are skipped and the old value stays.
         */
        private void updateViewPosition() {
            if (isReady()) {
                state.positionView = sourceToViewCoord(state.positionRaw);
            }
        }

        private void updateRawPosition() {
            if (isReady()) {
                state.positionRaw = viewToSourceCoord(state.positionView);
            }
        }

        private void updateViewSize() {
            if (isReady()) {
                state.textSizeView = state.textSizeRaw * getScale();
            }
        }

        /**
         * Resets the paint, then applies color, left alignment and either the on-screen or the
         * source-pixel size. updateLayout calls this, so a layout is always measured with the size
         * it will be drawn at.
         */
        private void updatePaint(boolean useViewSize) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(state.color);
            paint.setTextSize(useViewSize ? state.textSizeView : state.textSizeRaw);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        @SuppressWarnings("deprecation")
        private void updateLayout(boolean useViewSize) {
            updatePaint(useViewSize);

            // Sizes the layout to the text's own desired width, truncated to whole pixels, rather
            // than to the view width.
            int width = (int) Layout.getDesiredWidth(state.text, paint);
            layout = new StaticLayout(state.text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }

        /**
         * Centers a box on positionView that is as wide as the widest line and as tall as the
         * layout, then converts its corners to source coordinates for bitmap drawing. Example: a
         * widest line of 120, a height of 40 and a center of (300, 200) give view bounds (240,
         * 180)–(360, 220).
         */
        private void updateBounds() {
            float maxLineWidth = 0.0f;

            for (int i = 0; i < layout.getLineCount(); i++) {
                float lineWidth = layout.getLineWidth(i);
                if (maxLineWidth < lineWidth) {
                    maxLineWidth = lineWidth;
                }
            }

            float halfWidth = maxLineWidth / 2.0f;
            float halfHeight = layout.getHeight() / 2.0f;
            state.boundsView.left = state.positionView.x - halfWidth;
            state.boundsView.top = state.positionView.y - halfHeight;
            state.boundsView.right = state.positionView.x + halfWidth;
            state.boundsView.bottom = state.positionView.y + halfHeight;

            PointF leftTopRaw = viewToSourceCoord(state.boundsView.left, state.boundsView.top);
            PointF rightBottomRaw = viewToSourceCoord(state.boundsView.right, state.boundsView.bottom);
            state.boundsRaw.set(leftTopRaw.x, leftTopRaw.y, rightBottomRaw.x, rightBottomRaw.y);
        }

        /**
         * Counts a label as visible when the part of its rotated bounds inside mDrawClipRect
         * covers at least one character's share of its area. Example: 200×50 bounds holding 5
         * characters give 2000 px² per character, so at least 2000 px² must fall inside the clip.
         */
        private void updateVisibility() {
            if (!isReady()) {
                return;
            }

            RectF originalTextRect = new RectF(state.boundsView);

            // Rotate bounds, convert them to polygon and get the visible part of the text.
            Matrix rotationMatrix = new Matrix();
            // Rotates about the bounds center, the same pivot drawTextOnCanvas uses for the
            // canvas.
            rotationMatrix.postRotate(state.rotation, originalTextRect.centerX(), originalTextRect.centerY());

            float[] rotatedTextRectPoints = GeometryUtils.getRectPointsArray(originalTextRect);
            rotationMatrix.mapPoints(rotatedTextRectPoints);

            // The eight coordinates are the four corners, packed back into points for the polygon
            // intersection.
            List<PointF> rotatedTextRect = new ArrayList<>();
            rotatedTextRect.add(new PointF(rotatedTextRectPoints[0], rotatedTextRectPoints[1]));
            rotatedTextRect.add(new PointF(rotatedTextRectPoints[2], rotatedTextRectPoints[3]));
            rotatedTextRect.add(new PointF(rotatedTextRectPoints[4], rotatedTextRectPoints[5]));
            rotatedTextRect.add(new PointF(rotatedTextRectPoints[6], rotatedTextRectPoints[7]));

            List<PointF> visibleTextPolygon = GeometryUtils.intersectPolygonWithRect(
                    rotatedTextRect,
                    mDrawClipRect);

            // Calculate the visible part of the text area.
            float textArea = originalTextRect.width() * originalTextRect.height();
            float charArea = textArea / state.text.length();
            float visibleTextArea = GeometryUtils.calculatePolygonArea(visibleTextPolygon);

            isVisible = visibleTextArea >= charArea;
        }
    }

    public TextDrawView(Context context) {
        this(context, null);
    }

    /**
     * Converts all dp and sp sizes to pixels once, creates the empty label lists and the gesture
     * detectors, and configures the base view's pan and zoom settings.
     */
    public TextDrawView(Context context, AttributeSet attr) {
        super(context, attr);

        // Text overlay: indicator-related dimension initialization.
        mTextBoundsPadding = ScreenUtils.dpToPx(context, 10);
        mTextBoundsRadius = ScreenUtils.dpToPx(context, 5);

        // Text overlay: various text-related sizes initialization.
        mTextTouchRadius = ScreenUtils.dpToPx(context, 10);
        mTextDragStartThreshold = ScreenUtils.dpToPx(context, 20);
        mTextSizeDefault = ScreenUtils.spToPx(context, 32.0f);
        mTextSizeMax = ScreenUtils.spToPx(context, 124.0f);
        mTextSizeMin = ScreenUtils.spToPx(context, 12.0f);

        // Text overlay: paint and text info initialization.
        mTextPaint = new TextPaint();
        mTouchedTextInfo = null;

        // Text overlay: various lists initialization.
        mTextInfos = new LinkedList<>();
        mUndoStack = new LinkedList<>();

        // Text overlay: flags initialization.
        mIsTouchEnabled = true;
        mIsOneFingerDown = false;
        mIsDraggingText = false;
        mFingerPosition = new PointF();

        // Animation-related initialization.
        mTextAnimator = new ValueAnimator();

        // Scale-related initialization.
        mIsScaling = false;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // Rotation-related initialization.
        this.mIsRotating = false;
        this.mRotationDetector = new RotationGestureDetector(new RotationListener());

        // Panning-related initialization.
        mIsPanning = false;
        mPanningFingerDownPosition = new PointF();
        mPanningFingerDownCenterRaw = new PointF();
        mDrawClipRect = new RectF();

        // Default zoom-related and pan-related settings initialization
        // due to use of custom scale and rotation handling instead of defaults.
        setPanEnabled(false);
        setZoomEnabled(false);
        setPanLimit(PAN_LIMIT_INSIDE);
        // setMaxScale sets the cap that ScaleListener reads through getMaxScale during an image
        // pinch.
        setMaxScale(8.0f);
    }

    /**
     * Adds a label at a source-coordinate position with the default size and appends it to both
     * lists, so it is drawn on top and is the next undo target. It then notifies the listener.
     */
    public TextInfo addText(String text, PointF position, int color) {
        TextInfo textInfo = new TextInfo(text, color, mTextSizeDefault, position);

        mTextInfos.add(textInfo);
        mUndoStack.add(textInfo);

        invalidate();

        if (mListener != null) {
            mListener.onDrawingChange();
        }

        return textInfo;
    }

    /**
     * Does nothing when the label is not in the list. Otherwise it drops the label from both lists
     * and clears the selection if that label was selected, so later gestures do not act on it.
     */
    public void removeText(TextInfo textInfo) {
        if (mTextInfos.remove(textInfo)) {
            mUndoStack.remove(textInfo);

            if (mSelectedTextInfo == textInfo) {
                mSelectedTextInfo = null;
            }
            invalidate();
            if (mListener != null) {
                mListener.onDrawingChange();
            }
        }
    }

    /**
     * Sets the selection without redrawing and without checking that the label belongs to this
     * view; the highlight appears at the next draw.
     */
    public void selectText(TextInfo textInfo) {
        mSelectedTextInfo = textInfo;
    }

    public void setSelectedTextColor(int color) {
        if (mSelectedTextInfo != null) {
            mSelectedTextInfo.setColor(color);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, false);
    }

    /**
     * Passes the saved ImageViewState, if any, so an image set after a restore returns to its
     * earlier zoom and center.
     */
    public void setImageBitmap(Bitmap bitmap, boolean cached) {
        setImage(
                cached ? ImageSource.cachedBitmap(bitmap) : ImageSource.bitmap(bitmap),
                mImageViewState);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Removes the most recently added label still present. It takes this label from mUndoStack's
     * creation order, not from the drawing order, which touches rearrange.
     */
    public void undo() {
        if (isUndoPossible()) {
            TextInfo lastText = mUndoStack.get(mUndoStack.size() - 1);

            mTextInfos.remove(lastText);
            mUndoStack.remove(lastText);
            mTouchedTextInfo = null;

            if (mSelectedTextInfo == lastText) {
                mSelectedTextInfo = null;
            }

            invalidate();

            if (mListener != null) {
                mListener.onDrawingChange();
            }
        }
    }

    public int getTextCount() {
        return mTextInfos.size();
    }

    /**
     * True while any label exists; since both lists hold the same labels, mUndoStack then has an
     * entry for undo.
     */
    public boolean isUndoPossible() {
        return !mTextInfos.isEmpty();
    }

    /**
     * Draws all labels at their source-coordinate bounds and sizes, clipped to the image size as
     * oriented, with no highlight. The target bitmap is therefore expected to have the image's
     * oriented source dimensions.
     */
    public void applyToBitmap(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        RectF clipRect = new RectF(
                0,
                0,
                getRotatedSWidth(),
                getRotatedSHeight());

        drawTextsOnCanvas(canvas, clipRect, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mIsTouchEnabled = enabled;
    }

    /**
     * Coordinate conversions work once the image is ready. So the clip and all view-side label
     * values are derived here, including those of labels restored earlier.
     */
    @Override
    protected void onReady() {
        super.onReady();

        updateDrawClipRect();
        updateTextInfos();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Recomputes the clip and the labels' view values only when the view has a non-zero size
        // and the image is ready.
        if (w > 0 && h > 0 && isReady()) {
            updateDrawClipRect();
            updateTextInfos();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isReady() || !mIsTouchEnabled) {
            return false;
        }

        boolean isHandled = false;

        // Terminate panning in progress.
        if ((mIsScaling || mIsRotating) && mIsPanning) {
            isHandled |= handleActionCancelPan(event);
        }

        // Process all valid touch events related to single finger gestures.
        if (!mIsScaling && !mIsRotating && !mIsPanning) {
            int action = MotionEventCompat.getActionMasked(event);

            // With one pointer, the actions go to the label handlers. When a second pointer
            // arrives, a pending press is cancelled, which clears mIsOneFingerDown so the pan
            // block below can take this same pointer-down event.
            if (event.getPointerCount() == 1) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        isHandled |= handleActionDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isHandled |= handleActionMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        isHandled |= handleActionUp(event);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        isHandled |= handleActionCancel(event);
                        break;
                    default:
                        break;
                }
            } else if (mIsOneFingerDown) {
                isHandled |= handleActionCancel(event);
            }
        }

        // Process events related to image panning only if no other action (gesture) is in progress.
        if (!mIsScaling && !mIsRotating && !mIsOneFingerDown && mSelectedTextInfo == null) {
            int action = MotionEventCompat.getActionMasked(event);

            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    isHandled |= handleActionDownPan(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    isHandled |= handleActionMovePan(event);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    isHandled |= handleActionUpPan(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    isHandled |= handleActionCancelPan(event);
                    break;
                default:
                    break;
            }
        }

        // Process scale and rotation gesture events.
        isHandled |= mScaleDetector.onTouchEvent(event);
        isHandled |= mRotationDetector.onTouchEvent(event);

        if (isHandled) {
            updateDrawClipRect();
            updateTextInfos();

            invalidate();
        }

        return isHandled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isReady()) {
            drawTextsOnCanvas(canvas, mDrawClipRect, true);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putParcelable("super_state", super.onSaveInstanceState());

        if (!mUndoStack.isEmpty()) {
            TextState[] textStates = new TextState[mUndoStack.size()];

            for (int i = 0; i < mUndoStack.size(); i++) {
                textStates[i] = mUndoStack.get(i).state;
            }

            bundle.putParcelableArray("text_states", textStates);
            bundle.putLong("selected_text_id",
                    mSelectedTextInfo != null ? mSelectedTextInfo.state.id : TextState.UNDEFINED_ID);
            bundle.putSerializable("image_view_state", getState());
        }

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            Parcelable[] textStatesTmp = bundle.getParcelableArray("text_states");
            if (textStatesTmp != null) {
                mTextInfos.clear();
                mUndoStack.clear();

                for (int i = 0; i < textStatesTmp.length; i++) {
                    TextInfo textInfo = new TextInfo((TextState) textStatesTmp[i]);

                    mTextInfos.add(textInfo);
                    mUndoStack.add(textInfo);
                }
            }

            long selectedTextId = bundle.getLong("selected_text_id", TextState.UNDEFINED_ID);
            mSelectedTextInfo = getTextInfo(selectedTextId);

            mImageViewState = (ImageViewState) bundle.getSerializable("image_view_state");
            // The base class must receive its own saved state, not the wrapping Bundle.
            state = bundle.getParcelable("super_state");
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Linear search that returns the first label with a matching id, or null.
     */
    private TextInfo getTextInfo(long id) {
        for (TextInfo textInfo : mTextInfos) {
            if (textInfo.state.id == id) {
                return textInfo;
            }
        }
        return null;
    }

    /**
     * Hit-tests every label and keeps the last match, which is the topmost because labels are
     * drawn in list order. The touched label is moved to the end so it stays on top. The method
     * always returns true so that later move and up events arrive.
     */
    private boolean handleActionDown(MotionEvent event) { // TextOverlay Start
        mIsOneFingerDown = true;

        PointF newFingerPosition = new PointF(event.getX(), event.getY());
        mTouchedTextInfo = null;
        for (TextInfo textInfo : mTextInfos) {
            if (isTextTouched(textInfo, newFingerPosition)) {
                mTouchedTextInfo = textInfo;
            }
        }

        if (mTouchedTextInfo != null) {
            mFingerPosition.set(newFingerPosition);
            mTextInfos.remove(mTouchedTextInfo);
            mTextInfos.add(mTouchedTextInfo);
        }
        return true;
    }

    /**
     * Moves the touched label only after the finger has travelled more than
     * mTextDragStartThreshold from the press point. mFingerPosition is not advanced before that,
     * so the first drag step covers the whole distance. Example: with a 40 px threshold, a 45 px
     * move starts the drag and shifts the label by 45 px.
     */
    private boolean handleActionMove(MotionEvent event) {
        if (mIsOneFingerDown && mTouchedTextInfo != null) {
            PointF newFingerPosition = new PointF(event.getX(), event.getY());

            float deltaX = newFingerPosition.x - mFingerPosition.x;
            float deltaY = newFingerPosition.y - mFingerPosition.y;

            double d = MathUtils.length(deltaX, deltaY);
            if (d > mTextDragStartThreshold) {
                mIsDraggingText = true;
            }
            if (mIsDraggingText) {
                // The drag edits view coordinates, then derives the source position, layout,
                // bounds and visibility from them, so the label stays where it was dropped when
                // the image zoom changes later.
                mTouchedTextInfo.state.positionView.x += deltaX;
                mTouchedTextInfo.state.positionView.y += deltaY;

                mTouchedTextInfo.updateRawPosition();
                mTouchedTextInfo.updateLayout(true);
                mTouchedTextInfo.updateBounds();
                mTouchedTextInfo.updateVisibility();

                mFingerPosition.set(newFingerPosition);
            }
        }
        return true;
    }

    /**
     * On a tap without drag: with nothing selected or touched, it reports an image tap in source
     * coordinates; with a selection but no touched label, it deselects; tapping the selected label
     * reports a text tap; tapping another label selects it. After a drag, the dragged label
     * becomes selected and is animated back if it ended out of view.
     */
    private boolean handleActionUp(MotionEvent event) {
        if (mIsOneFingerDown) {

            if (!mIsDraggingText) { // No dragging was performed, handle tap action.
                if (mSelectedTextInfo == null && mTouchedTextInfo == null) {

                    if (mListener != null) {
                        mListener.onImageTap(viewToSourceCoord(new PointF(event.getX(), event.getY())));
                    }

                } else if (mSelectedTextInfo != null && mTouchedTextInfo == null) {

                    mSelectedTextInfo = null; // Cancel currently selected text.

                } else if (mSelectedTextInfo == mTouchedTextInfo) {

                    if (mListener != null) {
                        mListener.onTextTap(mTouchedTextInfo);
                    }

                } else if (mTouchedTextInfo != null) {

                    mSelectedTextInfo = mTouchedTextInfo; // Select newly touched text.

                }
            } else if (mIsDraggingText && mTouchedTextInfo != null) { // Handle dragging.
                mSelectedTextInfo = mTouchedTextInfo; // Set dragged text as selected.

                // If text was dragged outside the boundaries of the visible part of the image, animate it back.
                if (!mTouchedTextInfo.isVisible) {
                    moveBackToView(mTouchedTextInfo);
                }
            }
            mIsOneFingerDown = false;
            mIsDraggingText = false;
            mTouchedTextInfo = null;
        }
        return true;
    }

    /**
     * Tests the point against the label's bounds, grown by mTextTouchRadius and rotated like the
     * label. The box is moved to the origin and the point is rotated by the negative angle about
     * the box center, so a plain axis-aligned containment test is enough.
     */
    private boolean isTextTouched(TextInfo textInfo, PointF touchPoint) {
        RectF touchRect = new RectF(textInfo.state.boundsView);

        touchRect.left -= mTextTouchRadius;
        touchRect.top -= mTextTouchRadius;
        touchRect.right += mTextTouchRadius;
        touchRect.bottom += mTextTouchRadius;

        // Rotate touch rectangle and test if text's position is inside it.
        RectF touchArea = new RectF();
        touchArea.left = 0.f;
        touchArea.top = 0.f;
        touchArea.right = touchRect.width();
        touchArea.bottom = touchRect.height();

        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postTranslate(-touchRect.left, -touchRect.top);
        rotationMatrix.postRotate(-textInfo.state.rotation, touchArea.centerX(), touchArea.centerY());

        float[] touchPointInTouchArea = new float[]{touchPoint.x, touchPoint.y};
        rotationMatrix.mapPoints(touchPointInTouchArea);

        return touchArea.contains(touchPointInTouchArea[0], touchPointInTouchArea[1]);
    }

    /**
     * Animates the label's view position from where it is to the center of the visible image part,
     * over 300 ms with overshoot. Each frame rederives the source position, layout and bounds.
     * Visibility is recomputed only when the animation ends.
     */
    private void moveBackToView(final TextInfo textInfo) {
        PointF newPosition = new PointF(mDrawClipRect.centerX(), mDrawClipRect.centerY());

        // Animates text from its location to the center of the clip rectangle.
        mTextAnimator.removeAllListeners();
        mTextAnimator.cancel();
        mTextAnimator =
                ValueAnimator.ofPropertyValuesHolder(
                        PropertyValuesHolder.ofFloat("x", textInfo.state.positionView.x, newPosition.x),
                        PropertyValuesHolder.ofFloat("y", textInfo.state.positionView.y, newPosition.y));
        mTextAnimator.setInterpolator(new OvershootInterpolator());
        mTextAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float x = (Float) animation.getAnimatedValue("x");
                Float y = (Float) animation.getAnimatedValue("y");

                textInfo.state.positionView.set(x, y);

                textInfo.updateRawPosition();
                textInfo.updateLayout(true);
                textInfo.updateBounds();

                invalidate();
            }
        });
        mTextAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                textInfo.updateVisibility();
            }
        });
        mTextAnimator.setDuration(300);
        mTextAnimator.start();
    }

    /**
     * Matches the drag branch of handleActionUp, but a cancelled press without a drag does no tap
     * handling. It also runs when a second pointer joins a one-finger press.
     */
    private boolean handleActionCancel(MotionEvent event) {
        if (mIsOneFingerDown) {
            if (mIsDraggingText && mTouchedTextInfo != null) {
                mSelectedTextInfo = mTouchedTextInfo; // Set dragged text as selected.

                // If text was dragged outside the boundaries of the visible part of the image, animate it back.
                if (!mTouchedTextInfo.isVisible) {
                    moveBackToView(mTouchedTextInfo);
                }
            }
            mIsOneFingerDown = false;
            mIsDraggingText = false;
            mTouchedTextInfo = null;
        }
        return true;
    }

    /**
     * Records the new pointer's id and position and the image center in source coordinates; later
     * moves are offset from these captured values.
     */
    private boolean handleActionDownPan(MotionEvent event) { // Panning Start
        mIsPanning = true;

        int actionIndex = MotionEventCompat.getActionIndex(event);
        mPanningFingerId = event.getPointerId(actionIndex);

        mPanningFingerDownPosition.set(
                MotionEventCompat.getX(event, actionIndex),
                MotionEventCompat.getY(event, actionIndex));

        mPanningFingerDownCenterRaw.set(getCenter());
        return true;
    }

    /**
     * Moves the center opposite to the finger, by the total finger offset divided by the scale.
     * Example: at scale 2, a 100 px drag to the right moves the center 50 source pixels left, so
     * the image follows the finger.
     */
    private boolean handleActionMovePan(MotionEvent event) { // Panning Move
        if (mIsPanning) {
            int pointerIndex = event.findPointerIndex(mPanningFingerId);
            float x = MotionEventCompat.getX(event, pointerIndex);
            float y = MotionEventCompat.getY(event, pointerIndex);

            float deltaX = x - mPanningFingerDownPosition.x;
            float deltaY = y - mPanningFingerDownPosition.y;

            float scale = getScale();

            PointF newRawCenter = new PointF(
                    mPanningFingerDownCenterRaw.x - deltaX / scale,
                    mPanningFingerDownCenterRaw.y - deltaY / scale);

            setScaleAndCenter(getScale(), newRawCenter);
        }
        return true;
    }

    /**
     * Ends the pan and reports it to analytics; a cancelled pan is not reported.
     */
    private boolean handleActionUpPan(MotionEvent event) { // Panning Stop
        if (mIsPanning) {
            mIsPanning = false;

            // Report to analytics.
            Reporter.reportEvent(UiAnalyticsEvents.textScreenAnalytics.pan());
        }
        return true;
    }

    private boolean handleActionCancelPan(MotionEvent event) { // Panning Stop
        if (mIsPanning) {
            mIsPanning = false;
        }
        return true;
    }

    /**
     * Sets up the shared paint for the highlight rectangle, colored by the label's computed
     * visibility.
     */
    private void updateTextPaintForBoundsArea(TextInfo textInfo) {
        mTextPaint.reset();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(textInfo.isVisible ? TEXT_BOUNDS_COLOR : TEXT_BOUNDS_COLOR_OUT_OF_VIEW);
    }

    /**
     * Uses the orientation-adjusted source size, so that for images at 90 or 270 degrees the
     * converted far corner matches the displayed image.
     */
    private void updateDrawClipRect() {
        // Updates draw clip rectangle to the part of the image
        // that is visible inside the view.
        PointF imageLeftTop = sourceToViewCoord(0, 0);
        PointF imageRightBottom = sourceToViewCoord(getRotatedSWidth(), getRotatedSHeight());
        RectF imageRect = new RectF(imageLeftTop.x, imageLeftTop.y, imageRightBottom.x, imageRightBottom.y);
        RectF screenRect = new RectF(0, 0, getWidth(), getHeight());
        if (!mDrawClipRect.setIntersect(imageRect, screenRect)) {
            mDrawClipRect.set(screenRect); // Default to full-view clip as a fallback.
        }
    }

    /**
     * Recomputes every label's view-side values from its source position and size, in dependency
     * order. Callers run updateDrawClipRect first so that visibility is judged against the current
     * clip.
     */
    private void updateTextInfos() {
        for (TextInfo textInfo : mTextInfos) {
            textInfo.updateViewPosition();
            textInfo.updateViewSize();
            textInfo.updatePaint(true);
            textInfo.updateLayout(true);
            textInfo.updateBounds();
            textInfo.updateVisibility();
        }
    }

    private void drawTextsOnCanvas(Canvas canvas, RectF clip, boolean drawingOnView) {
        canvas.save();

        // REPLACE sets the clip to the given rectangle instead of intersecting it with the
        // canvas's current clip.
        canvas.clipRect(clip, Region.Op.REPLACE);

        // A touched label is highlighted in preference to the selected one, so the highlight
        // follows the finger during a press.
        TextInfo textInfoToHighlight =
                mTouchedTextInfo != null ? mTouchedTextInfo : mSelectedTextInfo;

        for (TextInfo textInfo : mTextInfos) {
            drawTextOnCanvas(
                    textInfo,
                    canvas,
                    drawingOnView,
                    textInfo == textInfoToHighlight);
        }

        canvas.restore();
    }

    /**
     * Skips labels hidden through setVisible. The canvas is rotated about the bounds center and
     * moved to the bounds' top-left, so the highlight and layout are drawn in local coordinates
     * starting at (0, 0).
     */
    private void drawTextOnCanvas(
            TextInfo textInfo, Canvas canvas, boolean drawingOnView, boolean highlight) {

        if (textInfo.state.isVisible) {
            canvas.save();

            RectF bounds = drawingOnView ? textInfo.state.boundsView : textInfo.state.boundsRaw;

            float centerX = bounds.centerX();
            float centerY = bounds.centerY();

            canvas.rotate(textInfo.state.rotation, centerX, centerY);
            canvas.translate(bounds.left, bounds.top);

            // The padded rounded highlight rectangle is drawn behind the text, and only on screen.
            if (drawingOnView && highlight) {
                updateTextPaintForBoundsArea(textInfo);

                float rectX0 = (0 - mTextBoundsPadding);
                float rectY0 = (0 - mTextBoundsPadding);
                float rectX1 = bounds.width() + mTextBoundsPadding;
                float rectY1 = bounds.height() + mTextBoundsPadding;
                canvas.drawRoundRect(
                        rectX0,
                        rectY0,
                        rectX1,
                        rectY1,
                        mTextBoundsRadius,
                        mTextBoundsRadius,
                        mTextPaint);
            }

            // The layout is rebuilt at view or source size on every draw, which lets the same
            // label be drawn both on screen and into a bitmap. The rebuild also picks up color
            // changes.
            textInfo.updateLayout(drawingOnView);
            textInfo.layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Source width as displayed; at orientations of 90 or 270 degrees the source width and height
     * swap.
     */
    private int getRotatedSWidth() {
        int rotationFactor = getAppliedOrientation();
        if (rotationFactor == ORIENTATION_90 || rotationFactor == ORIENTATION_270) {
            return getSHeight();
        }
        return getSWidth();
    }

    private int getRotatedSHeight() {
        int rotationFactor = getAppliedOrientation();
        if (rotationFactor == ORIENTATION_90 || rotationFactor == ORIENTATION_270) {
            return getSWidth();
        }
        return getSHeight();
    }

    /**
     * A pinch resizes the selected label when there is one, and otherwise zooms the image about
     * its current center.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsScaling = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mSelectedTextInfo != null) {
                // The span change in view pixels is divided by the scale to get a change in
                // source-pixel size, which is then clamped to the min and max sizes. Example: at
                // scale 2, fingers spreading 40 px add 20 to textSizeRaw.
                float scaleFactor = (detector.getCurrentSpan() - detector.getPreviousSpan()) / getScale();
                mSelectedTextInfo.state.textSizeRaw += scaleFactor;

                mSelectedTextInfo.state.textSizeRaw =
                        Math.min(mTextSizeMax, mSelectedTextInfo.state.textSizeRaw);

                mSelectedTextInfo.state.textSizeRaw =
                        Math.max(mTextSizeMin, mSelectedTextInfo.state.textSizeRaw);

                mSelectedTextInfo.updateViewSize();
                mSelectedTextInfo.updateLayout(true);
                mSelectedTextInfo.updateBounds();
                mSelectedTextInfo.updateVisibility();

                invalidate();
            } else {
                // Image zoom multiplies the scale by the detector's factor; a step that would pass
                // getMaxScale is dropped, not clamped.
                float newScale = TextDrawView.this.getScale() * detector.getScaleFactor();

                if (newScale <= getMaxScale()) {
                    setScaleAndCenter(newScale, getCenter());
                }
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsScaling = false;
            if (mSelectedTextInfo != null && !mSelectedTextInfo.isVisible) {
                moveBackToView(mSelectedTextInfo);
            }

            // Report to analytics.
            Reporter.reportEvent(UiAnalyticsEvents.textScreenAnalytics.zoom());
        }
    }

    /**
     * Rotates only the selected label, relative to its angle when the gesture began. mIsRotating
     * is set only when a label is selected, so a rotation gesture with no selection does not end a
     * pan.
     */
    private class RotationListener implements RotationGestureDetector.OnRotationGestureListener {
        private float rotationAtStart;

        @Override
        public void onRotationStart() {
            if (mSelectedTextInfo != null) {
                mIsRotating = true;
                rotationAtStart = mSelectedTextInfo.state.rotation;
            }
        }

        @Override
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            if (mSelectedTextInfo != null) {
                // The detector's angle is doubled and added to the starting angle. The result
                // snaps to the nearest multiple of 90 when within 5 degrees, so 87 becomes 90
                // while 84 stays.
                float newRotation = MathUtils.clampDegrees(
                        rotationAtStart + 2.0f * rotationDetector.getAngle());

                // If close to main orientation turn snap
                float rotationSnap = Math.round(newRotation / 90.0f) * 90;
                if (Math.abs(newRotation - rotationSnap) < 5.0f) newRotation = rotationSnap;

                mSelectedTextInfo.state.rotation = newRotation;
                // Only the angle changes here. When the event counts as handled, onTouchEvent's
                // updateTextInfos then recomputes bounds and visibility.
                invalidate();
            }
            return true;
        }

        @Override
        public void onRotationEnd() {
            // Clears the rotation flag and animates the label back if its new angle left too
            // little of it visible.
            mIsRotating = false;

            if (mSelectedTextInfo != null && !mSelectedTextInfo.isVisible) {
                moveBackToView(mSelectedTextInfo);
            }
        }
    }
}
