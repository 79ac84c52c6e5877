/*
 * Tests SubImageDetector on 200 by 160 white bitmaps with solid blue blocks. Found rectangles come
 * back largest first and in full-image coordinates, and the area of interest limits the search.
 * Overlapping outlines merge into one, and a zero time limit gives a Timeout status with no
 * rectangles. OpenCV's native library is loaded before each test.
 */
package net.solbeno.android.qube.activity.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubImageDetectorTest {

    /**
     * The screen that uses the detector loads OpenCV first; it is not part of these sources.
     */
    @Before
    public void loadOpenCv() {
        nu.pattern.OpenCV.loadLocally();
    }

    private static Bitmap imageWith(Rect... blocks) {
        Bitmap bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (Rect block : blocks) {
            int[] pixels = new int[block.width() * block.height()];
            Arrays.fill(pixels, Color.BLUE);
            // setPixels writes the block row by row with a stride equal to its width, filling
            // exactly the half-open area of its Rect.
            bitmap.setPixels(pixels, 0, block.width(), block.left, block.top, block.width(), block.height());
        }
        return bitmap;
    }

    @Test
    public void findsSubImagesLargestFirst() {
        // The blocks are 40 by 30 and 80 by 100, so the right-hand block is expected first.
        Bitmap image = imageWith(new Rect(20, 20, 60, 50), new Rect(100, 40, 180, 140));

        // The third argument is the time limit; 20000 is used wherever detection must complete.
        SubImageDetector.Result result = new SubImageDetector().getSubImageRectangles(
                image, new Rect(0, 0, 200, 160), 20000);

        assertEquals(SubImageDetector.ResultStatus.Success, result.resultStatus);
        assertEquals(2, result.subImageRectangles.size());
        // The edges found lie two pixels round each block, on every side alike.
        assertEquals(new Rect(98, 38, 182, 142), result.subImageRectangles.get(0));
        assertEquals(new Rect(18, 18, 62, 52), result.subImageRectangles.get(1));
    }

    @Test
    public void areaOfInterestLimitsTheSearchAndKeepsImageCoordinates() {
        Bitmap image = imageWith(new Rect(20, 20, 60, 50), new Rect(100, 40, 180, 140));

        // The area starts at x 90, leaving out the block that spans x 20 to 60.
        SubImageDetector.Result result = new SubImageDetector().getSubImageRectangles(
                image, new Rect(90, 0, 200, 160), 20000);

        assertEquals(1, result.subImageRectangles.size());
        // The result stays in image coordinates: near the block's left edge at 100, not near 10,
        // its offset inside the area.
        assertTrue(result.subImageRectangles.get(0).left >= 96);
    }

    @Test
    public void overlappingOutlinesAreMerged() {
        // The two blocks share the square from 60,60 to 100,100.
        Bitmap image = imageWith(new Rect(20, 20, 100, 100), new Rect(60, 60, 150, 130));

        SubImageDetector.Result result = new SubImageDetector().getSubImageRectangles(
                image, new Rect(0, 0, 200, 160), 20000);

        assertEquals(1, result.subImageRectangles.size());
    }

    @Test
    public void aDetectionPastItsTimeReportsTimeout() {
        // A limit of zero runs out at once.
        SubImageDetector.Result result = new SubImageDetector().getSubImageRectangles(
                imageWith(new Rect(20, 20, 60, 50)), new Rect(0, 0, 200, 160), 0);

        assertEquals(SubImageDetector.ResultStatus.Timeout, result.resultStatus);
        assertTrue(result.subImageRectangles.isEmpty());
    }
}
