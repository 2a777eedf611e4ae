/*
 * Report kinds, each carrying a lowercase string value, such as report for RECORD_REPORT.
 */
package com.evremex.health.core;

public enum ReportType {
    FEEDBACK("feedback"),
    RECORD_REPORT("report"),
    USER_REPORT("user_report");

    private final String value;

    ReportType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
