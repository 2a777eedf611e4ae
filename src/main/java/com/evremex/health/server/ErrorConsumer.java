/*
 * Acts as an RxJava error callback. It turns a failure into a short message chosen by exception
 * type and logs that through AppLogger, then logs the full stack trace.
 */
package com.evremex.health.server;

import android.util.Log;

import com.evremex.health.util.AppLogger;

import io.reactivex.functions.Consumer;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import retrofit2.HttpException;

public class ErrorConsumer implements Consumer<Throwable> {

  private static final String TAG = "ErrorConsumer";

  @Override public void accept(Throwable throwable) {
    // Any type not matched below, including a null throwable, keeps this default message.
    String errorMsg = "Unknown Exception";
    if (throwable instanceof HttpException) {
      HttpException httpException = (HttpException) throwable;
      // For example, a 404 whose reason phrase is Not Found becomes "[404: Not Found]".
      errorMsg = "[" + httpException.code() + ": " + httpException.message() + "]";
    } else if (throwable instanceof UnknownHostException) {
      errorMsg = "UnknownHostException: no network.";
    } else if (throwable instanceof SocketTimeoutException) {
      errorMsg = "SocketTimeoutException.";
    } else if (throwable instanceof ConnectException) {
      errorMsg = "ConnectException.";
    } else if (throwable instanceof ParseException) {
      errorMsg = "ParseException.";
    }

    AppLogger.errorTag(TAG, errorMsg);

    // A null throwable logs only the default message and skips the stack trace.
    if (throwable != null) {
      AppLogger.errorTag(TAG, Log.getStackTraceString(throwable));
    }
  }
}
