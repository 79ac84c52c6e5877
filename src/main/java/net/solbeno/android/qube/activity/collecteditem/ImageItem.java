package net.solbeno.android.qube.activity.collecteditem;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image that can be shown, edited and saved back.
 */
public interface ImageItem {

    Bitmap decodeBitmap(Context context, boolean mutable);

    boolean updateFromBitmap(Context context, Bitmap bmp);

    boolean isCollected();

    boolean isOriginalAvailable();

    boolean restoreFromOriginal(Context context);
}
