/*
 * Retrofit interface for the two sign-up steps; each call posts form fields and hands the parsed
 * reply to its callback asynchronously.
 */
package com.dornevan.app.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Phone sign-up: asks the server to text a confirmation code, then trades the code for the user.
 */
public interface AccountService {

    @FormUrlEncoded
    @POST("/account/request_code")
    void requestPhoneNumberRegistrationCode(@Field("phone") String phone,
                                            @Field("country_code") String countryCode,
                                            Callback<PhoneConfirmationResponse> callback);

    /**
     * Sends the phone and country code again, along with the check token from the code request and
     * the texted code.
     */
    @FormUrlEncoded
    @POST("/account/confirm_code")
    void performSMSConfirmation(@Field("phone") String phone,
                                @Field("country_code") String countryCode,
                                @Field("check_token") String checkToken,
                                @Field("code") String code,
                                Callback<UserResponse> callback);
}
