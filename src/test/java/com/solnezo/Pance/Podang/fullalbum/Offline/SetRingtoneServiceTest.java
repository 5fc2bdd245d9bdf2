package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private int inserts;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent set(AudioItem item, int type, ByteArrayOutputStream copy) {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        shadowOf(service.getContentResolver()).setNextDatabaseIdForInserts(++inserts);
        shadowOf(service.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts), copy);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_FOLDER",
                "Audio339966/playlist_798230_633959_339966");
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_TYPE", type);
        broadcasts.clear();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void aBundledTrackBecomesTheDefaultOfEachTypeAndALiveStreamIsRefused() {
        AudioItem track = new AudioItem("First Tone", "track1.ogg", AudioItem.Source.ASSET);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // The copy goes to the MediaStore entry the service inserts, here the next id.
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            Intent result = set(track, type, copy);
            assertEquals(4480, copy.size());
            assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
            Uri uri = Uri.parse(result.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }

        Intent refused = set(new AudioItem("Radio", "http://127.0.0.1:1/live", AudioItem.Source.STREAM),
                RingtoneManager.TYPE_ALARM, new ByteArrayOutputStream());
        assertEquals(SetRingtoneService.ERROR, refused.getAction());
        assertNull(refused.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
    }
}
