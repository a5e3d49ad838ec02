/*
 * Models a series of volumes that Gson fills from JSON, that can be turned into database row
 * values, and that can be sent through a Parcel. Each count is a sum of the volumes' own counts.
 * The counts are kept in body fields, so they are left out of data class equality and copy and are
 * not parcelled. They are rebuilt from children when next asked for, so the count columns in
 * toContentValues depend on children being set.
 */
package com.altevan.digital.net.data

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Series(
    override val uuid: String,
    override val name: String?,
    @SerializedName("cover_image")
    override val coverImage: String?,
    override val typePath: String = "series",
    @SerializedName("volumes")
    override var children: List<Volume>?,

    private var etag: String?,
    @SerializedName("sort_key")
    private var sortKey: String?,
    @SerializedName("brand_uuid")
    private var brandUuid: String,

    @SerializedName("owned_books_count")
    private var ownedBooksCount:Int = 0,
) : Stack {

    // Counts are cached once they are non-zero
    private var booksCount: Int = 0

    private var freeBooksCount: Int = 0

    private var newBooksCount: Int = 0

    /**
     * Sums each volume's book count. Null or empty children give 0, and since 0 is not cached, the
     * volumes are summed again on every call. For example, volumes of 3 and 2 books give 5.
     */
    fun countBooks(): Int {
        if (booksCount > 0) return booksCount
        children?.takeIf { it.isNotEmpty() }?.forEach { volume ->
            booksCount += volume.countBooks()
        }
        return booksCount
    }

    /**
     * Adds up each volume's count of zero-priced books.
     */
    fun countFreeBooks(): Int {
        if (freeBooksCount > 0) return freeBooksCount
        children?.takeIf { it.isNotEmpty() }?.forEach { volume ->
            freeBooksCount += volume.countFreeBooks()
        }
        return freeBooksCount
    }

    /**
     * Same summing as countBooks, over each volume's count of new books.
     */
    fun countNewBooks(): Int {
        if (newBooksCount > 0) return newBooksCount
        children?.takeIf { it.isNotEmpty() }?.forEach { volume ->
            newBooksCount += volume.countNewBooks()
        }
        return newBooksCount
    }

    fun toContentValues() = ContentValues().apply {
        put("series_uuid", uuid)
        put("series_brand_uuid", brandUuid)
        put("series_name", name)
        // Falls back to the name when no sort key came in.
        put("series_sort_key",  sortKey ?: name)
        if(coverImage != null) {
            put("series_cover_image", coverImage)
        }
        if(etag != null) {
            put("series_etag", etag)
        }
        // Only positive counts are written; the second call returns the cached value.
        if(countBooks() > 0) {
            put("series_books_count", countBooks())
        }
        if(countFreeBooks() > 0) {
            put("series_free_books_count", countFreeBooks())
        }
        if(countNewBooks() > 0) {
            put("series_new_books_count", countNewBooks())
        }
        if(ownedBooksCount > 0) {
            put("series_owned_books_count", ownedBooksCount)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uuid)
        out.writeString(name)
        out.writeString(coverImage)
        out.writeString(typePath)
        val children = this.children
        // A 0/1 flag tells createFromParcel whether a size and that many volume records follow.
        // Two volumes write 1, then 2, then both records.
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
        out.writeString(brandUuid)
        out.writeInt(ownedBooksCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val TAG = "AlteVan.Series"

        @JvmField
        val CREATOR: Parcelable.Creator<Series> = object : Parcelable.Creator<Series> {
            override fun newArray(size: Int): Array<Series?> {
                return arrayOfNulls(size)
            }

            // Reads the fields in exactly the order writeToParcel wrote them. A null uuid, type
            // path or brand uuid throws at the non-null assertions.
            override fun createFromParcel(source: Parcel): Series {
                val uuid = source.readString()
                val name = source.readString()
                val coverImage = source.readString()
                val typePath = source.readString()
                val children: ArrayList<Volume>?
                if (source.readInt() == 0) {
                    children = null
                } else {
                    val size = source.readInt()
                    children = ArrayList<Volume>(size)
                    for (i in 0 until size) {
                        children.add(Volume.CREATOR.createFromParcel(source))
                    }
                }
                val etag = source.readString()
                val sortKey = source.readString()
                val brandUuid = source.readString()
                val ownedBooksCount = source.readInt()
                return Series(uuid!!, name, coverImage, typePath!!, children, etag, sortKey, brandUuid!!,ownedBooksCount)
            }
        }
    }

}
