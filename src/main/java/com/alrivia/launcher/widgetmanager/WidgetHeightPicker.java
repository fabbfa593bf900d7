/*
 * Binds the shared size picker to the vertical axis: minimum sizes come from the provider's
 * minHeight and minResizeHeight, the span it reads and writes is spanY, and RESIZE_VERTICAL is the
 * flag it reports.
 */
package com.alrivia.launcher.widgetmanager;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.AttributeSet;

public class WidgetHeightPicker extends WidgetSizePicker {

    public WidgetHeightPicker(Context context) {
        super(context);
        setLabel();
    }

    public WidgetHeightPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLabel();
    }

    public WidgetHeightPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLabel();
    }

    /**
     * Runs after the parent constructor in all three constructors, so the inherited label gets its
     * text however the view is created.
     */
    private void setLabel() {
        label.setText("Height");
    }

    @Override
    int getMinResizeDimension(ProviderWidgetItem item) {
        return item.getProviderInfo().minResizeHeight;
    }

    @Override
    int getMinDimension(ProviderWidgetItem item) {
        return item.getProviderInfo().minHeight;
    }

    @Override
    int getCurrentSpan(ProviderWidgetItem item) {
        return item.getSpanY();
    }

    @Override
    void setCurrentSpan(ProviderWidgetItem item, int height) {
        item.setSpanY(height);
    }

    @Override
    int getResizeFlag() {
        return AppWidgetProviderInfo.RESIZE_VERTICAL;
    }
}
