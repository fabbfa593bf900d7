/*
 * Holds a widget's host id and its span in columns and rows. An id above -1 means the widget is
 * bound. The three-argument constructor makes the instance final, so every setter then throws; the
 * one-argument form leaves it mutable.
 */
package com.alrivia.launcher.widgetmanager;

class WidgetItem {
    private int widgetId;
    private int spanX, spanY;
    private boolean isFinal;

    WidgetItem(int id) {
        this.widgetId = id;
    }

    WidgetItem(int id, int spanX, int spanY) {
        this.widgetId = id;
        this.spanX = spanX;
        this.spanY = spanY;
        this.isFinal = true;
    }

    int getWidgetId() {
        return widgetId;
    }

    boolean isBound() {
        // Any id of -1 or below counts as unbound.
        return widgetId > -1;
    }

    void setWidgetId(int widgetId) {
        checkNotFinal();
        this.widgetId = widgetId;
    }

    int getSpanX() {
        return spanX;
    }

    void setSpanX(int spanX) {
        checkNotFinal();
        this.spanX = spanX;
    }

    int getSpanY() {
        return spanY;
    }

    void setSpanY(int spanY) {
        checkNotFinal();
        this.spanY = spanY;
    }

    private void checkNotFinal() {
        // Fails the call instead of changing a final instance.
        if (isFinal) {
            throw new IllegalStateException("This instance of WidgetItem is final");
        }
    }
}
