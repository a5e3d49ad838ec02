/*
 * Browses the user's collection through the same four tree levels as the other browse lists. At
 * Brands, Series and Volumes it loads owned-book counts instead of totals. Like its siblings, it
 * switches both projections on getCurrentType() and returns null when no level is set. The search
 * query comes from the shortLabel of the list's adapter. The URI prefix and the preference key are
 * fixed strings.
 */
package app.library

import app.adapter.StackCursorAdapter
import app.browse.BrowseLevel
import app.fragment.base.TreeFragment
import com.altevan.digital.provider.BookContract

class CollectionListFragment : TreeFragment() {

    /**
     * Returned by getPreferenceKey.
     */
    private val totalCountKey : String = "collection_total_book_count"

    override fun getUriPrefix()  = "collection"

    /**
     * Display columns per level. At Brands, Series and Volumes the third column is the owned
     * count, for example brand_owned_books_count.
     */
    override fun getProjection2()  = when(getCurrentType()) {
        BrowseLevel.Brands -> arrayOf(
            "brand_cover_image",
            "brand_name",
            "brand_owned_books_count",
            "_id",
            "brand_new_books_count"
        )
        BrowseLevel.Series -> arrayOf(
            "series_cover_image",
            "series_name",
            "series_owned_books_count",
            "_id",
            "series_new_books_count"
        )
        BrowseLevel.Volumes -> arrayOf(
            "volume_cover_image",
            "volume_name",
            "volume_owned_books_count",
            "_id",
            "volume_new_books_count",
        )
        // At book level this list shows user_is_new. It has no book_is_new column.
        BrowseLevel.Books -> arrayOf(
            "cover_image",
            "title",
            "page_count",
            "_id",
            "price",
            "is_geo_restricted",
            "user_is_new",
            "more_info_url"
        )
        null -> null
    }

    /**
     * Query columns per level. Brands, Series and Volumes qualify every column with their own
     * table, and each display name from getProjection2 appears here.
     */
    override fun getProjection() = when(getCurrentType()) {
        BrowseLevel.Brands -> arrayOf(
            BookContract.BrandEntry.qualifyColumn("_id"),
            BookContract.BrandEntry.qualifyColumn("brand_uuid"),
            BookContract.BrandEntry.qualifyColumn("brand_etag"),
            BookContract.BrandEntry.qualifyColumn("brand_name"),
            BookContract.BrandEntry.qualifyColumn("brand_cover_image"),
            BookContract.BrandEntry.qualifyColumn("brand_owned_books_count"),
            BookContract.BrandEntry.qualifyColumn("brand_new_books_count"),
        )
        BrowseLevel.Series -> arrayOf(
            BookContract.SeriesEntry.qualifyColumn("_id"),
            BookContract.SeriesEntry.qualifyColumn("series_uuid"),
            BookContract.SeriesEntry.qualifyColumn("series_etag"),
            BookContract.SeriesEntry.qualifyColumn("series_name"),
            BookContract.SeriesEntry.qualifyColumn("series_cover_image"),
            BookContract.SeriesEntry.qualifyColumn("series_owned_books_count"),
            BookContract.SeriesEntry.qualifyColumn("series_new_books_count"),
        )
        BrowseLevel.Volumes -> arrayOf(
            BookContract.VolumeEntry.qualifyColumn("_id"),
            BookContract.VolumeEntry.qualifyColumn("volume_uuid"),
            BookContract.VolumeEntry.qualifyColumn("volume_etag"),
            BookContract.VolumeEntry.qualifyColumn("volume_name"),
            BookContract.VolumeEntry.qualifyColumn("volume_cover_image"),
            BookContract.VolumeEntry.qualifyColumn("volume_owned_books_count"),
            BookContract.VolumeEntry.qualifyColumn("volume_new_books_count"),
        )
        // Only _id and book_uuid are qualified. book_is_new is not queried at this level.
        BrowseLevel.Books -> arrayOf(
            BookContract.BookEntry.qualifyColumn("_id"),
            BookContract.BookEntry.qualifyColumn("book_uuid"),
            "title",
            "page_count",
            "cover_image",
            "is_downloaded",
            "book_archive",
            "is_owned",
            "book_version",
            "downloaded_version",
            "is_rtl",
            "user_is_new",
            "price",
            "is_geo_restricted",
            "more_info_url"
        )
        null -> null
    }


    /**
     * Returns null when there is no list view or when its adapter is not a StackCursorAdapter.
     * Otherwise it returns that adapter's shortLabel.
     */
    override fun getSearchQuery() : String? {
        val view = listView
        return (view?.adapter as? StackCursorAdapter)?.shortLabel
    }

    /**
     * Null until a level is set. After that it is the level's prefix.
     */
    override fun getSelection() = getCurrentType()?.prefix

    /**
     * Always returns "collection_total_book_count".
     */
    override fun getPreferenceKey() = this.totalCountKey

}
