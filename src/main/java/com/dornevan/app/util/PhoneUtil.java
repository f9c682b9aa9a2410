package com.dornevan.app.util;

import com.dornevan.app.managers.AccountManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Hashtable;

import timber.log.Timber;

/**
 * Phone number utilities
 *
 */
public class PhoneUtil {

    /* for normalizing numbers */
    private static Hashtable<String, String> normalizedCache = new Hashtable<>();

    /**
     * Lazily created on first call. All working members of this class are static.
     */
    private static PhoneUtil instance = null;
    public static PhoneUtil getInstance()
    {
        if (instance == null)
        {
            instance = new PhoneUtil();
        }

        return instance;
    }

    /**
     * Returns the number with country code and no '+'. Null or fewer than 7 characters gives "",
     * and a parse failure gives null. Results are cached by the prefixed input.
     */
    public static String normalizePhone(String phone) {
        if(phone == null || phone.length() < 7){
            return "";
        } else {

            // check to see if the phone has the out of country access codes
            // These start with
            // '011' - US-ITU
            // other countries logging in abroad may have other characters
            // TODO add other exit codes here

            String exitCode = phone.substring(0, 3);
            // Exit-code prefixes are cut. "011" drops three characters, and a leading "00" drops
            // two. Example: "00447700900123" becomes "447700900123".
            if ("011".equals(exitCode)) {
                phone = phone.substring(3);
            }
            if (exitCode.startsWith("00")) {
                phone = phone.substring(2);
            }

            // Get the only instance of PhoneNumberUtil
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            // if we have a phone number without a country code, add the account holder country code
            if (phone.length() < 11) {
                String accountHolderAreaCode = AccountManager.getInstance().getCurrentUser().normalDisplay.split(" ")[0].substring(1);
                phone = accountHolderAreaCode + phone;
            }

            String finalNum;
            if (normalizedCache.containsKey(phone)) {
                finalNum = normalizedCache.get(phone);
            }
            else {
                Phonenumber.PhoneNumber phoneNumber = null;

                try {
                    //Parse the number to find its location
                    Phonenumber.PhoneNumber number = phoneNumberUtil.parse("+" + phone,"ZZ");

                    //phone number location
                    String regionCode = phoneNumberUtil.getRegionCodeForNumber(number);
                    phoneNumber = phoneNumberUtil.parse("+" + phone, regionCode);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Timber.d(phone);
                }

                // try to cache the phone up
                if (phoneNumber != null) {

                    String phoneE164 = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    // E.164 always begins with '+', which is dropped so cached values match this
                    // method's output form.
                    finalNum = phoneE164.substring(1, phoneE164.length());
                    normalizedCache.put(phone, finalNum);
                    if (phone.startsWith("+")) {
                        normalizedCache.put(finalNum, finalNum);
                    }

                } else {
                    finalNum = null;
                }
            }

            return finalNum;
        }
    }

    /**
     * Shows a valid number without its country code, e.g. "+44 7700 900123" becomes "7700 900123".
     * An invalid number keeps the full international form. Short input, or a failed parse
     * (including "+null" from a null normalization), returns "".
     */
    public static String shortDisplay(String phone) {
        String prospective = "";

        //Get the phone number utility from the Google library
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        if(phone != null && phone.length() >= 7) {
            String finalNum = "+" + PhoneUtil.normalizePhone(phone);
            try {

                //Parse the number to find its location
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(finalNum,"ZZ");
                boolean isvalid = phoneNumberUtil.isValidNumberForRegion(phoneNumber,phoneNumberUtil.getRegionCodeForNumber(phoneNumber));

                //format the phone number
                prospective =  phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                if (isvalid) {
                    prospective = prospective.substring(prospective.indexOf(" "),prospective.length()).trim();

                }

            } catch (Exception e) {

                e.printStackTrace();

            }
        }

        return prospective;
    }

    /**
     * Full international form, e.g. "+44 7700 900123". Its first token is what normalizePhone
     * reads back as the default country code.
     */
    public static String normalDisplay(String phone) {

        String prospective = "";

        //Get the phone number utility from the Google library
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        if(phone != null && phone.length() >= 7) {
            String finalNum = "+" + PhoneUtil.normalizePhone(phone);
            try {

                //Parse the number to find its location
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(finalNum,"ZZ");

                //format the phone number
                prospective =  phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

            } catch (Exception e) {

                e.printStackTrace();

            }
        }
        return prospective;
    }
}
