/*
 * Checks app start-up under Robolectric. Two launches in a row are each expected to end on the
 * collection screen, with the welcome flag cleared after the first. The welcome screen's
 * two-second delay is expected to count only while the screen is resumed, after which it finishes
 * and opens the collection.
 */
package net.solbeno.android.qube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.solbeno.android.qube.activity.collection.CollectionActivity;
import net.solbeno.android.qube.activity.welcome.WelcomeActivity;
import net.solbeno.android.qube.preferences.QubePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchWelcomesThenTheCollectionOpensStraightAway() {
        ActivityController<? extends Activity> first = LaunchApp.launch();
        assertEquals(CollectionActivity.class, first.get().getClass());
        assertFalse(QubePreferences.getInstance().showWelcomeScreen());
        // Each launch is taken down through pause, stop and destroy, so the second launch starts
        // with no earlier activity still alive.
        first.pause().stop().destroy();

        ActivityController<? extends Activity> next = LaunchApp.launch();
        assertEquals(CollectionActivity.class, next.get().getClass());
        next.pause().stop().destroy();
    }

    @Test
    public void welcomeScreenWaitsTwoSecondsWhileVisible() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Activity welcome = controller.get();
        // 1.9 seconds is just under the two-second delay, so the welcome screen must still be
        // open.
        ShadowLooper.idleMainLooper(1900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(welcome.isFinishing());

        controller.pause();
        // Three paused seconds pass the full delay; the screen staying open shows that the wait
        // does not run while paused.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(welcome.isFinishing());

        controller.resume();
        // Once resumed, two more seconds are enough for it to finish and start the collection.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(welcome.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), next.getComponent().getClassName());
    }
}
