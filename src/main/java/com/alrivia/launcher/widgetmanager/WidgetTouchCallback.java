/*
 * Drives drag-to-reorder in the widget editor list through ItemTouchHelper. Long-press dragging is
 * on and swiping is off. Each move passes the dragged and target positions to
 * WidgetListAdapter.moveItem. When a drag ends, clearView calls togglePlacement for the dragged
 * row. Section header holders get no movement flags, so they cannot be picked up.
 */
package com.alrivia.launcher.widgetmanager;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.List;

public class WidgetTouchCallback extends ItemTouchHelper.Callback {

    private WidgetListAdapter adapter;

    WidgetTouchCallback(WidgetListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only vertical drags of widget rows are allowed (section headers stay), and no swipe
        // directions are enabled.
        if (viewHolder instanceof ProviderWidgetItem.SectionHeaderHolder) return 0;
        return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
    }

    @Override
    public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        // Keeps the default choice of drop target.
        return super.chooseDropTarget(selected, dropTargets, curX, curY);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Passes the current adapter positions of both rows; returning true tells ItemTouchHelper
        // the move was applied.
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after the dragged view is reset; the cast holds because both holder types extend
        // WidgetViewHolder.
        adapter.togglePlacement((ProviderWidgetItem.WidgetViewHolder) viewHolder);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Lets ItemTouchHelper start a drag on long press without extra code in the holders.
        return true;
    }
}
