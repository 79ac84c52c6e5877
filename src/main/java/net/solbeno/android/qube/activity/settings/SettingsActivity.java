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
        QubePreferences preferences = QubePreferences.getInstance();
        mFloatingButton = bind(R.id.floating_button, preferences.useFloatingScreenshotButton());
        mShake = bind(R.id.shake, preferences.useShakeForScreenshot());
        mNotification = bind(R.id.notification, preferences.useQuickSettingsNotification());
    }

    private CheckBox bind(int id, boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(id);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(this);
        return checkBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        QubePreferences preferences = QubePreferences.getInstance();
        if (button == mFloatingButton) {
            preferences.setUseFloatingScreenshotButton(isChecked);
        } else if (button == mShake) {
            preferences.setUseShakeForScreenshot(isChecked);
        } else {
            preferences.setUseQuickSettingsNotification(isChecked);
        }
        ScreenshotService.startService(this, ScreenshotService.ACTION_APPLY_SETTINGS);
    }
}
