/*
 * Drives a four-level browse through brands, series, volumes and books in a single list, moving
 * down by rebuilding the content uri from the selected row's uuid and moving up by rebuilding it
 * from the current uri. Each finished load goes to applyCursor. There, a single-row result either
 * clicks itself to go one level deeper, or triggers another goUp while climbing, so levels with
 * one entry are skipped on the way down and on the way back up. The forwardDrilling and
 * drillPending flags tie drillForward, goUp, applyCursor and onResume together. A separate scroll
 * position is kept for each level, saved into the instance-state bundle and read back in
 * restoreState. Subclasses supply the projection, the uri prefix and whether drilling is enabled.
 */
package app.fragment.base

import android.database.Cursor
import android.database.StaleDataException
import android.net.Uri
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import androidx.fragment.app.FragmentActivity
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import app.adapter.BookCursorAdapter
import app.adapter.BrandCursorAdapter
import app.adapter.SeriesCursorAdapter
import app.adapter.StackCursorAdapter
import app.adapter.VolumeStackListAdapter
import app.browse.BrowseLevel
import app.util.AppLogger
import com.altevan.digital.R
import com.altevan.digital.activity.BaseActivity
import com.altevan.digital.activity.BaseSearchActivity
import com.altevan.digital.activity.BookDetailActivity
import com.altevan.digital.activity.BookshelfActivity
import com.altevan.digital.activity.LocalSearchActivity
import com.altevan.digital.activity.RemoteSearchActivity
import com.altevan.digital.activity.StoreActivity
import com.altevan.digital.provider.BookContentProvider
import com.altevan.digital.provider.BookContract
import com.altevan.digital.ui.TreeGridView
import com.altevan.digital.ui.TreeListView
import java.util.Locale

/**
 * A cursor-backed fragment that drills through brands, series, volumes and books.
 */
abstract class TreeFragment2 : FlatFragment() {
    // Adapter for mapping the data to views.
    private var adapter: StackCursorAdapter? = null

    // The current list view position
    private var listPosition2 = 0

    // The previous list positions
    private var brandsPosition = 0
    private var seriesPosition = 0
    private var volumesPosition = 0
    private var booksPosition = 0

    /**
     * Set by goUp and cleared in applyCursor once the climb stops on a multi-row result or at
     * Brands; while true, a single-row result continues the climb.
     */
    private var drillPending = false
    /**
     * True by default and after drillForward or a finished load; goUp sets it false. applyCursor
     * reads it to choose between auto-drilling down and climbing, and onResume reads it to decide
     * whether to show the list.
     */
    private var forwardDrilling = true

    // The current type
    private var currentType: BrowseLevel? = null

    /**
     * Non-drillable fragments take the superclass handling unchanged; only drillable ones go
     * through applyCursor.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        if (!isDrillable()) {
            super.onLoadFinished(loader, cursor)
            return
        }

        // Disable sound effects and fast scrolling while the cursor is applied
        val fastScrollEnabled = listView!!.isFastScrollEnabled
        // performItemClick in applyCursor plays the view's click sound when sound effects are on,
        // so switching them off keeps automatic drilling silent.
        listView!!.isSoundEffectsEnabled = false
        listView!!.isFastScrollEnabled = false

        applyCursor(cursor)

        // Enable sound effects and restore fast scrolling again
        listView!!.isSoundEffectsEnabled = true
        // Puts back whatever fast-scroll setting was read before, rather than forcing it on.
        listView!!.isFastScrollEnabled = fastScrollEnabled

        // Show the up button
        val activity = activity
        if (activity !is BaseActivity) return
        // The activity's title is shown at every level except types[0] (Brands), where its action
        // bar controls are hidden; activities that are not a BaseActivity are left alone.
        if (currentType !== types[0]) activity.showActionBarTitle() else activity.hideActionBarControls()
    }

    /**
     * Four outcomes. An empty cursor or a blank first uuid swaps nothing and leaves the list
     * hidden. One row while drilling forward swaps the cursor and clicks row 0 to go deeper. One
     * row while a climb is pending calls goUp again, unless the level is Brands. Any other case
     * swaps the cursor, shows the list and scrolls to the level's saved position.
     */
    open fun applyCursor(cursor: Cursor) {
        var moveExit = false
        var error = false
        val hasFirst = cursor.moveToFirst()
        val uuid: String? = if (hasFirst) getUuidFromCursor(cursor) else null
        // The uuid is read from the first row, using the column for currentType, so a null
        // currentType also counts as an error.
        if (!hasFirst || uuid == null || uuid.isBlank()) {
            error = true
        } else if (cursor.count == 1) {
            if (forwardDrilling) {
                // Swap the cursor and keep drilling
                getAdapter()?.swapCursor(cursor)

                // The item id is taken after the swap, so it comes from the new cursor's row 0.
                listView?.performItemClick(
                    requireView(), 0,
                    (listView as AbsListView).adapter.getItemId(0)
                )
                moveExit = false
            } else if (drillPending) {
                // Swap the cursor and keep drilling
                getAdapter()?.swapCursor(cursor)
                // Inside the single-row branch the count check always holds, so only reaching
                // Brands ends the climb here.
                if (cursor.count == 1 && currentType != BrowseLevel.Brands) {
                    // A single entry above the top level: keep going up
                    goUp()
                } else {
                    // Ending a climb resets both flags, so the next single-row result drills
                    // forward again.
                    drillPending = false
                    forwardDrilling = true
                    moveExit = true
                }
            } else {
                moveExit = true
            }
        } else {
            moveExit = true
        }
        // Reached only on the non-error paths that set moveExit; the auto-click and
        // continued-climb paths return without showing the list.
        if (!error && moveExit) {
            // Swap the cursor and finish
            getAdapter()?.swapCursor(cursor)
            toggleEmptyView(true)
            forwardDrilling = true
            // The cast has to match the view that is actually present: TreeListView in list mode,
            // TreeGridView otherwise.
            if (isListMode()) (listView as TreeListView)
                .relayout() else (listView as TreeGridView).relayout()
            scrollToSavedPosition()
        }
    }

