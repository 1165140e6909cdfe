/*
 * Declares the song server's two calls, a paged song list fetched by GET and an action on one song
 * sent as a form POST, and builds a Retrofit service for them. Both calls are asynchronous and
 * answer through a Callback<Object>, so callers receive the parsed body as a plain Object and
 * unpack it themselves.
 */
package com.lordeno.flute.network;

import com.lordeno.flute.config.ApiConstants;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Retrofit client of the song server at ApiConstants.SERVER_URL.
 */
public class ApiClient {

    public interface ApiService {
        @GET("/songs")
        void getData(@Query("source") String source, @Query("category") String category,
                     @Query("page") int page, @Query("page_size") int pageSize,
                     Callback<Object> callback);

        @FormUrlEncoded
        @POST("/submit")
        void getSubmit(@Field("api_key") String apiKey, @Field("api_token") String apiToken,
                       @Field("action") String action, @Field("id") Long id,
                       Callback<Object> callback);
    }

    /**
     * fullLog turns on Retrofit's log of every request and response.
     */
    public static ApiService getService(boolean fullLog) {
        // Every call builds a new adapter and reads SERVER_URL at that moment, so a changed URL
        // applies only to services built after the change.
        return new RestAdapter.Builder()
                .setEndpoint(ApiConstants.SERVER_URL)
                .setLogLevel(fullLog ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .build()
                .create(ApiService.class);
    }
}
