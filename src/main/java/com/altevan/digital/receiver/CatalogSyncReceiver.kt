package com.altevan.digital.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.AppLogger

class CatalogSyncReceiver : BroadcastReceiver() {
    /**
     * Receives broadcasts about the current status of the sync
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // The context must implement OnCatalogSyncListener
        val receiver: OnCatalogSyncListener
        try {
            // The cast is the only way to reach the listener. A context that does not implement it
            // ends in the catch below, and the broadcast is dropped with a warning.
            receiver = context as OnCatalogSyncListener
            // Any action other than the two constants is ignored without logging.
            if (action == ACTION_SYNC_STARTING) {
                receiver.onSyncStarted()
            } else if (action == ACTION_SYNC_COMPLETE) {
                receiver.onSyncComplete()
            }
        } catch (e: ClassCastException) {
            AppLogger.warn(TAG, context.javaClass.name + " must implement OnCatalogSyncListener")
        }
    }

    // interface that define target methods to call from the receiver on events
    interface OnCatalogSyncListener {
        /* Sync has started! */
        fun onSyncStarted()

        /* The sync has completed */
        fun onSyncComplete()
    }

    companion object {
        private const val TAG = "Panelry"
        private const val ACTION_SYNC_STARTING = "com.altevan.digital.ACTION_SYNC_STARTING"
        private const val ACTION_SYNC_COMPLETE = "com.altevan.digital.ACTION_SYNC_COMPLETE"
    }
}
