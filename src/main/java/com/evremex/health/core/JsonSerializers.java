/*
 * Provides two shared Gson instances that differ in which fields they leave out when writing JSON;
 * the exclusions apply only to serialization, so parsing still fills those fields.
 */
package com.evremex.health.core;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonSerializers {

    /**
     * Dates use a short month/day/year pattern with 12-hour time and an AM/PM marker. Field names
     * are lowercased before matching, so syncStatus and SYNCSTATUS both hit syncstatus.
     */
    public static Gson gsonWithDates = new GsonBuilder().setDateFormat("M/d/yy hh:mm a").addSerializationExclusionStrategy(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            String name = field.getName().toLowerCase();
            return "id".equals(name) ||
                    "datafolder".equals(name) ||
                    "syncstatus".equals(name) ||
                    "iscurrentuser".equals(name) ||
                    "isnewcreated".equals(name) ||
                    "recordnumber".equals(name);
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    /**
     * Skips id, path and syncStatus in any letter case, and writes dates in Gson's default format.
     */
    public static Gson gsonExcludingPath = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            String name = field.getName().toLowerCase();
            return "id".equals(name) || "path".equals(name) || "syncstatus".equals(name);
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();
}
