/*
 * Row that opens the widget settings screen when tapped and then closes the panel. It binds no
 * data, and its raw BaseViewHolder type lets bind take any Object.
 */
package com.library.controlcenter.service.viewholder;

import android.content.Intent;
import android.view.View;

import com.library.controlcenter.service.adapter.ItemAdapter;
import com.library.controlcenter.widgets.WidgetSettingsActivity;

class EditViewHolder extends BaseViewHolder implements View.OnClickListener {

    public EditViewHolder(ItemAdapter host, View itemView) {
        super(host,itemView);
        // The listener is set once here on the whole row, so it works whatever bind receives.
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Object item) {

    }

    @Override
    public void onClick(View v) {
        Intent settingsIntent = new Intent(itemView.getContext(), WidgetSettingsActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        itemView.getContext().startActivity(settingsIntent);
        host.notificationView.closePanel();
    }
}
