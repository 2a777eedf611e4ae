package com.evremex.health.server.api;

import com.evremex.health.server.HttpResponse;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Users of the signed-in account. A user travels as one JSON string in the "user" form field, the
 * same way ApiService.updateAccount sends an account.
 */
public interface UserService {

    @FormUrlEncoded @POST("v2/user") Observable<HttpResponse<JsonObject>> addUser(
            @Field("user") String userJson);

    @FormUrlEncoded @PUT("v2/user/{user_id}") Observable<HttpResponse<JsonObject>> updateUser(
            @Path("user_id") String userId, @Field("user") String userJson);

    @DELETE("v2/user/{user_id}") Observable<HttpResponse<JsonObject>> deleteUser(
            @Path("user_id") String userId);

    /**
     * A medical-history image: the MedicalImage JSON in the "description" part, the file in the
     * "image" part.
     */
    @Multipart @POST("v2/user/image") Observable<HttpResponse<JsonObject>> uploadImage(
            @Part("description") RequestBody description, @Part MultipartBody.Part image);
}
