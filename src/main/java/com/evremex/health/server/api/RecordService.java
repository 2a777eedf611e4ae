package com.evremex.health.server.api;

import com.evremex.health.server.HttpResponse;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Record upload in pieces, its sync mask, and the record's audio file.
 */
public interface RecordService {

    /**
     * One piece of a record's zip: the piece description JSON in the "description" part, the bytes
     * in the "record_piece" part. data.flags is the record's mask afterwards.
     */
    @Multipart @POST("v2/record/piece") Observable<HttpResponse<JsonObject>> upload(
            @Part("description") RequestBody description, @Part MultipartBody.Part piece);

    /**
     * data.flags holds one '0' or '1' per piece; 10402 when the server has no mask for the record.
     */
    @GET("v2/record/sync_status") Observable<HttpResponse<JsonObject>> getSyncStatus(
            @Query("user_id") String userId, @Query("record_id") String recordId);

    /**
     * data.audio_file_path is where OssService downloads the record's heart-sound WAV.
     */
    @GET("v2/record/audio_file_path") Single<HttpResponse<JsonObject>> getPcgAudioFilePath(
            @Query("record_id") String recordId);
}
