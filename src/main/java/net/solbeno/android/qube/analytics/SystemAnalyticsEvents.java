/*
 * Static factories that pair the fixed "System" category with one action name apiece, so callers
 * need no instance.
 */
package net.solbeno.android.qube.analytics;

/**
 * Builds events of the app itself under the "System" category. Each call returns a new event.
 */
public class SystemAnalyticsEvents {

    /**
     * Liked and unliked are separate actions, not one action carrying a value.
     */
    public static AnalyticsEvent itemLiked() {
        return new AnalyticsEvent("System", "Item_Liked");
    }

    public static AnalyticsEvent itemUnliked() {
        return new AnalyticsEvent("System", "Item_Unliked");
    }

    /**
     * The two Screenshot_Taken actions differ only in the trigger named at the end.
     */
    public static AnalyticsEvent screenshotTakenShaking() {
        return new AnalyticsEvent("System", "Screenshot_Taken_Shaking");
    }

    public static AnalyticsEvent screenshotTakenFsb() {
        return new AnalyticsEvent("System", "Screenshot_Taken_FSB");
    }

    public static AnalyticsEvent notificationsBlocked() {
        return new AnalyticsEvent("System", "Notifications_Blocked");
    }

    /**
     * Enabled and disabled are split into separate actions in the same way, for both the button
     * and shaking.
     */
    public static AnalyticsEvent floatingScreenshotButtonEnabled() {
        return new AnalyticsEvent("System", "FSB_Enabled");
    }

    public static AnalyticsEvent floatingScreenshotButtonDisabled() {
        return new AnalyticsEvent("System", "FSB_Disabled");
    }

    public static AnalyticsEvent shakingEnabled() {
        return new AnalyticsEvent("System", "Shaking_Enabled");
    }

    public static AnalyticsEvent shakingDisabled() {
        return new AnalyticsEvent("System", "Shaking_Disabled");
    }
}
