package com.evremex.health.server.api;

import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.entity.FirImVersionAPI;

import io.reactivex.Single;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app-update service. It has a Retrofit of its own (no session cookie); its base URL is the
 * same setting as the app server's. The answer is the version record itself, not the
 * result_code envelope.
 */
public interface CheckUpdateService {

    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(RetrofitClient.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build();

    @GET("v2/app/latest") Single<FirImVersionAPI> checkAppVersion(@Query("api_token") String apiToken);
}
