package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio339966NoTrackInfoToast implements Runnable {
    final Audio339966 activity;
    
    Audio339966NoTrackInfoToast(Audio339966 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
