package com.e1c.mobile.recogn;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-reorder in all four directions for BigGalleryAdapter; the swipe flags are 0, so swiping
 * is disabled.
 */
public final class ItemMoveCallback extends ItemTouchHelper.SimpleCallback
{
    public ItemMoveCallback() {
        super(ItemTouchHelper.UP
                | ItemTouchHelper.DOWN
                | ItemTouchHelper.LEFT
                | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target)
    {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // move item in `fromPosition` to `toPosition` in adapter.
        BigGalleryAdapter adapter = (BigGalleryAdapter) recyclerView.getAdapter();
        assert (adapter != null);
        // Remove then insert shifts every item in between by one; moving 1 to 4 moves items 2 to 4
        // up one place each.
        adapter.displayItems.add(toPosition, adapter.displayItems.remove(fromPosition));
        int min = Math.min(fromPosition, toPosition);
        int max = Math.max(fromPosition, toPosition);
        // Every shifted row is rebound so its position-based number updates; moving 4 to 1 rebinds
        // 4 rows starting at 1. The payload keeps each row's holder, so the dragged one stays held.
        int count = max - min + 1;
        adapter.notifyItemRangeChanged(min, count, "number");
        adapter.notifyItemMoved(fromPosition, toPosition);
        // The list has already been reordered here; returning false means ItemTouchHelper does not
        // call onMoved.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    // В onSelectedChanged выполняй действия, которые нужно
    // сделать в самом начале перетаскивания:
    @Override
    public void onSelectedChanged(
            RecyclerView.ViewHolder viewHolder,
            int actionState)
    {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof BigItemViewHolder) {
                BigItemViewHolder holder = (BigItemViewHolder) viewHolder;
                holder.itemView.setSelected(true);
                holder.itemView.setAlpha(0.7f);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    // В clearView выполняй действия, которые нужно
    // сделать в самом конце перетаскивания:
    @Override
    public void clearView(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof BigItemViewHolder) {
            BigItemViewHolder holder = (BigItemViewHolder) viewHolder;
            holder.itemView.setSelected(false);
            holder.itemView.setAlpha(1.0f);
        }
    }
}
