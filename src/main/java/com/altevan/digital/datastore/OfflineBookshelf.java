package com.altevan.digital.datastore;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.Timestamp;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class OfflineBookshelf extends GeneratedMessageLite<OfflineBookshelf, OfflineBookshelf.Builder> implements OfflineBookshelfOrBuilder {
    public static final int BOOKS_FIELD_NUMBER = 1;
    public static final int LAST_UPDATED_FIELD_NUMBER = 5;
    private static volatile Parser<OfflineBookshelf> PARSER;
    private static final OfflineBookshelf DEFAULT_INSTANCE = new OfflineBookshelf();
    private MapFieldLite<String, OfflineBook> books_ = MapFieldLite.emptyMapField();
    private Timestamp lastUpdated_;

    public static final class OfflineBook extends GeneratedMessageLite<OfflineBook, OfflineBook.Builder> implements OfflineBookOrBuilder {
        private static final OfflineBook DEFAULT_INSTANCE;
        public static final int PAGES_FIELD_NUMBER = 1;
        private static volatile Parser<OfflineBook> PARSER;
        private int pagesMemoizedSerializedSize = -1;
        private Internal.IntList pages_ = GeneratedMessageLite.emptyIntList();

        public static final class Builder extends GeneratedMessageLite.Builder<OfflineBook, Builder> implements OfflineBookOrBuilder {
            private Builder() {
                super(OfflineBook.defaultBook());
            }

            public Builder addAllPages(Iterable<? extends Integer> iterable) {
                copyOnWrite();
                OfflineBook.addAllPagesOf(instance, iterable);
                return this;
            }

            public Builder addPages(int value) {
                copyOnWrite();
                OfflineBook.addPagesOf(instance, value);
                return this;
            }

            public Builder clearPages() {
                copyOnWrite();
                OfflineBook.clearPagesOf(instance);
                return this;
            }

            @Override // com.altevan.digital.datastore.OfflineBookshelf.OfflineBookOrBuilder
            public int getPages(int index) {
                return instance.getPages(index);
            }

            @Override // com.altevan.digital.datastore.OfflineBookshelf.OfflineBookOrBuilder
            public int getPagesCount() {
                return instance.getPagesCount();
            }

            @Override // com.altevan.digital.datastore.OfflineBookshelf.OfflineBookOrBuilder
            public List<Integer> getPagesList() {
                return Collections.unmodifiableList(((OfflineBook) this.instance).getPagesList());
            }

            public Builder setPages(int index, int value) {
                copyOnWrite();
                OfflineBook.setPagesOf(instance, index, value);
                return this;
            }
        }

        static {
            OfflineBook offlineBook = new OfflineBook();
            DEFAULT_INSTANCE = offlineBook;
            GeneratedMessageLite.registerDefaultInstance(OfflineBook.class, offlineBook);
        }

        private OfflineBook() {
        }

        // Static accessors used by the builder to mutate its instance.
        static void addAllPagesOf(OfflineBook book, Iterable<? extends Integer> iterable) {
            book.addAllPages(iterable);
        }

        static void addPagesOf(OfflineBook book, int value) {
            book.addPages(value);
        }

        static void clearPagesOf(OfflineBook book) {
            book.clearPages();
        }

        static void setPagesOf(OfflineBook book, int index, int value) {
            book.setPages(index, value);
        }

        static OfflineBook defaultBook() {
            return DEFAULT_INSTANCE;
        }

        private void addAllPages(Iterable<? extends Integer> iterable) {
            ensurePagesIsMutable();
            AbstractMessageLite.addAll(iterable, this.pages_);
        }

        private void addPages(int value) {
            ensurePagesIsMutable();
            this.pages_.addInt(value);
        }

        private void clearPages() {
            this.pages_ = GeneratedMessageLite.emptyIntList();
        }

        private void ensurePagesIsMutable() {
            Internal.IntList intList = this.pages_;
            if (intList.isModifiable()) {
                return;
            }
            this.pages_ = GeneratedMessageLite.mutableCopy(intList);
        }

        public static OfflineBook getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static OfflineBook parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OfflineBook parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        private void setPages(int index, int value) {
            ensurePagesIsMutable();
            this.pages_.setInt(index, value);
        }

        public static Builder newBuilder(OfflineBook offlineBook) {
            return DEFAULT_INSTANCE.createBuilder(offlineBook);
        }

        public static OfflineBook parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static OfflineBook parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static Parser<OfflineBook> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static OfflineBook parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new OfflineBook();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001'", new Object[]{"pages_"});
                case NEW_BUILDER:
                    return new Builder();
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<OfflineBook> parser = PARSER;
                    if (parser == null) {
                        synchronized (OfflineBook.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static OfflineBook parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
        }

        public static OfflineBook parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
        }

        public static OfflineBook parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static OfflineBook parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OfflineBook parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static OfflineBook parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static OfflineBook parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistry);
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelf.OfflineBookOrBuilder
        public int getPages(int index) {
            return this.pages_.getInt(index);
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelf.OfflineBookOrBuilder
        public int getPagesCount() {
            return this.pages_.size();
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelf.OfflineBookOrBuilder
        public List<Integer> getPagesList() {
            return this.pages_;
        }
    }

    public interface OfflineBookOrBuilder extends MessageLiteOrBuilder {
        @Override // com.google.protobuf.MessageLiteOrBuilder
        MessageLite getDefaultInstanceForType();

        int getPages(int i);

        int getPagesCount();

        List<Integer> getPagesList();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        boolean isInitialized();
    }

    public static final class Builder extends GeneratedMessageLite.Builder<OfflineBookshelf, Builder> implements OfflineBookshelfOrBuilder {
        private Builder() {
            super(OfflineBookshelf.defaultBookshelf());
        }

        public Builder clearBooks() {
            copyOnWrite();
            OfflineBookshelf.mutableBooksOf(instance).clear();
            return this;
        }

        public Builder clearLastUpdated() {
            copyOnWrite();
            OfflineBookshelf.clearLastUpdatedOf(instance);
            return this;
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
        public boolean containsBooks(String str) {
            str.getClass();
            return ((OfflineBookshelf) this.instance).getBooksMap().containsKey(str);
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
        @Deprecated
        public Map<String, OfflineBook> getBooks() {
            return getBooksMap();
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
        public int getBooksCount() {
            return ((OfflineBookshelf) this.instance).getBooksMap().size();
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
        public Map<String, OfflineBook> getBooksMap() {
            return Collections.unmodifiableMap(((OfflineBookshelf) this.instance).getBooksMap());
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
        public OfflineBook getBooksOrDefault(String str, OfflineBook offlineBook) {
            str.getClass();
            Map<String, OfflineBook> booksMap = ((OfflineBookshelf) this.instance).getBooksMap();
            return booksMap.containsKey(str) ? booksMap.get(str) : offlineBook;
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
        public OfflineBook getBooksOrThrow(String str) {
            str.getClass();
            Map<String, OfflineBook> booksMap = ((OfflineBookshelf) this.instance).getBooksMap();
            if (booksMap.containsKey(str)) {
                return booksMap.get(str);
            }
            throw new IllegalArgumentException();
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
        public Timestamp getLastUpdated() {
            return instance.getLastUpdated();
        }

        @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
        public boolean hasLastUpdated() {
            return instance.hasLastUpdated();
        }

        public Builder mergeLastUpdated(Timestamp timestamp) {
            copyOnWrite();
            OfflineBookshelf.mergeLastUpdatedOf(instance, timestamp);
            return this;
        }

        public Builder putAllBooks(Map<String, OfflineBook> map) {
            copyOnWrite();
            OfflineBookshelf.mutableBooksOf(instance).putAll(map);
            return this;
        }

        public Builder putBooks(String str, OfflineBook offlineBook) {
            str.getClass();
            offlineBook.getClass();
            copyOnWrite();
            OfflineBookshelf.mutableBooksOf(instance).put(str, offlineBook);
            return this;
        }

        public Builder removeBooks(String str) {
            str.getClass();
            copyOnWrite();
            OfflineBookshelf.mutableBooksOf(instance).remove(str);
            return this;
        }

        public Builder setLastUpdated(Timestamp timestamp) {
            copyOnWrite();
            OfflineBookshelf.setLastUpdatedOf(instance, timestamp);
            return this;
        }

        public Builder setLastUpdated(Timestamp.Builder builder) {
            copyOnWrite();
            OfflineBookshelf.setLastUpdatedOf(instance, builder.build());
            return this;
        }
    }

    private abstract static class BooksEntryHolder {
        static final MapEntryLite<String, OfflineBook> defaultEntry = MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.MESSAGE, OfflineBook.getDefaultInstance());
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(OfflineBookshelf.class, DEFAULT_INSTANCE);
    }

    private OfflineBookshelf() {
    }

    // Static accessors used by the builder to mutate its instance.
    static void clearLastUpdatedOf(OfflineBookshelf bookshelf) {
        bookshelf.clearLastUpdated();
    }

    static Map<String, OfflineBook> mutableBooksOf(OfflineBookshelf bookshelf) {
        return bookshelf.getMutableBooksMap();
    }

    static void mergeLastUpdatedOf(OfflineBookshelf bookshelf, Timestamp timestamp) {
        bookshelf.mergeLastUpdated(timestamp);
    }

    static void setLastUpdatedOf(OfflineBookshelf bookshelf, Timestamp timestamp) {
        bookshelf.setLastUpdated(timestamp);
    }

    static OfflineBookshelf defaultBookshelf() {
        return DEFAULT_INSTANCE;
    }

    private void clearLastUpdated() {
        this.lastUpdated_ = null;
    }

    public static OfflineBookshelf getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private Map<String, OfflineBook> getMutableBooksMap() {
        return internalGetMutableBooks();
    }

    private MapFieldLite<String, OfflineBook> internalGetBooks() {
        return this.books_;
    }

    private MapFieldLite<String, OfflineBook> internalGetMutableBooks() {
        if (!this.books_.isMutable()) {
            this.books_ = this.books_.mutableCopy();
        }
        return this.books_;
    }

    private void mergeLastUpdated(Timestamp timestamp) {
        timestamp.getClass();
        Timestamp current = this.lastUpdated_;
        if (current == null || current == Timestamp.getDefaultInstance()) {
            this.lastUpdated_ = timestamp;
        } else {
            this.lastUpdated_ = Timestamp.newBuilder(this.lastUpdated_).mergeFrom(timestamp).buildPartial();
        }
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static OfflineBookshelf parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static OfflineBookshelf parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Parser<OfflineBookshelf> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setLastUpdated(Timestamp timestamp) {
        timestamp.getClass();
        this.lastUpdated_ = timestamp;
    }

    public static Builder newBuilder(OfflineBookshelf offlineBookshelf) {
        return DEFAULT_INSTANCE.createBuilder(offlineBookshelf);
    }

    public static OfflineBookshelf parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static OfflineBookshelf parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
    public boolean containsBooks(String str) {
        str.getClass();
        return internalGetBooks().containsKey(str);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new OfflineBookshelf();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0005\u0002\u0001\u0000\u0000\u00012\u0005\t", new Object[]{"books_", BooksEntryHolder.defaultEntry, "lastUpdated_"});
            case NEW_BUILDER:
                return new Builder();
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<OfflineBookshelf> parser = PARSER;
                if (parser == null) {
                    synchronized (OfflineBookshelf.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
    @Deprecated
    public Map<String, OfflineBook> getBooks() {
        return getBooksMap();
    }

    @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
    public int getBooksCount() {
        return internalGetBooks().size();
    }

    @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
    public Map<String, OfflineBook> getBooksMap() {
        return Collections.unmodifiableMap(internalGetBooks());
    }

    @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
    public OfflineBook getBooksOrDefault(String str, OfflineBook offlineBook) {
        str.getClass();
        MapFieldLite<String, OfflineBook> internalGetBooks = internalGetBooks();
        return internalGetBooks.containsKey(str) ? internalGetBooks.get(str) : offlineBook;
    }

    @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
    public OfflineBook getBooksOrThrow(String str) {
        str.getClass();
        MapFieldLite<String, OfflineBook> internalGetBooks = internalGetBooks();
        if (internalGetBooks.containsKey(str)) {
            return internalGetBooks.get(str);
        }
        throw new IllegalArgumentException();
    }

    @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
    public Timestamp getLastUpdated() {
        Timestamp timestamp = this.lastUpdated_;
        return timestamp == null ? Timestamp.getDefaultInstance() : timestamp;
    }

    @Override // com.altevan.digital.datastore.OfflineBookshelfOrBuilder
    public boolean hasLastUpdated() {
        return this.lastUpdated_ != null;
    }

    public static OfflineBookshelf parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static OfflineBookshelf parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
    }

    public static OfflineBookshelf parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static OfflineBookshelf parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static OfflineBookshelf parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static OfflineBookshelf parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static OfflineBookshelf parseFrom(CodedInputStream codedInputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static OfflineBookshelf parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistry);
    }
}
