/*
 * Runs SetRingtoneService's onHandleIntent on the test thread for an ASSET item named missing.ogg.
 * A LocalBroadcastManager receiver listening for both RINGTONE_SET and ERROR records which actions
 * are sent. The test passes only when exactly one ERROR arrives and the default alarm sound stays
 * unset.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The screens' set-sound tests cover RINGTONE_SET; here a track whose file is missing ends in ERROR. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void aTrackWhoseFileIsMissingEndsInError() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> broadcasts = new ArrayList<>();
        // Listening for RINGTONE_SET too means a reported success would appear in broadcasts and
        // fail the equality check.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Gone", "missing.ogg", AudioItem.Source.ASSET));
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_FOLDER",
                "Audio339966/playlist_798230_633959_339966");
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_ALARM);
        // Called directly and synchronously, so the service's worker thread plays no part.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        // Delivers the local broadcasts, which the manager posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SetRingtoneService.ERROR), broadcasts);
        // No alarm sound was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