    /**
     * createAdapter applies !! to this result, so it must be non-null whenever currentType is one
     * of the four levels.
     */
    abstract fun getProjection2(): Array<String>?
    abstract fun getUriPrefix(): String
    /**
     * When false, onLoadFinished, onResume and scrollToTop skip all the level logic.
     */
    abstract fun isDrillable(): Boolean
    override fun setAdapter(adapter: StackCursorAdapter?) {
        this.adapter = adapter
    }

    override fun getAdapter(): StackCursorAdapter? {
        return adapter
    }

    /**
     * Separate from the per-level slots; nothing in this class reads listPosition2 except
     * getListPosition.
     */
    override fun setListPosition(position: Int) {
        listPosition2 = position
    }

    override fun getListPosition(): Int {
        return listPosition2
    }

    // The live position for the current type, the saved position for any other type.
    private fun positionOf(type: BrowseLevel): Int {
        // For the level being shown, the live first visible row is returned, because the stored
        // slot may be out of date.
        if (type == currentType) return listView!!.firstVisiblePosition
        return when (type) {
            BrowseLevel.Brands -> brandsPosition
            BrowseLevel.Series -> seriesPosition
            BrowseLevel.Volumes -> volumesPosition
            BrowseLevel.Books -> booksPosition
        }
    }

    /**
     * Writes only the slot of the current level; a null currentType changes nothing.
     */
    override fun setScrollPosition(position: Int) {
        when (currentType) {
            BrowseLevel.Brands -> brandsPosition = position
            BrowseLevel.Series -> seriesPosition = position
            BrowseLevel.Volumes -> volumesPosition = position
            BrowseLevel.Books -> booksPosition = position
            else -> {}
        }
    }

    /**
     * With no current level it returns without scrolling; otherwise it smooth-scrolls to the
     * stored slot, which defaults to 0.
     */
    private fun scrollToSavedPosition() {
        var position = -1
        when (currentType) {
            BrowseLevel.Brands -> position = brandsPosition
            BrowseLevel.Series -> position = seriesPosition
            BrowseLevel.Volumes -> position = volumesPosition
            BrowseLevel.Books -> position = booksPosition
            else -> return
        }

        listView!!.smoothScrollToPosition(position)
    }

    /**
     * onSaveInstanceState writes these entries under types[i].key(), so they are found only if
     * key() yields these exact lowercase names; any entry that is missing restores as 0.
     */
    private fun restorePositions(positions: Bundle?) {
        if (positions == null) return
        brandsPosition = positions.getInt("brands", 0)
        seriesPosition = positions.getInt("series", 0)
        volumesPosition = positions.getInt("volumes", 0)
        booksPosition = positions.getInt("books", 0)
    }

