package com.library.controlcenter.service.adapter;

/**
 * Base recycler item
 */
public abstract class ListItem {
    /**
     * Returns the layout resource of the view associated with this item,
     * used as its view type
     */
    public abstract int getViewType();
}
