package com.e1c.mobile.recogn;

/**
 * Type of ZoomContourView's viewListener field.
 */
public interface ViewListener
{
}
