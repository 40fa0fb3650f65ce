package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Tracks the downloads of the DownloadManager by media URL. */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            app.util.ErrorLogger.log(e);
        }
    }

    /** The download of this media URL with its current progress, or null when it is not tracked. */
    public Download getDownload(String mediaUrl) {
        if (mediaUrl == null) return null;
        Uri uri = Uri.parse(mediaUrl);
        for (Download current : downloadManager.getCurrentDownloads()) {
            if (current.request.uri.equals(uri)) return current;
        }
        return downloads.get(uri);
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /** Starts downloading the media; the request id is the caller's (the feed item id). */
    public void download(FragmentManager fragmentManager, String id, String title, String mediaUrl, String extension,
                         RenderersFactory renderersFactory) {
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(mediaUrl))
                .setData(Util.getUtf8Bytes(title + "." + extension))
                .build();
        downloadManager.addDownload(request);
    }
}
