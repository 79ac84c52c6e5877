/*
 * Runs as a sticky background service that takes screenshots through the screen-capture
 * permission. It also drives the three ways to trigger one: an ongoing notification with toggle
 * buttons, a floating on-screen button and shake detection. Callers send intents whose action
 * strings `handleCommand` dispatches to `command*` methods; the floating button and shake listener
 * call `handleCommand` directly. A capture is posted to a private looper thread, where a virtual
 * display feeds an `ImageReader`. The first non-blank frame becomes a bitmap, is saved as a PNG,
 * announced to the media scanner and published on the EventBus. Permission result data, feature
 * state and notification state live in fields on this instance, and the notification is rebuilt
 * whenever a feature changes while it is shown.
 */
package net.solbeno.android.qube.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.seismic.ShakeDetector;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.solbeno.android.qube.activity.collection.CollectionActivity;
import net.solbeno.android.qube.activity.permissions.ScreenshotPermissionActivity;
import net.solbeno.android.qube.analytics.SystemAnalyticsEvents;
import net.solbeno.android.qube.analytics.UiAnalyticsEvents;
import net.solbeno.android.qube.indexer.DirectoryLocations;
import net.solbeno.android.qube.notification.ImageCollectedNotifier;
import net.solbeno.android.qube.preferences.QubePreferences;
import net.solbeno.android.qube.reporter.Reporter;
import net.solbeno.android.qube.utils.NotificationUtils;
import net.solbeno.android.qube.utils.ScreenUtils;
import net.solbeno.android.qube.view.FloatingScreenshotButton;
import net.solbeno.qube.R;

