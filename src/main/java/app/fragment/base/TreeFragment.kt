/*
 * Switches a tree-capable book fragment between a tree backed by the brands uri and a flat list
 * backed by the books uri, based on a count stored in default shared preferences under a key each
 * subclass supplies. reloadData reads that count, and a value of 0 or below, including the -1
 * returned when the key is absent, always gives the flat list. When a load finishes with a count
 * different from the remembered one, the mode is chosen again and that cursor is not shown;
 * otherwise it is passed on for display. The count and the tree flag survive recreation through
 * saved state.
 */
package app.fragment.base

import android.database.Cursor
import android.os.Bundle
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager

abstract class TreeFragment : TreeFragment2() {
    private var insertedCount: Int = 0
    private var treeView: Boolean = false

    // Large collections are shown as a tree, small ones as a flat list.
    private fun selectLoadMode() {
        if (insertedCount > 15) {
            loadTree()
        } else {
            loadFlat()
        }
    }

    /**
     * Tree mode uses the first entry of types, and flat mode uses the last.
     */
    fun loadTree() {
        setTreeView(true)
        setUri(getBrandsUri())
        val titles = types
        setCurrentType(titles[0])
        initLoader()
    }

    open fun loadFlat() {
        setTreeView(false)
        setUri(getBooksUri())
        val titles = types
        setCurrentType(titles[titles.size - 1])
        initLoader()
    }

    override fun reloadData() {
        insertedCount = readInsertedCount()

        if (insertedCount <= 0) {
            loadFlat()
        } else {
            // A current type that is already set means a mode was chosen earlier, so the loader
            // restarts with the existing uri.
            val currentType = getCurrentType()
            if (currentType == null) {
                selectLoadMode()
            } else {
                initLoader()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(CURRENT_COUNT_INSERTED_BOOKS, insertedCount)
        outState.putBoolean(IS_TREE_VIEW, isDrillable())
        super.onSaveInstanceState(outState)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        val latestCount = readInsertedCount()

        val doScan = latestCount != insertedCount
        insertedCount = latestCount
        // A changed count restarts loading through initLoader, for example a stored 10 and a new
        // 20 switch from the flat list to the tree and drop this cursor.
        if (doScan) {
            selectLoadMode()
        } else {
            super.onLoadFinished(loader, cursor)
        }
    }

    open fun readInsertedCount(): Int {
        return PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getInt(getPreferenceKey(), -1)
    }

    abstract fun getPreferenceKey(): String

    override fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // Missing keys read as 0 and false.
            insertedCount = it.getInt(CURRENT_COUNT_INSERTED_BOOKS)
            setTreeView(it.getBoolean(IS_TREE_VIEW))
        }
        super.restoreState(savedInstanceState)
    }

    override fun isDrillable(): Boolean {
        return treeView
    }

    protected fun getInsertedCount(): Int {
        return insertedCount
    }

    protected fun setInsertedCount(insertedCount: Int) {
        this.insertedCount = insertedCount
    }

    open fun setTreeView(treeView: Boolean) {
        this.treeView = treeView
    }

    companion object {
        private const val CURRENT_COUNT_INSERTED_BOOKS = "current_count_inserted_books"
        private const val IS_TREE_VIEW = "is_tree_view"
    }
}
