package com.bravelia.feathertaskbarfree.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.receivers.LockAdminReceiver;

/**
 * Asks Android to make LockAdminReceiver a device administrator, so the lock toggle can call
 * lockNow, then closes. LockAdminReceiver.onEnabled records the grant in admin_lock.
 */
public class AdminActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent admin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        admin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, LockAdminReceiver.class));
        admin.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_explanation));
        startActivity(admin);
        finish();
    }
}
