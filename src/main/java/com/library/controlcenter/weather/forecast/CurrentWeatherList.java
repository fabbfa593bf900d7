package com.library.controlcenter.weather.forecast;

/**
 * This represents a response list of current weather records.
 */
public class CurrentWeatherList extends ResponseList<CurrentWeather> {
}
