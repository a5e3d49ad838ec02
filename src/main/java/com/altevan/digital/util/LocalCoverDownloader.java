package com.altevan.digital.util;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import app.util.FileManager;

/**
 * Used by Picasso to download covers to the local cache. Utilizes an OkHttpDownloader
 * to assist in actually grabbing the network data, but also takes special care
 * to save bytes directly to disk.
 * 
 */
public class LocalCoverDownloader extends OkHttpDownloader {
    
    private final Context mContext;

    public LocalCoverDownloader(Context context) {
        super(context);
        
        mContext = context;
    }
    
    @Override
    public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        // We need to check if the cover hasn't already been saved. That can
        // be done by grabbing book uuid and seeing if the file has already been
        // cached.
        final String bookUuid = uri.getPathSegments().get(0);
        
        final FileManager fileManager = FileManager.Companion.getInstance();
        final File coverFile = fileManager.getCoverFile(bookUuid);
        
        // The network is fetched and written to disk only when no cover file exists yet. The
        // response returned is always read from the saved cover file below.
        if (!coverFile.exists()) {
            final Downloader.Response response = super.load(uri, networkPolicy);
            final InputStream is = response.getInputStream();
            FileUtils.copyInputStreamToFile(is, coverFile);
        }

        // Ask for the file (this should always return a valid item)
        return new Downloader.Response(new FileInputStream(coverFile), true, coverFile.length());
    }
    
}
