/*
 * Gson-filled holder for a reply; callers reach the payload through getResponse().getData().
 */
package com.dornevan.app.network;

/**
 * The envelope of every API reply: {"response":{"status":{"code":0},"data":{…}}}.
 */
public class ApiResponse {

    private Response response;

    public Response getResponse() {
        return response;
    }

    public static class Response {
        private Data data;

        public Data getData() {
            return data;
        }
    }
}
