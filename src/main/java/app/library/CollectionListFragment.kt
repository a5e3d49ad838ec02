package app.library

import app.adapter.StackCursorAdapter
import app.browse.BrowseLevel
import app.fragment.base.TreeFragment
import com.altevan.digital.provider.BookContract

class CollectionListFragment : TreeFragment() {

    private val totalCountKey : String = "collection_total_book_count"

    override fun getUriPrefix()  = "collection"

    /**
     * These are the columns read for display at each browse level. Every name must match, by bare
     * name, a column that getProjection returns for the same level. Counts here are the
     * owned-books columns.
     */
    override fun getProjection2()  = when(currentType) {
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
        // Before a level is chosen, there are no columns to read.
        null -> null
    }

    /**
     * These are the query columns per level. Where a name is qualified with its table,
     * getProjection2 still reads it by bare name.
     */
    override fun getProjection() = when(currentType) {
        BrowseLevel.Brands -> arrayOf(
            BookContract.BrandEntry.instance.qualifyColumn("_id"),
            BookContract.BrandEntry.instance.qualifyColumn("brand_uuid"),
            BookContract.BrandEntry.instance.qualifyColumn("brand_etag"),
            BookContract.BrandEntry.instance.qualifyColumn("brand_name"),
            BookContract.BrandEntry.instance.qualifyColumn("brand_cover_image"),
            BookContract.BrandEntry.instance.qualifyColumn("brand_owned_books_count"),
            BookContract.BrandEntry.instance.qualifyColumn("brand_new_books_count"),
        )
        BrowseLevel.Series -> arrayOf(
            BookContract.SeriesEntry.instance.qualifyColumn("_id"),
            BookContract.SeriesEntry.instance.qualifyColumn("series_uuid"),
            BookContract.SeriesEntry.instance.qualifyColumn("series_etag"),
            BookContract.SeriesEntry.instance.qualifyColumn("series_name"),
            BookContract.SeriesEntry.instance.qualifyColumn("series_cover_image"),
            BookContract.SeriesEntry.instance.qualifyColumn("series_owned_books_count"),
            BookContract.SeriesEntry.instance.qualifyColumn("series_new_books_count"),
        )
        BrowseLevel.Volumes -> arrayOf(
            BookContract.VolumeEntry.instance.qualifyColumn("_id"),
            BookContract.VolumeEntry.instance.qualifyColumn("volume_uuid"),
            BookContract.VolumeEntry.instance.qualifyColumn("volume_etag"),
            BookContract.VolumeEntry.instance.qualifyColumn("volume_name"),
            BookContract.VolumeEntry.instance.qualifyColumn("volume_cover_image"),
            BookContract.VolumeEntry.instance.qualifyColumn("volume_owned_books_count"),
            BookContract.VolumeEntry.instance.qualifyColumn("volume_new_books_count"),
        )
        // The Books level projects user_is_new but not book_is_new, matching what getProjection2
        // reads here.
        BrowseLevel.Books -> arrayOf(
            BookContract.BookEntry.instance.qualifyColumn("_id"),
            BookContract.BookEntry.instance.qualifyColumn("book_uuid"),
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
     * Returns null when there is no list view, no adapter, or the adapter is not a
     * StackCursorAdapter.
     */
    override fun getSearchQuery() : String? {
        val view = listView
        return (view?.adapter as? StackCursorAdapter)?.getShortLabel()
    }

    /**
     * This is the current level's prefix, or null before a level is set.
     */
    override fun getSelection() = currentType?.prefix

    override fun getPreferenceKey() = this.totalCountKey

}
