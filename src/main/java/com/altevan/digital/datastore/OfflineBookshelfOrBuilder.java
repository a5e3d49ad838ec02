/*
 * Read-only view shared by the bookshelf message and its builder: a string-keyed map of books plus
 * an optional last-updated timestamp.
 */
package com.altevan.digital.datastore;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Timestamp;

import java.util.Map;

public interface OfflineBookshelfOrBuilder extends MessageLiteOrBuilder {
    boolean containsBooks(String str);

    @Deprecated
    Map<String, OfflineBookshelf.OfflineBook> getBooks();

    int getBooksCount();

    Map<String, OfflineBookshelf.OfflineBook> getBooksMap();

    /**
     * Returns the given fallback when the key is absent; a null key throws NullPointerException.
     */
    OfflineBookshelf.OfflineBook getBooksOrDefault(String str, OfflineBookshelf.OfflineBook offlineBook);

    /**
     * Throws IllegalArgumentException when the key is absent.
     */
    OfflineBookshelf.OfflineBook getBooksOrThrow(String str);

    @Override // com.google.protobuf.MessageLiteOrBuilder
    MessageLite getDefaultInstanceForType();

    /**
     * Returns the default Timestamp when unset, so check hasLastUpdated to tell unset from a zero
     * time.
     */
    Timestamp getLastUpdated();

    boolean hasLastUpdated();

    @Override // com.google.protobuf.MessageLiteOrBuilder
    boolean isInitialized();
}
