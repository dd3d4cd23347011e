package com.torsazo.ticwear.heartrate.ui.settings;

import android.app.Activity;
import android.os.Bundle;

import lib.shared.wear.permission.PermissionUtils;

/**
 * Hosts HeartRateSettingsFragment, a framework PreferenceFragment, so it uses the framework
 * fragment manager.
 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when restored from saved state, so a second fragment is never created.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new HeartRateSettingsFragment()).commit();
        }
    }

    /**
     * The fragment's permission requests are made from this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
