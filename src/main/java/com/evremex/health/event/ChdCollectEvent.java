/*
 * Generic event with an int code and an optional payload of type T; the one-argument constructor
 * leaves data null. toString renders the event as pretty-printed JSON under the keys "code" and
 * "data", and Gson's default settings omit data when it is null.
 */
package com.evremex.health.event;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class ChdCollectEvent<T> {

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private T data;

    public ChdCollectEvent(int code) {
        this.code = code;
    }

    public ChdCollectEvent(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return new GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(this, ChdCollectEvent.class);
    }
}
