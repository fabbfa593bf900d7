/*
 * Holds a server list response: a count, the items and the units, all filled by Gson. The tag is
 * transient, so Gson skips it.
 */
package com.library.controlcenter.weather.forecast;

import android.util.Log;

import com.library.controlcenter.weather.TemperatureUnit;

import java.util.List;

/**
 * This represents server list responses.
 */
public abstract class ResponseList<LIST_ITEM extends Weather> implements Tagged, TemperatureUnit.TemperatureUnitListener {
    int count;
    List<LIST_ITEM> items;
    TemperatureUnit units;
    public transient String tag;

    public int getCount() {
        return count;
    }

    @Override
    public void onUnitChanged(TemperatureUnit unit) {
        // The unit is stored even when items is null; in that case only an error is logged.
        units = unit;
        if (items != null) {
            for (LIST_ITEM item : items) {
                item.onUnitChanged(units);
            }
        } else {
            Log.e("ResponseList", "setTemperatureUnits: missing list!");
        }
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }
}
