/*
 * Mirrors the DownloadManager's downloads in a map keyed by media URI. The map is seeded from the
 * stored download index and kept current by a listener. When a download completes, one background
 * thread copies its bytes out of the cache into a named file in the given folder, and removing the
 * download deletes that file. getDownload prefers the manager's current list, which carries live
 * progress, and falls back to the map.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import app.util.ErrorLogger;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Tracks the downloads of the DownloadManager by media URL and saves finished ones as files. */
public class DownloadTracker {
    /**
     * Static and single-threaded, so saves from all trackers run one after another, away from the
     * listener's thread.
     */
    private static final Executor EXPORT = Executors.newSingleThreadExecutor();
    private final DownloadManager downloadManager;
    /**
     * A plain HashMap: listener callbacks write it, and getDownload and getDownloads read it,
     * without locking.
     */
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager, Cache cache, File folder) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                // Replaces any earlier entry for the same URI, so the map holds only the latest
                // state per URL.
                downloads.put(download.request.uri, download);
                if (download.state == Download.STATE_COMPLETED) {
                    // A save is queued on every callback that reports a completed state, and the
                    // file name comes from fileOf.
                    EXPORT.execute(() -> save(cache, download.request, fileOf(folder, download.request)));
                }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
                // fileOf derives the same name from the request data, so the file deleted here is
                // the one written on completion.
                fileOf(folder, download.request).delete();
            }
        });
        // try-with-resources closes the cursor. A read error is logged and leaves whatever entries
        // were loaded so far.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    /** The file a finished download is saved as: its title and extension (the request's data). */
    private static File fileOf(File folder, DownloadRequest request) {
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe become
        // underscores. For example, data "A/B: part 1.mp3" gives "A_B_ part 1.mp3".
        return new File(folder, Util.fromUtf8Bytes(request.data).replaceAll("[\\\\/:*?\"<>|]", "_"));
    }

    /** Copies the downloaded media from the download cache to the file. */
    private static void save(Cache cache, DownloadRequest request, File file) {
        CacheDataSource source = new CacheDataSource.Factory().setCache(cache).createDataSource();
        try (OutputStream out = new FileOutputStream(file)) {
            // The key must match the cache key the download used, or the cache lookup finds no
            // data.
            source.open(new DataSpec.Builder().setUri(request.uri).setKey(request.customCacheKey).build());
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KiB chunks until the source reports end of input.
            while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // On an error, a partly written file stays in the folder.
            ErrorLogger.log(e);
        } finally {
            try {
                // close runs even when open failed, and its own error is logged separately.
                source.close();
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /** The download of this media URL with its current progress, or null when it is not tracked. */
    public Download getDownload(String mediaUrl) {
        if (mediaUrl == null) return null;
        Uri uri = Uri.parse(mediaUrl);
        // The manager's current list holds live progress, which can be newer than the map entry.
        for (Download current : downloadManager.getCurrentDownloads()) {
            if (current.request.uri.equals(uri)) return current;
        }
        // Falls back to the map, and returns null when the URI was never seen.
        return downloads.get(uri);
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map, not a copy, so callers see later listener updates.
        return downloads;
    }

    /** Starts downloading the media; the request id is the caller's (the feed item id). */
    public void download(FragmentManager fragmentManager, String id, String title, String mediaUrl, String extension,
                         RenderersFactory renderersFactory) {
        // The request data holds title.extension, which fileOf later uses as the saved file's
        // name. For example, title "Ep 1" with extension "mp3" gives "Ep 1.mp3".
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(mediaUrl))
                .setData(Util.getUtf8Bytes(title + "." + extension))
                .build();
        downloadManager.addDownload(request);
    }
}
