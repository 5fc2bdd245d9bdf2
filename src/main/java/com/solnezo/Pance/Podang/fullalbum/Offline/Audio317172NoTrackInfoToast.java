package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast when track info cannot be obtained.
 */
final class Audio317172NoTrackInfoToast
        implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio317172NoTrackInfoToast(Audio317172 activity) {
        this.activity = activity;
    }

    final Audio317172 activity;
}
