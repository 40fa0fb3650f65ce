/*
 * Lets screens pause, resume and delete an article's download, found by its enclosure URL through
 * the app-wide DownloadManager. Each action does nothing when the manager or the download is
 * missing. After every change, the item's DownloadState goes back to -2 so the next display looks
 * the state up again. The bar methods have empty bodies.
 */
package com.appyet.exoplayer;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;

/** The media player's bar and the per-article downloads. */
public class MediaManager {
    /** Stop reason that marks a download paused by the user. */
    public static final int STOP_REASON_PAUSED = 1;

    /** Scrolling hides and shows the player bar; no screen here shows one, so there is nothing to do. */
    public void hideBar() {
    }

    public void showBar() {
    }

    public void pauseDownload(FeedItem item) {
        // A nonzero stop reason keeps the download stopped until resumeDownload sets
        // STOP_REASON_NONE.
        setStopReason(item, STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        setStopReason(item, Download.STOP_REASON_NONE);
    }

    /** Removes the download and its stored data. */
    public void deleteDownload(FeedItem item) {
        Download download = find(item);
        if (download == null) return;
        // The tracker's listener then drops the map entry and deletes the saved file.
        ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(download.request.id);
        item.DownloadState = -2;
    }

    private void setStopReason(FeedItem item, int stopReason) {
        Download download = find(item);
        if (download == null) return;
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(download.request.id, stopReason);
        item.DownloadState = -2;
    }

    private static Download find(FeedItem item) {
        ExoDownLoadManger manager = ExoDownLoadManger.getSingle();
        // A null manager means init has not run, and the lookup key is the item's enclosure link.
        return manager == null ? null : manager.getExoDownloadTracker().getDownload(item.getMediaUrl());
    }
}
