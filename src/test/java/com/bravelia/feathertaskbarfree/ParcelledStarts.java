package com.bravelia.feathertaskbarfree;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android parcels a service start intent when startService is called, so a caller that reuses
 * one Intent for several starts still delivers each start's extras. Robolectric keeps the caller's
 * object instead; this shadow hands on a copy, as Android does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ParcelledStarts extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return super.startService(new Intent(service));
    }
}
