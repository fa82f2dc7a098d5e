/*
 * Watches the system auto-rotate setting. When the setting changes, it sets the activity's
 * autoShot flag to match and disables or enables the orientation listener.
 */
package com.e1c.mobile.recogn;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public final class RotationObserver extends ContentObserver
{

    public final CaptureActivity activity;

    public RotationObserver(CaptureActivity activity, Handler handler)
    {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final void onChange(boolean selfChange)
    {
        super.onChange(selfChange);

        // Changes are ignored while the activity has no orientation listener, and the listener is
        // toggled only when the derived autoShot value actually changes.
        if (activity.orientationListener != null)
        {
            boolean shouldAutoShot = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
            if (activity.autoShot != shouldAutoShot)
            {
                activity.autoShot = shouldAutoShot;
                if (activity.autoShot)
                    activity.orientationListener.disable();
                else
                    activity.orientationListener.enable();
            }
        }
    }
}
