/*
 * Shows remote search results in a RemoteSearchFragment. Each new intent calls showSearchFragment
 * with no catalog item, which gives a general search tagged "remote_search". Passing an item adds
 * its uuid and type path to the arguments and tags the fragment per item.
 */
package com.altevan.digital.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.books.CatalogItem
import app.library.RemoteSearchFragment
import com.altevan.digital.R

/** Search activity for handling remote search.
 */
class RemoteSearchActivity : BaseSearchActivity() {

    fun showSearchFragment(item: CatalogItem?) {
        val args = Bundle()

        args.putString("search_query", searchQuery)
        if (item != null) {
            args.putString("search_uuid", item.uuid)
            args.putString("current_type", item.typePath)
        }

        // For example, an item whose uuid is "x1" gets the tag "remote_search_x1".
        val tag = if (item == null) "remote_search" else String.format("remote_search_%s", item.uuid)
        val fragment:RemoteSearchFragment = Fragment.instantiate(this, RemoteSearchFragment::class.java.name, args) as RemoteSearchFragment
        fragment.setMenuVisibility(false)

        val sfm: FragmentManager = supportFragmentManager
        val ft = sfm.beginTransaction()
        // Add is used only for the first general search. Item searches and repeated general
        // searches replace whatever fills the main container.
        if (item == null && supportFragmentManager.findFragmentByTag(tag) == null) {
            ft.add(R.id.main, fragment, tag)
        } else {
            ft.replace(R.id.main, fragment, tag)
        }
        ft.commit()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showSearchFragment(null)
    }

    companion object
}
