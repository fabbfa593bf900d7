/*
 * Holds the clock card row: it hides the hour and date text when created, hands its item view to
 * the host's clock panel while attached to a window and clears it on detach, and its clear button
 * asks the adapter to close the notifications after the header cards.
 */
package com.library.controlcenter.service.notificationlist;

import android.os.Bundle;
import android.view.View;

import com.library.controlcenter.R;

public class ClockViewHolder extends ViewHolderBase<ClockCard> implements View.OnClickListener {
    final View clearButton;

    ClockViewHolder(NotificationsAdapter adapter, View baseView) {
        super(adapter, baseView);
        baseView.findViewById(R.id.txtVHClockHours).setVisibility(View.INVISIBLE);
        baseView.findViewById(R.id.txtVHClockDate).setVisibility(View.INVISIBLE);

        clearButton = baseView.findViewById(R.id.txtVHClockClearNoti);
        // The holder itself is the click listener, and onClick does the same thing whatever view
        // was clicked.
        clearButton.setOnClickListener(this);
    }

    @Override
    void onRecycled() {

    }

    @Override
    void bind(ClockCard item) {

    }

    @Override
    void bindPartial(ClockCard item, Bundle infoBundle) {

    }

    @Override
    void onAttached() {
        adapter.host.clockPanel.update(1, itemView);
    }

    @Override
    void onDetached() {
        adapter.host.clockPanel.update(1, null);
    }

    @Override
    public void onClick(View v) {
        adapter.closeNotifications();
    }
}
