/*
 * Describes the single Retrofit feed request, which fetches the public list feed of the sheet
 * whose ID fills the path and parses the JSON into GJson.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network;

import com.alrivia.launcher.ui.settings.wallpaper.network.json.GJson;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GetJsonInterface {

    @GET("feeds/list/{id}/od6/public/values?alt=json")
    Call<GJson> getJson(@Path("id") String id);

}
