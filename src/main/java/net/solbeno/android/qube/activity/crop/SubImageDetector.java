/*
 * Finds rectangular sub-images inside a chosen area of a bitmap, using OpenCV on a background
 * thread with a caller-set time limit. The task converts the bitmap to a Mat, clamps and crops the
 * area of interest, blurs the grayscale image and takes a Laplacian edge image. It then boxes each
 * outer contour, drops boxes of 5 pixels or less in either dimension and merges overlapping boxes.
 * The boxes are sorted largest first and shifted back into full-bitmap coordinates as Android
 * Rects.
 */
package net.solbeno.android.qube.activity.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Extracts rectangles of sub-images from a bitmap.
 */
public class SubImageDetector {

    private static final String TAG = SubImageDetector.class.getSimpleName();

    /**
     * Success carries the detected rectangles; Failure means the wait was interrupted or the task
     * threw; Timeout means no result came within the limit.
     */
    public enum ResultStatus {
        Success,
        Failure,
        Timeout;
    }

    public static final class Result {
        public final ResultStatus resultStatus;
        public final List<Rect> subImageRectangles;

        public Result(ResultStatus resultStatus, List<Rect> subImageRectangles) {
            this.resultStatus = resultStatus;
            this.subImageRectangles = subImageRectangles;
        }
    }

    /**
     * A single worker thread, so tasks run one at a time and a new submission queues behind any
     * task still running.
     */
    private ExecutorService mExecutorService;

