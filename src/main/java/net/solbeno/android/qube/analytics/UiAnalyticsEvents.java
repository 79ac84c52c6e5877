/*
 * Holds one shared event factory for each UI area, so callers build analytics events through a
 * single static entry point, for example UiAnalyticsEvents.likesScreenAnalytics.unlike(). Each
 * field is created once, when the class is first initialised, and is final, so every caller shares
 * the same factory instance. The factories build a new AnalyticsEvent on each call and keep no
 * per-event state, which lets them be shared freely across screens.
 */
package net.solbeno.android.qube.analytics;

import net.solbeno.android.qube.analytics.events.CollectionPreviewScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.CollectionScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.CropScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.FloatingScreenshotButtonAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.InformationScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.InviteAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.LikesPreviewScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.LikesScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.NotificationAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.PopupAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.QuickSettingAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.SettingsScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.ShareDialogScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.SharesPreviewScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.SharesScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.ToolbarAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.TrashScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.TextScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.TrashPreviewScreenAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.WidgetAnalyticsEvents;

public class UiAnalyticsEvents {

    // Screens
    public static final CollectionScreenAnalyticsEvents collectionScreenAnalytics = new CollectionScreenAnalyticsEvents();
    /**
     * The likes screen's factory has category "Likes", so its unlike() event is named
     * "Likes-Unlike" and undoUnlike() gives "Likes-Undo_Unlike".
     */
    public static final LikesScreenAnalyticsEvents likesScreenAnalytics = new LikesScreenAnalyticsEvents();
    public static final SharesScreenAnalyticsEvents sharesScreenAnalytics = new SharesScreenAnalyticsEvents();
    public static final TrashScreenAnalyticsEvents trashScreenAnalytics = new TrashScreenAnalyticsEvents();

    /**
     * Preview screens have their own factory classes, separate from the list-screen factories
     * above, so each preview is reported through its own instance.
     */
    public static final CollectionPreviewScreenAnalyticsEvents collectionPreviewScreenAnalytics = new CollectionPreviewScreenAnalyticsEvents();
    public static final LikesPreviewScreenAnalyticsEvents likesPreviewScreenAnalytics = new LikesPreviewScreenAnalyticsEvents();
    public static final SharesPreviewScreenAnalyticsEvents sharesPreviewScreenAnalytics = new SharesPreviewScreenAnalyticsEvents();
    public static final TrashPreviewScreenAnalyticsEvents trashPreviewAnalytics = new TrashPreviewScreenAnalyticsEvents();

    public static final CropScreenAnalyticsEvents cropScreenAnalytics = new CropScreenAnalyticsEvents();
    public static final SettingsScreenAnalyticsEvents settingsScreenAnalytics = new SettingsScreenAnalyticsEvents();
    public static final InformationScreenAnalyticsEvents informationScreenAnalytics = new InformationScreenAnalyticsEvents();
    public static final TextScreenAnalyticsEvents textScreenAnalytics = new TextScreenAnalyticsEvents();

    /**
     * Invite events have a factory of their own, separate from the screen factories.
     */
    public static final InviteAnalyticsEvents inviteAnalyticsEvents = new InviteAnalyticsEvents();

    // Dialogs / popups
    public static final ShareDialogScreenAnalyticsEvents shareDialogScreenAnalytics = new ShareDialogScreenAnalyticsEvents();
    /**
     * Popups and notifications share BaseNotificationAnalyticsEvents but use categories "Popup"
     * and "Notification", so the same action produces two different event names.
     */
    public static final PopupAnalyticsEvents popupAnalytics = new PopupAnalyticsEvents();

    // Notifications
    public static final NotificationAnalyticsEvents notificationAnalytics = new NotificationAnalyticsEvents();

    // Various interactable elements
    public static final FloatingScreenshotButtonAnalyticsEvents floatingScreenshotButtonAnalytics = new FloatingScreenshotButtonAnalyticsEvents();
    /**
     * Toolbar, quick setting and widget entry points each get their own factory, so the same
     * action can be traced to the element that triggered it.
     */
    public static final ToolbarAnalyticsEvents toolbarAnalytics = new ToolbarAnalyticsEvents();
    public static final QuickSettingAnalyticsEvents quickSettingAnalytics = new QuickSettingAnalyticsEvents();
    public static final WidgetAnalyticsEvents widgetAnalytics = new WidgetAnalyticsEvents();

}
