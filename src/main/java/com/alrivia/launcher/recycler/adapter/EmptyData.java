/*
 * A blank filler cell that takes up a grid slot, uses the fill layout and binds nothing.
 */
package com.alrivia.launcher.recycler.adapter;

import android.view.View;

import com.alrivia.ios.launcher.R;

public class EmptyData extends DragItem {

    public EmptyData(long itemId) {
        super(itemId);
    }

    @Override
    public int getItemType() {
        return R.layout.recyclerview_fill;
    }

    @Override
    public boolean hasItemId(long itemId) {
        return false;
    }

    @Override
    public String toString() {
        return "EmptyData";
    }

    static class EmptyViewHolder extends DragItem.DragItemViewHolder<EmptyData> {

        EmptyViewHolder(View view) {
            super(view);
        }

        @Override
        void bindData(EmptyData data, int position) {

        }

    }

}
