/*
 * Browses free books through the brand, series, volume and book tree levels. At the upper levels
 * it loads free-book counts instead of totals. Both projections switch on getCurrentType() and
 * return null when no level is set. setTreeView stores a flag that isDrillable returns, so the
 * host decides whether rows can be opened further. The search query comes from the adapter's
 * subtitle.
 */
package app.library

import app.adapter.StackCursorAdapter
import app.browse.BrowseLevel
import app.fragment.base.TreeFragment
import com.altevan.digital.provider.BookContract

class FreeListFragment : TreeFragment() {

    /**
     * Returned as the URI prefix.
     */
    private val kind : String = "free"
    /**
     * Returned by getPreferenceKey.
     */
    private val totalCountKey : String = "free_total_book_count"
    /**
     * Written only by setTreeView and read only by isDrillable. It stays false until
     * setTreeView(true) is called.
     */
    private var filtered : Boolean = false

    override fun getUriPrefix()  = this.kind

    /**
     * Display columns per level. At Brands, Series and Volumes the third column is the free count,
     * for example series_free_books_count.
     */
    override fun getProjection2()  = when(getCurrentType()) {
        BrowseLevel.Brands -> arrayOf(
            "brand_cover_image",
            "brand_name",
            "brand_free_books_count",
            "_id",
            "brand_new_books_count"

        )
        BrowseLevel.Series -> arrayOf(
            "series_cover_image",
            "series_name",
            "series_free_books_count",
            "_id",
            "series_new_books_count"
        )
        BrowseLevel.Volumes -> arrayOf(
            "volume_cover_image",
            "volume_name",
            "volume_free_books_count",
            "_id",
            "volume_new_books_count"
        )
        // Book rows show book_is_new. They do not show user_is_new.
        BrowseLevel.Books -> arrayOf(
            "cover_image",
            "title",
            "page_count",
            "_id",
            "book_is_new",
            "price",
            "is_geo_restricted",
            "more_info_url"
        )
        null -> null
    }

    /**
     * Query columns per level. Every column is qualified at Brands, Series and Volumes, and every
     * display name from getProjection2 is included.
     */
    override fun getProjection()  = when(getCurrentType()) {
        BrowseLevel.Brands -> arrayOf(
            BookContract.BrandEntry.qualifyColumn("_id"),
            BookContract.BrandEntry.qualifyColumn("brand_uuid"),
            BookContract.BrandEntry.qualifyColumn("brand_etag"),
            BookContract.BrandEntry.qualifyColumn("brand_name"),
            BookContract.BrandEntry.qualifyColumn("brand_cover_image"),
            BookContract.BrandEntry.qualifyColumn("brand_free_books_count"),
            BookContract.BrandEntry.qualifyColumn("brand_new_books_count"),

        )
        BrowseLevel.Series -> arrayOf(
            BookContract.SeriesEntry.qualifyColumn("_id"),
            BookContract.SeriesEntry.qualifyColumn("series_uuid"),
            BookContract.SeriesEntry.qualifyColumn("series_etag"),
            BookContract.SeriesEntry.qualifyColumn("series_name"),
            BookContract.SeriesEntry.qualifyColumn("series_cover_image"),
            BookContract.SeriesEntry.qualifyColumn("series_free_books_count"),
            BookContract.SeriesEntry.qualifyColumn("series_new_books_count"),
        )
        BrowseLevel.Volumes -> arrayOf(
            BookContract.VolumeEntry.qualifyColumn("_id"),
            BookContract.VolumeEntry.qualifyColumn("volume_uuid"),
            BookContract.VolumeEntry.qualifyColumn("volume_etag"),
            BookContract.VolumeEntry.qualifyColumn("volume_name"),
            BookContract.VolumeEntry.qualifyColumn("volume_cover_image"),
            BookContract.VolumeEntry.qualifyColumn("volume_free_books_count"),
            BookContract.VolumeEntry.qualifyColumn("volume_new_books_count"),
        )
        // At book level, _id, book_uuid and book_is_new are qualified. user_is_new is not queried
        // here.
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
            BookContract.BookEntry.qualifyColumn("book_is_new"),
            "price",
            "is_geo_restricted",
            "more_info_url"
        )
        null -> null
    }

    /**
     * Returns null without a list view or a StackCursorAdapter. Otherwise it returns the adapter's
     * subtitle.
     */
    override fun getSearchQuery(): String? {
        val view = listView
        return (view?.adapter as? StackCursorAdapter)?.subtitle
    }


    /**
     * Returns the value last passed to setTreeView, or false if it was never called.
     */
    override fun isDrillable() = filtered

    /**
     * Null until a level is set. After that it is the level's prefix.
     */
    override fun getSelection(): String? {
        return getCurrentType()?.prefix
    }

    /**
     * Always returns "free_total_book_count".
     */
    override fun getPreferenceKey() : String {
        return this.totalCountKey
    }

    /**
     * Only stores the flag. Nothing here reloads the list, so the new value shows up the next time
     * isDrillable is called.
     */
    override fun setTreeView(filtered: Boolean) {
        this.filtered = filtered
    }

}
