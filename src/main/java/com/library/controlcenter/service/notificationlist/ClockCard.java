/*
 * Clock row: any two clock cards count as the same item with identical content, so the row is
 * never reported as changed.
 */
package com.library.controlcenter.service.notificationlist;

import com.library.controlcenter.R;

public class ClockCard extends CardItem {

    @Override public int getLayoutRes() {
        return R.layout.vh_clock;
    }

    @Override boolean isSameItem(final CardItem other) {
        return other instanceof ClockCard;
    }

    @Override boolean isSameContent(final CardItem other) {
        return true;
    }
}
