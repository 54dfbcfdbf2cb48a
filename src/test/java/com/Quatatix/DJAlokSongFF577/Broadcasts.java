/*
 * Registers itself with the app's LocalBroadcastManager as soon as it is built, keeps every
 * matching intent in arrival order, and last() scans that record for the newest intent that
 * matches.
 */
package com.Quatatix.DJAlokSongFF577;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the local broadcasts of the given actions.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list lets last() iterate on the test thread while onReceive adds intents,
     * without a ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * @return the last broadcast of the action whose extra has the value, or null.
     */
    Intent last(String action, String extra, String value) {
        Intent found = null;
        for (Intent intent : received) {
            // A null extra matches any intent of the action. When extra is non-null, value must
            // not be null. Later matches overwrite found, so the newest one wins.
            if (action.equals(intent.getAction()) && (extra == null || value.equals(intent.getStringExtra(extra)))) {
                found = intent;
            }
        }
        return found;
    }
}
