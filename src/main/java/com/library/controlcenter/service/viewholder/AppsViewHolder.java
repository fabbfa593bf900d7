/*
 * Shows up to four apps from an AppsItem in fixed slots and launches the tapped one. bind keeps
 * the item's list in a field so that onClick can map the tapped slot back to its app by index.
 * After a tap, the panel is closed through the adapter's host view.
 */
package com.library.controlcenter.service.viewholder;

import android.content.Intent;
import android.view.View;

import com.library.controlcenter.R;
import com.library.controlcenter.service.adapter.AppsItem;
import com.library.controlcenter.service.adapter.ItemAdapter;
import com.library.controlcenter.service.model.AppInfo;
import com.library.controlcenter.views.ImageViewWithText;

import java.util.ArrayList;

public class AppsViewHolder extends BaseViewHolder<AppsItem> implements View.OnClickListener {

    private ArrayList<AppInfo> apps;

    /**
     * Field initializers run after the superclass constructor, so itemView is already set when
     * these lookups run.
     */
    private final ImageViewWithText[] appViews = {
            findViewById(R.id.vh_left_app_1),
            findViewById(R.id.vh_left_app_2),
            findViewById(R.id.vh_left_app_3),
            findViewById(R.id.vh_left_app_4),
    };

    public AppsViewHolder(ItemAdapter host, View itemView) {
        super(host, itemView);
    }

    @Override
    public void bind(AppsItem item) {
        apps = item.getApps();
        for (int i = 0; i < appViews.length; i++) {
            ImageViewWithText view = appViews[i];
            if (i < apps.size()) {
                view.setImageText(apps.get(i).label);
                view.setImageDrawable(apps.get(i).icon);
                view.setOnClickListener(this);
            } else {
                // Spare slots are cleared and lose their listener, so a recycled holder shows no
                // earlier app and ignores taps there.
                view.setImageText(null);
                view.setImageDrawable(null);
                view.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < appViews.length; i++) {
            // The slot index matches the app index set in bind.
            if (appViews[i] == view) {
                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(apps.get(i).packageName);
                // getLaunchIntentForPackage returns null for a package with no launchable
                // activity; then nothing starts, but the panel still closes.
                if (intent != null) {
                    // NEW_TASK lets the start succeed from a context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
                host.notificationView.closePanel();
            }
        }
    }

}
