/*
 * Maps a catalog book from JSON through Gson field names and turns it into Android ContentValues
 * rows for storage. toContentValues builds the book row and writes only fields that hold a value.
 * creatorValues builds one row per creator, linked back to the book by bookUuid. Creator rows copy
 * bookUuid at the moment they are read, so set bookUuid before reading creatorValues.
 */
package app.books

import android.content.ContentValues
import com.google.gson.annotations.SerializedName

data class Book(
        @field:SerializedName("title") override val name: String?,
        @field:SerializedName("cover_image") override val coverImage: String?,
        @field:SerializedName("book_uuid") var bookUuid: String?,
        val description: String?,
        @field:SerializedName("more_info_url") val moreInforUrl: String?,
        @field:SerializedName("issue_number") val issueNumber: String?,
        @SerializedName("archive_url") val archiveURL: String?,
        @SerializedName("preview_archive_url") val previewArchiveURL: String?,
        val version: String?,
        @SerializedName("modified_at") val modifiedAt: String?,
        @SerializedName("release_date") val releaseDate: String?,
        @field:SerializedName("sort_key") val sortKey: String?,
        @field:SerializedName("search_text") val searchText: String?,
        @field:SerializedName("page_count") val pageCount: Int = 0,
        @field:SerializedName("brand_uuid") val brandUuid: String?,
        @field:SerializedName("series_uuid") val seriesUuid: String?,
        @field:SerializedName("volume_uuid") val volumeUuid: String?,
        @field:SerializedName("book_uuid_google") val googleUuid: String?,
        @field:SerializedName("is_rtl") val isRtl: Boolean = false,
        @field:SerializedName("is_new") val isNew: Boolean = false,
        @field:SerializedName("is_geo_restricted") val isGeoRestricted: Boolean = false,
        @field:SerializedName("country_restrictions") val countryRestrictions: List<String>? = arrayListOf(),
        @field:SerializedName("is_approved") val isApproved: Boolean = false,
        val price: Double = 0.0,
        @SerializedName("next_in_series") val nextInSeries: String?,
        val publisher: Publisher?,
        var etag: String?,
        override val typePath: String = "",
        override val children: List<CatalogItem>?,
        val creators: List<Creator>
) : CatalogItem {

    // Rebuilt on every read, so each access returns fresh ContentValues. A creator's position in
    // creators becomes its sort_order: with three creators the rows get 0, 1 and 2. Each row is
    // also tagged with the current bookUuid, which may be null.
    val creatorValues: ArrayList<ContentValues?>
        get() {
            val values = ArrayList<ContentValues?>()
            for ((order, creator) in creators.withIndex()) {
                val cv = creator.toContentValues()
                cv.put("sort_order", order)
                cv.put("creator_book_uuid", bookUuid)
                values.add(cv)
            }
            return values
        }

    // Backed by bookUuid, so reassigning bookUuid also changes the CatalogItem uuid.
    override val uuid: String?
        get() = bookUuid

    // Null fields are skipped, so a key appears only when the book has that value. Some columns
    // are renamed from the JSON keys, for example archiveURL goes to book_archive and version goes
    // to book_version.
    fun toContentValues(isDetailsRequest: Boolean): ContentValues {
        val values = ContentValues()

        if (name != null) values.put("title", name)
        if (bookUuid != null) values.put("book_uuid", bookUuid)
        if (description != null) values.put("description", description)
        if (moreInforUrl != null) values.put("more_info_url", moreInforUrl)
        if (issueNumber != null) values.put("issue_number", issueNumber)
        if (coverImage != null) values.put("cover_image", coverImage)
        if (archiveURL != null) values.put("book_archive", archiveURL)
        if (version != null) values.put("book_version", version)
        if (modifiedAt != null) values.put("modified_at", modifiedAt)
        if (releaseDate != null) values.put("release_date", releaseDate)
        if (sortKey != null) values.put("sort_key", sortKey)
        if (searchText != null) values.put("search_text", searchText)
        // A page count of 0 is treated as absent, as is a price of 0.0 below, so a real zero is
        // never written for either.
        if (pageCount != 0) values.put("page_count", pageCount)
        if (brandUuid != null) values.put("book_brand_uuid", brandUuid)
        if (seriesUuid != null) values.put("book_series_uuid", seriesUuid)
        if (volumeUuid != null) values.put("book_volume_uuid", volumeUuid)
        if (googleUuid != null) values.put("book_uuid_google", googleUuid)
        // For details requests both flags are omitted. Otherwise both are always written, false
        // included, because they are plain Booleans.
        if (!isDetailsRequest) values.put("book_is_new", isNew)
        if (!isDetailsRequest) values.put("is_geo_restricted", isGeoRestricted)
        if (price != 0.0) values.put("price", price)
        if (nextInSeries != null) values.put("next_in_series", nextInSeries)

        return values
    }
}
