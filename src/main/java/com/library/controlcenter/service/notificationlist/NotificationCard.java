package com.library.controlcenter.service.notificationlist;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.util.ArraySet;
import android.widget.ImageView;

import com.library.controlcenter.R;
import com.library.controlcenter.util.ValueUtils;

/**
 * Wraps one status bar notification. When ongoingPublic is set, the public version is shown where
 * there is one.
 */
public class NotificationCard extends CardItem {

    static String LEVEL_EXTRA = "BUNDLE_CHANGE_NOTIFICATION_LEVEL";
    static String REMOVED_KEYS_EXTRA = "BUNDLE_CHANGE_REMOVED_NOTIFICATION_EXTRA_KEYS";
    final StatusBarNotification statusBarNotification;
    private final boolean ongoingPublic;

    public NotificationCard(StatusBarNotification statusBarNotification) {
        this(statusBarNotification, false);
    }

    public NotificationCard(StatusBarNotification notification, boolean ongoingPublic) {
        this.statusBarNotification = notification;
        this.ongoingPublic = ongoingPublic;
    }

    public void loadIcon(ImageView iconView) {
        final PackageManager pacMan = iconView.getContext().getPackageManager();
        try {
            iconView.setImageDrawable(pacMan.getApplicationIcon(statusBarNotification.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override public int getLayoutRes() {
        return R.layout.vh_notification_normal;
    }

    public Notification.Action[] getActions() {
        return getNotificationToShow().actions;
    }

    public String getPackageName() {
        return statusBarNotification.getPackageName();
    }

    /**
     * publicVersion exists from API 21. Without it, or when ongoingPublic is false, the full
     * notification is shown.
     */
    Notification getNotificationToShow() {
        if (Build.VERSION.SDK_INT >= 21 &&
            ongoingPublic &&
            statusBarNotification.getNotification().publicVersion != null) {
            return statusBarNotification.getNotification().publicVersion;
        } else {
            return statusBarNotification.getNotification();
        }
    }

    @Override boolean isSameItem(CardItem other) {
        if (!(other instanceof NotificationCard)) {
            return false;
        }
        final NotificationCard bar = (NotificationCard) other;

        // getKey exists from API 20. On earlier versions, identity is package, id and tag
        // together.
        if (Build.VERSION.SDK_INT >= 20) {
            return statusBarNotification.getKey().equals(bar.statusBarNotification.getKey());
        } else {
            if (!statusBarNotification.getPackageName().equals(bar.statusBarNotification.getPackageName())) {
                return false;
            }
            if (statusBarNotification.getId() != bar.statusBarNotification.getId()) {
                return false;
            }
            return ValueUtils.equalsNullSafe(statusBarNotification.getTag(), bar.statusBarNotification.getTag());
        }
    }

    /**
     * Casts without a type check, so call this only after isSameItem returned true. Equal post
     * times count as unchanged content.
     */
    @Override boolean isSameContent(CardItem other) {
        final NotificationCard bar = (NotificationCard) other;
        return statusBarNotification.getPostTime() == bar.statusBarNotification.getPostTime();
    }

    public boolean isOngoingPublic() {
        return ongoingPublic;
    }

    /**
     * Builds a delta from this card to other. It holds the new extras whose value changed or is
     * null, old-only keys under REMOVED_KEYS_EXTRA, and a changed icon level under LEVEL_EXTRA.
     * Example: old {title:"A", text:"B"} and new {title:"A", sub:"C"} give {sub:"C"} plus removed
     * [text].
     */
    @Override Bundle getChangePayload(CardItem other) {
        final NotificationCard otherNot = (NotificationCard) other;

        final Bundle oldExtras = getNotificationToShow().extras;
        final Bundle newExtras = otherNot.getNotificationToShow().extras;

        // Works on a clone so the new notification's own extras are not altered.
        final Bundle deltaBundle = (Bundle) newExtras.clone();

        final ArraySet<String> oldValues = new ArraySet<String>(oldExtras.keySet());
        for (final String key : newExtras.keySet()) {
            final Object newValue = newExtras.get(key);
            final Object oldValue = oldExtras.get(key);
            // Keys still left after the loop are those only the old extras had.
            oldValues.remove(key);
            // A null new value is always kept in the delta, even when the old one was null too.
            if (newValue != null && newValue.equals(oldValue)) {
                deltaBundle.remove(key);
            }
        }
        if (oldValues.size() > 0) {
            final StringSetParcelable stringSetParcelable = new StringSetParcelable(oldValues);
            deltaBundle.putParcelable(REMOVED_KEYS_EXTRA, stringSetParcelable);
        }
        if (getNotificationToShow().iconLevel != otherNot.getNotificationToShow().iconLevel) {
            deltaBundle.putInt(LEVEL_EXTRA, otherNot.getNotificationToShow().iconLevel);
        }
        return deltaBundle;
    }
}
