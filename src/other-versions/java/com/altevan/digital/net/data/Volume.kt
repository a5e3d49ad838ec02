/*
 * Models one volume of books that Gson fills from JSON, that can be turned into database row
 * values, and that can be sent through a Parcel. Its book count is the size of children, while the
 * free and new counts scan each book's price and new flag. All three counts live in body fields,
 * so they are left out of data class equality and copy and are not parcelled. toContentValues
 * calls the counters, so children decide which count columns are written. CREATOR reads back,
 * field by field, the layout written by writeToParcel.
 */
package com.altevan.digital.net.data

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Volume(
    override val uuid: String,
    override val name: String,
    @SerializedName("cover_image")
    override val coverImage: String?,
    override val typePath: String = "volumes",
    @SerializedName("books")
    override val children: List<Book>?,

    private var etag: String?,
    @SerializedName("sort_key")
    private var sortKey: String?,
    private var number: Int?,
    @SerializedName("series_uuid")
    private var seriesUuid: String,

    @SerializedName("owned_books_count")
    private var ownedBooksCount: Int = 0,
) : Stack {

    // Counts are cached once they are non-zero
    private var booksCount: Int = 0

    private var freeBooksCount: Int = 0

    private var newBooksCount: Int = 0

    /**
     * Takes the size of the child list. Null or empty gives 0, which is worked out again on each
     * call rather than cached.
     */
    fun countBooks(): Int {
        if (booksCount > 0) return booksCount
        booksCount = children?.size ?: 0
        return booksCount
    }

    /**
     * Counts books priced exactly 0.0. If none are free, the result stays 0 and the scan repeats
     * on the next call. Two books at 0.0 out of five give 2.
     */
    fun countFreeBooks(): Int {
        if (freeBooksCount > 0) return freeBooksCount
        children?.takeIf { it.isNotEmpty() }?.forEach { book ->
            if (book.price == 0.0) {
                freeBooksCount++
            }
        }
        return freeBooksCount
    }

    /**
     * Counts books whose new flag is set; the result is cached once it is above 0.
     */
    fun countNewBooks(): Int {
        if (newBooksCount > 0) return newBooksCount
        children?.takeIf { it.isNotEmpty() }?.forEach { book ->
            if (book.isNew) {
                newBooksCount++
            }
        }
        return newBooksCount
    }

    fun toContentValues() = ContentValues().apply {
        put("volume_uuid", uuid)
        put("volume_name", name)
        // The sort key falls back to the name; name, sort key and series uuid are written on every
        // call.
        put("volume_sort_key",  sortKey ?: name)
        put("volume_series_uuid", seriesUuid)
        if(etag != null) {
            put("volume_etag", etag)
        }
        if(coverImage != null) {
            put("volume_cover_image", coverImage)
        }
        // The number column is left out, not set to null, when no number is known.
        if(number != null) {
            put("volume_number", number)
        }
        if(countBooks() > 0) {
            put("volume_books_count", countBooks())
        }
        if(countFreeBooks() > 0) {
            put("volume_free_books_count", countFreeBooks())
        }
        if(countNewBooks() > 0) {
            put("volume_new_books_count", countNewBooks())
        }
        if(ownedBooksCount > 0) {
            put("volume_owned_books_count", ownedBooksCount)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uuid)
        out.writeString(name)
        out.writeString(coverImage)
        out.writeString(typePath)
        val children = this.children
        if (children == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(children.size)
            for (item in children) {
                item.writeToParcel(out, flags)
            }
        }
        out.writeString(etag)
        out.writeString(sortKey)
        // A nullable Int has no direct Parcel form, so a 0/1 flag comes before the value. Number 4
        // writes 1 then 4, and null writes only 0.
        val number = this.number
        if (number == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(number)
        }
        out.writeString(seriesUuid)
        out.writeInt(ownedBooksCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val TAG = "AlteVan.Volume"

        @JvmField
        val CREATOR: Parcelable.Creator<Volume> = object : Parcelable.Creator<Volume> {
            override fun newArray(size: Int): Array<Volume?> {
                return arrayOfNulls(size)
            }

            // Must follow the order used by writeToParcel. A null uuid, name, type path or series
            // uuid in the parcel throws at the non-null assertions.
            override fun createFromParcel(source: Parcel): Volume {
                val uuid = source.readString()
                val name = source.readString()
                val coverImage = source.readString()
                val typePath = source.readString()
                val children: ArrayList<Book>?
                if (source.readInt() == 0) {
                    children = null
                } else {
                    val size = source.readInt()
                    children = ArrayList<Book>(size)
                    for (i in 0 until size) {
                        children.add(Book.CREATOR.createFromParcel(source))
                    }
                }
                val etag = source.readString()
                val sortKey = source.readString()
                val number: Int?
                if (source.readInt() == 0) {
                    number = null
                } else {
                    number = source.readInt()
                }
                val seriesUuid = source.readString()
                val ownedBooksCount = source.readInt()
                return Volume(uuid!!, name!!, coverImage, typePath!!, children, etag, sortKey,number,seriesUuid!!,ownedBooksCount)
            }
        }
    }

}
