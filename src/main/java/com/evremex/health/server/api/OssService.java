package com.evremex.health.server.api;

import com.evremex.health.server.RetrofitClient;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The file store that serves records' audio files. It has a Retrofit of its own (no session
 * cookie); its base URL is the same setting as the app server's.
 */
public interface OssService {

    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(RetrofitClient.getBaseUrl())
            .build();

    /**
     * ossPath is the path the server gave for the file, relative to the base URL, or a full URL.
     * The body is read whole before the callback runs.
     */
    @GET Call<ResponseBody> downloadPcgAudioFile(@Url String ossPath);
}
