/*
 * Shared base for current and forecast weather records, whose deserializers in this package fill
 * the fields directly. A temperature unit reaches the record through onUnitChanged, which stores
 * it on main so that later convert calls know the source unit. The tag is transient and so is left
 * out of JSON.
 */
package com.library.controlcenter.weather.forecast;

import com.google.gson.annotations.SerializedName;
import com.library.controlcenter.weather.TemperatureUnit;

public abstract class Weather implements Tagged, TemperatureUnit.TemperatureUnitListener {
    private transient String tag;
    long timestamp;
    WeatherDescription[] weatherDescriptions;
    Temperature main;
    Wind wind;
    Clouds clouds;
    Precipitation rain;
    Precipitation snow;

    public WeatherDescription[] getWeatherDescriptions() {
        return weatherDescriptions;
    }


    public Temperature getMain() {
        return main;
    }

    public Wind getWind() {
        return wind;
    }

    @Override
    public void onUnitChanged(TemperatureUnit unit) {
        // main must be non-null here, so this call is only valid after main has been deserialized.
        main.units = unit;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public static class Clouds {

    }

    public static class WeatherDescription {
        String description;
        /**
         * The icon code is mapped to a WeatherCondition constant through the names declared on
         * that enum.
         */
        @SerializedName("icon")
        WeatherCondition condition;

        public String getDescription() {
            return description;
        }

        public WeatherCondition getCondition() {
            return condition;
        }
    }

    public static class Temperature {
        @SerializedName("temp")
        Float value;
        @SerializedName("temp_min")
        Float min;
        @SerializedName("temp_max")
        Float max;
        /**
         * Source unit for the conversions below. It must be set, for example by
         * Weather.onUnitChanged, before any convert method is called.
         */
        TemperatureUnit units;

        /**
         * Returns the temperature in given units.
         *
         * @param unit required
         * @return the temperature
         */
        public float convert(TemperatureUnit unit) {
            return units.convertTo(value, unit);
        }

        public float convertMin(TemperatureUnit unit) {
            return units.convertTo(min, unit);
        }

        public float convertMax(TemperatureUnit unit) {
            return units.convertTo(max, unit);
        }
    }

    public static class Wind {
        float speed;

        public float getSpeed() {
            return speed;
        }
    }

    public static class Coord {
    }

    public static class Precipitation {
        /**
         * Gson fills volume from the "3h" key of a rain or snow object.
         */
        @SerializedName("3h")
        float volume;

        public Precipitation(float volume) {
            this.volume = volume;
        }
    }

    public static class CityInfo {
        long id;
        String name;
        Coord coord;
        String country;

        public String getName() {
            return name;
        }
    }

    public static class Sys {
    }

}
