/*
 * Clock row, drawn with the clock layout and holding no data.
 */
package com.library.controlcenter.service.adapter;

import com.library.controlcenter.R;

/**
 * Clock item
 */
public class ClockItem extends ListItem {

    @Override
    public int getViewType() {
        return R.layout.vh_left_clock;
    }
}
