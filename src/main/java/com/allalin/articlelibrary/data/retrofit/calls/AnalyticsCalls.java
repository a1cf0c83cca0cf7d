package com.allalin.articlelibrary.data.retrofit.calls;

import android.content.Context;

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public final class AnalyticsCalls {

    interface AnalyticsService {
        @POST("analytics/{applicationId}")
        Call<Object> analytics(@Path("applicationId") String applicationId, @Body RequestBody body);
    }

    private static AnalyticsService service;

    /**
     * Sends a batch of analytics events to the Twixl Platform
     */
    public static void analyticsCall(Context context, String applicationId, JSONObject json, TWXRetroCallback<Object> callback) {
        final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
        service().analytics(applicationId, body).enqueue(callback);
    }

    private static synchronized AnalyticsService service() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(TWXReaderSettings.platformUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(AnalyticsService.class);
        }
        return service;
    }
}
