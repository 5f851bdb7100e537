/*
 * Checked exception type with no fields or messages of its own.
 */
package com.bridatra.palabre.util;

@SuppressWarnings("serial")
public class ShareException extends Exception {
}
