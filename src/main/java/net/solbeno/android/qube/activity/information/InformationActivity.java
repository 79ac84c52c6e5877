/*
 * Fills the information screen with the app's name and the versionName of the installed package,
 * which it reads from PackageManager.
 */
package net.solbeno.android.qube.activity.information;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import net.solbeno.android.qube.reporter.Reporter;
import net.solbeno.qube.R;

/**
 * Shows the app's name and version.
 */
public class InformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        ((TextView) findViewById(R.id.name)).setText(R.string.app_name);
        try {
            // Flags value 0 asks for the basic package info, which already includes versionName.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(getString(R.string.information_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is reported rather than thrown, and the version view then keeps the
            // text from its layout.
            Reporter.reportException(e);
        }
    }
}
