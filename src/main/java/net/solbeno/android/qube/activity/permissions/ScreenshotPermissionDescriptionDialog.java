/*
 * Either shows an explanation of the screenshot permission with cancel and try-again buttons, or,
 * when the intent carries ACTION_FINISH_AND_ASK_PERMISSION, forwards to
 * ScreenshotPermissionActivity and closes. Both paths read EXTRA_NEXT_INTENT from the latest
 * intent, which mLastIntent holds. Try again passes that extra to startService, while the
 * permission path hands it on unchanged. Window transitions are suppressed on creation, resume and
 * pause.
 */
package net.solbeno.android.qube.activity.permissions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.solbeno.android.qube.reporter.Reporter;
import net.solbeno.android.qube.service.ScreenshotService;
import net.solbeno.qube.R;

public class ScreenshotPermissionDescriptionDialog extends AppCompatActivity {
    /**
     * Built from the canonical class name, so the action string is specific to this class.
     */
    public static final String ACTION_FINISH_AND_ASK_PERMISSION = ScreenshotPermissionDescriptionDialog.class.getCanonicalName() + ".ACTION_FINISH_AND_ASK_PERMISSION";

    /**
     * Replaced on each new intent, so the buttons read the extra of the most recent delivery, not
     * the one that created the activity.
     */
    private Intent mLastIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        mLastIntent = getIntent();
        if (ACTION_FINISH_AND_ASK_PERMISSION.equals(mLastIntent.getAction())) {
            finishAndAskPermission();
        } else {
            showDialog();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without the finish action, a new intent only updates mLastIntent, so the dialog already
        // shown stays and try again uses the new extra.
        mLastIntent = intent;
        if (ACTION_FINISH_AND_ASK_PERMISSION.equals(mLastIntent.getAction())) {
            finishAndAskPermission();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    private void showDialog() {
        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_screenshot_permission_description);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing extra is reported, and the dialog closes either way.
                final Intent intent = mLastIntent.getParcelableExtra(ScreenshotService.EXTRA_NEXT_INTENT);
                if (intent != null) {
                    startService(intent);
                } else {
                    Reporter.reportException(new RuntimeException("Cannot try again. Intent is null."));
                }
                // Cancel UI
                finish();
            }
        });
    }

    private void finishAndAskPermission() {
        // May be null if the extra is absent, and it is forwarded as is.
        final Intent nextIntent = mLastIntent.getParcelableExtra(ScreenshotService.EXTRA_NEXT_INTENT);
        final Intent intent = new Intent(this, ScreenshotPermissionActivity.class);
        // NO_ANIMATION suppresses the switch animation, in line with the zero transitions used
        // above.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ScreenshotService.EXTRA_NEXT_INTENT, nextIntent);
        startActivity(intent);
        // "Dismiss" UI.
        finish();
    }

}
