package net.solbeno.android.qube.activity.permissions;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import net.solbeno.android.qube.service.ScreenshotService;

/**
 * Asks for screen capture and hands the answer, with the request that waits for it, back to
 * ScreenshotService. On a refusal it also explains why the app asks.
 */
public class ScreenshotPermissionActivity extends Activity {

    public static final String EXTRA_NEXT_INTENT = ScreenshotService.EXTRA_NEXT_INTENT;

    private static final int REQUEST_SCREEN_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent nextIntent = getIntent().getParcelableExtra(EXTRA_NEXT_INTENT);
        // The result is sent on a refusal too, so the service stops waiting for it.
        Intent result = new Intent(this, ScreenshotService.class)
                .setAction(ScreenshotService.ACTION_PERMISSION_RESULT)
                .putExtra(ScreenshotService.EXTRA_PERMISSION_INTENT, data)
                .putExtra(ScreenshotService.EXTRA_PERMISSION_RESULT, resultCode)
                .putExtra(ScreenshotService.EXTRA_NEXT_INTENT, nextIntent);
        startService(result);
        if (resultCode != RESULT_OK) {
            startActivity(new Intent(this, ScreenshotPermissionDescriptionDialog.class)
                    .putExtra(EXTRA_NEXT_INTENT, nextIntent));
        }
        finish();
    }
}
