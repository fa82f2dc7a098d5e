/*
 * Shows gallery items as a list of large, numbered thumbnails that the user can reorder by
 * dragging a handle on each row. The caller's list stays in sourceItems. displayItems is a
 * separate list that ItemMoveCallback rearranges, and getItemCount, getItemId and binding all read
 * it. Drags start only after the owner assigns touchHelper. Binding writes a missing big thumbnail
 * file from the item's scanning result, then shows it with a quality-coloured marker for
 * unprocessed items.
 */
package com.e1c.mobile.recogn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public final class BigGalleryAdapter extends RecyclerView.Adapter
{
    public final CaptureActivity activity;
    public final ArrayList<Gallery.Item> sourceItems;
    public final ArrayList<Gallery.Item> displayItems;
    /**
     * Stays null until the owner assigns it. Until then, touching a drag handle starts nothing.
     */
    public ItemTouchHelper touchHelper;

    public BigGalleryAdapter(CaptureActivity activity, ArrayList<Gallery.Item> items)
    {
        this.activity = activity;
        this.sourceItems = items; // source items
        // The copy holds the same Item objects, so only its order can differ from sourceItems.
        // Reordering never touches the caller's list.
        this.displayItems = new ArrayList<>(items); // display items (can be rearranged)
        // With stable ids taken from mID, RecyclerView follows each row through moves by id rather
        // than by position. This relies on ids being unique per item.
        setHasStableIds(true);
    }

    public BigItemViewHolder inflateViewHolder(ViewGroup parent)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        int layout = R.layout.gallery_big_item;
        View view = inflater.inflate(layout, parent, false);
        BigItemViewHolder holder = new BigItemViewHolder(view);
        // dragging starts as soon as the handle is touched
        holder.dragHandle.setOnTouchListener((view1, e) -> {
            // Only the first touch-down triggers the drag. Later events of the same gesture don't
            // call startDrag again.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && touchHelper != null) {
                touchHelper.startDrag(holder);
            }
            // Returning false leaves the event unconsumed, so the button still handles it
            // normally.
            return false;
        });
        return holder;
    }

    @Override
    public int getItemCount()
    {
        return displayItems.size();
    }

    @Override
    public long getItemId(int position)
    {
        return displayItems.get(position).mID;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        BigItemViewHolder viewHolder = (BigItemViewHolder) holder;
        String thumbPath;
        BitmapDrawable thumbDrawable = null;
        GradientDrawable iconDrawable = null;
        Gallery.Item item = displayItems.get(position);
        // This adapter has no placeholder drawable, unlike SmallGalleryAdapter, so every item here
        // must be a real one.
        assert (!item.isPlaceholder);

        thumbPath = item.getThumbBigPath();
        Uri thumbURI = null;
        File thumbFile = new File(thumbPath);
        if (thumbFile.exists())
        {
            thumbURI = Uri.parse(thumbPath);
        }
        else
        {
            // no thumbnail yet: build it from the scanning result
            String path = item.getScanningResult();
            // The size box comes from SmallGalleryAdapter's static sizes, which its constructor
            // sets. One must be constructed before this path runs.
            Bitmap thumbBitmap = null;
            if (path != null) {
                thumbBitmap = FileUtils.decodeScaledBitmap(path, SmallGalleryAdapter.maxWidth, SmallGalleryAdapter.maxHeight);
            }
            // The file is written only when decoding succeeds. If saving fails, thumbURI stays
            // null, the row shows no image and no marker, and the next bind tries again.
            if (thumbBitmap != null && FileUtils.saveBitmap(thumbPath, thumbBitmap))
            {
                thumbURI = Uri.parse(thumbPath);
            }
        }

        if (thumbURI != null)
        {
            thumbDrawable = new BitmapDrawable(this.activity.getResources(), thumbURI.getPath());
            // Targeting the bitmap's own density draws it at its pixel size, with no rescaling for
            // screen density.
            thumbDrawable.setTargetDensity(thumbDrawable.getBitmap().getDensity());
            if (!item.isProcessed)
            {
                float quality = item.mGeneralizedQuality;
                GradientDrawable gradient = (GradientDrawable)viewHolder.attentionIcon.getBackground();
                // Holders are recycled, so a background gradient from an earlier bind is reused
                // and only its colour changes below.
                if (gradient == null)
                {
                    gradient = new GradientDrawable();
                    gradient.setShape(GradientDrawable.RECTANGLE);
                    gradient.setCornerRadius(CaptureActivity.dpToPx(this.activity, 18));
                    gradient.setStroke(CaptureActivity.dpToPx(this.activity, 2), Color.BLACK);
                }
                // For example, quality 7.0 gives green, 5.5 yellow and 3.9 red.
                int color = quality >= 7.0F ? Color.GREEN : (quality >= 4.0F ? Color.YELLOW : Color.RED);
                gradient.setColor(color);
                iconDrawable = gradient;
            }
        }
        viewHolder.thumbView.setImageDrawable(thumbDrawable);
        // A null clears the marker for processed items and for rows without a thumbnail.
        viewHolder.attentionIcon.setBackgroundDrawable(iconDrawable);

        // The number depends only on position: position 0 shows "01", position 11 shows "12".
        // Locale.US keeps the digits ASCII.
        viewHolder.numberView.setText(String.format(Locale.US, "%02d", position + 1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent);
    }
}
