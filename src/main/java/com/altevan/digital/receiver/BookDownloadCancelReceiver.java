/*
 * Routes two cancel broadcasts to BookDownloadService's companion with this context's content
 * resolver, cancelling either one book by uuid or every download; any other action is ignored.
 */
package com.altevan.digital.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altevan.digital.service.BookDownloadService;

import org.apache.commons.lang3.StringUtils;

public class BookDownloadCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.altevan.digital.ACTION_CANCEL_BOOK_DOWNLOAD")) {
            String uuid = intent.getStringExtra("cancel_book_uuid");
            // A missing or empty uuid extra is skipped, so no single-book cancel is sent without
            // an id.
            if (!StringUtils.isEmpty(uuid)) {
                BookDownloadService.Companion.cancelDownload(uuid, context.getContentResolver());
            }
        } else if (action.equals("com.altevan.digital.ACTION_CANCEL_ALL_DOWNLOADS")) {
            BookDownloadService.Companion.cancelAllDownloads(context.getContentResolver());
        }

    }
}
