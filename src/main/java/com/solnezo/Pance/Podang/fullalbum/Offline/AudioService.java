/*
 * Keeps one MediaPlayer per track: play() releases the old player, builds a new one from an asset,
 * a cached file or the uri, and prepares it asynchronously, after which onPrepared, onCompletion
 * and onError move through the Playlist. Every state change goes through setState, which mirrors
 * it into the playlist, broadcasts it, drives the position ticks and the notification. A play
 * request for a list the service does not hold waits until a playlist manager reports the list
 * loaded through the static onPlaylistLoaded. Player callbacks check the MediaPlayer they get, so
 * events from a released player are ignored.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer: bundled assets, remote files, cached (local) files and live
 * streams. Screens bind it (audio.action.START) and start it with the play, pause, stop, previous
 * and next actions; it tells them what it does through local broadcasts, and shows a notification
 * that reopens the screen that owns the playlist while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared counts only Playing and
     * Paused.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.solnezo.Pance.Podang.fullalbum.Offline.";
    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = P + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    public static final String STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String ERROR = P + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Each startForeground uses this id, so every update replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * positionUpdater reposts itself at this interval while the state is Playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;
    /** Failed tracks skipped in a row before playback stops. */
    private static final int MAX_ERRORS = 3;

    /** The running service, for the statics the playlist managers call from their threads. */
    private static volatile WeakReference<AudioService> instance = new WeakReference<>(null);

    /** Where playback starts in the next prepared track, in ms; used once. */
    public int startPosition;
    /** Tracks that failed in a row. */
    public int errorCount;

    /**
     * Returned from onBind to every binding client.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Main-looper handler, so positionUpdater and playPending run on the main thread even when
     * onPlaylistLoaded comes from a manager's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * volatile because takePlayerState reads it on the playlist manager's thread.
     */
    private volatile PlayerState state = PlayerState.Stopped;
    /**
     * Taken from each PLAY intent, 0 when the extra is absent, and sent with every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private String nowPlayingText = "";
    /**
     * resumeOnFocusGain is set only by a transient focus loss while playing and used up by the
     * next gain.
     */
    private boolean hasAudioFocus;
    private boolean resumeOnFocusGain;
    /**
     * True between startForeground and stopForeground; setNowPlayingText rebuilds the notification
     * only then.
     */
    private boolean foreground;

    /** A play request that waits for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * -1 when the request named no track.
     */
    private int pendingTrackIndex = -1;
    /**
     * Registered only while a request waits and a manager prefix was given; clearPending
     * unregisters it.
     */
    private BroadcastReceiver pendingLoadReceiver;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops reposting once the state leaves Playing; setState and releasePlayer also
            // remove it, so at most one copy is queued.
            if (state == PlayerState.Playing) {
                Intent intent = new Intent(POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * Called by a playlist manager when it has loaded a saved playlist: the playlist takes the
     * player state of the service when it is the list the service holds, and a play request
     * waiting for it is carried out.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The reference holds null once the service is destroyed, so a late load does nothing.
        final AudioService service = instance.get();
        if (service != null && loaded != null) {
            // The state is copied at once on the caller's thread, while starting playback is
            // posted to the main thread where the player and the pending request are handled.
            service.takePlayerState(loaded);
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /** Called by a playlist manager when it has expanded the given playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance.get();
        if (service != null && expanded != null) {
            service.takePlayerState(expanded);
        }
    }

    private void takePlayerState(Playlist other) {
        // setState writes only to the list object the service holds, so a freshly loaded or
        // expanded copy of the same list gets the live state here.
        if (other.isSamePlaylist(playlist)) {
            other.playerState = state;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy only if it still points at this service.
        instance = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist from Android O on; the channel must exist before
        // updateNotification posts to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Kept after this intent, for the state broadcasts that follow.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // If the process is killed, the service is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        // Unregisters a waiting failure receiver that would otherwise outlive the service.
        clearPending();
        // A newer instance may already have replaced the reference; only this service's own entry
        // is cleared.
        if (instance.get() == this) {
            instance = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without a playlist id plays from the list already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the list the service holds: ask its manager to load it, and play when it has.
            waitForPlaylist(playlistId, index, intent);
            return;
        }
        // With nothing to play the service stops itself, but only if it is not already playing,
        // paused or preparing.
        if (playlist == null || playlist.size() == 0) {
            if (state == PlayerState.Stopped) {
                stopSelf();
            }
            return;
        }
        // Example: no index with current index 4 picks track 4; no index and no current track (-1)
        // picks track 0.
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        // A paused service resumes only for the same index and item; the same track already
        // playing is left alone, and any other case, preparing included, starts the track afresh.
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex() && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            resume();
        } else if (state != PlayerState.Playing || index != playlist.getCurrentIndex()
                || !AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            play(index);
        }
    }

    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // A newer request replaces an older pending one, together with its failure receiver.
        clearPending();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The title shows as now-playing text while the list loads.
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // A load that fails drops the request.
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    clearPending();
                }
            };
            // The failure broadcasts are named from the manager's prefix; either one drops the
            // pending request.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                // Asks the manager to load the list; the answer comes later through
                // onPlaylistLoaded or a failure broadcast.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPending();
                // A cancelled PendingIntent cannot load the list, so the request is dropped and
                // the error is broadcast.
                broadcastError(e.toString());
            }
        }
    }

    private void playPending(Playlist loaded) {
        // A loaded list that is not the awaited one is ignored here; its state was already taken
        // in onPlaylistLoaded.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            // The index is read first because clearPending resets it to -1.
            clearPending();
            setPlaylist(loaded);
            // An index the loaded list does not accept falls back to the first track.
            play(loaded.isValidIndex(index) ? index : 0);
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    /** Hands the service a playlist; playback of a different list stops. */
    public void setPlaylist(Playlist newPlaylist) {
        // Playback stops only when a different list replaces a list that is not stopped; the same
        // list, a first list or null keep the player going.
        if (newPlaylist != null && playlist != null && !newPlaylist.isSamePlaylist(playlist) && state != PlayerState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /** With false the service asks for audio focus again before it next plays. */
    public void setHasAudioFocus(boolean hasAudioFocus) {
        this.hasAudioFocus = hasAudioFocus;
        // A resume owed to an earlier transient loss is dropped with the flag.
        resumeOnFocusGain = false;
    }

    /** Prepares and plays the track at index. */
    private void play(int index) {
        // The old player goes first, so its late callbacks fail the mp != player checks.
        releasePlayer();
        // No list or an invalid index ends playback instead of leaving an old track playing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcastManager.sendBroadcast(new Intent(TRACK_CHANGED));
        // An untitled track shows its uri.
        setNowPlayingText(currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        // Focus is asked once and kept across tracks; if it is refused the track still plays and
        // the next play asks again.
        if (!hasAudioFocus) {
            hasAudioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // MediaPlayer holds a partial wake lock while it plays, keeping the CPU running with the
        // screen off; this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isBundled()) {
                String folder = playlist.folder;
                // Example: folder "album" and uri "track.mp3" open the asset "album/track.mp3"; a
                // null or empty folder opens "track.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // The player keeps its own duplicate of the descriptor; this one is let go with afd.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                // A remote track with a downloaded copy plays the local file.
                String cached = cachedPath(currentItem);
                player.setDataSource(cached != null ? cached : currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync, so screens see it for the whole
            // preparation.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure takes the same path as a player error: skip to the next track or
            // stop.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that was already replaced.
        if (mp != player) {
            return;
        }
        // A track that prepares ends the failure run, so only failures in a row count toward
        // stopping.
        errorCount = 0;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // startPosition is used by one track only and cleared whether it was used or not.
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // advance with TRACK_ENDED moves the current index; when it reports no next track,
        // playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            return true;
        }
        // Example: with MAX_ERRORS 3, the first and second failures in a row skip on and the third
        // stops. At the last index playback stops, since the index check comes before advance.
        errorCount++;
        String title = currentItem != null ? currentItem.title : "";
        broadcastError(getString(R.string.error_playing_track, title));
        // A failed track is skipped, until too many fail in a row.
        if (errorCount < MAX_ERRORS && playlist != null && playlist.getCurrentIndex() < playlist.size() - 1
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain resumes only a pause caused by a transient loss; a pause the user made stays.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            hasAudioFocus = true;
            if (resumeOnFocusGain) {
                resumeOnFocusGain = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A lasting loss pauses with no later resume; since hasAudioFocus is false, the next
            // play asks for focus again.
            hasAudioFocus = false;
            pause();
        } else if (state == PlayerState.Playing) {
            // A transient loss pauses until the focus comes back.
            resumeOnFocusGain = true;
            pause();
        }
    }

    private void pause() {
        // Pause acts only from Playing and resume only from Paused; any other state is left as it
        // is.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        if (hasAudioFocus) {
            // Focus is given back on every stop, so the next play asks for it again.
            audioManager.abandonAudioFocus(this);
            hasAudioFocus = false;
        }
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // A bound service keeps running after stopSelf until its clients unbind.
        stopSelf();
    }

    private void previous() {
        if (playlist != null && playlist.size() > 0) {
            // The track at the index the playlist then reports is played, even when it is the same
            // one.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
    }

    private void next() {
        if (playlist != null && playlist.size() > 0) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
    }

    private void releasePlayer() {
        // The position ticks stop with the player, so they never read a released one.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, for screens that hold the same list object.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        handler.removeCallbacks(positionUpdater);
        // Only Playing starts the ticks, and the first one goes out at once.
        if (newState == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
        // Only a notification already showing is rebuilt, so a text change alone never brings the
        // service to the foreground.
        if (foreground) {
            updateNotification();
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** In the foreground with a notification while a track plays or is prepared; out when stopped. */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            // stopForeground(true) removes the notification too.
            stopForeground(true);
            foreground = false;
            return;
        }
        // A paused notification is not ongoing, so the user can swipe it away; a playing or
        // preparing one cannot be.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == PlayerState.Paused ? R.string.audio_paused : R.string.audio_playing))
                .setOngoing(state != PlayerState.Paused)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        PendingIntent contentIntent = createScreenIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        Notification notification = builder.build();
        // startForeground with the same id replaces the shown notification in place.
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;
    }

    /** Reopens the screen that owns the playlist: its id is the screen's class name. */
    private PendingIntent createScreenIntent() {
        if (playlist == null || playlist.id.length() == 0) {
            return null;
        }
        // The playlist id is used as the activity class name; an empty id gives no content intent.
        Intent intent = new Intent().setClassName(this, playlist.id);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each build refresh the extras of one
        // shared PendingIntent.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void seekTo(int position) {
        // Seeking is ignored while stopped or preparing; the new position is broadcast at once
        // instead of at the next tick.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Position in the current track in ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in ms; -1 when no track is prepared or it has none. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean isPrepared() {
        // Both checks are needed because play() and stop() change the player and the state at
        // different steps.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    /** The track comes over the network, not from the assets or a local file. */
    public boolean isStreaming() {
        // Streaming means not stopped, an http or https uri, and no downloaded copy on disk.
        return state != PlayerState.Stopped && currentItem != null && !currentItem.isBundled()
                && (currentItem.uri.startsWith("http://") || currentItem.uri.startsWith("https://"))
                && cachedPath(currentItem) == null;
    }

    /** The downloaded copy of a remote track in the screens' shared audio cache, or null. */
    private static String cachedPath(AudioItem item) {
        // Looks only at the map registered as "audio_cache.dat"; with none registered, no track
        // counts as cached.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
        // An entry whose file has since gone counts as uncached, and the uri is played instead.
        return path != null && new File(path).exists() ? path : null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These names are the ones onStartCommand matches, for callers that build control intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
