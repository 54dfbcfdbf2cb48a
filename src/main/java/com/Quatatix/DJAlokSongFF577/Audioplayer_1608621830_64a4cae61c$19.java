package com.Quatatix.DJAlokSongFF577;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class InfoFailureRunnable implements Runnable {
    final Audioplayer_1608621830_64a4cae61c owner;

    InfoFailureRunnable(Audioplayer_1608621830_64a4cae61c audioplayer_1608621830_64a4cae61c) {
        this.owner = audioplayer_1608621830_64a4cae61c;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
