/*
 * Shows the about screen and fills its version line from the versionName of the app's own package.
 */
package com.bravelia.feathertaskbarfree.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.R;

/**
 * Shows the app's long name and the version read from the package.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Stays empty when the lookup throws, so the version_text line is still set, with nothing
        // in the version's place.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(R.id.versionText)).setText(getString(R.string.version_text, version));
    }
}
