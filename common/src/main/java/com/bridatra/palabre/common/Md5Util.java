package com.bridatra.palabre.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * Get the MD5 sum of a String in a hex representation
     *
     * @param oid String
     * @return hex sting representation of the string
     */
    public static String md5Hex(String oid) {
        // Always returns 32 lowercase hex characters. A null oid throws, and a missing MD5
        // provider is logged and yields "".
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(oid.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking maps a negative byte into 0-255, so -1 gives "ff". The loop pads 0x0A
                // from "a" to "0a", keeping two characters per byte.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
