/*
 * Caches the four child views of a big gallery row, each looked up once by id when the row is
 * created.
 */
package com.e1c.mobile.recogn;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class BigItemViewHolder extends RecyclerView.ViewHolder
{
    public final ImageView thumbView;
    public final View attentionIcon;
    public final TextView  numberView;
    public final ImageButton dragHandle;
    public BigItemViewHolder(View itemView)
    {
        super(itemView);
        this.thumbView = itemView.findViewById(R.id.thumbView);
        this.attentionIcon = itemView.findViewById(R.id.attentionIconView);
        this.numberView = itemView.findViewById(R.id.numberView);
        // BigGalleryAdapter attaches its drag-start touch listener to this view.
        this.dragHandle = itemView.findViewById(R.id.dragHandler);
    }
}