    public SubImageDetector() {
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Blocks the calling thread for up to timeoutInMilliseconds while the task runs on the worker
     * thread.
     */
    public Result getSubImageRectangles(Bitmap imageBitmap, Rect areaOfInterest, int timeoutInMilliseconds) {
        ResultStatus resultStatus;
        // Stays empty unless the task succeeds, so Timeout and Failure results always carry an
        // empty list, never null.
        List<Rect> resultRectangleList = new ArrayList<>();
        Future<List<Rect>> resultFuture = mExecutorService.submit(
                new SubImageDetectorTask(imageBitmap, areaOfInterest));
        try {
            resultRectangleList = resultFuture.get(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
            resultStatus = ResultStatus.Success;
        } catch (TimeoutException e) {
            // task is still running, cancel it
            resultFuture.cancel(true);
            // The result list stays the empty list created above.
            resultStatus = ResultStatus.Timeout;
        } catch (InterruptedException | ExecutionException e) {
            resultStatus = ResultStatus.Failure;
        }
        return new Result(resultStatus, resultRectangleList);
    }

    /**
     * Orders larger areas first, e.g. areas 200 and 50 give -1, so the 200 box sorts ahead; equal
     * areas keep their order because the sort is stable.
     */
    private static final class DescendingAreaComparator implements Comparator<org.opencv.core.Rect>{
        @Override
        public int compare(org.opencv.core.Rect rectA, org.opencv.core.Rect rectB) {
            double areaA = rectA.area();
            double areaB = rectB.area();

            if (areaA > areaB) {
                return -1;
            } else if (areaA == areaB) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Holds its inputs as fields; call() reassigns areaOfInterest to the clamped version, so later
     * steps use the clamped corner as the translation offset.
     */
    private static class SubImageDetectorTask implements Callable<List<Rect>> {

        private Bitmap imageBitmap;
        private org.opencv.core.Rect areaOfInterest;

        public SubImageDetectorTask(Bitmap imageBitmap, Rect areaOfInterest) {
            this.imageBitmap = imageBitmap;
            this.areaOfInterest = createOpenCvRectangle(areaOfInterest);
        }

        @Override
        public List<Rect> call() throws Exception {

            Mat imageMat = new Mat();
            Utils.bitmapToMat(imageBitmap, imageMat);
            // Clamped against the full image so the crop below stays inside the Mat, e.g. 100
            // columns with x=90, width 20 becomes width 10.
            areaOfInterest = normalizeRectangle(areaOfInterest, imageMat);
            // A view onto the cropped region, so all later coordinates are relative to the area of
            // interest.
            Mat processedMat = new Mat(imageMat, areaOfInterest);

            processedMat = createWithGrayAndGaussBlur(processedMat);
            processedMat = createWithLaplacian(processedMat);

            // The same edge image serves both as the contour source and as the bounds for clamping
            // boxes.
            List<org.opencv.core.Rect> boundingRectangles = getContourRectangles(
                    processedMat, processedMat);
            Collections.sort(boundingRectangles, new DescendingAreaComparator());

            List<Rect> result = new ArrayList<>(boundingRectangles.size());

            for (org.opencv.core.Rect rectangle : boundingRectangles) {
                // Adds the area-of-interest corner back, turning crop coordinates into bitmap
                // coordinates.
                result.add(createAndroidRectangle(areaOfInterest.tl(), rectangle));
            }
            return result;
        }

        private Mat createWithGrayAndGaussBlur(Mat imageMat) {
            Mat grey = new Mat();
            // Utils.bitmapToMat yields a four-channel RGBA Mat, hence the RGBA-to-gray conversion.
            Imgproc.cvtColor(imageMat, grey, Imgproc.COLOR_RGBA2GRAY);

            Mat adjustedSrc = new Mat();
            // A 3x3 kernel with zero sigmas lets OpenCV derive the sigma from the kernel size,
            // smoothing pixel noise before edge detection.
            Imgproc.GaussianBlur(grey,
                    adjustedSrc,
                    new Size(3, 3),         // kernel size
                    0, 0,                   // sigmaX, sigmaY
                    Core.BORDER_DEFAULT);   // borderType

            return adjustedSrc;
        }

        private Mat createWithLaplacian(Mat imageMat) {
            int scale = 1;
            int delta = 0;
            // A signed 16-bit depth keeps the negative Laplacian responses that an 8-bit result
            // would clip to zero.
            int ddepth = CvType.CV_16S;
            int kernelSize = 3;

            Mat dst = new Mat();

            Imgproc.Laplacian(
                    imageMat,           // src
                    dst,                // dst
                    ddepth,             // ddepth
                    kernelSize,
                    scale,
                    delta,
                    Core.BORDER_DEFAULT );

            Mat laplaced = new Mat();
            // Takes absolute values and saturates back to 8-bit, so edges of either sign become
            // bright pixels.
            Core.convertScaleAbs(dst, laplaced);
            return laplaced;
        }

        /**
         * Creates a list of bounding rectangles containing each edged contiguous area.
         */
        private List<org.opencv.core.Rect> getContourRectangles(Mat imageMat, Mat edgeMat) {
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();

            // Only outermost contours are kept, and any nonzero pixel counts as foreground because
            // no threshold is applied to the edge image.
            Imgproc.findContours(
                    edgeMat,
                    contours,
                    hierarchy,
                    Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_SIMPLE);

            List<org.opencv.core.Rect> boundingRects = new ArrayList<>();
            for (MatOfPoint contour : contours) {
                MatOfInt hull = new MatOfInt();
                Imgproc.convexHull(contour, hull, false);
                MatOfPoint hullPoints = hullToPoints(hull, contour);
                // Boxes the hull points and clamps the box to the cropped image.
                org.opencv.core.Rect hullRect = normalizeRectangle(Imgproc.boundingRect(hullPoints), imageMat);

                // Both sides must be at least 6 pixels; smaller boxes are discarded as noise.
                if (hullRect.height > 5 && hullRect.width > 5) {
                    boundingRects.add(hullRect);
                    // avoid nested rectangles, merge overlapping
                    mergeRectangles(boundingRects, imageMat);
                }
            }
            return boundingRects;
        }

        /**
         * Converts to inclusive corner coordinates, clamps each into the image, then converts
         * back. For example, a box starting at x=150 in a 100-column image collapses to x=99 with
         * width 1.
         */
        private org.opencv.core.Rect normalizeRectangle(org.opencv.core.Rect rectangle, Mat imageMat) {
            int x1 = rectangle.x;
            int y1 = rectangle.y;
            int x2 = rectangle.x + rectangle.width - 1;
            int y2 = rectangle.y + rectangle.height - 1;

            x1 = Math.max(0, x1);
            x1 = Math.min(imageMat.cols() - 1, x1);
            x2 = Math.max(0, x2);
            x2 = Math.min(imageMat.cols() - 1, x2);

            y1 = Math.max(0, y1);
            y1 = Math.min(imageMat.rows() - 1, y1);
            y2 = Math.max(0, y2);
            y2 = Math.min(imageMat.rows() - 1, y2);

            return new org.opencv.core.Rect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
        }

        /**
         * OpenCV br() is one past the last pixel, which matches Android's exclusive right and
         * bottom edges; e.g. offset (50,20) and box (10,5,30,40) give Rect(60,25,90,65).
         */
        private Rect createAndroidRectangle(Point translation, org.opencv.core.Rect rectangle) {
            return new Rect(
                    (int) (translation.x + rectangle.tl().x),
                    (int) (translation.y + rectangle.tl().y),
                    (int) (translation.x + rectangle.br().x),
                    (int) (translation.y + rectangle.br().y));
        }

        private org.opencv.core.Rect createOpenCvRectangle(Rect rectangle) {
            return new org.opencv.core.Rect(
                    rectangle.left,
                    rectangle.top,
                    rectangle.width(),
                    rectangle.height());
        }

        /**
         * Repeats until no pair merges, so on return no rectangle has a corner of another inside
         * it. Merging can grow a box into new overlaps, which the next pass catches.
         */
        private void mergeRectangles(List<org.opencv.core.Rect> rectangles, Mat imageMat) {
            boolean wasSomethingMerged;
            do {
                wasSomethingMerged = false;
                int count = rectangles.size();
                // The loops stop as soon as a merge happens, so the stale count and shifted
                // indices after the removal are never used; the do-while restarts with a fresh
                // size.
                for (int i = 0; i < count && !wasSomethingMerged; i++) {
                    for (int j = 0; j < count && !wasSomethingMerged; j++) {
                        if (i != j) {
                            org.opencv.core.Rect rectA = rectangles.get(i);
                            org.opencv.core.Rect rectB = rectangles.get(j);

                            if (shouldMerge(rectA, rectB)) {
                                Point[] rectABPoints = {rectA.tl(), rectA.br(), rectB.tl(), rectB.br()};
                                MatOfPoint rectABMat = new MatOfPoint();
                                rectABMat.fromArray(rectABPoints);

                                // merge rectangles
                                org.opencv.core.Rect rectAB = normalizeRectangle(
                                        Imgproc.boundingRect(rectABMat),
                                        imageMat);

                                rectangles.set(i, rectAB);
                                // Removing j after setting i is safe because i and j differ; if j
                                // is before i, the merged box just shifts down one place.
                                rectangles.remove(j);
                                wasSomethingMerged = true;
                            }
                        }
                    }
                }
            } while (wasSomethingMerged);
        }

        private boolean shouldMerge(org.opencv.core.Rect rectA, org.opencv.core.Rect rectB) {
            return shouldMergeByOverlap(rectA, rectB);
        }

        /**
         * Only B's corners are tested, but the merge loop tries both (i,j) and (j,i), so the test
         * covers either box. Boxes that cross like a plus sign, with no corner inside the other,
         * are not merged.
         */
        private boolean shouldMergeByOverlap(org.opencv.core.Rect rectA, org.opencv.core.Rect rectB) {
            for (Point corner : getCorners(rectB)) {
                if (contains(rectA, corner)) {
                    return true;
                }
            }
            return false;
        }

        private List<Point> getCorners(org.opencv.core.Rect rect) {
            List<Point> result = new ArrayList<>(4);
            result.add(rect.tl());
            result.add(rect.br());
            result.add(new Point(rect.br().x, rect.tl().y));
            result.add(new Point(rect.tl().x, rect.br().y));
            return  result;
        }

        /**
         * Bounds are inclusive and br() is one past the edge, so touching boxes count. For
         * example, A(0,0,10,10) contains B's corner (10,5) when B starts at x=10.
         */
        private boolean contains(org.opencv.core.Rect rect, Point point) {
            return rect.tl().x <= point.x
                    && point.x <= rect.br().x
                    && rect.tl().y <= point.y
                    && point.y <= rect.br().y;
        }

        /**
         * convexHull into a MatOfInt gives indices into the contour, so each index is looked up to
         * recover the actual hull points.
         */
        private MatOfPoint hullToPoints(MatOfInt hull , MatOfPoint contour) {
            List<Integer> hullPointIndices = hull.toList();
            List<Point> points = new ArrayList<>();
            MatOfPoint point = new MatOfPoint();
            List<Point> contourPoints = contour.toList();
            for (Integer pointIndex : hullPointIndices) {
                points.add(contourPoints.get(pointIndex));
            }
            point.fromList(points);
            return point;
        }
    }
}
