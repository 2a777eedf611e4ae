package com.evremex.health.server.api;

import com.evremex.health.server.HttpResponse;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The server's queue of pushes (reports, feedback, user reports) for an account, polled as well as
 * pushed, and the acknowledgements of what the app received and read.
 */
public interface ServerPushService {

    /**
     * The app key is the account id. data.to_push_list holds the pending pushes.
     */
    @GET("v2/push/status") Call<HttpResponse<JsonObject>> activeQueryServerPushStatus(
            @Query("app_key") String appKey);

    /**
     * pushStatus is a NotificationStatus code (2 received, 3 read); notifyType a ReportType value.
     */
    @FormUrlEncoded @PUT("v2/push/status") Call<HttpResponse<JsonObject>> ackServerPushStatus(
            @Field("record_id") String recordId, @Field("user_id") String userId,
            @Field("notify_type") String notifyType, @Field("push_status") int pushStatus);
}
