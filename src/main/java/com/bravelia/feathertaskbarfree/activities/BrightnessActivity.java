/*
 * Sets screen brightness from the int extra "B" of the launching intent. It writes the value to
 * the system brightness setting and to this activity's own window, then finishes once a message
 * posted to its handler comes back 200 ms later.
 */
package com.bravelia.feathertaskbarfree.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;

public class BrightnessActivity extends ActionBarActivity {

    // Delayed message id
    private static final int DELAYED_MESSAGE = 1;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DELAYED_MESSAGE:
                        finish();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        if (getIntent() != null) {
            int brightness = getIntent().getExtras().getInt("B");
            // Values below 1 are raised to 1, so the window fraction computed below never reaches
            // 0: B = 0 gives 1/255, about 0.004, and B = 128 gives about 0.50.
            if (brightness < 1)
                brightness = 1;
            // Set screen brightness
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = (float) brightness / 255;
            getWindow().setAttributes(params);
        }
        Message msg = handler.obtainMessage(DELAYED_MESSAGE);
        handler.sendMessageDelayed(msg, 200);
    }
}
