package com.evremex.health.server.entity;

import com.evremex.health.data.bean.User;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The users of an account, under the JSON key "users".
 */
public class UserListResponse {
    @SerializedName("users")
    private List<User> users;

    public List<User> getUsers() {
        return users;
    }
}
