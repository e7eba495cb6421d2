package com.dormevan.songs.lasthits;

import android.widget.Toast;

final class Audio573050$19 implements Runnable {

    final Audio573050 activity;

    Audio573050$19(Audio573050 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure message is shown.
        this.activity.removeDialog(3);
        // Unable to get track info.
        Toast.makeText(this.activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
