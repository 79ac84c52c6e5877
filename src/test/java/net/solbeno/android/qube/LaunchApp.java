/*
 * Drives the app's start-up under Robolectric's native graphics. launch() repeats a loop: start()
 * builds the activity for the current intent and takes it through its lifecycle, then the main
 * looper idles. The next started activity becomes the new intent, until none is left. The test
 * then draws the last activity's window.
 */
package net.solbeno.android.qube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app in Robolectric as the launcher would: runs the launcher activity through its
 * flow, prints which screen is shown and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * Starts the launcher activity and follows the activities it starts, the way Android runs
     * them, until one stays on screen.
     */
    public static ActivityController<? extends Activity> launch() {
        // AsyncTasks run inline on the calling thread, so their results are in before the looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<? extends Activity> activity = null;
        // Returns null when the package has no launch intent.
        while (intent != null) {
            activity = start(intent);
            // Runs queued main-thread work and messages due within 3 seconds, so an activity that
            // starts another after a short delay has done so before the check.
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            intent = shadowOf(application).getNextStartedActivity();
        }
        return activity;
    }

    private static ActivityController<? extends Activity> start(Intent intent) {
        try {
            // Only explicit intents can be followed, because the class comes from the intent's
            // component.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // An activity that finishes in onCreate is not taken further through the lifecycle,
            // though it is still returned.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void launchTheApp() throws Exception {
        Activity activity = launch().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("Screen shown: " + activity.getClass().getSimpleName());

        View decor = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; under native graphics, draw puts real pixels into
        // the bitmap.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, so target must already exist.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }
}
