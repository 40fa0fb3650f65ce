/*
 * Bridges a BroadcastReceiver to a SyncListener: every received intent is handed straight to the
 * listener fixed at construction, with no filtering here.
 */
package app.feeditem.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the sync-finished broadcast and passes it to its listener. */
public class SyncReceiver extends BroadcastReceiver {
    private final SyncListener listener;

    public SyncReceiver(SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onSyncBroadcast(intent);
    }
}
