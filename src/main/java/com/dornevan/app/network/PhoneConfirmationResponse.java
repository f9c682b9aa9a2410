package com.dornevan.app.network;

/**
 * Reply to a request for a phone confirmation code; its data holds the check token.
 */
public class PhoneConfirmationResponse extends ApiResponse {
}
