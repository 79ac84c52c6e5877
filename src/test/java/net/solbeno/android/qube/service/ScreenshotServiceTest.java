/*
 * Robolectric tests that drive ScreenshotService through onStartCommand with its action intents,
 * then check what can be seen from outside: overlay views in the shadow window manager, the
 * notification with id 8 rendered from its RemoteViews, icon resource ids, QubePreferences flags,
 * and activities started for ScreenshotPermissionActivity. setUp allows overlays, adds an
 * accelerometer, creates the service and idles its worker looper; tearDown destroys the service.
 * Helpers run each command and then drain the main looper, so any posted work is finished before
 * the assertions.
 */
package net.solbeno.android.qube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.solbeno.android.qube.activity.permissions.ScreenshotPermissionActivity;
import net.solbeno.android.qube.preferences.QubePreferences;
import net.solbeno.qube.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final QubePreferences preferences = QubePreferences.getInstance();
    private ServiceController<ScreenshotService> controller;
    private ScreenshotService service;

    @Before
    public void setUp() {
        // Overlays are allowed by default; one test turns this off to check the refusal.
        ShadowSettings.setCanDrawOverlays(true);
        // Registered before create(), so the sensor is already present when the service starts.
        shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildService(ScreenshotService.class).create();
        service = controller.get();
        // takeScreenshot drops requests until the worker has made its handler. Idling the worker's
        // looper waits until it loops, which is after that.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(service, "mThread")).getLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Start id 1; idling the main looper for up to a second runs work the command posted,
     * including delayed work.
     */
    private void command(String action) {
        service.onStartCommand(new Intent(application, ScreenshotService.class).setAction(action), 0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Each view added through the window manager is listed; the floating button counts as one.
     */
    private List<View> overlayWindows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * Inflates the RemoteViews of notification 8 into a throwaway FrameLayout so badge visibility
     * and icons can be inspected; returns null when that notification is not posted.
     */
    private View notificationView() {
        Notification notification = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(8);
        return notification == null ? null : notification.contentView.apply(application, new FrameLayout(application));
    }

    /**
     * Compares icons by the resource id their drawable was created from, not by pixels.
     */
    private static int iconOf(View notification, int id) {
        return shadowOf(((ImageView) notification.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Any started activity must be the permission activity; returns null when none was started.
     */
    private Intent nextPermissionRequest() {
        Intent intent = shadowOf(application).getNextStartedActivity();
        if (intent != null) {
            assertEquals(ScreenshotPermissionActivity.class.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    /**
     * Acts as the permission activity reporting back: it passes the follow-up intent taken from
     * the request together with the given result code, using start id 2.
     */
    private void grant(Intent request, int result) {
        Intent next = request.getParcelableExtra(ScreenshotPermissionActivity.EXTRA_NEXT_INTENT);
        service.onStartCommand(new Intent(application, ScreenshotService.class)
                .setAction(ScreenshotService.ACTION_PERMISSION_RESULT)
                .putExtra(ScreenshotService.EXTRA_PERMISSION_INTENT, new Intent())
                .putExtra(ScreenshotService.EXTRA_PERMISSION_RESULT, result)
                .putExtra(ScreenshotService.EXTRA_NEXT_INTENT, next), 0, 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void applySettingsFollowsThePreferences() {
        preferences.setUseFloatingScreenshotButton(true);
        command(ScreenshotService.ACTION_APPLY_SETTINGS);
        // With the floating-button preference on, applying settings adds one overlay and the
        // notification shows the button-on icon.
        assertEquals(1, overlayWindows().size());
        assertEquals(R.mipmap.ic_fsb_on_notif, iconOf(notificationView(), R.id.fsb));
        assertEquals(R.mipmap.ic_shake_off_notif, iconOf(notificationView(), R.id.shake));

        preferences.setUseFloatingScreenshotButton(false);
        preferences.setUseQuickSettingsNotification(false);
        command(ScreenshotService.ACTION_APPLY_SETTINGS);
        assertTrue(overlayWindows().isEmpty());
        // With both preferences off, the overlay is removed and no notification is posted.
        assertNull(notificationView());
    }

    @Test
    public void notificationShowsAndHidesWithItsBadge() {
        command(ScreenshotService.ACTION_SHOW_BADGE);
        // Showing the badge does not post the notification; the badge is visible once the
        // notification is shown.
        assertNull(notificationView());
        command(ScreenshotService.ACTION_SHOW_NOTIFICATION);
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.badge).getVisibility());
        command(ScreenshotService.ACTION_HIDE_BADGE);
        assertEquals(View.GONE, notificationView().findViewById(R.id.badge).getVisibility());
        command(ScreenshotService.ACTION_HIDE_NOTIFICATION);
        assertNull(notificationView());
    }

    @Test
    public void floatingButtonIsAddedToggledHiddenAndClosed() {
        command(ScreenshotService.ACTION_SHOW_NOTIFICATION);
        command(ScreenshotService.ACTION_TOGGLE_FLOATING_SCREENSHOT_BUTTON);
        assertTrue(preferences.useFloatingScreenshotButton());
        View button = overlayWindows().get(0);
        assertEquals(R.mipmap.ic_fsb_on_notif, iconOf(notificationView(), R.id.fsb));

        command(ScreenshotService.ACTION_HIDE_FLOATING_SCREENSHOT_BUTTON);
        // Hide and show change only the button's visibility; the same window stays added.
        assertEquals(View.GONE, button.getVisibility());
        command(ScreenshotService.ACTION_SHOW_FLOATING_SCREENSHOT_BUTTON);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Toggling again turns the preference off, removes the window and switches the icon to
        // off.
        command(ScreenshotService.ACTION_TOGGLE_FLOATING_SCREENSHOT_BUTTON);
        assertFalse(preferences.useFloatingScreenshotButton());
        assertTrue(overlayWindows().isEmpty());
        assertEquals(R.mipmap.ic_fsb_off_notif, iconOf(notificationView(), R.id.fsb));

        command(ScreenshotService.ACTION_ADD_FLOATING_SCREENSHOT_BUTTON);
        button = overlayWindows().get(0);
        // A drag from y 10 down to y 2000 ends with the button closed, just as toggling it off
        // does; the looper idle runs the removal that was posted.
        touch(button, MotionEvent.ACTION_DOWN, 10);
        touch(button, MotionEvent.ACTION_MOVE, 300);
        touch(button, MotionEvent.ACTION_UP, 2000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(preferences.useFloatingScreenshotButton());
        assertTrue(overlayWindows().isEmpty());
        assertEquals(R.mipmap.ic_fsb_off_notif, iconOf(notificationView(), R.id.fsb));
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the current uptime, with x fixed at 10 and meta state 0,
        // and the event is dispatched straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    @Test
    public void floatingButtonNeedsOverlayPermissionAndItsTapTakesAScreenshot() {
        ShadowSettings.setCanDrawOverlays(false);
        command(ScreenshotService.ACTION_ADD_FLOATING_SCREENSHOT_BUTTON);
        // Without overlay permission, adding the button leaves the preference off.
        assertFalse(preferences.useFloatingScreenshotButton());

        ShadowSettings.setCanDrawOverlays(true);
        command(ScreenshotService.ACTION_ADD_FLOATING_SCREENSHOT_BUTTON);
        View button = overlayWindows().get(0);
        touch(button, MotionEvent.ACTION_DOWN, 10);
        touch(button, MotionEvent.ACTION_UP, 10);
        // A down and up at the same spot act as a tap, which asks for screenshot permission
        // because none has been granted yet.
        assertNotNull(nextPermissionRequest());
    }

    @Test
    public void screenshotAsksPermissionOnceThenRunsTheWaitingRequest() throws Exception {
        command(ScreenshotService.ACTION_TAKE_SCREENSHOT);
        Intent request = nextPermissionRequest();
        Intent next = request.getParcelableExtra(ScreenshotPermissionActivity.EXTRA_NEXT_INTENT);
        // The request carries a follow-up intent that closes dialogs and takes the screenshot.
        assertEquals(ScreenshotService.ACTION_CLOSE_DIALOGS_AND_TAKE_SCREENSHOT, next.getAction());
        command(ScreenshotService.ACTION_TAKE_SCREENSHOT);
        // While a request is pending, another screenshot does not start a second one.
        assertNull(nextPermissionRequest());

        grant(request, Activity.RESULT_CANCELED);
        command(ScreenshotService.ACTION_TAKE_SCREENSHOT);
        // After a cancelled result, the next screenshot asks again.
        request = nextPermissionRequest();
        assertNotNull(request);

        // Cleared so that index 0 below is the broadcast sent by the grant.
        shadowOf(application).clearBroadcastIntents();
        grant(request, Activity.RESULT_OK);
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(application).getBroadcastIntents().get(0).getAction());
        // An OK result broadcasts ACTION_CLOSE_SYSTEM_DIALOGS and leaves a pending screenshot
        // runnable in the service.
        assertNotNull(ReflectionHelpers.getField(service, "mTakeScreenshotRunnable"));
        // The host has no screen capture: the projection is refused, so the next screenshot asks
        // again.
        Looper worker = ((HandlerThread) ReflectionHelpers.getField(service, "mThread")).getLooper();
        // The worker has its own looper, so it is driven from here: each round lets 100 ms of
        // clock pass, runs its due tasks and waits 20 ms of real time, for up to 100 rounds until
        // Reporter logs something.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Reporter").isEmpty(); i++) {
            SystemClock.sleep(100);
            shadowOf(worker).idle();
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag("Reporter").get(0).msg.contains("Cannot get MediaProjection"));
        command(ScreenshotService.ACTION_TAKE_SCREENSHOT);
        assertNotNull(nextPermissionRequest());
    }

    @Test
    public void shakeNeedsPermissionAndScreenOffTurnsItOff() {
        command(ScreenshotService.ACTION_SHOW_NOTIFICATION);
        command(ScreenshotService.ACTION_TOGGLE_SHAKE);
        assertFalse(preferences.useShakeForScreenshot());
        // Toggling shake starts a permission request and leaves shake off until the request is
        // granted with OK.
        grant(nextPermissionRequest(), Activity.RESULT_OK);
        assertTrue(preferences.useShakeForScreenshot());
        assertEquals(R.mipmap.ic_shake_on_notif, iconOf(notificationView(), R.id.shake));

        command(ScreenshotService.ACTION_DISABLE_SHAKE);
        assertFalse(preferences.useShakeForScreenshot());
        assertEquals(R.mipmap.ic_shake_off_notif, iconOf(notificationView(), R.id.shake));

        command(ScreenshotService.ACTION_ENABLE_SHAKE);
        assertTrue(preferences.useShakeForScreenshot());
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A screen-off broadcast turns shake off and switches the notification icon to off.
        assertFalse(preferences.useShakeForScreenshot());
        assertEquals(R.mipmap.ic_shake_off_notif, iconOf(notificationView(), R.id.shake));
    }

    public static class SavedEvents {
        /**
         * Set from the most recent ScreenshotSavedEvent.
         */
        String path;

        public void onEvent(ScreenshotService.ScreenshotSavedEvent event) {
            path = event.path;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedScreenshotsGoToTheScreenshotsDirectory() {
        // NATIVE graphics mode makes the bitmap really encode, so the decoded header below reports
        // a PNG type.
        SavedEvents events = new SavedEvents();
        EventBus.getDefault().register(events);
        try {
            // Calls the private saveImageToFile with a 4x4 bitmap and false; the saved event has
            // to arrive before unregister, or path stays null below.
            ReflectionHelpers.callInstanceMethod(service, "saveImageToFile",
                    ReflectionHelpers.ClassParameter.from(Bitmap.class, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false));
        } finally {
            EventBus.getDefault().unregister(events);
        }

        File saved = new File(events.path);
        assertTrue(saved.exists());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                saved.getParentFile());
        // The pattern is "Screenshot_", four digits, five dash-plus-two-digit groups, then ".png".
        assertTrue(saved.getName().matches("Screenshot_\\d{4}(-\\d\\d){5}\\.png"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only reads the header, which is enough to get the mime type.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), options);
        assertEquals("image/png", options.outMimeType);
    }
}
