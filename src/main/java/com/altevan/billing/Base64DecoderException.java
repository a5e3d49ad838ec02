/*
 * Checked exception with no message or cause, so callers must catch or declare it.
 */
package com.altevan.billing;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
    }
}
