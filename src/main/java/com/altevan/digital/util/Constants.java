package com.altevan.digital.util;

public interface Constants {

    public static final String TAG = "AlteVan";

    /** Scheme used to open links from the website directly in the app. */
    public static final String ALTEVAN_SCHEME = "x-altevan";

    /** Byte 0 of any JPEG header */
    public static final int JPEG_BYTE0 = (byte) 0xff;

    /** Byte 1 of any JPEG header */
    public static final int JPEG_BYTE1 = (byte) 0xd8;

    public static final String ANDROID_FAQ_URL =
            "https://digital.example/faq/android/";

    public static final String TERMS_OF_SERVICE_URL =
            "https://digital.example/terms-of-service/";

    /**
     * Begins with a question mark, so it only fits a URL that has no query string yet.
     */
    public static final String GOOGLE_ANALYTICS_UTM_STRING = String.format(
            "?utm_source=%s&utm_medium=%s&utm_campaign=%s", "android", "app", "share");

    /**
     * Represents the direction of the swipe or comic transition.
     */
    public enum Direction {
        LEFT, RIGHT;

        /**
         * Obtains the enum that represents the reverse of the passed in direction.
         * @param direction - the direction to reverse.
         * @return the opposite direction.
         */
        public static Direction reverse(Direction direction) {
            // Anything other than LEFT returns LEFT. A null direction throws NullPointerException.
            if (direction.equals(LEFT)) {
                return RIGHT;
            } else {
                return LEFT;
            }
        }
    }
}
