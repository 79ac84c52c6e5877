package net.solbeno.android.qube.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import net.solbeno.qube.R;

/**
 * No invitation service is here: an invitation is a text sent through the system share sheet.
 */
public class InviteBaseActivity extends AppCompatActivity {

    private Intent createInviteIntent() {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text));
    }

    public boolean isInviteSupported() {
        return createInviteIntent().resolveActivity(getPackageManager()) != null;
    }

    public void onInviteClicked() {
        startActivity(Intent.createChooser(createInviteIntent(), getString(R.string.invite_chooser_title)));
    }
}