    // Return to the saved position whenever the list is shown.
    override fun toggleEmptyView(show: Boolean) {
        // This also runs from applyCursor's final step, so showing the list always returns it to
        // the level's saved position.
        super.toggleEmptyView(show)
        if (show) scrollToSavedPosition()
    }

    override fun onResume() {
        super.onResume()
        // When the user had moved up, the list stays hidden after resuming until a load finishes
        // through applyCursor.
        if (forwardDrilling) toggleEmptyView(true) else if (isDrillable()) toggleEmptyView(false)
    }

    /**
     * A reload is started only when the fragment is below Brands. setScrollPosition runs after
     * currentType changes, so it is brandsPosition that gets reset to 0.
     */
    override fun scrollToTop() {
        // Go automatically back to the top level.
        if (isDrillable()) {
            if (currentType != BrowseLevel.Brands) {
                setUri(getBrandsUri())
                currentType = BrowseLevel.Brands
                initLoader()
            }
            setScrollPosition(0)
        }
        super.scrollToTop()
    }

    /**
     * The current level is saved with its live position and the others with their stored slots;
     * current_type is saved as null when no level is set.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Save the list positions if applicable.
        if (listView != null) {
            val positions = Bundle()
            val s = types.size
            for (i in 0 until s) {
                positions.putInt(types[i].key(), positionOf(types[i]))
            }
            outState.putBundle("list_positions", positions)
        }
        outState.putBoolean("forward_drilling", forwardDrilling)
        outState.putString("current_type", if (currentType == null) null else currentType!!.key())
        super.onSaveInstanceState(outState)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // Only initialize menus if we are in the book view, because that is the only time a menu
        // shows up.
        if (currentType == BrowseLevel.Books) super.onCreateContextMenu(menu, v, menuInfo)
    }

    /**
     * Outside the book level, every context item is reported as handled, so nothing else processes
     * it.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return if (currentType == BrowseLevel.Books) super.onContextItemSelected(item) else true
    }

    /**
     * Nothing happens for a null bundle. A missing forward_drilling entry reads as false, which
     * makes onResume keep the list hidden.
     */
    override fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) return
        restorePositions(savedInstanceState.getBundle("list_positions"))
        forwardDrilling = savedInstanceState.getBoolean("forward_drilling")
        setHasMenu(savedInstanceState.getBoolean("has_menu"))
        var currType: String? = savedInstanceState.getString("current_type")

        // Don't extract the value if it is null or is empty.
        if (currType != null && currType.length > 0) {
            // Capitalize the first letter so the saved key matches the enum constant name.
            var temp = currType[0].toString()
            // For example, a saved "series" becomes "Series", the name of the enum constant.
            temp = if (Character.isLowerCase(currType[0])) currType[0].titlecase(Locale.ROOT) else temp
            currType = temp + currType.substring(1)
        }
        // valueOf throws IllegalArgumentException when the capitalized name matches no BrowseLevel
        // constant.
        if (currType != null) currentType = BrowseLevel.valueOf(currType)
        // Without a saved uri, the uri already set is kept.
        if (savedInstanceState.getString("uri") == null) return
        setUri(Uri.parse(savedInstanceState.getString("uri")))
    }

    fun getCurrentType(): BrowseLevel? {
        return currentType
    }

    fun setCurrentType(type: BrowseLevel?) {
        currentType = type
    }

    fun setForwardDrilling(forwardDrilling: Boolean) {
        this.forwardDrilling = forwardDrilling
    }

    fun isForwardDrilling(): Boolean {
        return forwardDrilling
    }

    // The order is important here, buildUri depends on currentType, so build the new
    // uri before changing currentType.
    open fun drillForward(cursor: Cursor) {
        // The list is hidden until the child load finishes. The cursor must sit on a row whose
        // column for the current level holds a uuid, otherwise !! throws.
        toggleEmptyView(false)
        forwardDrilling = true
        val uuid = getUuidFromCursor(cursor)!!
        println("in drill fragment forward")
        println("before change, uri is " + getUri())
        setUri(buildUri(uuid))
        println("after change, uri is " + getUri())
        // Advances one level only after buildUri has used the old level.
        currentType = currentType!!.child()
        initLoader()
    }

    // Content uri for books under the uri prefix.
    fun getBooksUri(): Uri {
        // Same shape as getBrandsUri: the book content uri with the subclass prefix appended as
        // one path segment.
        return BookContract.BookEntry.contentUri
            .buildUpon()
            .appendPath(getUriPrefix())
            .build()
    }

    // Content uri for brands under the uri prefix.
    fun getBrandsUri(): Uri {
        return BookContract.BrandEntry.contentUri
            .buildUpon()
            .appendPath(getUriPrefix())
            .build()
    }

    /**
     * Builds the uri for the children of the given uuid at the current level; for example, at
     * Series a uuid becomes that series' volumes uri. At Books, or with no level, it returns null.
     * At the other levels a null uuid throws.
     */
    open fun buildUri(uuid: String?): Uri? {
        return when (currentType) {
            BrowseLevel.Brands -> BookContract.BrandEntry
                .getBrandSeriesUri(uuid!!, getUriPrefix())
            BrowseLevel.Series -> BookContract.SeriesEntry
                .getSeriesVolumesUri(uuid!!, getUriPrefix())
            BrowseLevel.Volumes -> BookContract.VolumeEntry
                .getVolumeBooksUri(uuid!!, getUriPrefix())
            else -> null
        }
    }

    // Moves up one level in the hierarchy.
    open fun goUp() {
        // Every branch ends in initLoader, and the flags make applyCursor keep climbing while
        // results have one row.
        forwardDrilling = false
        drillPending = true
        when (currentType) {
            // At the top there is nowhere to climb: the uri stays the same, the action bar
            // controls are hidden, and the Brands position is reset to 0 before the reload.
            BrowseLevel.Brands -> {
                (requireActivity() as BaseActivity).hideActionBarControls()
                setScrollPosition(0)
            }
            BrowseLevel.Series -> {
                setUri(getBrandsUri())
                currentType = BrowseLevel.Brands
            }
            BrowseLevel.Volumes, BrowseLevel.Books -> {
                // The current uri must have at least two path segments, or the index below falls
                // outside the array.
                val uriArray = getUri()!!.pathSegments.toTypedArray()
                // The uuid will be the second to last one, the current slot in the uri.
                val uuid = uriArray[uriArray.size - 2]!!
                // The provider is asked for the uuid of the parent level's row, using the current
                // uuid and the parent level's key.
                val parentUuid = BookContentProvider.getParentUuid(
                    requireActivity()
                        .contentResolver, uuid, currentType!!.parent()!!.key()
                )
                // The new uri is the fixed provider authority followed, in order, by this value,
                // the uri prefix, the parent uuid and the parent level's key.
                val brandUuid = currentType!!.parent()!!.parent()!!.key()
                setUri(Uri.parse("content://com.altevan.digital.provider.BookContract")
                    .buildUpon()
                    .appendPath(brandUuid)
                    .build()
                    .buildUpon()
                    .appendPath(getUriPrefix())
                    .build()
                    .buildUpon()
                    .appendPath(parentUuid)
                    .build()
                    .buildUpon()
                    .appendPath(currentType!!.parent()!!.key())
                    .build())
                // The level changes only after the uri is built, because every lookup above goes
                // through the old currentType.
                currentType = currentType!!.parent()!!
            }
            else -> {}
        }
        initLoader()
    }

    /**
     * The order runs from top to bottom; onLoadFinished treats types[0] as the top level, and
     * onSaveInstanceState writes one entry per element.
     */
    protected val types: Array<BrowseLevel> = arrayOf(
        BrowseLevel.Brands,
        BrowseLevel.Series,
        BrowseLevel.Volumes,
        BrowseLevel.Books
    )

    // Returns the uuid of the current type from the cursor's current row; on failure the
    // state is reported and the exception rethrown.
    fun getUuidFromCursor(cursor: Cursor): String? {
        // The column name depends on the level. A missing column gives index -1, which makes
        // getString throw, and reading a closed cursor can raise StaleDataException.
        try {
            return when (currentType) {
                BrowseLevel.Brands -> cursor.getString(cursor.getColumnIndex("brand_uuid"))
                BrowseLevel.Series -> cursor.getString(cursor.getColumnIndex("series_uuid"))
                BrowseLevel.Volumes -> cursor.getString(cursor.getColumnIndex("volume_uuid"))
                BrowseLevel.Books -> cursor.getString(cursor.getColumnIndex("book_uuid"))
                null -> null
            }
        } catch (e: IllegalStateException) {
            // These defaults are what get reported when the adapter is none of the four known
            // classes, or when the activity is a BookshelfActivity.
            var adapterName = "StackListAdapter"
            var activityName = "BookshelfActivity."
            val currentAdapter = getAdapter()
            if (currentAdapter is BookCursorAdapter) adapterName = "BookListAdapter" else if (currentAdapter is BrandCursorAdapter) adapterName =
                "BrandListAdapter" else if (currentAdapter is SeriesCursorAdapter) adapterName =
                "SeriesListAdapter" else if (currentAdapter is VolumeStackListAdapter) adapterName =
                "VolumeListAdapter"
            // The stored layout preference is included in the report; it is null if it was never
            // set.
            val layout = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("layout_pref", null)
            activityName = when (activity) {
                is BookshelfActivity -> "BookshelfActivity."
                is BookDetailActivity -> "BookDetailActivity."
                is StoreActivity -> "StoreActivity."
                is LocalSearchActivity -> "LocalSearchActivity."
                is RemoteSearchActivity -> "RemoteSearchActivity."
                is BaseSearchActivity -> "SearchActivity."
                else -> "unknown"
            }
            // Four error lines describe the state, and then the original exception is rethrown, so
            // callers still see the failure.
            AppLogger.reportError("AlteVan.TreeFragment", "The current type is: $currentType.")
            AppLogger.reportError("AlteVan.TreeFragment", "The adapter is a: $adapterName.")
            AppLogger.reportError("AlteVan.TreeFragment", "Our layout is: $layout.")
            AppLogger.reportError("AlteVan.TreeFragment", "Our activity is: $activityName")
            throw e
        } catch (e: StaleDataException) {
            // A stale cursor gets the same four-line report as above, and its exception is
            // rethrown as well.
            var adapterName = "StackListAdapter"
            var activityName = "BookshelfActivity."
            val currentAdapter = getAdapter()
            if (currentAdapter is BookCursorAdapter) adapterName = "BookListAdapter" else if (currentAdapter is BrandCursorAdapter) adapterName =
                "BrandListAdapter" else if (currentAdapter is SeriesCursorAdapter) adapterName =
                "SeriesListAdapter" else if (currentAdapter is VolumeStackListAdapter) adapterName =
                "VolumeListAdapter"
            val layout = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("layout_pref", null)
            activityName = when (activity) {
                is BookshelfActivity -> "BookshelfActivity."
                is BookDetailActivity -> "BookDetailActivity."
                is StoreActivity -> "StoreActivity."
                is LocalSearchActivity -> "LocalSearchActivity."
                is RemoteSearchActivity -> "RemoteSearchActivity."
                is BaseSearchActivity -> "SearchActivity."
                else -> "unknown"
            }
            AppLogger.reportError("AlteVan.TreeFragment", "The current type is: $currentType.")
            AppLogger.reportError("AlteVan.TreeFragment", "The adapter is a: $adapterName.")
            AppLogger.reportError("AlteVan.TreeFragment", "Our layout is: $layout.")
            AppLogger.reportError("AlteVan.TreeFragment", "Our activity is: $activityName")
            throw e
        }
    }

    /**
     * Only the book level adds the action button to the bound view ids.
     */
    override fun getDisplayedViewIds(): IntArray {
        return if (currentType === BrowseLevel.Books) intArrayOf(
            R.id.cover_entry,
            R.id.book_title,
            R.id.book_page_count,
            R.id.downloading,
            R.id.new_marker,
            R.id.action_button
        ) else intArrayOf(
            R.id.cover_entry,
            R.id.book_title,
            R.id.book_page_count,
            R.id.downloading,
            R.id.new_marker
        )
    }

    /**
     * Each adapter starts with a null cursor and flags 0, and receives its data later through
     * swapCursor in applyCursor. With no current level, no adapter is created.
     */
    final override fun createAdapter(): StackCursorAdapter? {
        // Use different adapter types depending on the current level.
        val context: FragmentActivity = requireActivity()
        return when (currentType) {
            BrowseLevel.Brands -> BrandCursorAdapter(
                context,
                getEntryLayout(), null,
                getProjection2()!!, getDisplayedViewIds(), 0
            )
            BrowseLevel.Series -> SeriesCursorAdapter(
                context,
                getEntryLayout(), null,
                getProjection2()!!, getDisplayedViewIds(), 0
            )
            BrowseLevel.Volumes -> VolumeStackListAdapter(
                context,
                getEntryLayout(),
                null, getProjection2()!!, getDisplayedViewIds(), 0
            )
            BrowseLevel.Books -> BookCursorAdapter(
                context,
                getEntryLayout(), null,
                getProjection2()!!, getDisplayedViewIds(), 0
            )
            else -> null
        }
    }

    companion object
}
