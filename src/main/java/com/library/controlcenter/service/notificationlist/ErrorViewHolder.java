/*
 * Shows an error card's message; partial binds and recycling leave the view untouched.
 */
package com.library.controlcenter.service.notificationlist;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.library.controlcenter.R;

class ErrorViewHolder extends ViewHolderBase<ErrorCard> {
    final AppCompatTextView messageView;

    ErrorViewHolder(NotificationsAdapter adapter, View baseView) {
        super(adapter, baseView);

        messageView = baseView.findViewById(R.id.txtVHNotificationErrorMessage);
    }

    @Override
    void onRecycled() {

    }

    @Override
    void bind(ErrorCard item) {
        // Runs on every full bind, so a reused holder shows the current card's message rather than
        // an older one.
        messageView.setText(item.message);
    }

    @Override
    void bindPartial(ErrorCard item, Bundle infoBundle) {

    }

}
