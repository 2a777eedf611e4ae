package com.evremex.health.server.entity;

import com.google.gson.GsonBuilder;

/**
 * The update service's answer about the latest app build. The field names are the JSON keys;
 * version is the build's version code as text.
 */
public class FirImVersionAPI {
    public String version;
    public String name;
    public String versionShort;
    public String updateUrl;
    public String changelog;

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this, FirImVersionAPI.class);
    }
}
