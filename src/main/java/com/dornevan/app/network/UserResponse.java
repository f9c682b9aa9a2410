package com.dornevan.app.network;

/**
 * Reply to a code confirmation or an account change; its data holds the user.
 */
public class UserResponse extends ApiResponse {
}