/**
 * The annotation only covers the compile-time API level; `onCreate` still checks `SDK_INT` at
 * runtime and stops the service on older devices.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenshotService extends Service {

    private static final String TAG = ScreenshotService.class.getSimpleName();
    public static final String ACTION_PERMISSION_RESULT = "net.solbeno.android.qube.service.ScreenshotService.ACTION_PERMISSION_RESULT";
    public static final String ACTION_APPLY_SETTINGS = "net.solbeno.android.qube.service.ScreenshotService.ACTION_APPLY_SETTINGS";
    public static final String ACTION_TAKE_SCREENSHOT = "net.solbeno.android.qube.service.ScreenshotService.ACTION_TAKE_SCREENSHOT";
    public static final String ACTION_CLOSE_DIALOGS_AND_TAKE_SCREENSHOT = "net.solbeno.android.qube.service.ScreenshotService.ACTION_CLOSE_DIALOGS_AND_TAKE_SCREENSHOT";
    public static final String ACTION_SHOW_NOTIFICATION = "net.solbeno.android.qube.service.ScreenshotService.ACTION_SHOW_NOTIFICATION";
    public static final String ACTION_HIDE_NOTIFICATION = "net.solbeno.android.qube.service.ScreenshotService.ACTION_HIDE_NOTIFICATION";
    public static final String ACTION_ADD_FLOATING_SCREENSHOT_BUTTON = "net.solbeno.android.qube.service.ScreenshotService.ACTION_ADD_FLOATING_SCREENSHOT_BUTTON";
    public static final String ACTION_REMOVE_FLOATING_SCREENSHOT_BUTTON = "net.solbeno.android.qube.service.ScreenshotService.ACTION_REMOVE_FLOATING_SCREENSHOT_BUTTON";
    public static final String ACTION_TOGGLE_FLOATING_SCREENSHOT_BUTTON = "net.solbeno.android.qube.service.ScreenshotService.ACTION_TOGGLE_FLOATING_SCREENSHOT_BUTTON";
    public static final String ACTION_HIDE_FLOATING_SCREENSHOT_BUTTON = "net.solbeno.android.qube.service.ScreenshotService.ACTION_HIDE_FLOATING_SCREENSHOT_BUTTON";
    public static final String ACTION_SHOW_FLOATING_SCREENSHOT_BUTTON = "net.solbeno.android.qube.service.ScreenshotService.ACTION_SHOW_FLOATING_SCREENSHOT_BUTTON";
    public static final String ACTION_ENABLE_SHAKE = "net.solbeno.android.qube.service.ScreenshotService.ACTION_ENABLE_SHAKE";
    public static final String ACTION_DISABLE_SHAKE = "net.solbeno.android.qube.service.ScreenshotService.ACTION_DISABLE_SHAKE";
    public static final String ACTION_TOGGLE_SHAKE = "net.solbeno.android.qube.service.ScreenshotService.ACTION_TOGGLE_SHAKE";
    public static final String ACTION_SHOW_BADGE = "net.solbeno.android.qube.service.ScreenshotService.ACTION_SHOW_BADGE";
    public static final String ACTION_HIDE_BADGE = "net.solbeno.android.qube.service.ScreenshotService.ACTION_HIDE_BADGE";
    public static final String EXTRA_PERMISSION_INTENT = "net.solbeno.android.qube.service.ScreenshotService.EXTRA_PERMISSION_INTENT";
    public static final String EXTRA_PERMISSION_RESULT = "net.solbeno.android.qube.service.ScreenshotService.EXTRA_PERMISSION_RESULT";
    public static final String EXTRA_NEXT_INTENT = "net.solbeno.android.qube.service.ScreenshotService.EXTRA_NEXT_INTENT";
    public static final String EXTRA_SHOW_POPUPBAR = "net.solbeno.android.qube.service.ScreenshotService.EXTRA_SHOW_POPUPBAR";
    /**
     * The same id is passed to `notify` and `cancel`, so each rebuild replaces the existing
     * notification instead of adding another.
     */
    private static final int NOTIF_ID = 8;

    /**
     * Assigned only in `onCreate` on Lollipop and later, and used by the capture runnable to turn
     * the stored permission result into a `MediaProjection`.
     */
    private MediaProjectionManager mMediaProjectionManager;
    private ScreenStateReceiver mScreenStateReceiver;

    /**
     * Background looper thread that runs capture work; it is null before `startThread` and after
     * `stopThread`, and several paths test it to see whether the service is live.
     */
    private HandlerThread mThread;
    /**
     * Handler bound to `mThread`'s looper; it is null until `onLooperPrepared` runs on that
     * thread, so `takeScreenshot` checks both it and `mThread`.
     */
    private Handler mThreadHandler;
    /**
     * Created in `onCreate`, so it posts to the thread that created the service; the capture
     * runnable uses it to change the floating button from there rather than from the capture
     * thread.
     */
    private Handler mServiceHandler;
    /**
     * Set when the permission activity is launched and cleared only when a permission result
     * command arrives, so repeated requests in between open the activity only once.
     */
    private boolean mIsWaitingForPermission;
    /**
     * Permission data and result code held in memory only; `onCreate` resets them to null and
     * `RESULT_CANCELED`, so a new service instance has to ask again.
     */
    private Intent mPermissionData;
    private int mPermissionResult;
    /**
     * Tracks whether the notification is currently posted; `updateNotification` rebuilds it only
     * when this is true.
     */
    private boolean mIsNotificationShown;
    /**
     * Badge visibility is kept even while the notification is hidden, so the next
     * `showNotification` renders it correctly.
     */
    private boolean mIsBadgeShown;
    /**
     * Non-null exactly while a floating button is on screen; the notification layout and the
     * toggle commands use this null check as the button's on/off state.
     */
    private FloatingScreenshotButton mFloatingScreenshotButton;
    /**
     * Non-null exactly while shake detection is running; the notification priority and shake icon
     * are chosen from this check.
     */
    private ShakeDetector mShakeDetector;
    /**
     * Most recent capture task; `takeScreenshot` consults its running flag to avoid starting a
     * capture while one is in progress.
     */
    private TakeScreenshotRunnable mTakeScreenshotRunnable;

    /**
     * Shake-triggered captures pass `EXTRA_SHOW_POPUPBAR` false, which makes `saveImageToFile`
     * register the saved path with `disablePopupbarForPath`.
     */
    private final ShakeDetector.Listener mShakeDetectorListener = new ShakeDetector.Listener() {
        @Override
        public void hearShake() {
            // Builds an intent only to carry the action and extra through the same dispatch path
            // an external start would use; no service start happens.
            Intent intent = new Intent(ScreenshotService.this, ScreenshotService.class);
            intent.setAction(ACTION_TAKE_SCREENSHOT);
            intent.putExtra(EXTRA_SHOW_POPUPBAR, false);
            handleCommand(intent);
            Reporter.reportEvent(SystemAnalyticsEvents.screenshotTakenShaking());

        }
    };

    /**
     * Only the screen-off action is acted on, even though the filter also registers screen-on.
     */
    private final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null thread means the service is not running (for example after `stopThread`), so
            // broadcasts are ignored.
            if (mThread == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Turning the screen off both stops the detector and persists shake as off, so a
                // later settings apply will not restart it.
                disableShake();
                QubePreferences.getInstance().setUseShakeForScreenshot(false);
            }
        }
    }

    /**
     * The handler is created inside `onLooperPrepared` because the no-argument `Handler`
     * constructor binds to the calling thread's looper, which here is this thread's.
     */
    private final class ServiceThread extends HandlerThread {
        public ServiceThread() {
            super(ServiceThread.class.getSimpleName());
        }
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            mThreadHandler = new Handler();
        }
    }

    /**
     * One capture attempt per instance: `run` opens a projection and virtual display, the image
     * listener saves the first frame with content, then `stopMediaProjection` releases everything.
     */
    private class TakeScreenshotRunnable implements Runnable {
        /**
         * True from just after the projection is requested until `stopMediaProjection` finishes,
         * or reset at once if no projection was obtained.
         */
        private boolean mIsRunning;
        private MediaProjection mediaProjection;
        private ImageReader imageReader;
        private VirtualDisplay virtualDisplay;
        private boolean mShowPopupBar;

        public TakeScreenshotRunnable(boolean showPopupBar) {
            mShowPopupBar = showPopupBar;
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        @Override
        public void run() {
            // A second `run` on the same instance while a projection is open does nothing.
            if (mIsRunning || mediaProjection != null) {
                // ignore, media projection already active
                return;
            }
            // Uses the result code and data saved by `commandPermissionResult`; a null return is
            // handled below instead of throwing.
            mediaProjection = mMediaProjectionManager.getMediaProjection(
                    mPermissionResult, mPermissionData);
            // Marked running before the null check so the failure branch can clear it in one
            // place.
            mIsRunning = true;
            if (mediaProjection == null) {
                Reporter.reportException(new RuntimeException("Cannot get MediaProjection. " +
                        "Permission was not granted?"));
                mIsRunning = false;
                // Resetting to RESULT_CANCELED makes the next screenshot command ask for
                // permission again instead of reusing data that yielded no projection.
                mPermissionResult = Activity.RESULT_CANCELED;
                mPermissionData = null;
            } else {
                // The floating button is hidden before the display is created;
                // `stopMediaProjection` shows it again after the save.
                setFloatingScreenshotButtonVisible(false);
                ScreenUtils.ScreenParameters screenParams = new ScreenUtils.ScreenParameters(ScreenshotService.this);
                // Holds at most one image at a time, so each acquired image must be closed before
                // the next frame can be delivered; `getBitmap` closes it after copying.
                imageReader = ImageReader.newInstance(screenParams.getWidth(), screenParams.getHeight(),
                        PixelFormat.RGBA_8888, 1);
                // The listener runs on `mThreadHandler`'s looper, so saving and teardown happen on
                // the capture thread.
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    // Cleared after the first successful save so frames that arrive before
                    // teardown completes are skipped.
                    private boolean isWaitingForImage = true;
                    @Override
                    public void onImageAvailable(ImageReader imageReader) {
                        if (isWaitingForImage) {
                            try {
                                // Waits 350 ms on the capture thread before reading the frame; an
                                // interrupt just ends the wait early.
                                Thread.sleep(350);
                            } catch (InterruptedException e) {
                            }
                            Bitmap screenshot = getBitmap(imageReader);
                            // A null bitmap means no readable or non-blank plane, so the listener
                            // keeps waiting for a later frame instead of saving.
                            if (screenshot != null) {
                                isWaitingForImage = false;
                                saveImageToFile(screenshot, mShowPopupBar);
                                stopMediaProjection();
                            }
                        }
                    }
                }, mThreadHandler);
                // Renders the screen at its real width, height and density into the reader's
                // surface, with callbacks on the capture thread and no display callback.
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "screenshot",
                        screenParams.getWidth(), screenParams.getHeight(),
                        screenParams.getDensity(),
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                                | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                        imageReader.getSurface(), null, mThreadHandler
                );
            }
        }

        /**
         * The listener is detached before closing so no further frame callback reaches a closed
         * reader, then the display and projection are released and the button is shown again.
         */
        private void stopMediaProjection() {
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
                imageReader = null;
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            mediaProjection.stop();
            mediaProjection = null;
            mIsRunning = false;
            setFloatingScreenshotButtonVisible(true);
        }

        /**
         * Posts the visibility change to `mServiceHandler` because this method is called from the
         * capture thread; a button removed in the meantime is skipped.
         */
        private void setFloatingScreenshotButtonVisible(final boolean visible) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mFloatingScreenshotButton != null) {
                        mFloatingScreenshotButton.setButtonVisible(visible);
                    }
                }
            });
        }
    }

    /**
     * Convenience for callers: starts or delivers to the service with only an action, so commands
     * that read extras use their defaults.
     */
    public static void startService(Context c, String action) {
        Intent intent = new Intent(c, ScreenshotService.class);
        intent.setAction(action);
        c.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below Lollipop there is no media projection, so the service stops itself and none of the
        // fields below are set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSelf();
        } else {
            mServiceHandler = new Handler();
            mMediaProjectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenStateReceiver = new ScreenStateReceiver();
            // Registered dynamically for as long as the service lives; `onDestroy` unregisters it
            // and nulls the field so a second call does not unregister twice.
            registerReceiver(mScreenStateReceiver, filter);
            mIsWaitingForPermission = false;
            mPermissionData = null;
            mPermissionResult = Activity.RESULT_CANCELED;
            mIsNotificationShown = false;
            mIsBadgeShown = false;
            mFloatingScreenshotButton = null;
            mShakeDetector = null;
            // Starts the capture thread last; `mThreadHandler` appears asynchronously once its
            // looper is prepared.
            startThread();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop receiving screen events, stop the capture thread, then remove the
        // notification, floating button and shake detector. The shake preference is not changed
        // here.
        super.onDestroy();
        if (mScreenStateReceiver != null) {
            unregisterReceiver(mScreenStateReceiver);
            mScreenStateReceiver = null;
        }
        stopThread();
        hideNotification();
        removeFloatingScreenshotButton(true);
        disableShake();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * `START_STICKY` lets the system restart the service with a null intent, which is why both the
     * intent and its action are checked before dispatching.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            handleCommand(intent);
        }
        return START_STICKY;
    }

    /**
     * Dispatches an action string to its command handler; unknown actions fall through the switch
     * and do nothing.
     */
    private void handleCommand(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case ACTION_PERMISSION_RESULT:
                commandPermissionResult(intent);
                break;
            case ACTION_APPLY_SETTINGS:
                commandApplySettings(intent);
                break;
            case ACTION_SHOW_NOTIFICATION:
                commandShowNotification();
                break;
            case ACTION_HIDE_NOTIFICATION:
                commandHideNotification();
                break;
            case ACTION_ADD_FLOATING_SCREENSHOT_BUTTON:
                commandAddFloatingScreenshotButton();
                break;
            case ACTION_REMOVE_FLOATING_SCREENSHOT_BUTTON:
                commandRemoveFloatingScreenshotButton();
                break;
            case ACTION_TOGGLE_FLOATING_SCREENSHOT_BUTTON:
                commandToggleFloatingScreenshotButton();
                break;
            case ACTION_TAKE_SCREENSHOT:
                commandTakeScreenshot(intent);
                break;
            case ACTION_CLOSE_DIALOGS_AND_TAKE_SCREENSHOT:
                commandCloseDialogsAndTakeScreenshot(intent);
                break;
            case ACTION_ENABLE_SHAKE:
                commandEnableShake(intent);
                break;
            case ACTION_DISABLE_SHAKE:
                commandDisableShake();
                break;
            case ACTION_TOGGLE_SHAKE:
                commandToggleShake(intent);
                break;
            case ACTION_HIDE_FLOATING_SCREENSHOT_BUTTON:
                commandHideFloatingScreenshotButton();
                break;
            case ACTION_SHOW_FLOATING_SCREENSHOT_BUTTON:
                commandShowFloatingScreenshotButton();
                break;
            case ACTION_SHOW_BADGE:
                commandShowBadge();
                break;
            case ACTION_HIDE_BADGE:
                commandHideBadge();
                break;
        }
    }

    /**
     * Brings the live state in line with the stored preferences for the floating button, shake and
     * the notification. The notification is handled last, so it is built with the button and shake
     * state just applied. The intent is passed to `enableShake` so that, if permission is missing,
     * the same apply-settings intent is replayed after permission is granted.
     */
    private void commandApplySettings(Intent intent) {
        if (QubePreferences.getInstance().useFloatingScreenshotButton()) {
            addFloatingScreenshotButton();
        } else {
            removeFloatingScreenshotButton(true);
        }

        if (QubePreferences.getInstance().useShakeForScreenshot()) {
            enableShake(intent);
        } else {
            disableShake();
        }

        if (QubePreferences.getInstance().useQuickSettingsNotification()) {
            showNotification();
        } else {
            hideNotification();
        }
    }

    /**
     * Guarded versions of show and hide that skip rebuilding or cancelling when the state already
     * matches.
     */
    private void commandShowNotification() {
        if (!mIsNotificationShown) {
            showNotification();
        }
    }

    private void commandHideNotification() {
        if (mIsNotificationShown) {
            hideNotification();
        }
    }

    /**
     * Reports the event only when the button is actually being added;
     * `addFloatingScreenshotButton` itself persists the preference based on whether the view could
     * be attached.
     */
    private void commandAddFloatingScreenshotButton() {
        if (mFloatingScreenshotButton == null) {
            Reporter.reportEvent(SystemAnalyticsEvents.floatingScreenshotButtonEnabled());
            addFloatingScreenshotButton();
        }
    }

    /**
     * Unlike the apply-settings path, this explicit removal persists the preference as off and
     * uses the non-immediate removal.
     */
    private void commandRemoveFloatingScreenshotButton() {
        if (mFloatingScreenshotButton != null) {
            Reporter.reportEvent(SystemAnalyticsEvents.floatingScreenshotButtonDisabled());
            QubePreferences.getInstance().setUseFloatingScreenshotButton(false);
            removeFloatingScreenshotButton(false);
        }
    }

    /**
     * Called from the notification's button; the close-dialogs broadcast is sent first so the
     * notification shade collapses before the button appears or disappears.
     */
    private void commandToggleFloatingScreenshotButton() {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        if (mFloatingScreenshotButton == null) {
            commandAddFloatingScreenshotButton();
            Reporter.reportEvent(UiAnalyticsEvents.quickSettingAnalytics.floatingScreenshotButtonOn());
        } else {
            commandRemoveFloatingScreenshotButton();
            Reporter.reportEvent(UiAnalyticsEvents.quickSettingAnalytics.floatingScreenshotButtonOff());
        }
    }

    /**
     * Expects the permission data intent and result code as extras. When they are missing, the
     * previously stored values stay in place and only an exception is reported. With `RESULT_OK`
     * stored, the intent in `EXTRA_NEXT_INTENT` is replayed through `handleCommand`; for example,
     * a screenshot request that was waiting for permission runs now.
     */
    private void commandPermissionResult(Intent intent) {
        mIsWaitingForPermission = false;
        if (intent.hasExtra(EXTRA_PERMISSION_INTENT) && intent.hasExtra(EXTRA_PERMISSION_RESULT)) {
            mPermissionData = intent.getParcelableExtra(EXTRA_PERMISSION_INTENT);
            mPermissionResult = intent.getIntExtra(EXTRA_PERMISSION_RESULT, Activity.RESULT_CANCELED);
        } else {
            Reporter.reportException(new RuntimeException("Missing intent extras"));
        }
        if (mPermissionResult == Activity.RESULT_OK) {
            if (intent.hasExtra(EXTRA_NEXT_INTENT)) {
                Intent nextIntent = intent.getParcelableExtra(EXTRA_NEXT_INTENT);
                handleCommand(nextIntent);
            }
        }
    }

    /**
     * Without permission, the action is rewritten so that, once the intent is replayed after
     * permission, the capture also closes system dialogs and waits 750 ms before capturing.
     */
    private void commandTakeScreenshot(Intent intent) {
        if (mPermissionResult == Activity.RESULT_OK) {
            // Defaults to true, so a tap on the floating button, which sets no extra, leaves the
            // popup bar enabled.
            boolean showPopupBar = intent.getBooleanExtra(EXTRA_SHOW_POPUPBAR, true);
            takeScreenshot(showPopupBar, 0);
        } else {
            intent.setAction(ACTION_CLOSE_DIALOGS_AND_TAKE_SCREENSHOT);
            askPermission(intent);
        }
    }

    private void commandCloseDialogsAndTakeScreenshot(Intent intent) {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        if (mPermissionResult == Activity.RESULT_OK) {
            boolean showPopupBar = intent.getBooleanExtra(EXTRA_SHOW_POPUPBAR, true);
            // Delays the capture by 750 ms after the close-dialogs broadcast instead of capturing
            // immediately.
            takeScreenshot(showPopupBar, 750);
        } else {
            askPermission(intent);
        }
    }

    /**
     * The detector is checked again after `enableShake` because that call may only launch the
     * permission request, and the event is reported only if shake actually started.
     */
    private void commandEnableShake(Intent intent) {
        if (mShakeDetector == null) {
            enableShake(intent);
            if (mShakeDetector != null) {
                Reporter.reportEvent(SystemAnalyticsEvents.shakingEnabled());
            }
        }
    }

    /**
     * Persists shake as off, unlike the bare `disableShake`, which `onDestroy` and settings apply
     * use without touching the preference.
     */
    private void commandDisableShake() {
        if (mShakeDetector != null) {
            Reporter.reportEvent(SystemAnalyticsEvents.shakingDisabled());
            QubePreferences.getInstance().setUseShakeForScreenshot(false);
            disableShake();
        }
    }

    /**
     * Toggle from the notification: collapses the shade, then flips shake based on whether a
     * detector exists and reports which way it went.
     */
    private void commandToggleShake(Intent intent) {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        if (mShakeDetector != null) {
            commandDisableShake();
            Reporter.reportEvent(UiAnalyticsEvents.quickSettingAnalytics.shakeOff());
        } else {
            commandEnableShake(intent);
            Reporter.reportEvent(UiAnalyticsEvents.quickSettingAnalytics.shakeOn());
        }
    }

    /**
     * Show and hide only change the visibility of an existing button; neither creates nor removes
     * one.
     */
    private void commandShowFloatingScreenshotButton() {
        if (mFloatingScreenshotButton != null) {
            mFloatingScreenshotButton.setButtonVisible(true);
        }
    }

    /**
     * The badge flag is stored even without a notification, and the notification is rebuilt only
     * if it is shown.
     */
    private void commandShowBadge() {
        mIsBadgeShown = true;
        if (mIsNotificationShown) {
            updateNotification();
        }
    }

    private void commandHideBadge() {
        mIsBadgeShown = false;
        if (mIsNotificationShown) {
            updateNotification();
        }
    }

    private void commandHideFloatingScreenshotButton() {
        if (mFloatingScreenshotButton != null) {
            mFloatingScreenshotButton.setButtonGone();
        }
    }

    /**
     * Idempotent; a second call while a thread exists does nothing.
     */
    private void startThread() {
        if (mThread == null) {
            mThread = new ServiceThread();
            mThread.start();
        }
    }

    /**
     * `quit` stops the looper and `join` waits for the thread to end, so pending capture work is
     * dropped. An interrupt during the wait is swallowed and the field is still cleared.
     */
    private void stopThread() {
        if (mThread != null) {
            mThread.quit();
            try {
                mThread.join();
            } catch (InterruptedException e) {
            }
            mThread = null;
        }
    }

    /**
     * Launches the permission activity with `nextIntent` attached so the original command can be
     * replayed; while a request is pending, further calls are ignored and that command is not
     * queued.
     */
    private void askPermission(Intent nextIntent) {
        if (!mIsWaitingForPermission) {
            mIsWaitingForPermission = true;
            Intent intent = new Intent(this, ScreenshotPermissionActivity.class);
            // started from a service, so the activity needs its own task
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(ScreenshotPermissionActivity.EXTRA_NEXT_INTENT, nextIntent);
            startActivity(intent);
        }
    }

    /**
     * Does nothing when the capture thread or its handler is not ready. A delay of 0 posts
     * immediately; positive values such as 750 use `postDelayed`.
     */
    private void takeScreenshot(boolean showPopupBar, int delayMillis) {
        if (mThread != null && mThreadHandler != null) {
            // Run only if previous screenshot has been saved.
            if (mTakeScreenshotRunnable == null || !mTakeScreenshotRunnable.isRunning()) {
                // A fresh runnable is made per capture because each instance holds its own
                // projection, reader and display.
                mTakeScreenshotRunnable = new TakeScreenshotRunnable(showPopupBar);
                if (delayMillis > 0) {
                    mThreadHandler.postDelayed(mTakeScreenshotRunnable, delayMillis);
                } else {
                    mThreadHandler.post(mTakeScreenshotRunnable);
                }
            }
        }
    }

    /**
     * Returns true when the directory already exists or `mkdirs` created it, and false only when
     * creation failed.
     */
    private boolean ensureScreenshotsDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the newest frame and returns a bitmap from the first plane that has a buffer and
     * non-blank content. The image is closed in every non-null case, so the single-image reader
     * can deliver again. Returns null when no frame is ready or when acquiring throws
     * `IllegalStateException`, which is reported.
     */
    private Bitmap getBitmap(ImageReader imageReader) {
        Bitmap bitmap = null;
        Image image;
        try {
            image = imageReader.acquireLatestImage();
        } catch (IllegalStateException e) {
            Reporter.reportException(e);
            return null;
        }
        if (image != null) {
            for (Image.Plane plane: image.getPlanes()) {
                bitmap = getBitmap(image, plane);
                if (bitmap != null) {
                    break;
                }
            }
            image.close();
        }
        return bitmap;
    }

    /**
     * Rows in the buffer can be longer than the image width, so the bitmap is first made
     * `rowStride / pixelStride` pixels wide. For example, width 1080 with a row stride of 4352
     * bytes and 4 bytes per pixel gives 1088, then the bitmap is cropped back to 1080 columns.
     */
    private Bitmap getBitmap(Image image, Image.Plane imagePlane) {
        if (imagePlane.getBuffer() == null) {
            return null;
        }
        final int pixelStride = imagePlane.getPixelStride();
        final int rowStride = imagePlane.getRowStride();
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int paddedW = rowStride / pixelStride;
        // Frames with only zero bytes at the sampled points are rejected here, before any bitmap
        // is allocated.
        if (!hasContent(imagePlane, w, h)) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(paddedW, h, Bitmap.Config.ARGB_8888);
        final ByteBuffer buffer = imagePlane.getBuffer();
        // Rewinds so the copy starts at the first byte regardless of the buffer's current
        // position.
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        if (w != paddedW) {
            // remove extra padded bytes from row stride
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h);
            bitmap.recycle();
            bitmap = croppedBitmap;
        }
        return bitmap;
    }

    /**
     * Samples about 100 rows and 100 columns instead of every pixel. For a 1080×1920 frame,
     * `stepY` is 19 and `stepX` is 10, giving 102 rows by 108 columns of samples. Images narrower
     * or shorter than 100 pixels use a step of 1. Returns true at the first sample with any
     * non-zero byte among the four RGBA bytes.
     */
    private boolean hasContent(Image.Plane imagePlane, int w, int h) {
        final int pixelStride = imagePlane.getPixelStride();
        final int rowStride = imagePlane.getRowStride();
        final ByteBuffer buffer = imagePlane.getBuffer();
        int stepY = Math.max(h / 100, 1);
        int stepX = Math.max(w / 100, 1);
        for (int j = 0; j < h; j += stepY) {
            for (int i = 0; i < w; i += stepX) {
                // Byte offset of pixel (i, j): whole rows by `rowStride` plus columns by
                // `pixelStride`, read as R, G, B, A to match the reader's `RGBA_8888` format.
                final int offset = j * rowStride + i * pixelStride;
                int R = (buffer.get(offset) & 0xFF) << 16;
                int G = (buffer.get(offset + 1) & 0xFF) << 8;
                int B = (buffer.get(offset + 2) & 0xFF);
                int A = (buffer.get(offset + 3) & 0xFF) << 24;
                int color = R | G | B | A;
                if (color != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the capture thread and always recycles the bitmap in the `finally` block, so callers
     * must not use it afterwards. If the directory cannot be created, the method returns before
     * the `try`, so that bitmap is not recycled.
     */
    private void saveImageToFile(Bitmap bitmap, boolean showPopupBar) {
        final String screenshotsDirPath = determineScreenshotsDirectoryPath();
        if (!ensureScreenshotsDirectory(screenshotsDirPath)) {
            Reporter.reportException(
                    new RuntimeException("Failed to create directory: " + screenshotsDirPath));
            return;
        }
        FileOutputStream fos = null;
        try {
            Calendar now = Calendar.getInstance();
            // The name has second resolution in the form `Screenshot_yyyy-MM-dd-HH-mm-ss.png`,
            // using the default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String timeStamp = formatter.format(now.getTime());
            String filename = "Screenshot_" + timeStamp + ".png";
            File file = new File(screenshotsDirPath, filename);

            // The notifier is told the path before the file is written. An empty string for popup
            // suppression means the popup bar stays enabled for this screenshot.
            ImageCollectedNotifier.getInstance().setLastProgrammaticScreenshotPath(file.getPath());
            ImageCollectedNotifier.getInstance().disablePopupbarForPath(showPopupBar ? "" : file.getPath());

            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            // Asks the media scanner to index the new file so it shows up in media queries.
            sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(file)));

            EventBus.getDefault().post(new ScreenshotSavedEvent(file.getAbsolutePath()));
        } catch (Exception e) {
            Reporter.reportException(e);
            ImageCollectedNotifier.getInstance().setLastProgrammaticScreenshotPath("");
            ImageCollectedNotifier.getInstance().disablePopupbarForPath("");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            bitmap.recycle();
        }
    }

    /**
     * Prefers an existing screenshots directory; if none is found, the first candidate path from a
     * second `DirectoryLocations` is used and is created later by `ensureScreenshotsDirectory`.
     */
    private String determineScreenshotsDirectoryPath() {
        DirectoryLocations directories = new DirectoryLocations(true);
        String screenshotsDirPath = directories.getExistingScreenshotsDirectoryPath();
        if (screenshotsDirPath == null) {
            directories = new DirectoryLocations(false);
            screenshotsDirPath = directories.getPotentialScreenshotsDirectoryPaths().get(0);
        }
        return screenshotsDirPath;
    }

    /**
     * Creates the button only if none exists. The preference is set from whether `addToScreen`
     * succeeded, and on failure the field is nulled again. The notification is refreshed either
     * way so its button icon matches.
     */
    private void addFloatingScreenshotButton() {
        if (mFloatingScreenshotButton == null) {
            mFloatingScreenshotButton = new FloatingScreenshotButton(getApplicationContext(), R.mipmap.ic_fsb_orange);
            mFloatingScreenshotButton.setListener(new FloatingScreenshotButton.Listener() {
                @Override
                public void onClose() {
                    QubePreferences.getInstance().setUseFloatingScreenshotButton(false);
                    mFloatingScreenshotButton = null;
                    updateNotification();
                }
                @Override
                public void onTap() {
                    // Taps go through the normal screenshot command without the popup-bar extra,
                    // so the saved screenshot keeps its popup bar.
                    Intent intent = new Intent(ScreenshotService.this, ScreenshotService.class);
                    intent.setAction(ACTION_TAKE_SCREENSHOT);
                    handleCommand(intent);
                    Reporter.reportEvent(SystemAnalyticsEvents.screenshotTakenFsb());
                }
            });
            if (mFloatingScreenshotButton.addToScreen()) {
                QubePreferences.getInstance().setUseFloatingScreenshotButton(true);
            } else {
                QubePreferences.getInstance().setUseFloatingScreenshotButton(false);
                mFloatingScreenshotButton = null;
            }
            updateNotification();
        }
    }

    /**
     * Nulls the field whether or not a button existed and always refreshes the notification, even
     * when nothing was removed.
     */
    private void removeFloatingScreenshotButton(boolean immediately) {
        if (mFloatingScreenshotButton != null) {
            if (immediately) {
                mFloatingScreenshotButton.removeFromScreenImmediately();
            } else {
                mFloatingScreenshotButton.removeFromScreen();
            }
            mFloatingScreenshotButton = null;
        }
        updateNotification();
    }

    /**
     * Starts shake detection only with a granted permission result. Otherwise it persists shake as
     * off and requests permission, passing `intent` so that the same command is replayed after
     * permission is granted.
     */
    private void enableShake(Intent intent) {
        if (mShakeDetector == null) {
            if (mPermissionResult == Activity.RESULT_OK) {
                SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
                mShakeDetector = new ShakeDetector(mShakeDetectorListener);
                // Uses the library's light sensitivity level when creating the detector.
                mShakeDetector.setSensitivity(ShakeDetector.SENSITIVITY_LIGHT);
                mShakeDetector.start(sensorManager);
                QubePreferences.getInstance().setUseShakeForScreenshot(true);
                updateNotification();
            } else {
                QubePreferences.getInstance().setUseShakeForScreenshot(false);
                askPermission(intent);
            }
        }
    }

    /**
     * Stops and drops the detector without changing the stored preference, then refreshes the
     * notification.
     */
    private void disableShake() {
        if (mShakeDetector != null) {
            mShakeDetector.stop();
            mShakeDetector = null;
        }
        updateNotification();
    }

    /**
     * Always posts, or reposts, the notification under `NOTIF_ID`, even when notifications are
     * blocked for the app; that case is only reported. The content intent opens the collection
     * screen.
     */
    private void showNotification() {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, CollectionActivity.class), 0);
        boolean notificationsEnabled = NotificationUtils.isNotificationEnabled(this);
        if (!notificationsEnabled) {
            Reporter.reportEvent(SystemAnalyticsEvents.notificationsBlocked());
        }
        boolean useShake = mShakeDetector != null;
        // Maximum priority while shake is active, minimum otherwise.
        final int priority = useShake ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_MIN;
        Notification notification = new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_shake_on_notif)
                .setContentIntent(pendingIntent)
                .setPriority(priority)
                .build();
        // Replaces the builder's standard content with the custom toggle layout built from the
        // current button, shake and badge state.
        notification.contentView = createDefaultNotificationView();
        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIF_ID, notification);
        mIsNotificationShown = true;
    }

    private RemoteViews createDefaultNotificationView() {
        // Both pending intents use request code 0 but carry different actions, so the system
        // treats them as separate intents.
        PendingIntent pendingIntentShake = PendingIntent.getService(this, 0,
                new Intent(this, ScreenshotService.class)
                        .setAction(ACTION_TOGGLE_SHAKE), 0);
        PendingIntent pendingIntentFSB = PendingIntent.getService(this, 0,
                new Intent(this, ScreenshotService.class)
                        .setAction(ACTION_TOGGLE_FLOATING_SCREENSHOT_BUTTON), 0);
        RemoteViews contentView = new RemoteViews(
                getPackageName(), R.layout.notification_configuration);
        // Each toggle shows an "on" icon with the orange circle background when its feature is
        // active, and an "off" icon with the popup background otherwise.
        contentView.setOnClickPendingIntent(R.id.fsb, pendingIntentFSB);
        if (mFloatingScreenshotButton != null) {
            contentView.setImageViewResource(R.id.fsb, R.mipmap.ic_fsb_on_notif);
            contentView.setInt(R.id.fsb, "setBackgroundResource", R.mipmap.ic_circle_orange_notif);
        } else {
            contentView.setImageViewResource(R.id.fsb, R.mipmap.ic_fsb_off_notif);
            contentView.setInt(R.id.fsb, "setBackgroundResource", R.mipmap.ic_popup_bg);
        }
        contentView.setOnClickPendingIntent(R.id.shake, pendingIntentShake);
        if (mShakeDetector != null) {
            contentView.setImageViewResource(R.id.shake, R.mipmap.ic_shake_on_notif);
            contentView.setInt(R.id.shake, "setBackgroundResource", R.mipmap.ic_circle_orange_notif);
        } else {
            contentView.setImageViewResource(R.id.shake, R.mipmap.ic_shake_off_notif);
            contentView.setInt(R.id.shake, "setBackgroundResource", R.mipmap.ic_popup_bg);
        }
        contentView.setViewVisibility(R.id.badge, mIsBadgeShown ? View.VISIBLE : View.GONE);
        return contentView;
    }

    /**
     * Rebuilds only a notification that is already posted, so state changes never post it
     * unintentionally.
     */
    private void updateNotification() {
        if (mIsNotificationShown) {
            showNotification();
        }
    }

    /**
     * Cancels unconditionally; cancelling an id that is not posted has no effect, which lets
     * `onDestroy` call this safely when nothing is shown.
     */
    private void hideNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIF_ID);
        mIsNotificationShown = false;
    }

    /**
     * Posted on the default EventBus from the capture thread after a successful save, carrying the
     * file's absolute path.
     */
    public static final class ScreenshotSavedEvent {
        public final String path;
        public ScreenshotSavedEvent(String path) {
            this.path = path;
        }
    }
}
