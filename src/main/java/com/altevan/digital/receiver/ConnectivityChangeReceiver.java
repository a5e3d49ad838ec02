/*
 * Listens for connectivity broadcasts and, once the network reported in the intent's extra is
 * connected, starts BookDownloadService with the start-downloads action. A missing extra or a
 * disconnected network does nothing.
 */
package com.altevan.digital.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altevan.digital.service.BookDownloadService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    public static String TAG = "ConnectivityChangeReceiver";

    /**
     * When the network becomes connected, tell the download service to start its downloads.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
            // The intent is built before the connected check, but it is only sent when the network
            // is connected.
            Intent downloadIntent = new Intent(context, BookDownloadService.class);
            if (networkInfo.isConnected()) {
                downloadIntent.setAction("com.altevan.digital.ACTION_START_DOWNLOADS");
                context.startService(downloadIntent);
            }
        }
    }
}
