/*
 * Immutable width and height pair that carries preview dimensions to processing.
 */
package com.e1c.mobile.recogn;

public final class PreviewSize
{
    public final int width;
    public final int height;

    public PreviewSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
