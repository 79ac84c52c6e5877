/*
 * Wraps one private SharedPreferences file named "qube" behind typed getters and setters, each
 * with its own key and default. init must run before getInstance, which returns null until then,
 * and a later init replaces the instance. Writes use apply, so they update memory at once and
 * reach disk in the background.
 */
package net.solbeno.android.qube.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

/**
 * The app's settings and first-launch flags, kept in SharedPreferences. QubeApplication readies it.
 */
public class QubePreferences {

    private static QubePreferences instance;

    private final SharedPreferences mPreferences;

    public static synchronized void init(Context context) {
        // Only the application context is kept, so the singleton holds no reference to an
        // activity.
        instance = new QubePreferences(context.getApplicationContext());
    }

    public static synchronized QubePreferences getInstance() {
        return instance;
    }

    private QubePreferences(Context context) {
        mPreferences = context.getSharedPreferences("qube", Context.MODE_PRIVATE);
    }

    public boolean showWelcomeScreen() {
        // Defaults to true, so a fresh install shows the welcome screen until
        // setShowWelcomeScreen(false) is stored.
        return mPreferences.getBoolean("show_welcome_screen", true);
    }

    public void setShowWelcomeScreen(boolean show) {
        mPreferences.edit().putBoolean("show_welcome_screen", show).apply();
    }

    public boolean showCollectionTips() {
        return mPreferences.getBoolean("show_collection_tips", true);
    }

    public void setShowCollectionTips(boolean show) {
        mPreferences.edit().putBoolean("show_collection_tips", show).apply();
    }

    public boolean showInviteInMenu() {
        return mPreferences.getBoolean("show_invite_in_menu", true);
    }

    public boolean useFloatingScreenshotButton() {
        // The floating button and shake default to off, while the quick-settings notification
        // defaults to on.
        return mPreferences.getBoolean("use_floating_screenshot_button", false);
    }

    public void setUseFloatingScreenshotButton(boolean use) {
        mPreferences.edit().putBoolean("use_floating_screenshot_button", use).apply();
    }

    public boolean useShakeForScreenshot() {
        return mPreferences.getBoolean("use_shake_for_screenshot", false);
    }

    public void setUseShakeForScreenshot(boolean use) {
        mPreferences.edit().putBoolean("use_shake_for_screenshot", use).apply();
    }

    public boolean useQuickSettingsNotification() {
        return mPreferences.getBoolean("use_quick_settings_notification", true);
    }

    public void setUseQuickSettingsNotification(boolean use) {
        mPreferences.edit().putBoolean("use_quick_settings_notification", use).apply();
    }

    /**
     * @param position the button's place on screen, or null to forget it
     */
    public void setFloatingScreenshotButtonPosition(Point position) {
        if (position == null) {
            // Both keys are changed in a single edit, so they are added and removed together.
            mPreferences.edit().remove("fsb_x").remove("fsb_y").apply();
        } else {
            mPreferences.edit().putInt("fsb_x", position.x).putInt("fsb_y", position.y).apply();
        }
    }

    /**
     * @return the button's saved place, or null when there is none
     */
    public Point getFloatingScreenshotButtonPosition() {
        // Only fsb_x is checked, because this class writes fsb_y in the same edit; a missing fsb_y
        // would read as 0.
        if (!mPreferences.contains("fsb_x")) {
            return null;
        }
        return new Point(mPreferences.getInt("fsb_x", 0), mPreferences.getInt("fsb_y", 0));
    }
}
