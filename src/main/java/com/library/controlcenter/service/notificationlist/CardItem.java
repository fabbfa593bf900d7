/*
 * Base for list rows: by default no two items match and no change payload is produced, so
 * subclasses override these.
 */
package com.library.controlcenter.service.notificationlist;

import android.os.Bundle;

abstract class CardItem {

    CardItem() {}

    public abstract int getLayoutRes();

    boolean isSameItem(CardItem other) {
        return false;
    }

    boolean isSameContent(CardItem other) {
        return false;
    }

    Bundle getChangePayload(CardItem other) {
        return null;
    }
}
