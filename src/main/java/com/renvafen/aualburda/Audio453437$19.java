package com.renvafen.aualburda;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio453437$19 implements Runnable {
    final Audio453437 outer;

    Audio453437$19(final Audio453437 parentArg) {
        super();

        this.outer = parentArg;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
