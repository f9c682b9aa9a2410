/*
 * Offers blank-string checks and derives a group identifier from phone numbers. The numbers are
 * sorted, joined with ";", hashed with SHA-256 and written as lowercase hex. User lists are first
 * mapped through normalizedPhone.
 */
package com.dornevan.app.util;

import android.text.TextUtils;

import com.dornevan.app.models.User;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringUtil {

    /**
     * Returns true if the string is not null and not blank
     */
    public static boolean notEmpty(String text){
        // Whitespace-only text counts as empty, so "  " gives false.
        return (text != null && text.trim().length() > 0);
    }

    /**
     * Returns true if the string is null or blank
     */
    public static boolean empty(String text){
        return !StringUtil.notEmpty(text);
    }

    public static String generateUIDUsers(List<User> participants) {
        return generateUID2ByUsers(participants);
    }

    public static String generateUID2(String phoneNums)
    {
        String s = "";
        try {
            // Any hashing exception is printed and the initial value is returned instead.
            s = computeHash(phoneNums);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public static String generateUID2(List<String> phoneNums) {
        // The sort is done in place on the caller's list, so member order never changes the id:
        // ["2","1"] and ["1","2"] both hash "1;2".
        Collections.sort(phoneNums);
        String s = TextUtils.join(";", phoneNums);
        return generateUID2(s);
    }

    public static String generateUID2ByUsers(List<User> recipients) {
        ArrayList<String> phoneNums = new ArrayList<String>();
        for (User u : recipients) {
            phoneNums.add(u.normalizedPhone());
        }
        return generateUID2(phoneNums);
        
    }

    public static String computeHash(String input)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        byte[] byteData = digest.digest(input.getBytes("UTF-8"));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, giving
            // zero-padded pairs: byte 0x0a becomes "10a", then "0a". The 32 digest bytes yield 64
            // characters.
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }
}
