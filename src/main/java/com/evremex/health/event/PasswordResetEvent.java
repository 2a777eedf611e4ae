/*
 * Carries the outcome of a password reset to whoever handles it. The three strings are fixed at
 * construction and read back through getters.
 */
package com.evremex.health.event;

/**
 * Immutable; tells which reset finished, for which email address and with which new password.
 */
public class PasswordResetEvent {

    private final String type;
    private final String emailAddress;
    private final String password;

    public PasswordResetEvent(String type, String emailAddress, String password) {
        this.type = type;
        this.emailAddress = emailAddress;
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is left out of this text, so logging the event does not print it.
        return "PasswordResetEvent{type='" + type + "', emailAddress='" + emailAddress + "'}";
    }

}
