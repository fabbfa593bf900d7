/*
 * Shows current weather from a WeatherItem: the city, a capitalised description with a condition
 * icon, the temperature, min and max, and the wind speed. Temperatures are converted to Celsius
 * and rounded. A null weather object only logs. Any null part met while filling the views ends the
 * update with a Crashlytics log, so views set before that point show the new values while the rest
 * keep their old text.
 */
package com.library.controlcenter.service.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.debug.log.Logger;
import com.library.controlcenter.R;
import com.library.controlcenter.service.adapter.ItemAdapter;
import com.library.controlcenter.service.adapter.WeatherItem;
import com.library.controlcenter.weather.TemperatureUnit;
import com.library.controlcenter.weather.forecast.CurrentWeather;

public class WeatherViewHolder extends BaseViewHolder<WeatherItem> {

    private final AppCompatImageView iconView;
    private final TextView cityView;
    private final TextView descriptionView;
    private final TextView tempView;
    private final TextView windView;
    private final TextView tempMinMaxView;

    public WeatherViewHolder(ItemAdapter host, View itemView) {
        super(host, itemView);
        iconView = itemView.findViewById(R.id.weather_icon);
        cityView = itemView.findViewById(R.id.weather_city);
        descriptionView = itemView.findViewById(R.id.weather_description);
        tempView = itemView.findViewById(R.id.weather_temp);
        windView = itemView.findViewById(R.id.weather_wind);
        tempMinMaxView = itemView.findViewById(R.id.weather_temp_min_max);
    }

    @Override
    public void bind(WeatherItem item) {
        Logger.debug("onBind");

        CurrentWeather currentWeather = item.getWeatherData();
        if (currentWeather != null) {
            try {
                Logger.debug("currentWeather!=null");
                cityView.setText(currentWeather.getCity().getName());

                // With no description entries, the description text and the icon keep their
                // previous values.
                if (currentWeather.getWeatherDescriptions().length > 0) {
                    String description = currentWeather.getWeatherDescriptions()[0].getDescription();
                    // Capitalises only the first letter: "light rain" becomes "Light rain".
                    descriptionView.setText(description.substring(0, 1).toUpperCase() + description.substring(1));
                    iconView.setImageResource(currentWeather.getWeatherDescriptions()[0].getCondition().getDrawable());
                }

                // The converted value is rounded to the nearest whole degree, so 21.6 shows as 22
                // followed by the Celsius symbol.
                int temp = Math.round(currentWeather.getMain().convert(TemperatureUnit.Celsius));
                tempView.setText(temp + TemperatureUnit.Celsius.getSymbol());
                // Min and max are rounded the same way and joined as, for example, "18° / 25°".
                tempMinMaxView.setText(Math.round(currentWeather.getMain().convertMin(TemperatureUnit.Celsius))
                        + "° / " + Math.round(currentWeather.getMain().convertMax(TemperatureUnit.Celsius)) + "°");
                // The speed is rounded and shown in m/s, so 3.4 gives "Wind 3 m/s".
                windView.setText(String.valueOf("Wind " + Math.round(currentWeather.getWind().getSpeed()) + " m/s"));

            } catch (
                    NullPointerException e)

            {
                // The weather object's tag and code go into the Crashlytics log.
                Crashlytics.log("LeftWeather: there is not data for weather from " + currentWeather.getTag() + " cod:" + currentWeather.getCode());
            }

        } else

        {
            Logger.debug("currentWeather null");
        }
    }
}
