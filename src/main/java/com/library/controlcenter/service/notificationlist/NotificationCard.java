/*
 * Wraps one status bar notification as a list row and supplies its identity, content and
 * change-payload logic. Identity uses the notification key on API 20 and above, and package, id
 * and tag below that. Content counts as unchanged while the post time is equal. The payload is a
 * Bundle that holds only the extras that differ, plus markers for removed keys and a changed icon
 * level; with ongoingPublic, the public version is shown where one exists.
 */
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

public class NotificationCard extends CardItem {

    /**
     * Payload key carrying the new icon level; present only when the level differs.
     */
    static String LEVEL_EXTRA = "BUNDLE_CHANGE_NOTIFICATION_LEVEL";
    /**
     * Payload key for extras keys that exist in the old notification but not in the new one.
     */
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

    /**
     * Shows the posting app's icon; if the package is not installed, the stack trace is printed
     * and the view keeps its previous image.
     */
    public void loadIcon(ImageView iconView) {
        final PackageManager packageManager = iconView.getContext().getPackageManager();
        try {
            iconView.setImageDrawable(packageManager.getApplicationIcon(statusBarNotification.getPackageName()));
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
     * publicVersion exists only from API 21, and it is used only when the card was built with
     * ongoingPublic and the notification supplies one.
     */
    Notification getNotificationToShow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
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
        final NotificationCard otherCard = (NotificationCard) other;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return statusBarNotification.getKey().equals(otherCard.statusBarNotification.getKey());
        } else {
            if (!statusBarNotification.getPackageName().equals(otherCard.statusBarNotification.getPackageName())) {
                return false;
            }
            if (statusBarNotification.getId() != otherCard.statusBarNotification.getId()) {
                return false;
            }
            return ValueUtils.equalsNullSafe(statusBarNotification.getTag(), otherCard.statusBarNotification.getTag());
        }
    }

    @Override boolean isSameContent(CardItem other) {
        // Assumes other is a NotificationCard, as it is after isSameItem returns true.
        final NotificationCard otherCard = (NotificationCard) other;
        return statusBarNotification.getPostTime() == otherCard.statusBarNotification.getPostTime();
    }

    public boolean isOngoingPublic() {
        return ongoingPublic;
    }

    @Override Bundle getChangePayload(CardItem other) {
        final NotificationCard otherCard = (NotificationCard) other;

        final Bundle oldExtras = getNotificationToShow().extras;
        final Bundle newExtras = otherCard.getNotificationToShow().extras;

        // Starts from a copy of the new extras and strips the entries that did not change.
        // Example: old {title=A, text=B, sub=C} and new {title=A, text=D} give the delta {text=D}
        // and the removed keys {sub}.
        final Bundle deltaBundle = (Bundle) newExtras.clone();

        final ArraySet<String> removedKeys = new ArraySet<String>(oldExtras.keySet());
        for (final String key : newExtras.keySet()) {
            final Object newValue = newExtras.get(key);
            final Object oldValue = oldExtras.get(key);
            removedKeys.remove(key);
            // Null new values, and values whose equals is identity such as arrays, stay in the
            // delta even when unchanged.
            if (newValue != null && newValue.equals(oldValue)) {
                deltaBundle.remove(key);
            }
        }
        if (removedKeys.size() > 0) {
            final StringSetParcelable stringSetParcelable = new StringSetParcelable(removedKeys);
            deltaBundle.putParcelable(REMOVED_KEYS_EXTRA, stringSetParcelable);
        }
        if (getNotificationToShow().iconLevel != otherCard.getNotificationToShow().iconLevel) {
            deltaBundle.putInt(LEVEL_EXTRA, otherCard.getNotificationToShow().iconLevel);
        }
        return deltaBundle;
    }
}
