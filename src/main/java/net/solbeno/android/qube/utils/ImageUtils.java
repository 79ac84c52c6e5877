/*
 * Reads images through the ContentResolver and writes PNG screenshots. Decoding runs in two passes
 * over freshly opened streams: a bounds-only pass learns the size, then a sampled decode builds
 * the bitmap. Saving picks the screenshots directory and registers the target path with
 * ImageCollectedNotifier before writing. It undoes that registration if the write fails, and
 * otherwise asks the media scanner to index the file.
 */
package net.solbeno.android.qube.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.solbeno.android.qube.indexer.DirectoryLocations;
import net.solbeno.android.qube.notification.ImageCollectedNotifier;
import net.solbeno.android.qube.reporter.Reporter;

public class ImageUtils {

    /**
     * Decodes at the smallest power-of-two sample size that keeps width * height within maxPixels.
     *
     * @return the bitmap, or null when the Uri can't be read or decoded
     */
    public static Bitmap decodeSampledBitmapFromStream(Context context, Uri uri, boolean mutable, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        // A bounds-only decode returns no bitmap, so an unreadable or undecodable Uri shows up
        // only as missing dimensions here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // The long cast keeps the product from overflowing int. For 4000 x 3000 with maxPixels
        // 3,000,000, sample 1 gives 12,000,000, too many. Sample 2 gives 2000 x 1500 = 3,000,000,
        // which is not above the limit, so 2 is used.
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inMutable = mutable;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        // Each pass needs its own stream, because the earlier one was consumed and closed by
        // try-with-resources.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException | SecurityException e) {
            Reporter.reportException(e);
            return null;
        }
    }

    /**
     * Saves the bitmap as a new screenshot in the screenshots directory and has the media scanner
     * index it. With showPopupBar false no popup bar is shown for it.
     *
     * @return true when the file was written
     */
    public static boolean saveScreenshotToFile(Context context, Bitmap bitmap, boolean showPopupBar) {
        String directoryPath = new DirectoryLocations(true).getExistingScreenshotsDirectoryPath();
        if (directoryPath == null) {
            directoryPath = new DirectoryLocations(false).getPotentialScreenshotsDirectoryPaths().get(0);
        }
        File directory = new File(directoryPath);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Reporter.reportException(new RuntimeException("Failed to create directory: " + directoryPath));
            return false;
        }
        // Names are unique only to the second, so a second save within the same second writes over
        // the first file.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Calendar.getInstance().getTime());
        File file = new File(directory, "Screenshot_" + timeStamp + ".png");
        ImageCollectedNotifier.getInstance().setLastProgrammaticScreenshotPath(file.getPath());
        ImageCollectedNotifier.getInstance().disablePopupbarForPath(showPopupBar ? "" : file.getPath());
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            Reporter.reportException(e);
            ImageCollectedNotifier.getInstance().setLastProgrammaticScreenshotPath("");
            ImageCollectedNotifier.getInstance().disablePopupbarForPath("");
            return false;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }
}
