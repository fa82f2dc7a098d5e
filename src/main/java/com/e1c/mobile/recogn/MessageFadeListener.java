package com.e1c.mobile.recogn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Removes the message from the content when its fade-out animation ends.
 */
public final class MessageFadeListener extends AnimatorListenerAdapter
{
    public final CaptureActivity activity;

    public MessageFadeListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animation)
    {
        activity.hideMessage();
    }
}
