/*
 * Holder for the clock row; it takes no data from its item.
 */
package com.library.controlcenter.service.viewholder;

import android.view.View;

import com.library.controlcenter.service.adapter.ClockItem;
import com.library.controlcenter.service.adapter.ItemAdapter;

public class ClockViewHolder extends BaseViewHolder<ClockItem> {
    public ClockViewHolder(ItemAdapter host, View itemView) {
        super(host, itemView);
    }


    /**
     * Empty bind: the clock layout is left as inflated, with nothing set per item.
     */
    @Override
    public void bind(ClockItem item) {

    }
}
