package com.altevan.digital.ui

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.fragment.base.FlatFragment
import app.util.AppLogger
import com.altevan.digital.R
import com.altevan.digital.activity.BaseActivity

/**
 * Creates a tab listener for the given arguments
 *
 * @param activity          The Activity that instantiates from this class
 * @param tagId             String resource of a tag to be loaded from this or previous instantiation.
 * @param clazz             Class of the Fragment to be loaded for this tag.
 * @param args              Arguments to be passed to the newly instantiated Fragment.
 */
class FragmentTabListener<F : Fragment>(
    private val activity: BaseActivity,
    private val tagId: Int,
    private val clazz: Class<F>,
    private val args: Bundle?
) : ActionBar.TabListener {
    /** [Fragment] used for the instantiated clazz and bundle.  */
    private var fragment: Fragment?

    init {
        // The fragment is looked up by its tag string, so one left from an earlier instance of the
        // activity is reused rather than created twice.
        fragment = activity.supportFragmentManager.findFragmentByTag(activity.getString(tagId))
        if (fragment != null) {
            // Detach a fragment already present under this tag.
            if (!fragment!!.isDetached) {
                val ft = activity.supportFragmentManager.beginTransaction()
                ft.detach(fragment!!)
                ft.commit()
            }
        }
    }

    override fun onTabUnselected(tab: ActionBar.Tab, unused: FragmentTransaction) {
        val transaction = activity.supportFragmentManager.beginTransaction()

        if (fragment != null) {
            transaction.detach(fragment!!)
            transaction.commit()
        }
    }

    override fun onTabReselected(tab: ActionBar.Tab, unused: FragmentTransaction) {
        AppLogger.debug("AlteVan", "Tab was re-selected. This should ONLY happen when the currently active tab has been tapped again.")
        try {
            (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as FlatFragment?)!!.scrollToTop()
        } catch (e: ClassCastException) {
            // We must be on a different Fragment, so just ignore.
        }
    }

    override fun onTabSelected(tab: ActionBar.Tab, unused: FragmentTransaction) {
        val transaction = activity.supportFragmentManager.beginTransaction()

        // Check if the fragment is already initialized
        if (fragment == null) {
            // If not, instantiate and add it to the activity
            val currentActivity = activity
            fragment = currentActivity.supportFragmentManager.fragmentFactory
                .instantiate(currentActivity.classLoader, clazz.name)
            fragment!!.arguments = args
            // The tag used here is the one the constructor searches for, which lets a recreated
            // activity find this fragment again.
            transaction.add(R.id.fragment_container, fragment!!, activity.getString(tagId))
        } else {
            // If it exists, simply attach it in order to show it
            transaction.attach(fragment!!)
        }
        transaction.commit()
    }
}
