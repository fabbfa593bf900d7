/*
 * Fills one notification row from a NotificationCard. It sets the card's icon, the app label
 * looked up by package, a relative post time, and the title and text from the notification's
 * extras. bind fills everything, bindPartial only the texts and onTimeTick only the time. Taps go
 * to the adapter: the close button closes the card at this position, and anywhere else opens it.
 * The expanded flag sets the line limit and whether big text is used, and it resets when the row
 * is recycled.
 */
package com.library.controlcenter.service.notificationlist;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.controlcenter.R;

/**
 * Shows one NotificationCard: app icon and name, post time, title and text. A tap opens the
 * notification, the close button dismisses it; the expanded holder shows the whole text.
 */
public class NormalNotificationViewHolder extends ViewHolderBase<NotificationCard> implements View.OnClickListener {

    private final ImageView iconView;
    private final TextView appView;
    private final TextView timeView;
    private final TextView titleView;
    private final TextView textView;
    /**
     * Read only by showTexts, so the texts must be shown again after setExpanded for big text to
     * appear.
     */
    private boolean expanded;

    NormalNotificationViewHolder(NotificationsAdapter adapter, View baseView) {
        super(adapter, baseView);
        iconView = baseView.findViewById(R.id.imgVHNotificationIcon);
        appView = baseView.findViewById(R.id.txtVHNotificationApp);
        timeView = baseView.findViewById(R.id.txtVHNotificationTime);
        titleView = baseView.findViewById(R.id.txtVHNotificationTitle);
        textView = baseView.findViewById(R.id.txtVHNotificationText);
        baseView.setOnClickListener(this);
        baseView.findViewById(R.id.btnVHNotificationClose).setOnClickListener(this);
    }

    @Override
    void onRecycled() {
        // Recycled rows start collapsed, so a reused view does not keep another card's line limit.
        setExpanded(false);
    }

    @Override
    void bind(NotificationCard item) {
        item.loadIcon(iconView);
        final PackageManager packageManager = getContext().getPackageManager();
        try {
            final ApplicationInfo info = packageManager.getApplicationInfo(item.getPackageName(), 0);
            appView.setText(packageManager.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the raw package name when no application info is found for it.
            appView.setText(item.getPackageName());
        }
        showTime(item);
        showTexts(item.getNotificationToShow().extras);
    }

    @Override
    void bindPartial(NotificationCard item, Bundle infoBundle) {
        showTexts(item.getNotificationToShow().extras);
    }

    @Override
    void onTimeTick(NotificationCard item, boolean forceStableUpdate) {
        showTime(item);
    }

    private void showTime(NotificationCard item) {
        // Relative to now at minute resolution, so it reads like "5 minutes ago"; onTimeTick keeps
        // it current.
        timeView.setText(DateUtils.getRelativeTimeSpanString(item.statusBarNotification.getPostTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
    }

    private void showTexts(Bundle extras) {
        titleView.setText(extras.getCharSequence(Notification.EXTRA_TITLE));
        final CharSequence bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        // Big text replaces the normal text only when expanded and present; otherwise EXTRA_TEXT
        // is shown, which may be null.
        textView.setText(expanded && bigText != null ? bigText : extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Collapsed rows show at most two lines.
        textView.setMaxLines(expanded ? Integer.MAX_VALUE : 2);
    }

    @Override
    public void onClick(View v) {
        // The close button and the whole row share this listener, so the view id decides between
        // closing and opening.
        if (v.getId() == R.id.btnVHNotificationClose) {
            adapter.closeNotification(getAdapterPosition());
        } else {
            adapter.openNotification(this);
        }
    }
}
