/*
 * Tests the item backed by an external file URI. It covers decoding a PNG written to a temporary
 * folder, scaled down against the display size set through the display shadow, and the null result
 * for a missing file. It also covers saving an edited bitmap as a new screenshot file, followed by
 * a media-scanner broadcast. Native graphics mode makes the bitmaps real, so pixel colours and
 * written PNG files can be checked.
 */
package net.solbeno.android.qube.activity.collecteditem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalFileImageItemTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Writes a solid green lossless PNG of the given size; the file name is fixed, and
     * TemporaryFolder.newFile throws on an existing name, so a test can call this only once.
     */
    private Uri imageFile(int width, int height) throws Exception {
        File file = folder.newFile("image.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void decodesSampledToTheScreenArea() throws Exception {
        // A 300 by 400 display has an area of 120,000 pixels. The 1000 by 900 image is expected
        // back at 250 by 225 (56,250 pixels), each side divided by four, whereas halving once
        // would leave 500 by 450, nearly twice the screen area.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(300);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(400);
        ExternalFileImageItem item = new ExternalFileImageItem(imageFile(1000, 900));

        Bitmap bitmap = item.decodeBitmap(context, true);

        assertEquals(250, bitmap.getWidth());
        assertEquals(225, bitmap.getHeight());
        // Passing true is expected to give a mutable bitmap; the next test passes false and gets
        // an immutable one.
        assertTrue(bitmap.isMutable());
        assertEquals(Color.GREEN, bitmap.getPixel(10, 10));
        // With the short-circuit OR, restoreFromOriginal runs only when the first two checks are
        // false; the assertion holds only if all three are false.
        assertFalse(item.isCollected() || item.isOriginalAvailable() || item.restoreFromOriginal(context));
    }

    @Test
    public void aSmallImageIsDecodedWhole() throws Exception {
        Bitmap bitmap = new ExternalFileImageItem(imageFile(100, 50)).decodeBitmap(context, false);

        assertEquals(100, bitmap.getWidth());
        assertFalse(bitmap.isMutable());
    }

    @Test
    public void anUnreadableUriDecodesToNull() {
        assertNull(new ExternalFileImageItem(Uri.fromFile(new File(folder.getRoot(), "missing.png")))
                .decodeBitmap(context, false));
    }

    @Test
    public void editedBitmapIsSavedAsANewScreenshot() {
        Bitmap edited = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        edited.eraseColor(Color.BLUE);

        // The item's own content URI is not checked afterwards; the edit is expected to land as a
        // new file in the public Pictures/Screenshots folder, with success reported.
        assertTrue(new ExternalFileImageItem(Uri.parse("content://x/1")).updateFromBitmap(context, edited));

        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        File[] files = directory.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Screenshot_\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.png"));
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(files[0].getPath()).getPixel(5, 5));
        // The first broadcast must ask the media scanner to index exactly the saved file's URI.
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(files[0]), broadcasts.get(0).getData());
    }
}
