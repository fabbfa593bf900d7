/*
 * Builds a Retrofit client in onCreate. Each refreshAll then picks the newest last known location
 * from the enabled providers and hands the fetch to a single background thread. That thread tries
 * the stored API keys in order. If every one is refused with 401, it downloads the key file,
 * stores the keys and tries those; any other HTTP error ends the fetch with an IOException. The
 * result is posted back to the main looper, which clears the refreshing flag, caches the weather
 * and tells a copy of the listener list. Clients reach the service through WeatherBinder and must
 * add a listener to hear results, since refreshAll only returns the cached value.
 */
package com.library.controlcenter.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.library.controlcenter.weather.apikey.ApiKey;
import com.library.controlcenter.weather.apikey.DriveApi;
import com.library.controlcenter.weather.apikey.DriveApiProvider;
import com.library.controlcenter.weather.forecast.CurrentWeather;
import com.library.controlcenter.weather.forecast.CurrentWeatherList;
import com.library.controlcenter.weather.forecast.DailyForecast;
import com.library.controlcenter.weather.forecast.RawResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Bound service that fetches the current weather of the device's last known location and tells
 * its listeners. The API key comes from the local key table, or from the key file when the weather
 * API refuses every stored key.
 */
public class WeatherService extends Service {

    private static final String TAG = "WeatherService";
    /**
     * Setting (a system property) that points the weather API and the key file at another server,
     * such as the replacement in stubs/; the URLs below when unset.
     */
    public static final String SERVER_URL_SETTING = "weather.server.url";
    private static final String BASE_URL = "https://api.openweathermap.org/";
    private static final String KEY_FILE_ID = "YOUR_KEY_FILE_ID";
    /**
     * Both the units query parameter and the unit handed to each fetched CurrentWeather come from
     * this one constant, so the numbers and their label agree.
     */
    private static final TemperatureUnit UNITS = TemperatureUnit.Celsius;

    /**
     * Retrofit builds the implementation in onCreate, and the relative path is resolved against
     * the base URL.
     */
    interface WeatherApi {
        @GET("data/2.5/weather")
        Call<CurrentWeather> getCurrentWeather(@Query("lat") double lat, @Query("lon") double lon,
                                               @Query("units") String units, @Query("appid") String key);
    }

    private final WeatherBinder binder = new WeatherBinder();
    private final List<WeatherListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so fetches run one at a time in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private WeatherApi api;
    /**
     * Last successful result: null until the first fetch succeeds, and not overwritten when a
     * fetch fails.
     */
    private CurrentWeather currentWeather;
    /**
     * Set before a fetch is queued and cleared only in the main-thread callback, so a refreshAll
     * made while a fetch runs starts nothing new.
     */
    private boolean refreshing;

