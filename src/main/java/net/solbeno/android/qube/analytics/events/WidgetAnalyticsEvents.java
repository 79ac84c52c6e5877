/*
 * Builds analytics events under the "Widget" category, returning a new AnalyticsEvent with a fixed
 * action name on each call. The methods cover adding and removing the widget, one resize event for
 * each grid size from 1x1 to 4x4, and user actions such as icon clicks, toggles and item
 * operations. The class holds no state, so any instance serves equally well.
 */
package net.solbeno.android.qube.analytics.events;

import net.solbeno.android.qube.analytics.AnalyticsEvent;

public class WidgetAnalyticsEvents {
    // Widget add, remove and resize actions
    public AnalyticsEvent added() {
        return new AnalyticsEvent("Widget", "Added");
    }
    public AnalyticsEvent removed() {
        return new AnalyticsEvent("Widget", "Removed");
    }
    /**
     * The size appears in the action name exactly as in the method name, e.g. resized2x3 sends
     * "Resized_2x3". No method takes the size as an argument, so callers must pick the method that
     * matches the size.
     */
    public AnalyticsEvent resized1x1() {
        return new AnalyticsEvent("Widget", "Resized_1x1");
    }
    public AnalyticsEvent resized1x2() {
        return new AnalyticsEvent("Widget", "Resized_1x2");
    }
    public AnalyticsEvent resized1x3() {
        return new AnalyticsEvent("Widget", "Resized_1x3");
    }
    public AnalyticsEvent resized1x4() {
        return new AnalyticsEvent("Widget", "Resized_1x4");
    }
    public AnalyticsEvent resized2x1() {
        return new AnalyticsEvent("Widget", "Resized_2x1");
    }
    public AnalyticsEvent resized2x2() {
        return new AnalyticsEvent("Widget", "Resized_2x2");
    }
    public AnalyticsEvent resized2x3() {
        return new AnalyticsEvent("Widget", "Resized_2x3");
    }
    public AnalyticsEvent resized2x4() {
        return new AnalyticsEvent("Widget", "Resized_2x4");
    }
    public AnalyticsEvent resized3x1() {
        return new AnalyticsEvent("Widget", "Resized_3x1");
    }
    public AnalyticsEvent resized3x2() {
        return new AnalyticsEvent("Widget", "Resized_3x2");
    }
    public AnalyticsEvent resized3x3() {
        return new AnalyticsEvent("Widget", "Resized_3x3");
    }
    public AnalyticsEvent resized3x4() {
        return new AnalyticsEvent("Widget", "Resized_3x4");
    }
    public AnalyticsEvent resized4x1() {
        return new AnalyticsEvent("Widget", "Resized_4x1");
    }
    public AnalyticsEvent resized4x2() {
        return new AnalyticsEvent("Widget", "Resized_4x2");
    }
    public AnalyticsEvent resized4x3() {
        return new AnalyticsEvent("Widget", "Resized_4x3");
    }
    public AnalyticsEvent resized4x4() {
        return new AnalyticsEvent("Widget", "Resized_4x4");
    }
    // Widget actions
    public AnalyticsEvent appLauncherIconClicked() {
        return new AnalyticsEvent("Widget", "App_Launcher_Icon_Clicked");
    }
    public AnalyticsEvent settingsIconClicked() {
        return new AnalyticsEvent("Widget", "Settings_Icon_Clicked");
    }
    /**
     * Add and remove are separate events rather than one toggle with a flag.
     */
    public AnalyticsEvent addFsb() {
        return new AnalyticsEvent("Widget", "Add_FSB");
    }
    public AnalyticsEvent removeFsb() {
        return new AnalyticsEvent("Widget", "Remove_FSB");
    }
    /**
     * Turning shake on and off are likewise two distinct actions.
     */
    public AnalyticsEvent enableShake() {
        return new AnalyticsEvent("Widget", "Enable_Shake");
    }
    public AnalyticsEvent disableShake() {
        return new AnalyticsEvent("Widget", "Disable_Shake");
    }
    /**
     * Item events separate a plain click from the edit, view and share choices, so each can be
     * counted on its own.
     */
    public AnalyticsEvent itemClicked() {
        return new AnalyticsEvent("Widget", "Item_Clicked");
    }
    public AnalyticsEvent editItemClicked() {
        return new AnalyticsEvent("Widget", "Edit_Item_Clicked");
    }
    public AnalyticsEvent viewItemClicked() {
        return new AnalyticsEvent("Widget", "View_Item_Clicked");
    }
    public AnalyticsEvent shareItemClicked() {
        return new AnalyticsEvent("Widget", "Share_Item_Clicked");
    }
}
