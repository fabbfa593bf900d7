/*
 * Parses one current-weather JSON object into a CurrentWeather record. The parser copies flat
 * fields into the inherited Weather fields and regroups city data into a city object, which is
 * then deserialized as CityInfo. Country comes from the sys object, and name, id and coord come
 * from the top level. These moves edit the input tree itself, adding a city object if none is
 * present.
 */
package com.library.controlcenter.weather.forecast;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * This represents weather record for the current time.
 */
public class CurrentWeather extends Weather {
    String base;
    CityInfo city;
    Sys sys;
    /**
     * Taken from the optional "cod" field; stays 0 when it is absent.
     */
    int code;

    public int getCode() {
        return code;
    }

    public CityInfo getCity() {
        return city;
    }

    public static class CurrentWeatherDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseCurrentWeather(json, typeOfT, context);
        }

        public CurrentWeather parseCurrentWeather(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
            final CurrentWeather currentWeather = new CurrentWeather();
            final JsonObject jo = json.getAsJsonObject();

            currentWeather.timestamp = JsonHelper.getLongField(jo, "dt");
            currentWeather.main = context.deserialize(jo.get("main"), Temperature.class);
            currentWeather.weatherDescriptions = context.deserialize(jo.get("weather"), WeatherDescription[].class);
            currentWeather.wind = context.deserialize(jo.get("wind"), Wind.class);
            currentWeather.clouds = context.deserialize(jo.get("clouds"), Clouds.class);
            currentWeather.rain = context.deserialize(jo.get("rain"), Precipitation.class);
            currentWeather.snow = context.deserialize(jo.get("snow"), Precipitation.class);
            currentWeather.base = JsonHelper.getStringField(jo, "base");
            JsonPrimitive cod = jo.getAsJsonPrimitive("cod");
            if (cod != null) {
                currentWeather.code = cod.getAsInt();
            }
            //city and sys fields might be here
            final JsonObject city = JsonHelper.getOrCreateObject(jo, "city");
            // Country is moved out of sys before sys is deserialized, so Sys never receives it.
            final JsonObject sys = jo.getAsJsonObject("sys");
            if (sys != null) {
                JsonHelper.moveField(sys, city, "country");
            }
            currentWeather.sys = context.deserialize(sys, Sys.class);
            // Example: {"name":"Oslo","id":5,"sys":{"country":"NO"}} yields the city
            // {"country":"NO","name":"Oslo","id":5}. A field already present in an existing city
            // object is replaced by the top-level one.
            JsonHelper.moveAnyFields(jo, city, "name", "id", "coord");
            currentWeather.city = context.deserialize(city, CityInfo.class);

            return currentWeather;
        }
    }
}
