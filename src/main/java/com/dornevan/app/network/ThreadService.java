package com.dornevan.app.network;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ThreadService {

    /**
     * Tells the other participants of the thread that this user took a screenshot of it.
     */
    @FormUrlEncoded
    @POST("/threads/screenshot")
    void saveScreenshotRequest(@Field("group_id") String threadId, UserCallback callback);
}
