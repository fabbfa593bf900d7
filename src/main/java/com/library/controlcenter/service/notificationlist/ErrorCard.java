/*
 * Error row that holds a message. Any two error cards count as the same item with identical
 * content, so a new message alone is not reported as a content change.
 */
package com.library.controlcenter.service.notificationlist;

import com.library.controlcenter.R;

class ErrorCard extends CardItem {

    final String message;

    ErrorCard(String message) {
        this.message = message;
    }

    @Override public int getLayoutRes() {
        return R.layout.vh_notification_error;
    }

    @Override boolean isSameItem(final CardItem other) {
        return other instanceof ErrorCard;
    }

    @Override boolean isSameContent(final CardItem other) {
        return true;
    }
}
