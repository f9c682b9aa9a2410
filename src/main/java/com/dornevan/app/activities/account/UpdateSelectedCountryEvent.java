/*
 * Immutable message carrying a chosen country's name and calling code. PhoneFormActivity receives
 * it on the bus and updates its country fields.
 */
package com.dornevan.app.activities.account;

public class UpdateSelectedCountryEvent {

    private final String countryName;
    private final Integer countryCode;

    public UpdateSelectedCountryEvent(String countryName, Integer countryCode) {
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public Integer getCountryCode() {
        return countryCode;
    }

}
