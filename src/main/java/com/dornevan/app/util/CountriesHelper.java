package com.dornevan.app.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The countries a phone number can be entered for.
 */
public class CountriesHelper {

    /**
     * Country name (in the device language) to its calling code, sorted by name.
     */
    public static Map<String, Integer> listOfCountriesAndCallingCode() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Map<String, Integer> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            String name = new Locale("", region).getDisplayCountry();
            sorted.put(name, phoneNumberUtil.getCountryCodeForRegion(region));
        }
        return new LinkedHashMap<>(sorted);
    }
}
