package com.library.controlcenter.service.viewholder;

import android.view.View;

import com.library.controlcenter.R;
import com.library.controlcenter.service.adapter.AppsItem;
import com.library.controlcenter.service.adapter.ItemAdapter;
import com.library.controlcenter.service.model.AppInfo;
import com.library.controlcenter.views.ImageViewWithText;

import java.util.ArrayList;

public class AppsViewHolder extends BaseViewHolder<AppsItem> {

    /**
     * Field initializers run after super(), so itemView is available for these lookups.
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
        ArrayList<AppInfo> apps = item.getApps();
        for (int i = 0; i < appViews.length; i++) {
            ImageViewWithText view = appViews[i];
            // Slots beyond the app count are cleared, so a recycled holder shows no stale app.
            if (i < apps.size()) {
                view.setImageText(apps.get(i).label);
                view.setImageDrawable(apps.get(i).icon);
            } else {
                view.setImageText(null);
                view.setImageDrawable(null);
            }
        }
    }

}
