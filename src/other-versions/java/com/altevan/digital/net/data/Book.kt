/*
 * Models one book record as parsed from JSON using the SerializedName keys, and converts it to
 * other forms. writeToParcel and CREATOR pass it between Android components and must write and
 * read the same fields in the same order. toContentValues and getCreatorValues build database rows
 * for the book and its creators. encodePages turns the page list into one Base64 string. Each
 * nullable object in the parcel has an int flag before it, 0 for null and 1 for present.
 */
package com.altevan.digital.net.data

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import com.google.gson.annotations.SerializedName
import util.CompatBase64
import util.Logger

/**
 * The order of the constructor parameters matters: createFromParcel passes its values by position,
 * so adding or moving a property means changing the constructor, writeToParcel and
 * createFromParcel together.
 */
data class Book(
    @SerializedName("book_uuid") override var uuid: String?,
    @SerializedName("title") override val name: String?,
    @SerializedName("cover_image") override val coverImage: String?,
    val description: String?,
    @SerializedName("more_info_url") val moreInfoUrl: String?,
    @SerializedName("issue_number") val issueNumber: Int?,
    @SerializedName("archive_url") val archiveURL: String?,
    @SerializedName("preview_archive_url") val previewArchiveURL: String?,
    val version: String?,
    @SerializedName("modified_at") val modifiedAt: String?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("sort_key") val sortKey: String?,
    @SerializedName("search_text") val searchText: String?,
    @SerializedName("page_count") val pageCount: Int = 0,
    @SerializedName("brand_uuid") val brandUuid: String?,
    @SerializedName("series_uuid") val seriesUuid: String?,
    @SerializedName("volume_uuid") val volumeUuid: String?,
    @SerializedName("book_uuid_google") val googleUuid: String?,
    @SerializedName("is_rtl") val isRtl: Boolean = false,
    @SerializedName("is_new") val isNew: Boolean = false,
    @SerializedName("is_geo_restricted") val isGeoRestricted: Boolean = false,
    @SerializedName("country_restrictions") val countryRestrictions: List<String>? = ArrayList(),
    @SerializedName("is_approved") val isApproved: Boolean = false,
    val price: Double = 0.0,
    @SerializedName("next_in_series") val nextInSeries: String?,
    val publisher: Publisher?,
    var etag: String?,
    override val typePath: String = "books",
    override val children: List<Stack>? = null,
    val creators: List<Creator>,
    var pages: List<BookPage>?
) : Stack {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Book> = object : Parcelable.Creator<Book> {
            override fun newArray(size: Int): Array<Book?> = arrayOfNulls(size)

            // Reads fields in exactly the order writeToParcel writes them. For issueNumber 7 the
            // parcel holds 1 then 7, so the flag is read first and the value second; a null issue
            // leaves only a 0 and no value is read.
            override fun createFromParcel(parcel: Parcel): Book = Book(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.createStringArrayList(),
                parcel.readInt() != 0,
                parcel.readDouble(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Publisher.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcel.readInt().let { count ->
                    ArrayList<Stack>(count).apply {
                        // The children are read with readParcelable using Book's class loader,
                        // which matches writeParcelable on the write side, where each element's
                        // class name is recorded.
                        repeat(count) {
                            add(parcel.readParcelable(Book::class.java.classLoader))
                        }
                    }
                },
                parcel.readInt().let { count ->
                    ArrayList<Creator>(count).apply {
                        // creators has no null flag because the property cannot be null. A count
                        // of 0 gives an empty list.
                        repeat(count) {
                            add(Creator.createFromParcel(parcel))
                        }
                    }
                },
                if (parcel.readInt() == 0) null else parcel.readInt().let { count ->
                    ArrayList<BookPage>(count).apply {
                        // pages uses a null flag and then a count, the same layout as children,
                        // but each element is read directly by BookPage.createFromParcel.
                        repeat(count) {
                            add(BookPage.createFromParcel(parcel))
                        }
                    }
                }
            )
        }
    }

    fun getUuid2(): String? = uuid
    // Builds one row per creator and tags it with its position and this book's uuid. For creators
    // [A, B], A gets sort_order 0 and B gets sort_order 1. An empty creators list returns an empty
    // list.
    fun getCreatorValues(): ArrayList<ContentValues> {
        val list = ArrayList<ContentValues>()
        creators.forEachIndexed { index, creator ->
            val value = creator.toContentValues()
            value.put("sort_order", index)
            value.put("creator_book_uuid", getUuid2())
            list.add(value)
        }
        return list
    }

    override fun describeContents(): Int = 0

    // Writes pages (which may be null) through Java object serialization into memory, then
    // Base64-encodes the bytes. Base64.DEFAULT inserts line breaks into the output. Returns null
    // if serialization throws an IOException.
    fun encodePages(): String? {
        var bos: ByteArrayOutputStream? = null
        var oos: ObjectOutputStream? = null
        var encodedValue: String? = null
        try {
            bos = ByteArrayOutputStream()
            oos = ObjectOutputStream(bos)
            oos.writeObject(pages)
            try {
                val data = Base64.encode(bos.toByteArray(), Base64.DEFAULT)
                encodedValue = String(data, Charsets.UTF_8)
            } catch (noclass: NoClassDefFoundError) {
                // Fallback when android.util.Base64 is unavailable
                val data = CompatBase64.encode(bos.toByteArray(), 0)
                encodedValue = String(data, Charsets.UTF_8)
            }
        } catch (e: IOException) {
            // The error is only logged, and encodedValue stays null, so callers see null instead
            // of an exception.
            Logger.d("Comixa.Book", e.message ?: "", e)
        } finally {
            // If the ObjectOutputStream constructor threw, oos is still null. In that case the
            // oos!! call throws a NullPointerException, which is caught here and ends the cleanup.
            try {
                oos!!.close()
                bos!!.close()
            } catch (e: NullPointerException) {
            } catch (e: IOException) {
            }
        }
        return encodedValue
    }

    // Only non-null values are put, and pageCount 0 and price 0.0 count as absent, so those
    // columns are left out of the map rather than set to null or zero. Several column names differ
    // from the JSON keys, for example archiveURL is stored as book_archive. When isDetailsRequest
    // is true, book_is_new and is_geo_restricted are omitted. previewArchiveURL, isRtl,
    // countryRestrictions, isApproved, publisher and etag are never written here.
    fun toContentValues(isDetailsRequest: Boolean): ContentValues {
        val values = ContentValues()
        name?.let { values.put("title", it) }
        if (uuid != null) values.put("book_uuid", uuid)
        description?.let { values.put("description", it) }
        moreInfoUrl?.let { values.put("more_info_url", it) }
        issueNumber?.let { values.put("issue_number", it) }
        coverImage?.let { values.put("cover_image", it) }
        archiveURL?.let { values.put("book_archive", it) }
        version?.let { values.put("book_version", it) }
        modifiedAt?.let { values.put("modified_at", it) }
        releaseDate?.let { values.put("release_date", it) }
        sortKey?.let { values.put("sort_key", it) }
        searchText?.let { values.put("search_text", it) }
        if (pageCount != 0) values.put("page_count", pageCount)
        brandUuid?.let { values.put("book_brand_uuid", it) }
        seriesUuid?.let { values.put("book_series_uuid", it) }
        volumeUuid?.let { values.put("book_volume_uuid", it) }
        googleUuid?.let { values.put("book_uuid_google", it) }
        if (!isDetailsRequest) values.put("book_is_new", isNew)
        if (!isDetailsRequest) values.put("is_geo_restricted", isGeoRestricted)
        if (price != 0.0) values.put("price", price)
        nextInSeries?.let { values.put("next_in_series", it) }
        return values
    }

    // Any change to the order here must be mirrored in createFromParcel, because the parcel holds
    // no field names.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uuid)
        out.writeString(name)
        out.writeString(coverImage)
        out.writeString(description)
        out.writeString(moreInfoUrl)
        // The flag is written first so the reader can tell a null issue apart from a real number,
        // including 0.
        if (issueNumber == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(issueNumber)
        }
        out.writeString(archiveURL)
        out.writeString(previewArchiveURL)
        out.writeString(version)
        out.writeString(modifiedAt)
        out.writeString(releaseDate)
        out.writeString(sortKey)
        out.writeString(searchText)
        out.writeInt(pageCount)
        out.writeString(brandUuid)
        out.writeString(seriesUuid)
        out.writeString(volumeUuid)
        out.writeString(googleUuid)
        out.writeInt(if (isRtl) 1 else 0)
        out.writeInt(if (isNew) 1 else 0)
        out.writeInt(if (isGeoRestricted) 1 else 0)
        // A null list is written as a count of -1, and createStringArrayList turns that back into
        // null.
        out.writeStringList(countryRestrictions)
        out.writeInt(if (isApproved) 1 else 0)
        out.writeDouble(price)
        out.writeString(nextInSeries)
        // Publisher is written inline without a class name, because the reading side calls
        // Publisher.createFromParcel directly.
        if (publisher == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            publisher.writeToParcel(out, flags)
        }
        out.writeString(etag)
        out.writeString(typePath)
        if (children == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(children.size)
            children.forEach { out.writeParcelable(it, flags) }
        }
        // The count is written before the elements so the reader knows how many Creator entries to
        // read.
        out.writeInt(creators.size)
        creators.forEach { it.writeToParcel(out, flags) }
        // pages is a var, so Kotlin cannot smart-cast it after the null check; that is why the
        // code uses ?. and !! here.
        if (pages == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(pages?.size!!)
            pages?.forEach { it.writeToParcel(out, flags) }
        }
    }
}
