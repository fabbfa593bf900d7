/*
 * Parses one day of a daily forecast into the same Weather shape used for current weather. Because
 * the daily JSON is laid out differently, the parser first reshapes the tree and then hands each
 * part to Gson. It renames min and max inside temp, moves pressure and humidity into temp, wraps
 * top-level speed and deg into a wind object, and wraps a bare clouds number into an object.
 * GeoCity carries its own deserializer, which accepts ids and coordinates in either of two
 * layouts.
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
 * Represents a single forecast day.
 */
public class DailyForecast extends Weather {
    @Override
    public DailyTemperature getMain() {
        // The cast holds for objects built by parseDailyForecast, which deserializes temp as
        // DailyTemperature.
        return (DailyTemperature) main;
    }

    public static class DailyTemperature extends Temperature {

    }

    public static class DailyForecastDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseDailyForecast(json, typeOfT, context);
        }

        public DailyForecast parseDailyForecast(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
            final DailyForecast forecast = new DailyForecast();
            final JsonObject jo = json.getAsJsonObject();

            // Unlike CurrentWeather, dt is required here: a missing field fails on the null
            // element.
            forecast.timestamp = jo.get("dt").getAsLong();
            // A temp object is required, since the renames below read from it.
            JsonObject temp = jo.getAsJsonObject("temp");
            //rename temp attributes to match other weather conditions
            JsonHelper.renameField(temp, "min", "temp_min");
            JsonHelper.renameField(temp, "max", "temp_max");
            //... and move other stuff to temp
            JsonHelper.moveAnyFields(jo, temp, "pressure", "humidity");
            forecast.main = context.deserialize(temp, DailyTemperature.class);

            //move wind attributes to an inner wind object
            JsonObject wind = new JsonObject();
            // Example: top-level {"speed":4.1,"deg":270} becomes the wind object
            // {"speed":4.1,"deg":270}. If neither field is present, wind stays null.
            if (JsonHelper.moveAnyFields(jo, wind, "speed", "deg")) {
                forecast.wind = context.deserialize(wind, Wind.class);
            }
            //enclose clouds in the same way as pressure
            JsonPrimitive clouds = jo.getAsJsonPrimitive("clouds");
            // A value of 40 becomes {"all":40} before Clouds is deserialized.
            if (clouds != null) {
                final JsonObject cloudsObject = new JsonObject();
                cloudsObject.add("all", clouds);
                forecast.clouds = context.deserialize(cloudsObject, Clouds.class);
            }
            //parse weather condition attributes
            forecast.weatherDescriptions = context.deserialize(jo.get("weather"), WeatherDescription[].class);
            //parse rain (if exists)
            JsonElement rain = jo.get("rain");
            if (rain != null) {
                // Here rain is a plain number passed straight to the constructor, while
                // CurrentWeather reads an object whose "3h" field holds the volume.
                forecast.rain = new Precipitation(rain.getAsFloat());
            }
            //parse snow (if exists)
            JsonElement snow = jo.get("snow");
            if (snow != null) {
                forecast.snow = new Precipitation(snow.getAsFloat());
            }
            return forecast;
        }
    }

    public static class GeoCity extends CityInfo {
        String iso;
        String type;
        long population;

        static public class GeoCityDeserializer implements JsonDeserializer {
            @Override
            public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return parseGeoCity(json, typeOfT, context);
            }

            public GeoCity parseGeoCity(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
                final GeoCity geoCity = new GeoCity();
                final JsonObject jo = json.getAsJsonObject();

                geoCity.id = JsonHelper.getLongField(jo, "id");
                //try alternative id location
                if (geoCity.id == 0) {
                    // An id of 0, whether it is missing or literally 0, triggers the lookup of
                    // geoname_id. If that field is also missing, id stays 0.
                    geoCity.id = JsonHelper.getLongField(jo, "geoname_id");
                }

                //parse coordinates from either the inner or outer level
                final JsonObject coord = jo.getAsJsonObject("coord");
                if (coord != null) {
                    geoCity.coord = context.deserialize(coord, Weather.Coord.class);
                } else {
                    final JsonObject coordinates = new JsonObject();
                    // Without a nested coord object, top-level lat and lon are moved into a new
                    // one. If neither field exists, coord stays null.
                    if (JsonHelper.moveAnyFields(jo, coordinates, "lat", "lon")) {
                        geoCity.coord = context.deserialize(coordinates, Weather.Coord.class);
                    }
                }

                geoCity.name = JsonHelper.getStringField(jo, "name");
                geoCity.country = JsonHelper.getStringField(jo, "country");
                geoCity.iso = JsonHelper.getStringField(jo, "iso2");
                geoCity.type = JsonHelper.getStringField(jo, "type");
                geoCity.population = JsonHelper.getLongField(jo, "population");

                return geoCity;
            }
        }
    }
}
