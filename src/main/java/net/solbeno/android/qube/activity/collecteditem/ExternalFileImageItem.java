/*
 * Adapts an image addressed by a Uri to the ImageItem contract. Decoding samples the image down to
 * about the screen's pixel count, while updateFromBitmap hands the bitmap to the screenshot saver
 * and never uses the Uri. The collected, original-available and restore queries all answer false,
 * so this item never offers a restore.
 */
package net.solbeno.android.qube.activity.collecteditem;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import net.solbeno.android.qube.utils.ImageUtils;
import net.solbeno.android.qube.utils.ScreenUtils;

/**
 * An ImageItem implementation that wraps an external file.
 */
public class ExternalFileImageItem implements ImageItem {

    private Uri mUri;

    public ExternalFileImageItem(Uri uri) {
        this.mUri = uri;
    }

    @Override
    public Bitmap decodeBitmap(Context context, boolean mutable) {
        Bitmap result = null;
        ScreenUtils.ScreenParameters sp = new ScreenUtils.ScreenParameters(context);
        // The pixel budget is screen width times height, e.g. 1080 x 1920 gives 2,073,600, and it
        // is passed as the sampling target.
        result = ImageUtils.decodeSampledBitmapFromStream(context, mUri, mutable, sp.getWidth()
                * sp.getHeight());
        return result;
    }

    @Override
    public boolean updateFromBitmap(Context context, Bitmap bmp) {
        return ImageUtils.saveScreenshotToFile(context, bmp, false);
    }

    @Override
    public boolean isCollected() {
        return false;
    }

    @Override
    public boolean isOriginalAvailable() {
        return false;
    }

    @Override
    public boolean restoreFromOriginal(Context context) {
        return false;
    }
}
