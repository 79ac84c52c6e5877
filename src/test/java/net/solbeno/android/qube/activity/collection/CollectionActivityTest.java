/*
 * Drives the collection screen end to end under Robolectric. Items go into QubeContent, the
 * activity is started, the main looper is drained, and the grid and drawer RecyclerViews are laid
 * out at fixed sizes so their rows can be read and clicked. Tests cover date sections, the
 * drawer's screens and counts, selection-mode actions, the trash, recreation, settings, the
 * screen-capture permission step for shake, and the "Reporter" log entries. Helpers turn a screen
 * into a list of strings, so a whole screen is compared in one assertion.
 */
package net.solbeno.android.qube.activity.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.activity.information.InformationActivity;
import net.solbeno.android.qube.activity.permissions.ScreenshotPermissionActivity;
import net.solbeno.android.qube.activity.settings.SettingsActivity;
import net.solbeno.android.qube.preferences.QubePreferences;
import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.android.qube.provider.QubeContentTest;
import net.solbeno.android.qube.service.ScreenshotService;
import net.solbeno.qube.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    /**
     * One day in milliseconds, used to place items relative to midnight.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Uses the application's content resolver, which is the one the activity reads, so items added
     * here reach the screen under test.
     */
    private final QubeContent content = new QubeContent(RuntimeEnvironment.getApplication().getContentResolver());
    private ActivityController<CollectionActivity> controller;
    private CollectionActivity activity;

    @Before
    public void setUp() {
        // Paused AsyncTasks run inline on the calling thread, so background loading is done by the
        // next looper idle and the grid is filled when read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Keeps the first-launch tips overlay off; the tips test turns it back on before starting.
        QubePreferences.getInstance().setShowCollectionTips(false);
    }

    /**
     * Leaves the screen as a user would, so it stops listening to QubeContent's events.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // idle then runs anything it posted to the main thread.
        controller = Robolectric.buildActivity(CollectionActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CollectedItem add(String name, long collected) {
        // Send makes QubeContent raise its event, so an already open screen refreshes; tests that
        // add items before start() rely on the initial load instead.
        return content.addNewFile(QubeContentTest.file("sd", "Screenshots", name, collected), QubeContent.EventNotification.Send);
    }

    private RecyclerView grid() {
        // Searches only inside the frame container, where the current screen's list lives.
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.frame_container).findViewById(R.id.recycler);
        // A RecyclerView creates view holders only after measure and layout, so without this
        // findViewHolderForAdapterPosition returns nothing; rows beyond the 2000 pixels would
        // still have no holder.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 2000);
        return grid;
    }

    private View row(int position) {
        // A position with no laid-out holder makes this throw a NullPointerException.
        return grid().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each row as its header's text, or as the file name that a tap on it opens, after the marks
     * it shows.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // grid() measures and lays out again on each call, so the count and rows reflect any
        // refresh posted since the last read.
        for (int i = 0; i < grid().getAdapter().getItemCount(); i++) {
            View view = row(i);
            // Section headers are plain TextView rows; item rows are layouts holding the overlay
            // views.
            if (view instanceof TextView) {
                rows.add(((TextView) view).getText().toString());
                continue;
            }
            String marks = (view.findViewById(R.id.favorite_overlay).getVisibility() == View.VISIBLE ? "liked " : "")
                    + (view.findViewById(R.id.shared_overlay).getVisibility() == View.VISIBLE ? "shared " : "")
                    + (view.findViewById(R.id.selection_overlay).getVisibility() == View.VISIBLE ? "selected " : "");
            // In selection mode a tap would toggle the selection instead of opening the file, so
            // only the marks are kept; outside it, the tap records a started activity, which
            // openedName consumes.
            rows.add(marks + (((RecyclerAdapter) grid().getAdapter()).isSelectionMode() ? "" : openedName(view)));
        }
        return rows;
    }

    /**
     * Tapping an item is expected to start a chooser wrapping ACTION_VIEW on the file; the last
     * path segment of its data is the file name, such as today.png.
     */
    private String openedName(View row) {
        row.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData().getLastPathSegment();
    }

    private RecyclerView drawer() {
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.navigation_menu);
        // Uses the same fixed layout as the grid, at drawer width, so drawer entries get view
        // holders.
        menu.measure(View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 280, 2000);
        return menu;
    }

    /**
     * Positions used here are 1 Collection, 2 Likes, 3 Shared, 4 Trash, 6 Settings, 7 Information
     * and 8 Invite.
     */
    private void drawerClick(int position) {
        drawer().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private String drawerCount(int position) {
        View item = drawer().findViewHolderForAdapterPosition(position).itemView;
        // An empty count shows as an empty string rather than 0.
        return ((TextView) item.findViewById(R.id.count)).getText().toString();
    }

    private void menu(int id) {
        // RoboMenuItem carries only the id, which is all the activity's handler gets here.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        idle();
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private View emptyState() {
        return activity.findViewById(R.id.frame_container).findViewById(R.id.empty);
    }

    @Test
    public void collectionShowsDateSectionsNewestFirst() {
        Calendar startOfToday = Calendar.getInstance();
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        // Hour and minute are zeroed, then the current seconds and milliseconds are subtracted. At
        // 14:35:12.250, setting the fields leaves 00:00:12.250, and subtracting 12,250 ms gives
        // midnight exactly.
        long midnight = startOfToday.getTimeInMillis() - startOfToday.get(Calendar.SECOND) * 1000L - startOfToday.get(Calendar.MILLISECOND);
        // Items are added out of order, so the expected list checks sorting rather than insertion
        // order; yesterday.png lies one second before midnight and today.png one second after.
        add("old.png", midnight - 30 * DAY);
        add("week.png", midnight - 3 * DAY);
        add("today.png", midnight + 1000);
        add("yesterday.png", midnight - 1000);
        add("today2.png", midnight + 2000);
        start();

        assertEquals("Collection", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, emptyState().getVisibility());
        // Newest comes first within a section: today2.png, two seconds after midnight, precedes
        // today.png at one second.
        assertEquals(Arrays.asList("Today", "today2.png", "today.png", "Yesterday", "yesterday.png",
                "This week", "week.png", "Older", "old.png"), rows());
    }

    @Test
    public void drawerSwitchesScreensEachWithItsTitleAndEmptyState() {
        start();
        assertEquals(View.VISIBLE, emptyState().getVisibility());
        // The collection's empty state hides the first text line, while the other screens fill it
        // with their own message.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_text_1).getVisibility());

        String[][] screens = {{"Likes", "No likes yet"}, {"Shared", "Nothing shared yet"}, {"Trash", "Trash is empty"}};
        for (int i = 0; i < screens.length; i++) {
            drawerClick(2 + i);
            assertEquals(screens[i][0], activity.getSupportActionBar().getTitle());
            assertEquals(View.VISIBLE, emptyState().getVisibility());
            assertEquals(screens[i][1], ((TextView) activity.findViewById(R.id.empty_text_1)).getText().toString());
        }
        drawerClick(1);
        assertEquals("Collection", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void drawerCountsFollowTheData() {
        start();
        // With no items, the collection count is blank.
        assertEquals("", drawerCount(1));

        CollectedItem item = add("a.png", 1);
        add("b.png", 2);
        idle();
        // The open screen learns of both adds through QubeContent events, and the idle lets the
        // drawer redraw.
        assertEquals("2", drawerCount(1));

        content.setItemTrashedStatus(item, QubeContent.TrashedStatus.Trashed, QubeContent.EventNotification.Send);
        idle();
        assertEquals("1", drawerCount(1));
        // Trashing moves the item from the collection count (2 to 1) to the trash count at
        // position 4.
        assertEquals("1", drawerCount(4));
        // Collected 1 and 2 ms after the epoch, the items fall under Older.
        assertEquals(Arrays.asList("Older", "b.png"), rows());
    }

    @Test
    public void firstLaunchTipsFadeOnTapAndTheServiceAppliesSettings() {
        QubePreferences.getInstance().setShowCollectionTips(true);
        start();
        View overlay = activity.findViewById(R.id.overlay_layout);
        // The screen stays in portrait while the tips overlay shows.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        overlay.performClick();
        // One second covers the fade-out started by the tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(QubePreferences.getInstance().showCollectionTips());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Dismissing the tips is expected to start ScreenshotService with ACTION_APPLY_SETTINGS.
        assertEquals(ScreenshotService.ACTION_APPLY_SETTINGS, service.getAction());
    }

    @Test
    public void selectionModeLikesSharesAndTrashes() {
        add("a.png", 1);
        add("b.png", 2);
        start();
        // The share action is absent from the toolbar menu outside selection mode.
        assertNull(toolbar().getMenu().findItem(R.id.action_share));

        // Row 0 is the Older header, so row 1 is b.png (newer) and row 2 is a.png; a long press
        // starts selection and a plain tap then adds to it.
        row(1).performLongClick();
        row(2).performClick();
        idle();
        assertEquals(Arrays.asList("Older", "selected ", "selected "), rows());
        assertNotNull(toolbar().getMenu().findItem(R.id.action_share));

        menu(R.id.action_like);
        // Liking ends selection mode, which is why rows() records opened names again.
        assertEquals(Arrays.asList("Older", "liked b.png", "liked a.png"), rows());
        drawerClick(2);
        // Likes shows two rows for two liked items, so that screen has no section header.
        assertEquals(2, grid().getAdapter().getItemCount());
        drawerClick(1);

        row(2).performLongClick();
        menu(R.id.action_unlike);
        assertEquals(Arrays.asList("Older", "liked b.png", "a.png"), rows());

        row(1).performLongClick();
        menu(R.id.action_share);
        // Sharing is started for a result, and the chooser wraps ACTION_SEND_MULTIPLE.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Only after RESULT_OK comes back is b.png marked shared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("Older", "liked shared b.png", "a.png"), rows());

        row(1).performLongClick();
        menu(R.id.action_trash);
        // Trashing b.png removes it from the collection, leaving a.png.
        assertEquals(Arrays.asList("Older", "a.png"), rows());
    }

    @Test
    public void trashRestoresAndDeletes() {
        CollectedItem a = add("a.png", 1);
        CollectedItem b = add("b.png", 2);
        // DontSend is enough because the screen is not open yet and picks up the trashed state
        // when it loads.
        content.setItemsTrashedStatus(Arrays.asList(a, b), QubeContent.TrashedStatus.Trashed, QubeContent.EventNotification.DontSend);
        start();
        // Trash rows start at position 0, so this screen has no header either.
        drawerClick(4);
        assertEquals(2, grid().getAdapter().getItemCount());

        row(0).performLongClick();
        // Selection in the trash offers no share action.
        assertNull(toolbar().getMenu().findItem(R.id.action_share));
        menu(R.id.action_restore);
        assertEquals(1, grid().getAdapter().getItemCount());

        row(0).performLongClick();
        menu(R.id.action_delete);
        assertEquals(View.VISIBLE, emptyState().getVisibility());
        // The restored item stays indexed on storage "sd", so exactly one of the two remains after
        // the delete.
        assertTrue(content.queryIndexedFilesOnStorage("sd").getCount() == 1);
    }

    @Test
    public void toolbarButtonAndBackLeaveSelectionMode() {
        add("a.png", 1);
        start();

        row(1).performLongClick();
        idle();
        // The support Toolbar's navigation button is an ImageButton child; clicking each such
        // child is expected to end selection.
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                toolbar().getChildAt(i).performClick();
            }
        }
        idle();
        assertFalse(((RecyclerAdapter) grid().getAdapter()).isSelectionMode());

        row(1).performLongClick();
        // The first back press only leaves selection mode; the second finishes the activity.
        activity.onBackPressed();
        assertFalse(((RecyclerAdapter) grid().getAdapter()).isSelectionMode());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activeScreenAndOpenDrawerSurviveRecreation() {
        start();
        // Position 3 opens Shared; the drawer is then opened with false, meaning no animation, so
        // its open state is set at once.
        drawerClick(3);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(activity.findViewById(R.id.navigation), false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // recreate() goes through saved instance state, so the Shared screen and the open drawer
        // must come back from the saved bundle.
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("Shared", activity.getSupportActionBar().getTitle());
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.navigation)));
    }

    @Test
    public void drawerOpensSettingsInformationAndInvite() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "Mail";
        // Registering an app for plain-text ACTION_SEND makes the invite entry appear at position
        // 8; without it, the drawer has eight entries, as the last test checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mail);
        start();

        drawerClick(6);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawerClick(7);
        assertEquals(InformationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawerClick(8);
        Intent invite = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The invite chooser wraps a send intent carrying the invite_text string.
        assertEquals(activity.getString(R.string.invite_text), invite.getStringExtra(Intent.EXTRA_TEXT));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox notification = (CheckBox) settings.findViewById(R.id.notification);
        // The quick-settings notification option starts checked.
        assertTrue(notification.isChecked());
        notification.performClick();
        assertFalse(QubePreferences.getInstance().useQuickSettingsNotification());
        ((CheckBox) settings.findViewById(R.id.floating_button)).performClick();
        assertTrue(QubePreferences.getInstance().useFloatingScreenshotButton());
        // Changing settings is expected to start ScreenshotService with ACTION_APPLY_SETTINGS.
        assertEquals(ScreenshotService.ACTION_APPLY_SETTINGS, shadowOf(settings).getNextStartedService().getAction());

        InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) information.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void settingsTurnShakeOnOnlyAfterTheScreenCapturePermission() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist for the service to register a shake listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ServiceController<ScreenshotService> service = Robolectric.buildService(ScreenshotService.class).create();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        CheckBox shake = (CheckBox) settings.get().findViewById(R.id.shake);
        try {
            // The refusal runs first, then the grant; the refused round leaves shake off, so the
            // second click turns it on again.
            for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
                shake.performClick();
                // Robolectric records started services without running them, so each recorded
                // intent is handed to the service by hand; start ids 1 and 2 are arbitrary.
                service.get().onStartCommand(shadowOf(settings.get()).getNextStartedService(), 0, 1);
                // The service is expected to start ScreenshotPermissionActivity, which is built
                // here from that recorded intent.
                Activity permission = Robolectric.buildActivity(ScreenshotPermissionActivity.class,
                        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
                // The permission activity's own request is answered with this round's result code.
                shadowOf(permission).receiveResult(shadowOf(permission).getNextStartedActivity(), result, new Intent());
                service.get().onStartCommand(shadowOf(permission).getNextStartedService(), 0, 2);

                // Pausing and resuming makes the settings screen show the service's decision, and
                // it must start no further service while doing so.
                settings.pause().resume();
                assertNull(shadowOf(settings.get()).getNextStartedService());
                assertEquals(result == Activity.RESULT_OK, shake.isChecked());
                assertEquals(result == Activity.RESULT_OK, QubePreferences.getInstance().useShakeForScreenshot());
                // A sensor listener is registered only after the grant.
                assertEquals(result == Activity.RESULT_OK, !shadowOf(sensors).getListeners().isEmpty());
            }
        } finally {
            // The finally block takes both down even when an assertion fails.
            settings.pause().stop().destroy();
            service.destroy();
        }
    }

    @Test
    public void eachListIsReportedOnceEachTimeItComesToTheFront() {
        start();
        drawerClick(2);
        // Bringing the screen back to the front counts as a new showing.
        controller.pause().resume();
        idle();

        List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Reporter")) {
            if (log.msg.contains("-Shown")) {
                shown.add(log.msg);
            }
        }
        // Collection is reported once at start, Likes on the drawer switch, and Likes again after
        // the resume.
        assertEquals(Arrays.asList("Collection-Shown {}", "Likes-Shown {}", "Likes-Shown {}"), shown);
    }

    @Test
    public void inviteIsLeftOutWhenNoAppTakesIt() {
        start();

        // No app handles the invite's send intent here, so eight entries show, against nine when
        // one does.
        assertEquals(8, drawer().getAdapter().getItemCount());
    }
}
