/*
 * A LinearLayout that passes each configuration change it receives on to one optional listener.
 */
package com.library.controlcenter.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutExt extends LinearLayout {

    /**
     * Receives the new Configuration on each change delivered to this view.
     */
    public interface ConfigChangeListener {
        public void onConfigChanged(Configuration configuration);
    }

    /**
     * Only one listener is held; a new one replaces the last, and null stops the callbacks.
     */
    private ConfigChangeListener configListener;

    public LinearLayoutExt(Context context) {
        super(context);
    }

    public LinearLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LinearLayoutExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The superclass handles the change first, then the listener gets the same Configuration.
        super.onConfigurationChanged(newConfig);
        if (configListener != null) {
            configListener.onConfigChanged(newConfig);
        }
    }

    public void setOnConfigChangeListener(ConfigChangeListener listener) {
        this.configListener = listener;
    }
}
