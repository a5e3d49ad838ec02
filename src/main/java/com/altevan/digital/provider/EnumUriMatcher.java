package com.altevan.digital.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * This is an alternative implementation of Android's UriMatcher class: one that uses an enum,
 * rather than arbitrary code defined locally. It enables the use of a switch statement with a
 * UriType enum, as opposed to a particular type of Uri, such as collection vs object.
 *
 * Example usage: (error handling omitted)
 * <code>
 *     private static final EnumUriMatcher sUriMatcher = new EnumUriMatcher();
 *     static {
 *         sUriMatcher.addURI(SampleContract.AUTHORITY, SampleContract.Item.CONTENT_URI_PART, Item);
 *         sUriMatcher.addURI(SampleContract.AUTHORITY, SampleContract.Item.CONTENT_ITEM_URI_PART, ItemId);
 *     }
 *
 *     public enum UriType {
 *         Item,
 *         ItemId;
 *     }
 *
 *     public Cursor query(Uri uri, ...) {
 *         switch (sUriMatcher.enumMatch(uri)) {
 *             // handle uri ...
 *         }
 *     }
 * </code>
 */
class EnumUriMatcher extends UriMatcher {

    public EnumUriMatcher() {
        // URIs that match nothing return NO_MATCH, which is -1.
        super(NO_MATCH);
    }

    public EnumUriMatcher(UriType root) {
        // With this constructor, the bare root URI matches the given type.
        super(root.ordinal());
    }

    public void addURI(String authority, String path, UriType code) {
        // The enum's ordinal is stored as the UriMatcher code.
        super.addURI(authority, path, code.ordinal());
    }

    public UriType enumMatch(Uri uri) {
        int code = super.match(uri);
        // The match code is used as an index into UriType.values(). A NO_MATCH of -1 throws
        // ArrayIndexOutOfBoundsException, so callers must handle that instead of a null.
        return UriType.values()[code];
    }

}
