/*
 * Follows the screen-capture permission round trip. ScreenshotPermissionActivity, given the intent
 * to run afterwards, starts its request, passes the result code and that intent back to
 * ScreenshotService, and finishes. A refusal also opens ScreenshotPermissionDescriptionDialog,
 * whose try-again button starts the follow-up intent and whose cancel button starts nothing. The
 * dialog's finish-and-ask action goes straight back to the permission activity.
 */
package net.solbeno.android.qube.activity.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.solbeno.android.qube.service.ScreenshotService;
import net.solbeno.qube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotPermissionFlowTest {

    /**
     * The follow-up intent, whose action every step must carry through.
     */
    private final Intent next = new Intent(RuntimeEnvironment.getApplication(), ScreenshotService.class)
            .setAction(ScreenshotService.ACTION_CLOSE_DIALOGS_AND_TAKE_SCREENSHOT);

    private Activity answer(int resultCode) {
        // The permission activity takes the follow-up from EXTRA_NEXT_INTENT.
        Intent intent = new Intent().putExtra(ScreenshotPermissionActivity.EXTRA_NEXT_INTENT, next);
        Activity activity = Robolectric.buildActivity(ScreenshotPermissionActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The first activity the permission screen starts is its request; the result is fed back
        // as if the user had answered it.
        shadow.receiveResult(shadow.getNextStartedActivity(), resultCode, new Intent());

        Intent result = shadow.getNextStartedService();
        assertEquals(ScreenshotService.ACTION_PERMISSION_RESULT, result.getAction());
        // 99 is only a default that matches neither result code, so a missing extra fails the
        // check.
        assertEquals(resultCode, result.getIntExtra(ScreenshotService.EXTRA_PERMISSION_RESULT, 99));
        assertEquals(next.getAction(), ((Intent) result.getParcelableExtra(ScreenshotService.EXTRA_NEXT_INTENT)).getAction());
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void aGrantGoesBackToTheService() {
        // After a grant, the permission screen starts no other activity.
        assertNull(shadowOf(answer(Activity.RESULT_OK)).getNextStartedActivity());
    }

    @Test
    public void aRefusalGoesBackToTheServiceAndIsExplained() {
        Intent explanation = shadowOf(answer(Activity.RESULT_CANCELED)).getNextStartedActivity();
        assertEquals(ScreenshotPermissionDescriptionDialog.class.getName(), explanation.getComponent().getClassName());

        // Built from the recorded intent, the dialog sees the same extras the permission activity
        // passed on.
        Activity dialog = Robolectric.buildActivity(ScreenshotPermissionDescriptionDialog.class, explanation).setup().get();
        dialog.findViewById(R.id.try_again).performClick();
        assertEquals(next.getAction(), shadowOf(dialog).getNextStartedService().getAction());
        assertTrue(dialog.isFinishing());

        // A second dialog is built because the first one has already finished.
        Activity cancelled = Robolectric.buildActivity(ScreenshotPermissionDescriptionDialog.class, explanation).setup().get();
        cancelled.findViewById(R.id.cancel).performClick();
        assertNull(shadowOf(cancelled).getNextStartedService());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void finishAndAskPermissionAsksStraightAway() {
        Intent intent = new Intent(ScreenshotPermissionDescriptionDialog.ACTION_FINISH_AND_ASK_PERMISSION)
                .putExtra(ScreenshotPermissionActivity.EXTRA_NEXT_INTENT, next);

        Activity dialog = Robolectric.buildActivity(ScreenshotPermissionDescriptionDialog.class, intent).setup().get();

        Intent ask = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ScreenshotPermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(next.getAction(), ((Intent) ask.getParcelableExtra(ScreenshotPermissionActivity.EXTRA_NEXT_INTENT)).getAction());
        assertTrue(dialog.isFinishing());
    }
}
