package com.altevan.digital;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Downloads.SystemDownloadManager.class)
public class TdlProbeTest {
    @Test
    public void probe() throws Exception {
        DownloadManager dm = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        System.out.println("shadow " + org.robolectric.shadow.api.Shadow.extract(dm).getClass());
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/x")).setDestinationUri(Uri.fromFile(new java.io.File("/tmp/x"))));
        System.out.println("id " + id);
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
        System.out.println("count " + c.getCount() + " " + c.getClass());
        Cursor c2 = dm.query(new DownloadManager.Query());
        System.out.println("count all " + c2.getCount());
    }
}
