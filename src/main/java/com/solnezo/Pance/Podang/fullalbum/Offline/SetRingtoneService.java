/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras, and addSound copies the audio into a public sounds folder and registers
 * it with the MediaStore. The returned uri then becomes the system default for that type.
 * openTrack picks the source, which is an asset, an HTTP(S) stream or a local file. Any
 * IOException or RuntimeException leads to ERROR instead of RINGTONE_SET, sent through
 * LocalBroadcastManager to this app's receivers only.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track where the system keeps its sounds, adds it to the MediaStore and makes it the
 * default ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager type).
 * Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * This prefix namespaces every extra and action name below.
     */
    private static final String P = "com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = P + "RINGTONE_SET";
    public static final String ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = addSound(item, folder, type);
            // Changing system defaults needs the write-settings permission; without it this throws
            // a SecurityException, which the catch turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the sounds folder of its type and returns its MediaStore uri. */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own public folders, and every other type goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        String title = item.title.length() > 0 ? item.title : name;
        // The MIME type comes from the extension: .mp3 gives audio/mpeg, .wav gives audio/x-wav,
        // and anything else is labelled audio/ogg.
        String mimeType = name != null && name.endsWith(".mp3") ? "audio/mpeg"
                : name != null && name.endsWith(".wav") ? "audio/x-wav" : "audio/ogg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        try (InputStream in = openTrack(item, folder)) {
            // From Android 10 the entry is created through the MediaStore under RELATIVE_PATH and
            // written through the returned uri. Earlier versions write the file directly and then
            // register its path in the DATA column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
        }
        return uri;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isBundled()) {
            // Bundled tracks are assets: uri "a.mp3" with folder "sounds" opens "sounds/a.mp3",
            // and a null or empty folder opens the uri as it is.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        // A file: uri is reduced to its path, and anything else is taken as a plain file path.
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    /**
     * Copies to end of stream in 8 KB chunks; the callers' try-with-resources closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
