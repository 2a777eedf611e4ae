/*
 * Declares the account and session HTTP endpoints as a Retrofit interface, and Retrofit builds the
 * implementation. Every call returns a Single that either emits one HttpResponse whose data is a
 * raw Gson JsonObject or signals an error. Relative paths resolve against the base URL of the
 * Retrofit instance. @FormUrlEncoded methods send their @Field values as a form-encoded request
 * body.
 */
package com.evremex.health.server;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
  /**
   * register_from is sent as an int, and the password goes in the plain_password field unchanged.
   */
  @FormUrlEncoded @POST("v2/account/email") Single<HttpResponse<JsonObject>> registerByEmail(
          @Field("register_from") int registerFrom, @Field("account_name") String accountName,
          @Field("email") String email, @Field("plain_password") String plain_password);

  @FormUrlEncoded @POST("v2/account/verify/phone") Single<HttpResponse<JsonObject>> registerVerifyPhone(
          @Field("phone_number") String phone, @Field("verification_code") String code);

  @FormUrlEncoded @POST("v2/account/phone") Single<HttpResponse<JsonObject>> registerByPhone(
      @Field("register_from") int registerFrom, @Field("account_name") String accountName,
      @Field("phone_number") String phonNumber, @Field("plain_password") String plainPassword);

  @FormUrlEncoded @POST("v2/session/phone") Single<HttpResponse<JsonObject>> loginByPhone(
          @Field("device_token") String deviceToken, @Field("login_from") int loginFrom,
          @Field("phone_number") String phone, @Field("plain_password") String password);

  /**
   * The value of the parameter named phone is sent in the email field.
   */
  @FormUrlEncoded @POST("v2/session/email") Single<HttpResponse<JsonObject>> loginByEmail(
      @Field("device_token") String deviceToken, @Field("login_from") int loginFrom,
      @Field("email") String phone, @Field("plain_password") String password);


  /**
   * Unlike the other login calls this one sends no login_from. It pairs the union id with a phone
   * number and a verification code.
   */
  @FormUrlEncoded @POST("v2/session/wechat") Single<HttpResponse<JsonObject>> loginByWechat(
          @Field("device_token") String deviceToken, @Field("union_id") String unionId,
          @Field("phone_number") String phoneNumber, @Field("verification_code") String code);

  @FormUrlEncoded @POST("v2/session/account_name") Single<HttpResponse<JsonObject>> loginByAccountName(
          @Field("device_token") String deviceToken, @Field("login_from") int loginFrom,
          @Field("account_name") String accountName, @Field("plain_password") String password);

  @DELETE("v2/session") Single<HttpResponse<JsonObject>> logout();

  /**
   * The path is fixed text; the id itself travels as the account_id query parameter.
   */
  @GET("v2/account/account_id") Single<HttpResponse<JsonObject>> getAccount(@Query("account_id") String accountId);

  /**
   * The id fills the {account_id} path segment, which Retrofit URL-encodes. The whole account is
   * sent as one JSON string in the account form field.
   */
  @FormUrlEncoded @PUT("v2/account/{account_id}") Single<HttpResponse<JsonObject>> updateAccount(
          @Path("account_id") String accountId, @Field("account") String accountJsonString);

  /**
   * The leading slash makes Retrofit resolve this from the host root, dropping any path part of
   * the base URL, unlike the other paths here.
   */
  @GET("/users") Single<HttpResponse<JsonObject>> getUserList(@Query("account_id") String accountId);

  @GET("v2/account/verify/phone/resend") Single<HttpResponse<JsonObject>> registerResendVerificationCodeSms(
          @Query("phone_number") String phone_number);

  @GET("v2/account/verify/email/resend") Single<HttpResponse<JsonObject>> registerResendActivationEmail(
          @Query("email") String email);

  @FormUrlEncoded @POST("v2/account/password/reset/phone") Single<HttpResponse<JsonObject>> resetPasswordByPhone(
          @Field("phone_number") String phoneNumber, @Field("verification_code") String verificationCode,
          @Field("plain_password") String plainPassword);

  @FormUrlEncoded @POST("v2/account/password/reset/email") Single<HttpResponse<JsonObject>> resetPasswordByEmail(
          @Field("email") String email, @Field("plain_password") String password);

  @GET("v2/account/password/reset/phone") Single<HttpResponse<JsonObject>> requestToResetPasswordByPhone(
          @Query("phone_number") String phoneNumber);

  /**
   * Sends only the device token as a form field in a PUT to the session path.
   */
  @FormUrlEncoded @PUT("v2/session") Single<HttpResponse<JsonObject>> refresh(@Field("device_token") String deviceToken);

  /**
   * The phone number goes in the URL path, not in a query parameter.
   */
  @GET("v2/session/{phone_number}/verification_code") Single<HttpResponse<JsonObject>> requestVerifyCodeForBindWechatAccount(
          @Path("phone_number") String phoneNumber);

}
