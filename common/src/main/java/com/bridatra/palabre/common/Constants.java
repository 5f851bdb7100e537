/*
 * Declares an empty public class with no fields or methods.
 */
package com.bridatra.palabre.common;

public class Constants {

}
