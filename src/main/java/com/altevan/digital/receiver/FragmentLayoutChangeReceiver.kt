/*
 * Forwards a layout-change broadcast to the receiving context, which must implement the nested
 * listener interface; any other context gets only a logged warning.
 */
package com.altevan.digital.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.AppLogger

class FragmentLayoutChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        val receiver: OnFragmentLayoutChangeListener
        try {
            // A context that does not implement the listener throws ClassCastException here, which
            // the catch below turns into a warning instead of a crash.
            receiver = context as OnFragmentLayoutChangeListener
            // Broadcasts with any other action are ignored.
            if (action == ACTION_FRAGMENT_LAYOUT_CHANGE) {
                receiver.onFragmentLayoutChange()
            }
        } catch (e: ClassCastException) {
            AppLogger.warn(TAG, "${context.javaClass.name} must implement OnFragmentLayoutChangeReceiver")
        }
    }

    // interface that define target methods to call from the receiver on events
    interface OnFragmentLayoutChangeListener {
        fun onFragmentLayoutChange()
    }

    companion object {
        private const val TAG = "Panelry"
        private const val ACTION_FRAGMENT_LAYOUT_CHANGE = "com.altevan.digital.ACTION_FRAGMENT_LAYOUT_CHANGE"
    }
}
