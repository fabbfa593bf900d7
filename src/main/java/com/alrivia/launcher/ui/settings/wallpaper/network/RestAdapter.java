/*
 * Builds a single Retrofit client lazily, with a Gson converter, and keeps the feed interface
 * created from it. Every caller shares this one instance through get.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAdapter {

    public static final String BASE_URL = "https://spreadsheets.google.com/";

    /**
     * Setting that points the app at another feed server (e.g. the replacement in stubs/);
     * BASE_URL when unset.
     */
    public static final String BASE_URL_SETTING = "wallpaper.feed.url";

    private GetJsonInterface jsonInterface;
    private static RestAdapter restAdapter;

    private RestAdapter() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty(BASE_URL_SETTING, BASE_URL))
                .build();
        jsonInterface = retrofit.create(GetJsonInterface.class);
    }

    /**
     * Synchronized so that two threads calling this for the first time at once cannot build two
     * clients.
     */
    public static synchronized RestAdapter get() {
        if (restAdapter == null) {
            restAdapter = new RestAdapter();
        }
        return restAdapter;
    }

    public GetJsonInterface getJsonInterface() {
        return jsonInterface;
    }
}
