/*
 * Builds the app-wide download stack: a standalone database, a never-evicting cache under the app
 * cache folder and an HTTP source that follows cross-protocol redirects. These feed a
 * DownloadManager with two worker threads and no requirements. The tracker is attached before
 * downloads resume, and init must run before getSingle returns anything other than null.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.appyet.context.ApplicationContext;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's one ExoPlayer DownloadManager; finished downloads are saved to the app's download folder. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        // The application context is cast to ApplicationContext, so init throws a
        // ClassCastException if the Application is any other class.
        Context app = context.getApplicationContext();
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(app);
        File folder = ((ApplicationContext) app).getDownloadFolder();
        // NoOpCacheEvictor never evicts, so downloaded media stays in the cache until its download
        // is removed.
        SimpleCache cache = new SimpleCache(new File(app.getCacheDir(), "exo"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(app, databaseProvider, cache,
                new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true), Executors.newFixedThreadPool(2));
        // Requirements(0) sets no conditions, so downloads run on any network and in any device
        // state.
        downloadManager.setRequirements(new Requirements(0));
        downloadTracker = new DownloadTracker(downloadManager, cache, folder);
        // Lifts the manager's global pause so that queued downloads can start.
        downloadManager.resumeDownloads();
    }

    /** Creates the manager on the app's start; a new start (as in tests) replaces the old one. */
    public static synchronized void init(Context context) {
        single = new ExoDownLoadManger(context);
    }

    /** The manager, or null before the app started it. */
    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
