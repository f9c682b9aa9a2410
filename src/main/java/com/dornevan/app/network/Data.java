package com.dornevan.app.network;

import com.dornevan.app.models.User;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "data" part of an API reply: what a request for a phone code returns (check token, whether
 * the number is new), the user that a confirmation or an account change returns, and the users
 * that a list request returns.
 */
public class Data {

    @SerializedName("check_token")
    private String checkToken;

    @SerializedName("new_user")
    private boolean newUser;

    private User user;

    private List<User> users;

    public String getCheckToken() {
        return checkToken;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public User getUser() {
        return user;
    }

    public List<User> getUsers() {
        return users;
    }
}
