package com.altevan.digital.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <BR>Class: ConnectionChangeReceiver
 * <BR>Description: Notifies the receiving context of connection changes
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Only a context that implements ConnectionListener is notified. For any other context
            // the cast fails, and the broadcast is silently dropped.
            ConnectionListener listener = (ConnectionListener) context;
            listener.onConnectionChange();
        } catch (ClassCastException ex) {
            // context does not listen for connection changes
        }
    }

    /**
     * <BR>Class: ConnectionListener
     * <BR>Description: This interface should be implemented by anything that wants to
     *  know of connection changes.
     */
    public interface ConnectionListener {
        void onConnectionChange();
    }
}
