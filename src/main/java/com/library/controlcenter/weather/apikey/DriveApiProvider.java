package com.library.controlcenter.weather.apikey;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.library.controlcenter.weather.WeatherService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides access to the api key file stored on Google Drive, which holds a list of {@link ApiKey}.
 */
public abstract class DriveApiProvider {

    /**
     * ApiKey entries go through ApiKeyDeserializer, so each entry under "keys" in the downloaded
     * file must be a plain JSON string.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ApiKey.class, new DriveApi.ApiKeyDeserializer())
            .create();

    private static DriveApi instance;

    /**
     * @return the api to access weather api key file on Google Drive
     */
    public static synchronized DriveApi getInstance() {
        // Built lazily on first use. The method is synchronized, so concurrent first calls share
        // one DriveApi instance.
        if (instance == null) {
            final Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(System.getProperty(WeatherService.SERVER_URL_SETTING, "https://drive.google.com/"))
                    .build();
            instance = retrofit.create(DriveApi.class);
        }
        return instance;
    }
}
