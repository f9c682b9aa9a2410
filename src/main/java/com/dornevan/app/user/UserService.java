package com.dornevan.app.user;

import com.dornevan.app.network.BlockUserCallback;
import com.dornevan.app.network.UserCallback;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * The signed-in user's account on the server (the REST API, not the Android Service of the same
 * name in the services package).
 */
public interface UserService {

    @FormUrlEncoded
    @POST("/users/me/update")
    void performUserUpdateWithData(@Field("user[bryq_username]") String name, UserCallback callback);

    @Multipart
    @POST("/users/me/photo")
    void performUserPhotoUpload(@Part("photo") TypedFile photo, UserCallback callback);

    @FormUrlEncoded
    @POST("/users/me/block")
    void performBlockUser(@Field("phone") String phone, BlockUserCallback callback);

    @FormUrlEncoded
    @POST("/users/me/unblock")
    void performUnblockUser(@Field("phone") String phone, UserCallback callback);

    /**
     * The users this account has blocked, in the reply's data.users.
     */
    @GET("/users/me/blocked")
    void getBlockedUsers(UserCallback callback);
}
