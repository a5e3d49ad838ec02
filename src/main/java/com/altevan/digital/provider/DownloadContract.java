package com.altevan.digital.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class DownloadContract {

    private static final Uri contentUri
            = Uri.parse("content://com.altevan.digital.provider.DownloadContract");

    /**
     * <BR>Method: getContentUri
     * <BR>Description: returns the top level Content uri for the DownloadContract
     */
    static Uri getContentUri() {
        return contentUri;
    }

    public static final class Downloads implements BaseColumns {

        /**
         * Resolves to the contract URI with "/downloads" appended, and relies on contentUri being
         * set before this nested class loads.
         */
        public static final Uri downloadsUri
                = getContentUri().buildUpon().appendPath("downloads").build();
    }
}
