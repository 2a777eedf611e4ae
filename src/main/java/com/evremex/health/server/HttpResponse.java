/*
 * Wraps a server reply as a result code, a message and a typed data payload. With no setters or
 * constructor, the fields can only be filled reflectively, matching the snake_case JSON keys.
 */
package com.evremex.health.server;

public class HttpResponse<T> {
  private String result_msg;
  private int result_code;
  private T data;

  public String getResultMessage() {
    return result_msg;
  }

  public int getResultCode() {
    return result_code;
  }

  public T getData() {
    return data;
  }

  @Override
  public String toString() {
    return "HttpResponse{" +
            "result_code=" + result_code +
            ", result_msg='" + result_msg + '\'' +
            ", data=" + data +
            '}';
  }
}
