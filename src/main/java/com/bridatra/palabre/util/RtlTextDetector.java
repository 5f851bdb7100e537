package com.bridatra.palabre.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The salt of the user id hash. The first commit keeps its value hidden and none is made up here: each run of the
 * app draws its own, so no stored user id validates until this run's purchase check (the billing path) writes one.
 */
public class RtlTextDetector {

    private static final String SALT = new BigInteger(130, new SecureRandom()).toString(32);

    public static String getSalt() {
        return SALT;
    }
}