    @Override
    public void onCreate() {
        super.onCreate();
        // The custom deserializers must be registered before the converter factory is built from
        // this Gson, or the responses would be parsed field by field.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(CurrentWeather.class, new CurrentWeather.CurrentWeatherDeserializer())
                .registerTypeAdapter(DailyForecast.class, new DailyForecast.DailyForecastDeserializer())
                .registerTypeAdapter(DailyForecast.GeoCity.class, new DailyForecast.GeoCity.GeoCityDeserializer())
                .create();
        // The system property, when set, replaces the base URL; Retrofit throws if the URL does
        // not end with a slash, so onCreate would fail.
        api = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(System.getProperty(SERVER_URL_SETTING, BASE_URL))
                .build()
                .create(WeatherApi.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a fetch in progress and drops queued ones.
        executor.shutdownNow();
        listeners.clear();
        super.onDestroy();
    }

    public void addListener(WeatherListener listener) {
        // Duplicates are ignored, so a listener is told each result at most once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(WeatherListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts fetching the weather of the last known location; the listeners hear the result.
     *
     * @return the last weather fetched, or null before the first one arrives
     */
    public CurrentWeather refreshAll() {
        final Location location = getLastKnownLocation();
        // Without any known location nothing is fetched, and the cached weather is still returned.
        if (location == null) {
            Log.e(TAG, "refreshAll: no known location");
        } else if (!refreshing) {
            refreshing = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    CurrentWeather weather = null;
                    // IOExceptions, including non-401 HTTP errors, and runtime failures such as a
                    // body that cannot be parsed all end as a null result, which only clears the
                    // flag.
                    try {
                        weather = loadCurrentWeather(location.getLatitude(), location.getLongitude());
                    } catch (IOException | RuntimeException e) {
                        Log.e(TAG, "refreshAll: " + e);
                    }
                    final CurrentWeather result = weather;
                    // Going through the main-looper handler keeps every write to refreshing and
                    // currentWeather on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshing = false;
                            if (result != null) {
                                onCurrentWeather(result);
                            }
                        }
                    });
                }
            });
        }
        // The caller gets the previous result at once, and the new one arrives later through the
        // listeners. For example, the first call returns null even when its fetch later succeeds.
        return currentWeather;
    }

    private void onCurrentWeather(CurrentWeather weather) {
        currentWeather = weather;
        // A copy is iterated so that a listener can remove itself during the callback without a
        // ConcurrentModificationException.
        for (WeatherListener listener : new ArrayList<>(listeners)) {
            listener.onCurrentWeather(weather);
        }
    }

    private Location getLastKnownLocation() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            // Only enabled providers are asked, null fixes are skipped, and the fix with the
            // greatest getTime wins: a network fix at 2000 beats a GPS fix at 1000. A missing
            // permission keeps whatever was found before the exception, or null.
            for (String provider : locationManager.getProviders(true)) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "getLastKnownLocation: no location permission");
        }
        return newest;
    }

    /**
     * Runs off the main thread. When the server refuses every stored key, the key file is
     * downloaded, stored and tried.
     */
    private CurrentWeather loadCurrentWeather(double lat, double lon) throws IOException {
        // Null here means every stored key got 401. An empty stored list also yields null and
        // leads straight to the download.
        CurrentWeather weather = requestCurrentWeather(ApiKey.loadApiKeys(this), lat, lon);
        if (weather == null) {
            // Runs synchronously on the worker thread; a network failure throws IOException up to
            // the catch in refreshAll.
            final Response<DriveApi.ApiKeyResponse> keyFile =
                    DriveApiProvider.getInstance().downloadFile(KEY_FILE_ID).execute();
            // The downloaded keys are tried only if storing them succeeded; otherwise the result
            // stays null.
            if (keyFile.isSuccessful() && keyFile.body() != null
                    && ApiKey.storeApiKeys(this, keyFile.body().getKeys())) {
                weather = requestCurrentWeather(keyFile.body().getKeys(), lat, lon);
            }
        }
        return weather;
    }

    /**
     * @return the weather, or null when every key is refused
     */
    private CurrentWeather requestCurrentWeather(List<ApiKey> keys, double lat, double lon) throws IOException {
        for (ApiKey key : keys) {
            final Response<CurrentWeather> response =
                    api.getCurrentWeather(lat, lon, UNITS.getApiName(), key.toString()).execute();
            if (response.isSuccessful() && response.body() != null) {
                final CurrentWeather weather = response.body();
                // Tells the weather which unit its numbers are in before it reaches any listener.
                weather.onUnitChanged(UNITS);
                weather.setTag("current weather");
                return weather;
            }
            // Only 401 moves on to the next key. Any other code, such as 500, ends the whole
            // fetch, and so does a success with no body: a 200 with an empty body is not 401 and
            // throws "HTTP 200".
            if (response.code() != 401) {
                throw new IOException("current weather: HTTP " + response.code());
            }
        }
        return null;
    }

    /**
     * Returned from onBind; getService gives a bound client this same instance.
     */
    public class WeatherBinder extends Binder {
        public WeatherService getService() {
            return WeatherService.this;
        }
    }

    public interface WeatherListener {
        void onCurrentWeather(CurrentWeather currentWeather);

        void onGroupWeather(CurrentWeatherList group);

        void onForecast(RawResponse forecast);
    }
}
