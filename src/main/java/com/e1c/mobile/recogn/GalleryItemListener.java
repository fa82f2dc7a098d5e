/*
 * Callback for a click on a gallery item, given with its position.
 */
package com.e1c.mobile.recogn;

public interface GalleryItemListener
{
    void onItemClick(Gallery.Item item, int position);
}
