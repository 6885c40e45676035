/*
 * Runs CatalogRefreshWorker three times against a local XtreamPanel. With no account stored it
 * succeeds without writing a search index. After a login it succeeds and keeps the rebuilt
 * catalog, and once the panel has stopped it asks to retry.
 */
package com.ixtavan.tv.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestListenableWorkerBuilder;

import app.epg.CatalogSearch;
import app.epg.XtreamSession;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.XtreamPanel;

@RunWith(RobolectricTestRunner.class)
public class CatalogRefreshWorkerTest {

    @Test
    public void refreshRebuildsTheStoredAccountsCatalogAndRetriesWhenThePanelFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; the panel serves the data in the given file.
        XtreamPanel panel = XtreamPanel.start(0, Path.of("stubs/panel/panel-data.txt"));
        CatalogRefreshWorker worker = TestListenableWorkerBuilder.from(context, CatalogRefreshWorker.class).build();
        assertEquals(Result.success(), worker.doWork());
        // With no account the work still counts as done, and no index file is written.
        assertFalse(context.getFileStreamPath("search_index.tsv.gz").exists());

        // The worker is created with the same context and no session of its own. It finds the
        // account only through what the login stores.
        XtreamSession session = new XtreamSession(context);
        session.login(panel.baseUrl(), panel.username, panel.password);
        assertEquals(Result.success(), worker.doWork());
        panel.stop();
        // the rebuilt catalog was kept: a new index reads it without the panel
        assertTrue(new CatalogSearch(context, session).ensureCatalog().size() > 10);

        // Once the panel is unreachable the worker returns retry rather than failure, so
        // WorkManager runs it again later.
        assertEquals(Result.retry(), worker.doWork());
    }
}
