package com.altevan.digital;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Downloads.SystemDownloadManager.class)
public class DownloadTest {
    private StubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void smoke() throws Exception {
        server = AppRun.startServer();
        Downloads.downloadBook("0c000000-0000-4000-8000-000000000001");
        assertEquals(Integer.valueOf(1), Downloads.isDownloaded("0c000000-0000-4000-8000-000000000001"));
    }
}
