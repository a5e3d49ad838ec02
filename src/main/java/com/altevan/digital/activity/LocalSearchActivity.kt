/*
 * Shows local search results each time a new intent arrives. A "base_uri" in the search app-data
 * bundle, when present, replaces contentUri. The query is then combined with it into a search URI,
 * which is kept as secondaryUri and passed with the query title to a BookListFragment. Only one
 * such fragment, tagged "local_search", sits in the main container at a time.
 */
package com.altevan.digital.activity

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.library.BookListFragment
import com.altevan.digital.R

/** Search activity for handling local search.
 */
class LocalSearchActivity : BaseSearchActivity() {

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val data = intent.getBundleExtra(SearchManager.APP_DATA)
        if (data != null) {
            data.getString("base_uri")?.let {
                contentUri = Uri.parse(it)
            }
        }
        // Read after the optional override above, so the search URI is built on the base_uri from
        // this intent when one was given.
        val contentUri = this.contentUri
        // searchQuery must be non-null here, or !! throws NullPointerException.
        val query : String = searchQuery!!
        val uri = buildSearchUri(contentUri,query)

        secondaryUri = uri

        val args = Bundle()
        args.putString("uri", secondaryUri.toString())
        args.putString("title", searchQuery)
        val fragment = supportFragmentManager.fragmentFactory.instantiate(
            this.classLoader,
            BookListFragment::class.java.name
        )

        fragment.arguments = args
        // Keeps the fragment's options menu items out of this activity's menu.
        fragment.setMenuVisibility(false)

        val sfm: FragmentManager = supportFragmentManager
        val ft = sfm.beginTransaction()
        val existing: Fragment? = supportFragmentManager.findFragmentByTag("local_search")
        // An existing results fragment is replaced rather than stacked, so repeated searches show
        // only the latest results.
        if (existing != null) {
            ft.replace(R.id.main, fragment, "local_search")
        } else {
            ft.add(R.id.main, fragment, "local_search")
        }
        ft.commit()
    }

    companion object
}
