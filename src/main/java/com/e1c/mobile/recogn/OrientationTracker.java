/*
 * Follows the device's physical rotation from orientation sensor events. Once a new rotation has
 * held for more than 150 ms, it rotates the activity's views through rotateViews. The constructor
 * fixes the requested screen orientation to the current display rotation. It also reads the system
 * auto-rotate setting and registers the activity's observer for it. When auto-rotate is off,
 * autoShot is set and the listener stays disabled. Rotations are kept as multiples of 90 degrees
 * and are shared through deviceRotation and screenRotation.
 */
package com.e1c.mobile.recogn;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

public final class OrientationTracker extends OrientationEventListener
{
    public final CaptureActivity activity;

    public long lastChangeTime;
    public int lastOrientation;

    /**
     * Maps quarter turns to a fixed orientation, one quarter turn apart for devices whose natural
     * orientation is landscape; 0 gives PORTRAIT on a portrait device and LANDSCAPE otherwise.
     * Values outside 0..3 give UNSPECIFIED.
     */
    public final int mapOrientation(int quarterTurns)
    {
        if (activity.portrait)
        {
            switch (quarterTurns)
            {
                case 2:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case 1:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case 0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case 3:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }
        else
        {
            switch (quarterTurns)
            {
                case 2:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case 1:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case 0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case 3:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Override
    public final void onOrientationChanged(int degrees)
    {
        if (degrees != ORIENTATION_UNKNOWN)
        {
            // Rounds to the nearest quarter turn counted the opposite way: 80 gives (360 - 80 +
            // 45) / 90 * 90 = 270, and 10 gives 360, which wraps to 0.
            int rotation = (360 - degrees + 45) / 90 * 90;

            while (rotation >= 360)
                rotation -= 360;
            activity.deviceRotation = rotation;

            // Recording the time of a change starts the settle period.
            if (lastOrientation != activity.deviceRotation)
            {
                lastChangeTime = System.currentTimeMillis();
                lastOrientation = activity.deviceRotation;
            }
        }

        // This check runs on every event, unknown ones included, so a pending change is applied on
        // the first event more than 150 ms later; a zero time means that nothing is pending.
        if (lastChangeTime != 0 && System.currentTimeMillis() - lastChangeTime > 150)
        {
            lastChangeTime = 0;
            if (activity.screenRotation != activity.deviceRotation)
            {
                CaptureActivity.rotateViews(activity, activity.screenRotation,
                        activity.deviceRotation);
                activity.screenRotation = activity.deviceRotation;
            }
        }
    }

    @Override
    public final void enable()
    {
        // Keeps the sensor off while autoShot is set, whoever asks to enable it.
        if (!activity.autoShot)
            super.enable();
    }

    public OrientationTracker(CaptureActivity activity, Activity baseActivity)
    {
        super(baseActivity);
        this.activity = activity;

        lastChangeTime = 0;
        lastOrientation = activity.screenRotation;
        activity.portrait = CaptureActivity.isNaturalPortrait(activity);
        if (!activity.portrait)
            activity.screenRotation = 270;
        // photoRotation is the display rotation index, and the screen and device rotations are set
        // to it times 90, so all three start in step.
        activity.orientation = activity.photoRotation = CaptureActivity.getDisplayRotation(activity);
        activity.screenRotation = activity.deviceRotation = activity.photoRotation * 90;
        //noinspection ConstantConditions
        activity.setRequestedOrientation(mapOrientation(activity.orientation));

        // autoShot is true when the auto-rotate setting is 0 or missing.
        activity.autoShot = Settings.System.getInt(activity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
        activity.getContentResolver().registerContentObserver(Settings.System.getUriFor(
                Settings.System.ACCELEROMETER_ROTATION), true, activity.observer);
        if (activity.autoShot)
            disable();
    }
}
