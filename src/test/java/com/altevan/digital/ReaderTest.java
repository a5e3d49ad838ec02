package com.altevan.digital;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import com.altevan.digital.activity.ReaderActivity;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.ui.ReaderViewPager;
import app.util.OptionsItemManager;
import kotlinx.coroutines.CoroutineScopeKt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    static final String FREE = "0c000000-0000-4000-8000-000000000001";
    private StubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private ReaderActivity open(String uuid) {
        while (shadowOf(AppRun.app()).getNextStartedActivity() != null) { }
        OptionsItemManager.INSTANCE.startReaderActivity(AppRun.app(), uuid, null, CoroutineScopeKt.MainScope());
        Intent intent = AppRun.nextStarted();
        ReaderActivity a = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        AppRun.waitFor("the pager", () -> pager(a) != null && pager(a).getCurrentPage() != null);
        return a;
    }

    static ReaderViewPager pager(ReaderActivity a) {
        android.view.ViewGroup c = a.findViewById(R.id.reader_pager);
        return c.getChildCount() > 0 ? (ReaderViewPager) c.getChildAt(0) : null;
    }

    @Test
    public void opensTheFirstPage() throws Exception {
        server = AppRun.startServer();
        Downloads.downloadBook(FREE);
        ReaderActivity a = open(FREE);
        System.out.println(AppRun.shoot(a, "reader-first"));
        System.out.println("item " + pager(a).getCurrentItem() + " page " + pager(a).getCurrentPage().getPageIndex() + " w " + pager(a).getWidth());
    }
}
