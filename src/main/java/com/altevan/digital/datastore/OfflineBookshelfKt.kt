/*
 * Kotlin builder DSL for the OfflineBookshelf.OfflineBook protobuf message. OfflineBookKt.Dsl
 * wraps one OfflineBook.Builder: _create wraps a builder, the block edits it through the pages
 * list, and _build turns it into the message. The proxy classes exist only as type arguments on
 * DslList, so each list extension applies to its own field.
 */
package com.altevan.digital.datastore

import com.google.protobuf.kotlin.DslList
import com.google.protobuf.kotlin.DslProxy
import com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode

public class OfflineBookshelfKt {
    @Suppress("UNUSED")
    public class Dsl private constructor() {
        /**
         * BooksProxy has a private constructor and no members, so it can never be instantiated; it
         * serves only as a type tag in generics.
         */
        @kotlin.OptIn(OnlyForUseByGeneratedProtoCode::class)
        public class BooksProxy private constructor() : DslProxy()
    }

    public class OfflineBookKt {
        @kotlin.OptIn(OnlyForUseByGeneratedProtoCode::class)
        public class Dsl private constructor(private val _builder: com.altevan.digital.datastore.OfflineBookshelf.OfflineBook.Builder) {
            public companion object {
                @kotlin.jvm.JvmSynthetic
                @kotlin.PublishedApi
                internal fun _create(builder: com.altevan.digital.datastore.OfflineBookshelf.OfflineBook.Builder): com.altevan.digital.datastore.OfflineBookshelfKt.OfflineBookKt.Dsl = com.altevan.digital.datastore.OfflineBookshelfKt.OfflineBookKt.Dsl(_builder = builder)
            }

            @kotlin.jvm.JvmSynthetic
            @kotlin.PublishedApi
            internal fun _build(): com.altevan.digital.datastore.OfflineBookshelf.OfflineBook = _builder.build()

            /**
             * An uninstantiable, behaviorless type to represent the field in
             * generics.
             */
            @kotlin.OptIn(OnlyForUseByGeneratedProtoCode::class)
            public class PagesProxy private constructor() : DslProxy()

            /**
             * Appends one value to the builder's pages. The receiver is typed with PagesProxy, so
             * `pages.add(5)` inside the block resolves here and not to a list extension for
             * another field.
             */
            public fun DslList<kotlin.Int, com.altevan.digital.datastore.OfflineBookshelfKt.OfflineBookKt.Dsl.PagesProxy>.add(value: kotlin.Int) {
                _builder.addPages(value)
            }
            /**
             * After erasure, every DslList extension named addAll has the same JVM signature, so a
             * distinct JVM name keeps them from clashing.
             */
            @kotlin.jvm.JvmName("addAllPages")
            public fun DslList<kotlin.Int, com.altevan.digital.datastore.OfflineBookshelfKt.OfflineBookKt.Dsl.PagesProxy>.addAll(values: kotlin.collections.Iterable<kotlin.Int>) {
                _builder.addAllPages(values)
            }

            /**
             * Each read wraps the builder's current pages list in a new DslList; values are added
             * through add and addAll.
             */
            public val pages: DslList<kotlin.Int, com.altevan.digital.datastore.OfflineBookshelfKt.OfflineBookKt.Dsl.PagesProxy>
                @kotlin.jvm.JvmSynthetic
                get() = DslList(
                    _builder.getPagesList()
                )
        }
    }
}
