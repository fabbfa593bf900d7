package com.library.controlcenter.weather.forecast;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;
import com.library.controlcenter.R;

/**
 * A special enum that defines a common set of accepted weather conditions.
 * It provides a {@link WeatherCondition#getDrawable()} method that returns
 * a icon suited to represent the condition.
 */
public enum WeatherCondition {
    /**
     * Gson maps these codes to the constants. A code not listed deserializes to null.
     */
    @SerializedName("01d")
    dayClearSky(R.drawable.ic_w_sun),
    @SerializedName("02d")
    dayFewClouds(R.drawable.ic_w_few_clouds),
    @SerializedName("03d")
    dayScatteredClouds(R.drawable.ic_w_cloud),
    @SerializedName("04d")
    dayBrokenClouds(R.drawable.ic_w_cloud),
    @SerializedName("09d")
    dayShowerRain(R.drawable.ic_w_light_rain),
    @SerializedName("10d")
    dayRain(R.drawable.ic_w_rain),
    @SerializedName("11d")
    dayThunderstorm(R.drawable.ic_w_thunderstorm),
    @SerializedName("13d")
    daySnow(R.drawable.ic_w_snow),
    @SerializedName("50d")
    dayMist(R.drawable.ic_w_mist),
    @SerializedName("01n")
    nightClearSky(R.drawable.ic_w_n_clear),
    @SerializedName("02n")
    nightFewClouds(R.drawable.ic_w_n_few_clouds),
    @SerializedName("03n")
    nightScatteredClouds(R.drawable.ic_w_n_clouds),
    @SerializedName("04n")
    nightBrokenClouds(R.drawable.ic_w_n_clouds),
    @SerializedName("09n")
    nightShowerRain(R.drawable.ic_w_n_light_rain),
    @SerializedName("10n")
    nightRain(R.drawable.ic_w_n_rain),
    @SerializedName("11n")
    nightThunderstorm(R.drawable.ic_w_thunderstorm),
    @SerializedName("13n")
    nightSnow(R.drawable.ic_w_snow),
    @SerializedName("50n")
    nightMist(R.drawable.ic_w_mist),
    ;

    private final int drawable;

    WeatherCondition(int drawable) {
        this.drawable = drawable;
    }

    /**
     * @return the resource of a icon representing the condition
     */
    public int getDrawable() {
        return drawable;
    }

    /**
     * Returns a test tint for the given temperature and wind speed.
     *
     * @param temp  temperature
     * @param speed wind speed
     * @return a color corresponding to the given stats
     */
    public static int getTestTint(float temp, float speed) {
        // Red rises from 0 at 15 to 255 at 30, so 22.5 gives 127. Blue falls from 255 towards 0 as
        // temp goes from 0 to 15, so 7.5 gives 128. At exactly 15 both are 0, and at 0 or below
        // blue is 255.
        final int[] COLOR = {0, 0, 0};
        if (temp > 30) {
            // full red channel
            COLOR[0] = 255;
        } else if (temp >= 15) {
            // increase red proportionate to temperature
            COLOR[0] = (int) ((temp - 15f) * 255f / 15f);
        } else if (temp > 0) {
            // decrease blue prop to temp
            COLOR[2] = 255 - (int) (temp * 255f / 15f);
        } else {
            // full blue channel
            COLOR[2] = 255;
        }
        // let's set wind green
        if (speed >= 10) {
            // Speeds of 10 and above cap at 255. A speed of 0 or less leaves green at 0.
            COLOR[1] = 255;
        } else if (speed > 0) {
            // For example, a speed of 5 gives 127.
            COLOR[1] = (int) (speed * 255f / 10f);
        }
        // Every branch keeps the channels within 0 to 255.
        return Color.rgb(COLOR[0], COLOR[1], COLOR[2]);
    }
}
