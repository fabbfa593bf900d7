/*
 * Weather row that keeps the latest current-weather result delivered through the WeatherService
 * listener and asks the adapter to redraw its row on each update.
 */
package com.library.controlcenter.service.adapter;

import com.library.controlcenter.R;
import com.library.controlcenter.weather.WeatherService;
import com.library.controlcenter.weather.forecast.CurrentWeather;
import com.library.controlcenter.weather.forecast.CurrentWeatherList;
import com.library.controlcenter.weather.forecast.RawResponse;
import com.library.controlcenter.widgets.WidgetItem;

public class WeatherItem extends ListItem implements WeatherService.WeatherListener{

    private CurrentWeather weatherData;
    private ItemAdapter adapter;

    public WeatherItem(ItemAdapter adapter) {
        this.adapter = adapter;
        initialize();
    }

    @Override
    public int getViewType() {
        return R.layout.vh_left_weather;
    }

    /**
     * Null until the first onCurrentWeather callback arrives.
     */
    public CurrentWeather getWeatherData() {
        return weatherData;
    }

    private void initialize() {

    }


    @Override
    public void onForecast(RawResponse forecast) {

    }



    @Override
    public void onCurrentWeather(CurrentWeather weather) {
        // Stored before notifying, so the redrawn row reads the new data.
        this.weatherData = weather;
        adapter.notifyWidgetChanged(WidgetItem.WidgetType.WEATHER);
    }

    @Override
    public void onGroupWeather(CurrentWeatherList group) {

    }
}
