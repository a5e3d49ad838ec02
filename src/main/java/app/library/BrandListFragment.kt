/*
 * Browses the catalogue as a tree with four levels: brands, series, volumes and books.
 * getCurrentType() chooses the level. getProjection lists the columns queried for that level, and
 * getProjection2 lists the shorter set used for display. Both return null when no level is set.
 * onActivityCreated fills in the brand content URI and the Brands level when they are missing,
 * before the base class runs, so the first load has a starting point.
 */
package app.library

import android.os.Bundle
import app.browse.BrowseLevel
import app.fragment.base.TreeFragment2
import com.altevan.digital.provider.BookContract

class BrandListFragment : TreeFragment2() {

    /**
     * Empty, and returned as the URI prefix.
     */
    private val kind : String = ""
    /**
     * Starts true and no member of this class changes it, so isDrillable here always returns true.
     */
    private var showAll : Boolean = true

    override fun getUriPrefix() = this.kind

    /**
     * Display columns for the current level, with the same five-name pattern for Brands, Series
     * and Volumes. For example, at Series it gives series_cover_image, series_name,
     * series_books_count, _id and series_new_books_count. At Books, book_is_new takes the place of
     * a new-books count.
     */
    override fun getProjection2() = when(getCurrentType()) {
        BrowseLevel.Brands -> arrayOf(
            "brand_cover_image",
            "brand_name",
            "brand_books_count",
            "_id",
            "brand_new_books_count"
        )
        BrowseLevel.Series -> arrayOf(
            "series_cover_image",
            "series_name",
            "series_books_count",
            "_id",
            "series_new_books_count"
        )
        BrowseLevel.Volumes -> arrayOf(
            "volume_cover_image",
            "volume_name",
            "volume_books_count",
            "_id",
            "volume_new_books_count"
        )
        // Book rows add price, is_geo_restricted and more_info_url to the base display columns.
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
     * Query columns for the current level. Every name in getProjection2 for a level has a matching
     * entry here. At Brands, Series and Volumes every column is qualified with that level's table.
     * At Books only _id, book_uuid and book_is_new are qualified.
     */
    override fun getProjection() = when(getCurrentType()) {
        BrowseLevel.Brands -> arrayOf(
            BookContract.BrandEntry.qualifyColumn("_id"),
            BookContract.BrandEntry.qualifyColumn("brand_uuid"),
            BookContract.BrandEntry.qualifyColumn("brand_etag"),
            BookContract.BrandEntry.qualifyColumn("brand_name"),
            BookContract.BrandEntry.qualifyColumn("brand_cover_image"),
            BookContract.BrandEntry.qualifyColumn("brand_books_count"),
            BookContract.BrandEntry.qualifyColumn("brand_new_books_count"),
        )
        BrowseLevel.Series -> arrayOf(
            BookContract.SeriesEntry.qualifyColumn("_id"),
            BookContract.SeriesEntry.qualifyColumn("series_uuid"),
            BookContract.SeriesEntry.qualifyColumn("series_etag"),
            BookContract.SeriesEntry.qualifyColumn("series_name"),
            BookContract.SeriesEntry.qualifyColumn("series_cover_image"),
            BookContract.SeriesEntry.qualifyColumn("series_books_count"),
            BookContract.SeriesEntry.qualifyColumn("series_new_books_count"),
        )
        BrowseLevel.Volumes -> arrayOf(
            BookContract.VolumeEntry.qualifyColumn("_id"),
            BookContract.VolumeEntry.qualifyColumn("volume_uuid"),
            BookContract.VolumeEntry.qualifyColumn("volume_etag"),
            BookContract.VolumeEntry.qualifyColumn("volume_name"),
            BookContract.VolumeEntry.qualifyColumn("volume_cover_image"),
            BookContract.VolumeEntry.qualifyColumn("volume_books_count"),
            BookContract.VolumeEntry.qualifyColumn("volume_new_books_count"),
        )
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
            BookContract.BookEntry.qualifyColumn("book_is_new"),
            "price",
            "is_geo_restricted",
            "more_info_url"
        )
        null -> null
    }

    override fun isDrillable() = this.showAll

    /**
     * The selection is the prefix of the current level, or null before any level is set.
     */
    override fun getSelection() = getCurrentType()?.prefix


    /**
     * Both defaults are applied before super.onActivityCreated, so the base class never starts
     * with a null URI or level unless super clears them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Default to the top level of the brand tree
        if(getUri() == null) {
            setUri(BookContract.BrandEntry.contentUri)
        }
        if(getCurrentType() == null) {
            setCurrentType(BrowseLevel.Brands)
        }
        super.onActivityCreated(savedInstanceState)
    }



}
