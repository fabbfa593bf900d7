package com.library.controlcenter.otherapps;

import java.util.Comparator;

public class AppItemComparator<A> implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareItems((AppItem) lhs, (AppItem) rhs);
    }

    /**
     * When rhs is a header, the result is 1, so rhs sorts first. Otherwise included items come
     * first, then labels in String order.
     */
    public int compareItems(AppItem lhs, AppItem rhs) {
        if (rhs.isHeader()) {
            return 1;
        }

        // cmp 0 if both are selected or both are unselected.
        // cmp -1 if only lhs is selected.
        // cmp 1 if only rhs is selected.
        int cmp = Boolean.compare(rhs.isIncluded(), lhs.isIncluded());
        if (cmp != 0) {
            return cmp;
        }

        cmp = lhs.getName().compareTo(rhs.getName());
        if (cmp != 0) {
            return cmp;
        }

        return 0;
    }
}
