/*
 * Backs the small gallery strip. Each item gets its thumbnail, or a plus drawable if it is a
 * placeholder, plus a quality marker, a selection mark and a rotation shared by all rows. The
 * constructor sets static pixel sizes that BigGalleryAdapter also reads, and empties the temp
 * directory. A single selection is kept by selectItem in selectedPosition and the items'
 * isSelected flags, and each change is reported to selectionListener. removeItem keeps that
 * selection consistent and passes it to a neighbouring item.
 */
package com.e1c.mobile.recogn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public final class SmallGalleryAdapter extends RecyclerView.Adapter {
    /**
     * These statics are shared by every instance and overwritten by each constructor, so they hold
     * the values of the most recently created adapter's activity.
     */
    public static int smallIconSize;
    public static int largeIconSize;
    public static int maxWidth, maxHeight;
    public static int cornerRadius;
    public static int strokeWidth;
    public final Activity activity;
    public ArrayList<Gallery.Item> items = new ArrayList<>();
    /**
     * While false, selectItem does nothing, so neither the flags nor the listener change.
     */
    public boolean selectionEnabled;
    /**
     * -1 means nothing is selected; selectItem keeps this index and the items' isSelected flags
     * in step.
     */
    public int selectedPosition = -1;
    public int anchorIndex = 0;
    public GalleryItemListener selectionListener;
    /**
     * Every bind applies this to the item view, so a new value shows only on rows bound
     * afterwards.
     */
    public float rotation = 0.f;
    /**
     * Null when the temp directory could not be created.
     */
    public final String cacheDir;
    /**
     * Holders join on bind and leave on recycle. A set stops a rebound holder from being counted
     * twice.
     */
    public final HashSet<GalleryViewHolder> boundHolders = new HashSet<>();
    /**
     * Counts placeholder items, so removeItem can count real items when choosing the next
     * selection. It drops by one when a placeholder is removed.
     */
    public int plusCount;
    /**
     * The last page number handed out to a new page.
     */
    public int pageNumber;
    public SmallGalleryAdapter(Activity activity) {
        super();
        this.activity = activity;
        smallIconSize = CaptureActivity.dpToPx(this.activity, 38);
        largeIconSize = CaptureActivity.dpToPx(this.activity, 52);
        maxWidth = CaptureActivity.dpToPx(this.activity, 89);
        maxHeight = CaptureActivity.dpToPx(this.activity, 128);
        cornerRadius = CaptureActivity.dpToPx(this.activity, 18);
        strokeWidth = CaptureActivity.dpToPx(this.activity, 1);
        this.cacheDir = FileUtils.getTempDirectory(this.activity);
        setHasStableIds(true);
    }
    public final int getItemCount() {
        return items.size();
    }
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        int layout = R.layout.gallery_small_item;
        View view = inflater.inflate(layout, parent, false);
        GalleryViewHolder viewHolder = new GalleryViewHolder(this, view);
        return viewHolder;
    }
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GalleryViewHolder viewHolder = (GalleryViewHolder)holder;
        Drawable thumbDrawable = null;
        Drawable iconDrawable = null;
        Gallery.Item item = items.get(position);
        String thumbPath;
        if (item.isPlaceholder) {
            // Placeholders get no quality marker and no thumbnail file lookup.
            thumbDrawable = AppCompatResources.getDrawable(this.activity, R.drawable.recogn_gallery_item_plus);
        }
        else
        {
            thumbPath = item.getThumbPath();
            Uri thumbURI = null;
            File thumbFile = new File(thumbPath);
            if (thumbFile.exists())
                thumbURI = Uri.parse(thumbPath);
            if (thumbURI != null) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(this.activity.getResources(), thumbURI.toString());
                thumbDrawable = bitmapDrawable;
                bitmapDrawable.setTargetDensity(bitmapDrawable.getBitmap().getDensity());
                if (!item.isProcessed) {
                    // quality marker: green, yellow or red depending on the quality score
                    float quality = item.mGeneralizedQuality;
                    // Reused from an earlier bind when present, because holders are recycled. Only
                    // the colour is set each time.
                    GradientDrawable gradient = (GradientDrawable) viewHolder.attentionIconView.getBackground();
                    if (gradient == null) {
                        gradient = new GradientDrawable();
                        gradient.setShape(GradientDrawable.RECTANGLE);
                        gradient.setCornerRadius(cornerRadius);
                        gradient.setStroke(strokeWidth, Color.BLACK);
                    }
                    int color = quality >= 7.0F ? Color.GREEN : (quality >= 4.0F ? Color.YELLOW : Color.RED);
                    gradient.setColor(color);
                    iconDrawable = gradient;
                }
            }
        }
        viewHolder.thumbnailView.setImageDrawable(thumbDrawable);
        // The selection mark follows isSelected, which selectItem sets only on the selected
        // item.
        viewHolder.selectionView.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
        viewHolder.attentionIconView.setBackgroundDrawable(iconDrawable);
        // Applied on every bind, because a recycled view may still carry an older rotation.
        viewHolder.itemView.setRotation(rotation);
        boundHolders.add(viewHolder);
    }
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        GalleryViewHolder viewHolder = (GalleryViewHolder)holder;
        boundHolders.remove(viewHolder);
    }
    public final long getItemId(int position) {
        return items.get(position).mID;
    }
    public final void removeItem(int position) {
        // Worked cases with selectedPosition 3: removing 1 leaves 3 unselected and shifts the
        // index to 2. Removing 5 leaves it at 3. Removing 3 clears the selection, then picks a
        // neighbour below.
        boolean selected = (position == selectedPosition);
        if (selected)
            selectItem(-1);
        // With selection disabled the index is dropped here; a removal ahead of it shifts it.
        if (position <= selectedPosition)
            selectedPosition = selected ? -1 : selectedPosition - 1;
        Gallery.Item item = items.get(position);
        // The item's files are deleted before it leaves the list, so nothing still refers to them
        // afterwards.
        item.removeAllFiles();
        items.remove(position);
        // The notification comes after the list change, so RecyclerView sees the new size.
        notifyItemRemoved(position);
        if (plusCount > 0 && item.isPlaceholder) plusCount--;
        // move the selection to a neighbouring real item
        int count;
        // count is the number of real items left. For example, with 3 real items left, removing
        // position 1 selects 1 (the item that slid into its place) and removing position 3 selects
        // 2.
        if (selected && (count = items.size() - plusCount) > 0) {
            if (position < count) selectItem(position);
            else selectItem(position - 1);
        }
    }
    public final void selectItem(int position) {
        // Selecting the current index does nothing. Selecting -1 while nothing is selected still
        // passes, which calls the listener with a null item.
        if (selectionEnabled && (selectedPosition == -1 || selectedPosition != position)) {
            // Both the old row and the new row are rebound, so the old mark hides and the new one
            // shows.
            if (selectedPosition != -1) {
                items.get(selectedPosition).isSelected = false;
                notifyItemChanged(selectedPosition);
            }
            if (position != -1) {
                items.get(position).isSelected = true;
                notifyItemChanged(position);
            }
            selectedPosition = position;
            GalleryItemListener listener = selectionListener;
            // The listener gets a null item when the selection is cleared.
            if (listener != null) listener.onItemClick((position != -1) ? items.get(position) : null, position);
        }
    }
}
