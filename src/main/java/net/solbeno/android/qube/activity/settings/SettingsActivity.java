package net.solbeno.android.qube.activity.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import net.solbeno.android.qube.preferences.QubePreferences;
import net.solbeno.android.qube.service.ScreenshotService;
import net.solbeno.qube.R;

/**
 * Edits the three settings that ScreenshotService applies, and has it apply them on every change.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private CheckBox mFloatingButton;
    private CheckBox mShake;
    private CheckBox mNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mFloatingButton = (CheckBox) findViewById(R.id.floating_button);
        mShake = (CheckBox) findViewById(R.id.shake);
        mNotification = (CheckBox) findViewById(R.id.notification);
    }

    /**
     * Shows the stored settings, which the service may have changed meanwhile, without sending a
     * command.
     */
    @Override
    protected void onResume() {
        super.onResume();
        QubePreferences preferences = QubePreferences.getInstance();
        bind(mFloatingButton, preferences.useFloatingScreenshotButton());
        bind(mShake, preferences.useShakeForScreenshot());
        bind(mNotification, preferences.useQuickSettingsNotification());
    }

    private void bind(CheckBox checkBox, boolean checked) {
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Shake goes through its own commands: the service clears the setting while it asks for the
     * screen-capture permission and enables shake after a grant.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        QubePreferences preferences = QubePreferences.getInstance();
        if (button == mShake) {
            ScreenshotService.startService(this,
                    isChecked ? ScreenshotService.ACTION_ENABLE_SHAKE : ScreenshotService.ACTION_DISABLE_SHAKE);
            return;
        }
        if (button == mFloatingButton) {
            preferences.setUseFloatingScreenshotButton(isChecked);
        } else {
            preferences.setUseQuickSettingsNotification(isChecked);
        }
        ScreenshotService.startService(this, ScreenshotService.ACTION_APPLY_SETTINGS);
    }
}
