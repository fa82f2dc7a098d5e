/*
 * Removes the captured image view from the overlay when an animation ends, and clears the
 * activity's reference so that the removal happens at most once.
 */
package com.e1c.mobile.recogn;

import android.view.animation.Animation;

public final class AnimationCleanupListener implements Animation.AnimationListener
{

    public final CaptureActivity activity;

    public AnimationCleanupListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        // Posting to the root layout delays the removal to a later pass of the UI message queue,
        // outside the animation callback; the null check makes repeated end callbacks harmless.
        activity.rootLayout.post(() -> activity.runOnUiThread(() ->
        {
            if (activity.capturedImage != null)
            {
                activity.overlayLayout.removeView(activity.capturedImage);
                activity.capturedImage = null;
            }
        }));
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }
}
