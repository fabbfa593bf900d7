/*
 * Binds the shared size picker to the horizontal axis: minimum sizes come from the provider's
 * minWidth and minResizeWidth, the span it reads and writes is spanX, and RESIZE_HORIZONTAL is the
 * flag it reports.
 */
package com.alrivia.launcher.widgetmanager;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.AttributeSet;

public class WidgetWidthPicker extends WidgetSizePicker {

    public WidgetWidthPicker(Context context) {
        super(context);
        setLabel();
    }

    public WidgetWidthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLabel();
    }

    public WidgetWidthPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLabel();
    }

    /**
     * Runs after the parent constructor in all three constructors, so the inherited label gets its
     * text however the view is created.
     */
    private void setLabel() {
        label.setText("Width");
    }

    @Override
    int getMinResizeDimension(ProviderWidgetItem item) {
        return item.getProviderInfo().minResizeWidth;
    }

    @Override
    int getMinDimension(ProviderWidgetItem item) {
        return item.getProviderInfo().minWidth;
    }

    @Override
    int getCurrentSpan(ProviderWidgetItem item) {
        return item.getSpanX();
    }

    @Override
    void setCurrentSpan(ProviderWidgetItem item, int width) {
        item.setSpanX(width);
    }

    @Override
    int getResizeFlag() {
        return AppWidgetProviderInfo.RESIZE_HORIZONTAL;
    }
}
