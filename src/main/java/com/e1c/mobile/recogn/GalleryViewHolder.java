/*
 * Holds the thumbnail, selection and attention views of one gallery cell, and forwards clicks on
 * the cell to the adapter's selectItem.
 */
package com.e1c.mobile.recogn;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public final class GalleryViewHolder extends RecyclerView.ViewHolder
{
    public final ImageView selectionView;
    public final ImageView thumbnailView;
    public final View attentionIconView;
    public final SmallGalleryAdapter adapter;

    public GalleryViewHolder(SmallGalleryAdapter adapter, View itemView)
    {
        super(itemView);
        this.adapter = adapter;
        thumbnailView = itemView.findViewById(R.id.thumbView);
        selectionView = itemView.findViewById(R.id.selectionView);
        attentionIconView = itemView.findViewById(R.id.attentionIconView);
        // The position is read at click time, so it reflects later moves; it can be
        // RecyclerView.NO_POSITION while the item is being removed.
        itemView.setOnClickListener(v -> this.adapter.selectItem(getAdapterPosition()));
    }
}
