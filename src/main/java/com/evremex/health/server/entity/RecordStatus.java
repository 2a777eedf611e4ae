package com.evremex.health.server.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A record's sync mask on the server: one character per upload piece, '1' for a piece the server
 * holds and '0' for one it still needs.
 */
public class RecordStatus {
    @SerializedName("flags")
    private String flags;

    public String getFlags() {
        return flags;
    }
}
