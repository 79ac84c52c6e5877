/*
 * Exercises TextDrawView under Robolectric with native graphics. Each test gets a 400x400 view
 * that has been measured, laid out and drawn over a white 400x400 image, plus a listener that
 * records every callback as a string in calls. Touch input is built as raw MotionEvents and fed
 * straight to onTouchEvent. Results are read back through TextInfo, the recorded calls, rendered
 * bitmaps, or the TextState array and selection id that onSaveInstanceState puts in its Bundle.
 * The last test covers the back-key callback of TextDrawEditText.
 */
package net.solbeno.android.qube.view.textdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextDrawViewTest {

    private TextDrawView view;
    /**
     * Listener callbacks in arrival order, such as "image 50,60" for an image tap; tests read
     * fixed indexes, so an extra callback shifts every later position.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Builds a view that should pass isReady: set the image, measure and lay out at exactly
     * 400x400, then draw once into a throwaway canvas. The assertion fails the test early if this
     * sequence stops being enough.
     */
    private TextDrawView readyView() {
        TextDrawView textDrawView = new TextDrawView(RuntimeEnvironment.getApplication());
        Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        textDrawView.setImageBitmap(image);
        textDrawView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        textDrawView.layout(0, 0, 400, 400);
        textDrawView.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertTrue(textDrawView.isReady());
        return textDrawView;
    }

    @Before
    public void setUp() {
        view = readyView();
        view.setListener(new TextDrawView.Listener() {
            @Override
            public void onImageTap(PointF position) {
                // Coordinates are rounded, so a tap at 50.0,60.0 records as "image 50,60".
                calls.add("image " + Math.round(position.x) + "," + Math.round(position.y));
            }

            @Override
            public void onTextTap(TextDrawView.TextInfo textInfo) {
                calls.add("text " + textInfo.getText());
            }

            @Override
            public void onDrawingChange() {
                calls.add("change");
            }
        });
    }

    /**
     * Builds a MotionEvent from x,y pairs, one finger per pair with pointer ids 0, 1 and so on; an
     * odd trailing value is dropped because count is length / 2. Down time and event time are both
     * now, precision is 1, and meta state, buttons, device, edge flags, source and flags are all
     * 0.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A down and an up at the same point, with no move between them.
     */
    private void tap(float x, float y) {
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, x, y));
    }

    /**
     * A single move goes straight to the end point, so the whole offset arrives in one
     * ACTION_MOVE.
     */
    private void drag(float x, float y, float toX, float toY) {
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, toX, toY));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, toX, toY));
    }

    /**
     * Reads the TextState array that the view saves under "text_states". The element copy is
     * needed because a Parcelable[] can't be cast to TextState[].
     */
    private TextState[] savedStates(TextDrawView textDrawView) {
        Parcelable[] states = ((Bundle) textDrawView.onSaveInstanceState()).getParcelableArray("text_states");
        TextState[] result = new TextState[states.length];
        System.arraycopy(states, 0, result, 0, states.length);
        return result;
    }

    @Test
    public void textIsAddedSelectedByTapAndDragged() {
        // An image tap made before any text exists reports the tap point.
        tap(50, 60);
        assertEquals("image 50,60", calls.get(0));

        TextDrawView.TextInfo text = view.addText("Hello", new PointF(200, 200), Color.RED);
        assertEquals("change", calls.get(1));
        PointF start = text.getPosition();

        // The text-tap entry is expected at index 2 after two taps at the text's point.
        tap(200, 200);
        tap(200, 200);
        assertEquals("text Hello", calls.get(2));

        drag(200, 200, 260, 150);
        PointF moved = text.getPosition();
        // A drag of +60 in x and -50 in y should move the text by the same amounts, within 1
        // pixel.
        assertEquals(start.x + 60, moved.x, 1);
        assertEquals(start.y - 50, moved.y, 1);

        // Tapping an empty corner twice must end with an image tap at that point.
        tap(20, 380);
        tap(20, 380);
        assertEquals("image 20,380", calls.get(calls.size() - 1));
    }

    @Test
    public void aShortMoveIsATapNotADrag() {
        TextDrawView.TextInfo text = view.addText("Hello", new PointF(200, 200), Color.RED);
        PointF start = text.getPosition();

        // The finger moves 5 pixels on each axis. This must not move the text, and PointF equality
        // demands an exact match.
        drag(200, 200, 205, 205);

        assertEquals(start, text.getPosition());
    }

    @Test
    public void textDraggedOutOfTheImageMovesBack() {
        TextDrawView.TextInfo text = view.addText("Hello", new PointF(200, 200), Color.RED);

        drag(200, 200, 200, 1000);
        // Runs main-looper work queued for up to one second, so any delayed move back has finished
        // before the position is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        // After being dragged far below the 400-pixel view, the text is expected to end above its
        // starting y of 200.
        assertTrue(text.getPosition().y < 200);
    }

    @Test
    public void twoFingersRotateAndScaleTheSelectedText() {
        view.addText("Hello", new PointF(200, 200), Color.RED);
        tap(200, 200);
        float sizeBefore = savedStates(view)[0].textSizeRaw;

        // Finger 0 stays at 100,200 while finger 1 goes from 300,200 to 300,240. The line between
        // them turns by atan2(40, 200), about 11.31 degrees, and its length grows only from 200 to
        // about 204.
        twoFingerGesture(100, 200, 300, 200, 100, 200, 300, 240);
        TextState rotated = savedStates(view)[0];
        // The saved rotation is expected to be twice that angle, about 22.62 degrees within half a
        // degree, with the raw size unchanged.
        assertEquals(2 * Math.toDegrees(Math.atan2(40, 200)), rotated.rotation, 0.5);
        assertEquals(sizeBefore, rotated.textSizeRaw, 0.01);

        // Both fingers move outward along y = 200, from 200 to 320 apart at the same angle, so
        // only the size should grow.
        twoFingerGesture(100, 200, 300, 200, 40, 200, 360, 200);
        TextState scaled = savedStates(view)[0];
        assertEquals(rotated.rotation, scaled.rotation, 0.01);
        assertTrue(scaled.textSizeRaw > sizeBefore);
    }

    private void twoFingerGesture(float x0, float y0, float x1, float y1, float toX0, float toY0, float toX1, float toY1) {
        // Pointer index 1, packed into the action bits, marks the second finger for POINTER_DOWN
        // and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, x0, y0, x1, y1));
        // A halfway move before the final one gives the view an intermediate sample of both
        // fingers.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, (x0 + toX0) / 2, (y0 + toY0) / 2, (x1 + toX1) / 2, (y1 + toY1) / 2));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, toX0, toY0, toX1, toY1));
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, toX0, toY0, toX1, toY1));
        // The first finger lifts last, in an event that carries only that pointer.
        view.onTouchEvent(event(MotionEvent.ACTION_UP, toX0, toY0));
    }

    @Test
    public void undoRemovesTheLastAddedText() {
        assertFalse(view.isUndoPossible());
        view.addText("one", new PointF(100, 100), Color.RED);
        TextDrawView.TextInfo second = view.addText("two", new PointF(300, 300), Color.RED);
        // With "two" selected, the first undo is expected to remove "two" and leave "one".
        view.selectText(second);

        view.undo();

        assertEquals(1, view.getTextCount());
        assertEquals("one", savedStates(view)[0].text);
        // A second undo removes the remaining text, after which no further undo is possible.
        view.undo();
        assertFalse(view.isUndoPossible());
    }

    @Test
    public void appliedTextsAreDrawnIntoTheBitmap() {
        TextDrawView.TextInfo text = view.addText("HELLO", new PointF(200, 200), Color.RED);
        Bitmap output = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.WHITE);

        view.applyToBitmap(output);

        // More than 20 strongly red pixels show that the red text was painted over the white
        // image.
        assertTrue(countRed(output) > 20);
        text.setVisible(false);
        // This bitmap is not erased, so its pixels start with zero red. A count of 0 therefore
        // means nothing red was drawn for the hidden text.
        Bitmap hidden = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.applyToBitmap(hidden);
        assertEquals(0, countRed(hidden));
    }

    /**
     * Counts pixels with red above 150 and green below 100. White (255, 255, 255) fails the green
     * test, and pure red (255, 0, 0) passes.
     */
    private static int countRed(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) > 150 && Color.green(pixel) < 100) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void textsSurviveSaveAndRestore() {
        view.addText("one", new PointF(100, 100), Color.RED);
        TextDrawView.TextInfo selected = view.addText("two", new PointF(300, 300), Color.BLUE);
        view.selectText(selected);
        PointF position = selected.getPosition();
        Parcelable saved = view.onSaveInstanceState();

        // A fresh view receives the saved state before it has an image or a size, then goes
        // through the same setup steps as readyView.
        TextDrawView restored = new TextDrawView(RuntimeEnvironment.getApplication());
        restored.onRestoreInstanceState(saved);
        Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        restored.setImageBitmap(image);
        restored.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        restored.layout(0, 0, 400, 400);
        restored.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));

        assertEquals(2, restored.getTextCount());
        TextState[] states = savedStates(restored);
        assertEquals("one", states[0].text);
        assertEquals(Color.BLUE, states[1].color);
        // The saved left edge of the text's view bounds is expected to match the position read
        // before saving, within 1 pixel.
        assertEquals(position.x, states[1].boundsView.left, 1);
        // The restored selection id must be the id of the second text.
        assertEquals(states[1].id, ((Bundle) restored.onSaveInstanceState()).getLong("selected_text_id"));
    }

    @Test
    public void removedTextClearsTheSelection() {
        TextDrawView.TextInfo text = view.addText("one", new PointF(100, 100), Color.RED);
        view.selectText(text);
        // Clears the invalidation flag, so the check below sees only what removeText did.
        shadowOf(view).clearWasInvalidated();
        view.removeText(text);

        assertTrue(shadowOf(view).wasInvalidated());

        assertEquals(0, view.getTextCount());
        // Reading with UNDEFINED_ID as the default passes whether the key is absent or holds
        // UNDEFINED_ID.
        assertEquals(TextState.UNDEFINED_ID, ((Bundle) view.onSaveInstanceState()).getLong("selected_text_id", TextState.UNDEFINED_ID));
    }

    @Test
    public void editTextReportsBackOnRelease() {
        TextDrawEditText editText = new TextDrawEditText(RuntimeEnvironment.getApplication());
        final int[] backPresses = {0};
        editText.setOnBackPressListener(new TextDrawEditText.OnBackPressListener() {
            @Override
            public void onBackPress() {
                backPresses[0]++;
            }
        });

        // A key down alone must not report; the listener fires once, on the matching key up.
        editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, backPresses[0]);
        editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backPresses[0]);
    }
}
