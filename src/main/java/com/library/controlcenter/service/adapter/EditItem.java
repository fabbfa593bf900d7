/*
 * Edit row, drawn with the edit layout and holding no data.
 */
package com.library.controlcenter.service.adapter;

import com.library.controlcenter.R;

/**
 * Edit item
 */
public class EditItem extends ListItem {

    @Override
    public int getViewType() {
        return R.layout.vh_left_edit;
    }
}
