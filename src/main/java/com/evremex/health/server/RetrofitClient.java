package com.evremex.health.server;

import com.evremex.health.R;
import com.evremex.health.WxHealthApp;
import com.evremex.health.server.cookie.WxCookieStore;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit for the app's server. Requests carry the session cookie that WxCookieStore keeps
 * in AccountPrefs. The base URL is the string resource server_base_url; the system property
 * wxhealth.server.url overrides it at run time.
 */
public class RetrofitClient {

    private static final String BASE_URL_PROPERTY = "wxhealth.server.url";

    private static Retrofit retrofit;

    private RetrofitClient() {
    }

    /**
     * Built on first use, and built again when the base URL setting has changed since.
     */
    public static synchronized Retrofit getInstance() {
        String baseUrl = getBaseUrl();
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new WxCookieStore())
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * The server's base URL, always ending in "/" so that the relative "v2/..." paths resolve below
     * it.
     */
    public static String getBaseUrl() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            baseUrl = WxHealthApp.getAppContext().getString(R.string.server_base_url);
        }
        baseUrl = baseUrl.trim();
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }
}
