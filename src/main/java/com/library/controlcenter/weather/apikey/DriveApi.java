/*
 * Declares a Retrofit GET that fetches a file by its id and maps the body to ApiKeyResponse. Its
 * keys list is built from JSON strings by ApiKeyDeserializer once that deserializer is registered
 * for ApiKey with Gson.
 */
package com.library.controlcenter.weather.apikey;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.lang.reflect.Type;
import java.util.List;

public interface DriveApi {

    @GET("uc?export=download&confirm=no_antivirus")
    Call<ApiKeyResponse> downloadFile(@Query("id") String id);

    class ApiKeyDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseApiKey(json, typeOfT, context);
        }

        public ApiKey parseApiKey(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
            // Each key must be a JSON primitive; its string form becomes the key text.
            return new ApiKey(json.getAsString());
        }
    }

    class ApiKeyResponse {
        long count;
        List<ApiKey> keys;

        public long getCount() {
            return count;
        }

        public List<ApiKey> getKeys() {
            return keys;
        }
    }

}
