/*
 * Callback contract through which SyncReceiver forwards the received broadcast Intent unchanged.
 */
package app.feeditem.receiver;

import android.content.Intent;

/** Told when a sync has finished (the ApplicationContext.syncAction broadcast). */
public interface SyncListener {
    void onSyncBroadcast(Intent data);
}
