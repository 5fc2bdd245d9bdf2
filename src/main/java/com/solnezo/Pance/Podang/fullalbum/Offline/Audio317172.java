/*
 * Runs a screen that shows an audio playlist, drives a bound playback service and a bound cache
 * service, and keeps a control bar (seek bar, time labels, title, play and pause buttons, mode
 * indicators) in step with playback. The playlist is either built from resource arrays in onCreate
 * or loaded and expanded by the playlist manager service. The manager's results come back as local
 * broadcasts, which replace the playlist field and hand it to the player through
 * syncServicePlaylist. Player broadcasts and the one-second progressUpdater drive the control bar.
 * Once both services are connected, a CacheSyncTask reconciles cache records with files on disk
 * and with the play state. onStart binds both services and registers three receivers; onStop saves
 * an expandable playlist, cancels the sync, unbinds and unregisters, so these connections exist
 * only while the screen is started.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control bar buttons, and as item-click and context-menu
 * listener for the playlist rows; refreshPlaylistView passes this activity to the adapter for both
 * listener roles.
 */
public class Audio317172
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text handed to setTrackTitle, kept even when no title view exists. Several paths
     * compare it with the no_track string to decide whether a real title may be overwritten or
     * cleared. It is saved and restored across recreation.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means no permission flow is in progress. Codes 1, 2 and 3 select ringtone, notification
     * and alarm in both handleSaveRequest and onRequestPermissionsResult. These two fields carry
     * the choice across the asynchronous dialog and permission callbacks.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending sound request applies to, or -1; it is read back when the
     * permission result arrives, because the system callback does not carry it.
     */
    private int permissionRequestPosition = -1;
    /**
     * Refreshed from the stream-mode preference at every onStart.
     */
    private StreamMode playerType = StreamMode.STREAM;

    private Toast toast = null;

    private int toolbarColor;
    /**
     * Starting value only: applyToolbarColors replaces it when a color is passed in or when the
     * toolbar theme resolves, and copies it into secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set only after onServiceConnected has run. Together with serviceStarting it stops onStart
     * from binding twice, and it tells playTrack whether it must bind itself.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStop unbinds when
     * either flag is set, so a bind that is still pending is released as well.
     */
    private boolean serviceStarting = false;

    /**
     * These enable flags gate both which context menu entries are added and whether
     * onContextItemSelected acts on them, so a disabled entry is ignored even if a stale menu
     * delivers it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides what the next blinker tick does: true shows the current-time label, false hides it,
     * and the tick then flips the flag.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to play automatically, taken from the launching intent's AutoPlayTrack extra; -1 means
     * none. Whichever of onServiceConnected or refreshPlaylistView first finds both playlist and
     * service consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Content view of info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold what dialog 2 shows. They are set by showTrackInfo or the metadata
     * callbacks and saved across recreation, so a rotated screen can redraw the dialog without
     * fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched for dialog 3, or null when no fetch is running; it is
     * saved as a parcelable so a fetch interrupted by recreation still reopens the info flow.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. isNewBadHtml compares against it,
     * so onPrepareDialog goes straight to showTrackInfo for that uri instead of fetching again. It
     * is written in the fetch's error callback.
     */
    volatile String lastBadHtml;

    /**
     * When true and no auto-play row is set, row 0 plays once both playlist and service are
     * available; the consumers clear it after one use.
     */
    private boolean playFirstTrackPending;
    /**
     * True when the resource arrays list tracks that the manager service must expand. It chooses
     * between loading through the service and building the playlist locally in onCreate, and it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;

    protected LinearLayoutManager layoutManager;

    /**
     * The most recently started sync task; onStop cancels it through this reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Records a refresh animation requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the animation when it sees this flag. It is saved across
     * recreation for the same reason.
     */
    private boolean progressActive;
    /**
     * Whether the refresh action stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Null whenever the refresh item has been removed from the menu, which makes the animation
     * methods only record or clear the flag.
     */
    private MenuItem refreshMenuItem;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * The list this screen shows. It may be a different object from the player's list;
     * isSamePlaylist decides whether the two count as the same playlist, and onServiceConnected
     * adopts the player's instance when they do.
     */
    private Playlist playlist;

    protected RecyclerView playlistView;

    private AudioCacheControl playbackHelper;

    boolean showingTrackInfo;
    private AudioService audioService;

    /**
     * String resource id resolved once in onCreate, used for share text when no track text can be
     * built.
     */
    int fallbackTextId = -1;

    private static final String ANALYTICS_EVENT = "Audio";

    /**
     * Preferences file that holds only the shuffle and repeat modes. Scroll position and player
     * state go to the activity's own getPreferences file, so the two sets of keys never share a
     * file.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.solnezo.Pance.Podang.fullalbum.Offline.AudioActivity";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name the playlist manager loads from and saves to; load, save and expand requests all
     * pass it.
     */
    private static final String PLAYLIST_FILENAME = "Audio317172_playlist.json";

    /**
     * Connection to the playback service; it reconciles the screen's playlist with the one the
     * service already holds and then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow the
            // lookup to yield no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // The UI is refreshed first, so the control bar reflects the service before the
            // playlist is reconciled.
            refreshPlaybackUi();

            // A service paused on this playlist resumes the blinking time label that signals the
            // pause.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {

                // When the service already has a list that is the same playlist, its instance
                // replaces ours, so the current index and player state come from the service and
                // the adapter redraws from it.
                final Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Each hand-over of a playlist in this file resets the service's error
                        // count and audio focus flag this way.
                        audioService.errorCount = 0;
                        audioService.setHasAudioFocus(false);

                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet, hand it ours
                    audioService.setPlaylist(playlist);
                    // Same reset as above, now for a playlist the service did not have before.
                    audioService.errorCount = 0;
                    audioService.setHasAudioFocus(false);
                }

                // An explicit auto-play row wins over the play-first request, and both are
                // cleared. For example, a launch with AutoPlayTrack 3 calls playTrack(3) and then
                // sets autoPlayTrack to -1, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            // The indicators are read through the preference-first getters, so they match what was
            // saved rather than the object just adopted.
            updateModeIndicators();
            // Syncing needs both services. Each connection callback starts it only if the other is
            // already bound, so the second one to connect triggers it.
            if (cacheServiceBound) {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Receives the cache service through the same binder reference lookup as the player
            // connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            // Names the cache service's data file and passes this screen's own cache file to
            // requestMerge, before any sync reads cache records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio317172_cache.dat");
            // Counterpart of the check in the player connection: the sync starts here only if the
            // player connected first.
            if (serviceBound) {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The helper is dropped together with the service it depends on.
            playbackHelper = null;
        }
    };

    /**
     * Creates a fresh task for each call, because an AsyncTask can execute only once; the activity
     * is assigned before execute because doInBackground reads the playlist and both services
     * through it.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles the label and then flips the flag. Starting from false, the first
            // tick hides the label, the second shows it, and so on; stopBlinking forces it visible
            // so a stop never leaves it hidden.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling ticker that is started by refreshPlaybackUi. It moves the seek bar and
     * current-time label and posts itself again one second later, but only while the service
     * reports playing, so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();

                    // -1 means the service has no position to report; the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // Posting through the seek bar keeps the next tick on the UI thread;
                        // onStop clears seekBar, so a tick after that does nothing and posts
                        // nothing further.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Below Android 6.0 (API 23) apps may write system settings without asking; from 6.0 on, the
     * user has to grant it, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * The stored preference comes first, defaulting to SEQUENTIAL when nothing is stored. The
     * playlist and service fallbacks run only when no preferences object is returned. valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, defaulting to OFF; because the preference is read
     * first, the persisted mode is used for new playlists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT.toLowerCase() + "_event";
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist field and
     * pass it on to the player. NOT_LOADED starts an expansion. ERROR stops the refresh animation
     * when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // True only when the service exists and either holds no list or holds this same
                // playlist; in that case it is given the new list again after the sync below.
                boolean playListNotReplaced = true;
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
                    playListNotReplaced = false;
                }

                // The modes are read before the swap, so the new playlist keeps the user's shuffle
                // and repeat choice instead of whatever it was built with.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager keeps its result in a static slot, read here rather than from the
                // intent.
                final Playlist newPlaylist = Audio317172_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Syncing first lets the service keep its current track in the new list before
                    // refreshPlaylistView might start auto-play.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (playListNotReplaced) {
                        // Safe to dereference: playListNotReplaced is true only when audioService
                        // was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays; its
                // result arrives later as EXPANDED.
                expandPlaylist();
            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same swap as LOADED, minus the save and the playback refresh; expandPlaylist
                // already asks the manager to save after expanding.
                boolean playListNotReplaced = true;
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
                    playListNotReplaced = false;
                }

                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio317172_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playListNotReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the spinner cannot stay on.
                stopRefreshAnimation();
            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name that matches no constant. Only an expansion error acts, by stopping the
                // spinner that expandPlaylist started.
                final String statusString = intent.getStringExtra(
                        "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles player broadcasts only while the service is playing this screen's playlist, so
     * events about another playlist leave this control bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra(
                            "com.solnezo.Pance.Podang.fullalbum.Offline.extra.STATE");
                    intent.getIntExtra(
                            "com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);
                    // Passing a missing STATE extra to valueOf throws NullPointerException.
                    switch (AudioService.PlayerState.valueOf(stateString)) {
                        // Preparing counts as playing for the buttons (pause shows) and resets
                        // progress to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The title is cleared unless it already shows the no_track text, so that
                        // message stays visible.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // refreshPlaybackUi reloads the duration and restarts the one-second
                        // progress ticker.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so per-row state follows the player.
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.POSITION_CHANGED".equals(action)) {

                    // Position updates between ticks; the value uses the same units as the seek
                    // bar maximum, which refreshPlaybackUi sets from getDuration.
                    if (seekBar != null) {
                        final int currentPosition = intent.getIntExtra(
                                "com.solnezo.Pance.Podang.fullalbum.Offline.extra.SEEK_POSITION", /* default */ 0);

                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormat.format(currentPosition));
                    }

                } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra(
                            "com.solnezo.Pance.Podang.fullalbum.Offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track message. When the player is stopped, a real
                    // title is cleared rather than replaced, matching the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra(
                            "com.solnezo.Pance.Podang.fullalbum.Offline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; neither branch takes
     * any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Central test used throughout the file: false when either side is null, otherwise
     * isSamePlaylist decides whether the service is on this screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    /**
     * -1 means no color was supplied, so the primary color comes from the toolbar theme's primary
     * text color. The secondary color starts as a copy of the primary and is replaced by the
     * theme's secondary text color when a theme resolves. The shuffle and repeat indicators take
     * the secondary color; the other controls take the primary.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {

            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, themeResId));
            }

        } else {
            primaryColor = color;
        }

        // Without a toolbar theme the indicators keep the same color as the other controls.
        secondaryColor = primaryColor;

        final int themeResId = ThemeAttrs.resolveResourceId(
                this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryTextColor(
                    ThemeAttrs.createThemedContext(this, themeResId), primaryColor);
        }

        // now update the toolbar

        ImageView playView =
                (ImageView) findViewById(R.id.play);
        // Each view is looked up fresh and skipped when absent, so layouts without some controls
        // still work.
        if (playView != null) {
            playView.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView =
                (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView =
                (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        // This local shadows the field of the same name; the field itself is left unchanged here.
        final TextView timeCurrentView =
                (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        final ImageView prevView =
                (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView =
                (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView totalView =
                (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Pause shows and play hides only when the caller reports playing and the service is on this
     * playlist; in every other case play shows. The buttons are looked up lazily, because onStop
     * and the layout may not have set them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = (playing && isPlayingPlaylist());
        if (playButton == null) {

            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {

            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A title with artist, album and year becomes "Title (Artist, Album, Year)". Missing parts
     * are dropped together with their comma, for example "Title (Album)". Online items add " " and
     * the uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {

            final String title = item.title;
            // Without a title the uri alone is used; an item with neither title nor uri yields the
            // listening_to text around an empty value.
            if (title != null && title.length() > 0) {

                String result = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    // For example, artist "Band", no album, year "1999" gives "Song (Band, 1999)"
                    // through the else-if below.
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", ";
                            result += album;
                            if (hasYear) {
                                result += ", ";
                                result += year;
                            }
                        } else if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }

                // Sharable items get their uri appended, so the shared text carries a link.
                if (item.isSharable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
                text = result;
            } else {
                final String filename = item.uri;
                if (filename != null && filename.length() > 0) {

                    text = item.uri;
                }
            }
        }
        // Each result is wrapped in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Code and position are stored first, because the rationale dialog and the asynchronous
     * permission result both read them from the fields. With storage permission already granted,
     * the request is carried out at once and the fields are reset.
     */
    private void handleSaveRequest(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestPosition = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // We don't have permission to write to external storage.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system suggests explaining, the request waits for the user's OK; cancel
                // or dismiss clears the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The position is not passed here. onRequestPermissionsResult
                                    // reads permissionRequestPosition instead.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused as the request code, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio317172.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Negative falls through to the default branch, which clears
                                    // the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }


        } else {

            // We have permission to write to external storage.
            switch (requestCode) {
                // Code 1 maps to ringtone, 2 to notification and 3 to alarm, the same mapping as
                // onRequestPermissionsResult and the context menu groups.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no system callback follows when permission was already held.
            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and, for ringtones, a phone radio. Each failure shows a toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        final String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // external storage is not available

            Toast.makeText(Audio317172.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

            if (item != null) {

                if (item.source.isLiveStream()) {

                    Toast.makeText(Audio317172.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {

                    // If this is a ringtone and the phone can't make calls, warn the user.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(Audio317172.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(Audio317172.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }

            } else {
                Toast.makeText(Audio317172.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio317172.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes a phone when no telephony manager is returned; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the adapter on the first call and afterwards just swaps its playlist. It then
     * restores the scroll position and consumes a pending auto-play once the service is present.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(
                            Audio317172.this,
                            Audio317172.this,
                            Audio317172.this,
                            playlist,
                            R.layout.audio_list_row_audio317172));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the scroll index that savePlaybackState stores in the activity's own preferences,
        // not in PLAYLIST_PREFS_NAME.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        // For example, reopening the screen while this playlist is paused leaves it paused. The
        // request flags are cleared in every case, so a skipped request is dropped, not deferred.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean gotPlaylistFromService = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !gotPlaylistFromService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

                playFirstTrackPending = false;
            } else if (playFirstTrackPending) {
                final boolean gotPlaylistFromService = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !gotPlaylistFromService)) {
                    playTrack(0);
                }
                playFirstTrackPending = false;
            }
        }
    }

    /**
     * Applies the mode to the screen's list, reshuffling and redrawing when shuffle is turned on,
     * then to the service's list. Finally it updates the indicator, stores the mode and shows the
     * optional toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode newMode, final String toastMessage) {
        if (playlist != null) {

            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        final Playlist currentPlaylist =
                (audioService != null) ? audioService.getCurrentPlaylist() : null;
        if (currentPlaylist != null) {

            currentPlaylist.shuffleMode = newMode;

            // The service's list is reshuffled on its own only when isSameContent reports that its
            // content differs from the screen's list.
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    !(playlist != null ? currentPlaylist.isSameContent(playlist) : false)) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, then updates the indicator and
     * preference the same way setPlaylistMode does.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle keeps the current drawable and only recolors to primaryColor; every other mode
     * restores the shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        final ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and are
     * told apart by color: secondary for off, primary for all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        final ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(
                            this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are refreshed from the preference-first getters.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is created lazily and reused, each call setting new text and showing it again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();

            }
        }
    }

    // hands the new playlist to the service, keeping its current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getCurrentPlaylist();
            if (currentPlaylist != null) {
                Playlist.resetRandom();
                // Compares the service's list with the playlist field, which each caller has just
                // set to newPlaylist. Matching content skips the index fix-up. A differing list
                // that is not the same playlist makes the method return without handing anything
                // over, so the service keeps its own list.
                if (!currentPlaylist.contentEquals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index counts only if it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first by item
                    // and then by uri. For example, a track at row 4 of the old list and row 6 of
                    // the new gives setCurrentIndex(6).
                    int playingIndex = currentPlaylist.getCurrentIndex();
                    if (playingIndex == -1
                            || !AudioItem.isSameTrack(currentPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        final AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            playingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1, when the track is not found, leaves the new list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Copies the service's state so the new list starts with the same player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Moves the list's cursor, hands the whole list to the service and sends a play intent
     * carrying the row. If not yet bound, it binds with that same intent and lets
     * onServiceConnected refresh the UI; otherwise it refreshes immediately. The adapter must
     * already be set, since the item is taken from it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setHasAudioFocus(false);

                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.solnezo.Pance.Podang.fullalbum.Offline.extra.TRACK_INDEX",
                        position);

                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // Starting is delegated to the timer object that toggles the current-time label.
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Only acts once the time label exists; the label is then forced visible so a stop
            // mid-blink never leaves it hidden.
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The text is recorded even when no view exists yet, so later comparisons and
     * onSaveInstanceState still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)
                    findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    // without a menu item yet, remember to start once the menu is created
    private void startRefreshAnimation() {
        // With a menu item present, the spinner view replaces the icon and the pending flag is
        // cleared, because the request has been met.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clearing the flag also cancels any animation still waiting for the menu.
        progressActive = false;
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, plus the
     * list's player state name and current index, in the activity's preferences. Of these,
     * refreshPlaylistView reads back LIST_INDEX.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. For each playlist row
     * it corrects the cache record's downloaded flag against files on disk, queues downloads left
     * in QUEUED state, and rewrites play-related cache states from the player's state. It returns
     * whether any record changed.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio317172 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean requiresSave = false;
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cacheService = this.activity.audioCacheService;
            boolean enableAutoCache;
            boolean enableCacheQueue;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && cacheService != null) {
                enableAutoCache = CachePrefs.isAutoCacheEnabled();
                enableCacheQueue = CachePrefs.isEnabled();
                final AudioService audioService = this.activity.audioService;
                if (audioService != null) {
                    final Playlist activePlaylist = this.activity.playlist;
                    final Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    // Only rows of the list the player is actually on can match the current item;
                    // for any other list AudioItem.empty() is compared instead.
                    final boolean isActivePlaylist = activePlaylist.isSamePlaylist(servicePlaylist);
                    final AudioItem currentItem = (isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    final int playlistSize = this.activity.playlist.size();
                    // The cancellation check runs on every row, so onStop's cancel(true) ends the
                    // loop early.
                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String trackPath = item.uri;
                            final boolean trackIsCurrentItem = item.isSameAs(currentItem);
                            final boolean trackIsCached = cacheService.isTracked(trackPath);
                            CacheItem cacheItem = null;
                            if (trackIsCached) {
                                cacheItem = cacheService.getCacheItem(trackPath);
                                // A downloaded flag survives only when auto-cache is enabled and a
                                // file exists at the record's path; otherwise it is cleared. For
                                // example, with auto-cache off every downloaded flag on this list
                                // is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(enableAutoCache ? (this.activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists()) : false)) {
                                        this.activity.audioCacheService.setDownloaded(trackPath, false);
                                        requiresSave = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag becomes flagged when its
                                    // file exists under auto-cache, and otherwise drops back to
                                    // NONE.
                                    final CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (enableAutoCache ? (this.activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists()) : false) {
                                            this.activity.audioCacheService.setDownloaded(trackPath, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
                                        }
                                        requiresSave = true;
                                    }
                                }
                                // cacheState is read from the CacheItem fetched before the corrections
                                // above, so it may not include a setStatus made earlier in this
                                // same iteration.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows are requested again only when the cache queue is
                                // enabled, and never for live streams or non-downloadable items.
                                if (enableCacheQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isActivePlaylist || !trackIsCurrentItem)) {

                                    this.activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
                                    requiresSave = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it
                            // unchanged.
                            if (isActivePlaylist && trackIsCurrentItem) {

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PLAYING);
                                    }
                                    requiresSave = true;
                                } else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
                                    requiresSave = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file corrections run; play states are
                    // left alone.
                    final int playlistSize = this.activity.playlist.size();
                    for (int j = 0; j < playlistSize && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String trackPath = item.uri;
                            if (this.activity.audioCacheService.isTracked(trackPath)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackPath);
                                if (cacheItem.downloaded) {
                                    if (!(enableAutoCache ? (this.activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(cacheItem.path).exists()) : false)) {
                                        this.activity.audioCacheService.setDownloaded(trackPath, false);
                                        requiresSave = true;
                                    }
                                } else {
                                    final CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (enableAutoCache ? (this.activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists()) : false) {
                                            this.activity.audioCacheService.setDownloaded(trackPath, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
                                        }
                                        requiresSave = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
            }
            // The Object result is boxed here and unboxed in onPostExecute.
            return new Boolean(requiresSave);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean requiresSave = (Boolean) result;
            // Rows are redrawn only when records changed, the task was not cancelled and the list
            // view exists.
            if (!this.isCancelled() && requiresSave &&
                    this.activity.playlistView != null) {

                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        final int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the manager service to load the playlist file, passing the caller's age limit as the
     * MAX_AGE_MILLISECS extra. Results come back through PlaylistManagerReceiver.
     */
    private void loadPlaylistService(final long maxAgeInMillisecs) {
        final Intent intent = new Intent(
                "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.action.LOAD",
                null,
                this,
                Audio317172_PlaylistManager.class);
        intent.putExtra(
                "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Clears the fetch state first and then builds the dialog on the handler, which was created
     * with the activity, so a callback from another thread can call this. The progress dialog 3 is
     * removed before info dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        metadataTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    // Stream details are used only when a non-empty info object arrived; the empty
                    // case is detected by comparing references with ShoutcastInfo.empty().
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");

                        // A stream title is appended under the item title, separated by a blank
                        // line.
                        if (shoutcast.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + shoutcast.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status selects the online text; listener counts and bitrate
                        // each follow on their own line.
                        shoutcastText = getString(shoutcast.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastText += newline;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners,
                                shoutcast.uniqueListeners);
                        shoutcastText += newline;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                shoutcast.peakListeners);
                        shoutcastText += newline;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                shoutcast.maxListeners);
                        shoutcastText += newline;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                shoutcast.bitrate);

                    } else {

                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream info has no tag fields, so these are blanked, and onPrepareDialog
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The managed dialog is created once by onCreateDialog and refilled by
                    // onPrepareDialog before each show.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the last failed one. For example, after a failure on
     * stream A, A gives false and stream B gives true.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the control bar, wires its buttons, sets up the recycler and restores saved state.
     * It then reads the auto-play request and either asks the manager service for the playlist or
     * builds it locally; ads, display rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio317172_activity_title);
        // The control bar is inflated from a stub; with no inflated view the stub is hidden.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlView = musicControls.inflate();
            if (controlView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView =
                (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not resize the recycler itself, so layout passes can be skipped.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (fallbackTextId == -1) {
            fallbackTextId = TextResources.getDefaultTextId(this);
        }

        // true when track info was shown or being fetched before the restart
        boolean restoredShowingTrackInfo;

        // Track info counts as showing if the dialog was open, or if a fetch was in progress when
        // the screen was recreated.
        if (savedInstanceState != null) {

            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem possibleGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = possibleGettingTrackInfo;
            if (possibleGettingTrackInfo != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the saved title back before any service connection, so the bar does not flash
            // empty text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a refresh animation that was pending when the screen was recreated.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play request. Any value of 0 or more is played once the service and
            // playlist are both ready; a recreated screen does not ask again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // The notification flag is read from the intent, but only AutoPlayTrack affects the
            // screen here.
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;

        // When the manager is already loading, its broadcast will deliver the list. Otherwise an
        // expandable playlist is requested from the manager, and a plain one is built locally from
        // the four resource arrays.
        if (!Audio317172_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.hasExpandableTracks(
                    this,
                    R.array.Audio317172_track_types,
                    R.array.Audio317172_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // The age limit is 24 h (24 × 60 × 60 × 1000 = 86,400,000 ms) normally, and 0 when
                // track info was showing or being fetched.
                final long maxAgeInMillisecs =
                        (!showingTrackInfo && !restoredShowingTrackInfo) ?
                                (24L * 60L * 60L * 1000L) :
                                (0L);
                loadPlaylistService(maxAgeInMillisecs);

            } else {
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // The storage key and id match those set in expandPlaylist.
                expander.storageKey = "Audio317172/playlist_798230_633959_317172";
                final Playlist.PlaylistExpander trackExpander = expander.withResources(
                        this,
                        R.array.Audio317172_track_files,
                        R.array.Audio317172_track_titles,
                        R.array.Audio317172_track_descriptions,
                        R.array.Audio317172_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = this.getClass().getName();

                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a first start the expandable flag is computed again; after recreation the saved
            // value is kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.hasExpandableTracks(
                        this,
                        R.array.Audio317172_track_types,
                        R.array.Audio317172_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Shows the spinner for an expansion the manager already has running.
            if (Audio317172_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may call this again
        // with real colors.
        applyToolbarColors(-1);
    }

    /**
     * Re-reads the stream mode, binds the player (unless bound or binding) and the cache service,
     * and registers the three receivers on the local broadcast manager. The refresh at the end
     * runs before either connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamMode(this);

        // serviceStarting is set before binding, so a second onStart before the connection arrives
        // does not bind twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            final Intent intent = new Intent(
                    "com.solnezo.Pance.Podang.fullalbum.Offline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE",
                    0);

            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound with BIND_AUTO_CREATE, so binding creates it if it is not
            // running.
            bindService(new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // the field back to null, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService may still hold the reference from an earlier connection, since only
        // onDestroy clears it, so this can show the old service's state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistIsExpandable && !Audio317172_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling with interruption ends the sync loop, which checks isCancelled on every row.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still connecting is let go of too.
        if (serviceBound || serviceStarting) {
            // Both flags are reset, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are dropped and looked up again on next use; clearing seekBar also
        // ends any progress ticker.
        trackTitleView = null;
        seekBar = null;
        // Also clears the pending flag, so no spinner is restarted when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled, so it cannot show dialogs on a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list is placed in the manager's static slot before the service starts, since the save
     * request carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.action.SAVE",
                null,
                this,
                Audio317172_PlaylistManager.class);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio317172_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists act: an EXPANDED status triggers another expansion and
        // returns, a SAVED status reloads the file with the 24 h limit, and any other status does
        // nothing.
        if (playlistIsExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio317172_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row, player state and current index are written on every pause, so a later
        // start can scroll back.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration change in progress until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int titleColor) {
        // -1 leaves the control bar background unchanged; the title color is passed on either way,
        // where -1 again means theme colors.
        if (mainColor != -1) {
            toolbarColor = mainColor;

            final LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Looks the seek bar up again each time. When the service plays this playlist, it enables the
     * bar and, if the service is prepared, loads duration, position, total and the title, starts
     * the ticker and attaches a seek listener. Otherwise everything is reset to the idle no_track
     * state.
     */
    private void refreshPlaybackUi() {

        seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view, no status text, or
                    // the no_track text, so an error message or stream text already shown stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition =
                            audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int total = audioService.getDuration();
                    setTotalTime((total != -1) ?
                            TimeFormat.format(total) :
                            "0:00");

                    // Starts the one-second ticker, which stops posting itself when the service
                    // stops playing.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached on every refresh. Seeks reach the service only while it
                // still plays this playlist; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormat.format(progress));
                                    }
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });

                // The buttons follow the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");

                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The rows are redrawn so no row keeps a playing state.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Content comes from the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout slot used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Stores code and position, then asks the user to allow writing system settings. OK opens the
     * system screen for this package with request code 50, which onActivityResult handles; cancel
     * or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionRequestPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solnezo.Pance.Podang.fullalbum.Offline"));
                                startActivityForResult(intent, 50);
                                break;
                            // Negative falls through to the default branch, which clears the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        final android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(Audio317172.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 belongs to the write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted and a request is
        // pending, it re-enters handleSaveRequest, which then checks the storage permission. For
        // example, a ringtone request on row 5 resumes as handleSaveRequest(1, 5).
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestPosition != -1) {
                    handleSaveRequest(permissionRequestCode, permissionRequestPosition);
                }
            } else {
                // no permission granted; cancel the request
                permissionRequestCode = -1;
                // The position is cleared together with the code.
                permissionRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from handleSaveRequest. The row is read from the stored position, and
        // the pending request is cleared after every outcome, including codes passed on to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        // Id 2 is the track info dialog and id 3 the progress dialog shown while metadata is
        // fetched; these are managed dialogs, created once and prepared before each show.
        switch (id) {
            case 2:

                final LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both mark the dialog as closed, so it is
                                        // not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio317172.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch and removes dialog 3, so it is
                        // created fresh next time; when no task exists, the dialog is just
                        // dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog only when the fields say it is showing. Each of the artist,
                // album, year, stream and description sections is shown only when its text is
                // non-empty, and otherwise its heading, line and text are all hidden.
                if (showingTrackInfo && trackInfoView != null) {

                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text.
                        titleView.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout by posting, since
                            // scrolling before the text is laid out would have no effect; it is
                            // applied only when a description exists.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 is what starts the fetch, for the item stored by the context
                // menu. Live streams use a stream metadata task, bundled files an asset task, and
                // other files a file task.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.source.isLiveStream()) {

                        // A stream whose last fetch failed skips the fetch and shows the item's
                        // own info with empty stream details.
                        if (isNewBadHtml(item.uri)) {
                            final StreamMetadataTask.ResultListener callback = new StreamMetadataTask.ResultListener() {
                                @Override
                                public void onResult(final ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }

                                @Override
                                public void onError(final String response, final int code) {
                                    // The failing uri is recorded, so the next request for it
                                    // skips the fetch.
                                    lastBadHtml = item.uri;

                                    gettingTrackInfo = null;

                                    if (handler != null) {
                                        // The toast is posted through the handler, keeping it on
                                        // the thread that created it.
                                        handler.post(new Audio317172NoTrackInfoToast(Audio317172.this));
                                    }
                                }
                            };

                            metadataTask = new StreamMetadataTask(callback);
                            ((StreamMetadataTask) metadataTask).execute(item.uri);
                        } else {

                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // The file's tags fill artist, album and year.
                        final InfoCallback callback = new Audio317172FileInfoCallback(this, item);

                        // Bundled items are opened from assets, under the playlist folder when one
                        // is set. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (item.isBundled()) {

                            metadataTask = new AssetMetadataTask(callback);
                            try {
                                final String folder = playlist.folder;
                                final String filename = (folder != null && !"".equals(folder))
                                        ? folder + "/" + item.uri
                                        : item.uri;

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the fallback below.
                                final AssetFileDescriptor afd = getAssets().openFd(filename);
                                ((AssetMetadataTask) metadataTask).execute(afd);
                            } catch (IOException e) {
                                // The fetch state is cleared so a later request can start afresh.
                                e.printStackTrace();
                                metadataTask = null;

                                gettingTrackInfo = null;

                                // Without the asset's tags the item's own title and description show.
                                if (handler != null) {
                                    handler.post(new Audio317172ItemInfoFallback(this, item));
                                }
                            }

                        } else {

                            // Other items are read directly from their uri.
                            metadataTask = new FileMetadataTask(callback);
                            ((FileMetadataTask) metadataTask).execute(item.uri);
                        }
                    }
                } else {

                    // Without an item, for instance when dialog 3 is restored with no fetch saved,
                    // the progress dialog is removed instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // Share is kept as an always-visible action with its own icon, or removed entirely.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; keeping the reference lets the
        // animation methods swap its view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts an animation that was requested before the menu existed.
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMode =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleModeMenu =
                    shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem submenuItem = null;
                // Checks the submenu entry matching the current mode. Any mode other than
                // SEQUENTIAL checks shuffle on.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItem = shuffleModeMenu.findItem(
                            R.id.shuffle_mode_off);
                } else {
                    submenuItem = shuffleModeMenu.findItem(
                            R.id.shuffle_mode_on);
                }
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode =
                menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatModeMenu =
                    repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem submenuItem = null;
                final Playlist.RepeatMode mode = this.getRepeatMode();
                // Unknown repeat modes check off, matching how updateRepeatIndicator treats them.
                switch (mode) {
                    case OFF:
                        submenuItem = repeatModeMenu.findItem(
                                R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        submenuItem = repeatModeMenu.findItem(
                                R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        submenuItem = repeatModeMenu.findItem(
                                R.id.repeat_mode_all);
                        break;
                    default:

                        submenuItem = repeatModeMenu.findItem(
                                R.id.repeat_mode_off);
                        break;
                }
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            // Repeat choices apply only when a playlist exists; otherwise they pass to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // handled stays false for both shuffle entries, so they are also offered to super
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;


            // The scroll row is saved first, so the rebuilt list can return to it.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                String text = "";
                // A prepared service supplies the text: its now-playing text (unless it is
                // no_track) plus the current item's uri when sharable. Otherwise the screen's
                // current row is formatted by buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to,
                                nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isSharable()) {

                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the default text resolved in onCreate.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            TextResources.getText(this, fallbackTextId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        // Unhandled items go to super, and its answer is returned if true.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    private void expandPlaylist() {
        // Builds the playlist with the same expander settings as onCreate and places it in the
        // manager's static slot. The resource array ids travel as extras so the manager can expand
        // them, and it is asked to save afterwards. The application context keeps the request from
        // holding this activity.
        final Intent intent = new Intent(
                "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317172.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio317172_PlaylistManager.class);

        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(
                        this);
        expander.storageKey = "Audio317172/playlist_798230_633959_317172";
        expander.expandMode =
                Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        // The built list is handed over through the static slot, not the intent.
        final Playlist expanderPlaylist = expander.build();
        Audio317172_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio317172_track_files);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio317172_track_titles);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio317172_track_descriptions);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio317172_track_types);

        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until the EXPANDED or ERROR broadcast stops it.
        startRefreshAnimation();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group number selects the action and its item id carries the row.
        // onContextItemSelected decodes them: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // info, 11 download and play, 12 download, 13 cancel download, 14 play, 15 resume, 16
        // pause, 17 stop, 18 rewind, 19 delete download.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, the same check setAsSound makes.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Cache and player entries, each only for the rows its handler acts on.
                final CacheItem cached = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // Without a bound cache service an empty record is used, so the download entries
                // depend only on the item.
                final boolean loading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
                final boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
                // Download entries appear only for downloadable, non-live items that are neither
                // downloaded nor already queued or downloading.
                if (item.isDownloadable() && !item.source.isLiveStream() && !cached.downloaded && !loading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (loading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Exactly one of play, resume or pause is added, except for the current row while
                // the player is neither paused nor playing, which gets none.
                if (!current) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else if (audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else if (audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Reads as current, or (service bound and saved progress above zero), since the
                // AND binds more tightly than the OR.
                if (current || audioService != null && cached.progress > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (cached.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Items without an id were not added by onCreateTrackContextMenu and go to the superclass.
        if (id == -1) {
            // Items this screen adds carry a row index of zero or more, so -1 marks an item from
            // elsewhere.
            return super.onContextItemSelected(item);
        }

        // Decodes the group numbers assigned in onCreateTrackContextMenu.
        switch (item.getGroupId()) {

            case 1: {
                if (ringtoneEnabled) {
                    // Write-settings permission is checked first; handleSaveRequest then checks
                    // the storage permission.
                    if (canWriteSettings()) {
                        handleSaveRequest(1, id);

                        return true;
                    } else {
                        requestWriteSettingsPermission(1, id);

                        return true;
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSaveRequest(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSaveRequest(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            }
            // Shares the selected row's formatted text; with no playlist or item, a toast appears
            // and the switch falls through to return true.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        TextResources.getText(this, fallbackTextId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Storing the item and showing dialog 3 makes onPrepareDialog start the fetch.
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                        // create an intent to play the item once downloaded

                        final int pendingIntentId = IdGenerator.nextId();

                        // The row is played through a pending intent fired after the download.
                        // Each pending intent gets a fresh request code from IdGenerator, so
                        // PendingIntent.getService makes a new one rather than returning one made
                        // earlier. A second pending intent that loads the playlist file travels
                        // inside the play intent.
                        final Playlist itemPlaylist = playlist;
                        final String itemTitle = audioItem.title;

                        final Intent playIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TRACK_INDEX", id);

                        playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }

                        playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio317172_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TITLE", itemTitle);
                        }

                        // The load intent targets the same playlist file this screen uses.
                        final Intent loadPlaylistIntent = Audio317172_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);

                        final int loadPlaylistIntentId = IdGenerator.nextId();
                        final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                this, loadPlaylistIntentId, loadPlaylistIntent, /* default */ 0);
                        playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        final PendingIntent playPendingIntent = PendingIntent.getService(
                                this, pendingIntentId, playIntent, /* default */ 0);

                        // With the cache service bound, the download is queued directly; otherwise
                        // the service is started with the download action, the uri and the
                        // auto-play extras.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                // service is not running, create an intent to start it and play the item

                                final Intent intent = new Intent(
                                        "com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // Plain download: handed to the bound service, or else the service is started without
            // auto-play.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            // service is not running, create an intent to start it and queue the file request

                            final Intent intent = new Intent(
                                    "com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs the bound service; otherwise nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            // Deletes the cached file through the bound service, or starts the service with the
            // delete action.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            // service is not running, create an intent to start it and delete the file

                            final Intent intent = new Intent(
                                    "com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Play and resume both go through playTrack, which hands over the list and sends the
            // play intent for that row.
            case 14:
            case 15: {
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause is sent only if the service still plays this playlist and this row is current,
            // since the menu may be stale.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {

                        if (playlist.isCurrentIndex(id)) {

                            audioService.errorCount = 0;
                            audioService.setHasAudioFocus(false);
                            final Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Stop uses the same staleness check as pause.
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {

                        if (playlist.isCurrentIndex(id)) {

                            audioService.errorCount = 0;
                            audioService.setHasAudioFocus(false);
                            final Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            case 18: {

                boolean needsUpdate = false;
                if (audioService != null && playlist != null) {
                    // For the current row the player seeks to the start and the stored progress is
                    // reset; any other row only has its stored progress reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.errorCount = 0;
                        audioService.setHasAudioFocus(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }

                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached when a sound or share entry was disabled or could not be acted on.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317172_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the list to the service and starts the list's current row, or row 0 when
            // there is no playlist; nothing happens without a service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    final int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.solnezo.Pance.Podang.fullalbum.Offline.extra.TRACK_INDEX",
                            index);

                    intent.putExtra(
                            "com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent to it; otherwise
                // only the list's cursor moves and the rows redraw, without starting playback.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping toggles between sequential and shuffle.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:

                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {

        // Negative positions, which the adapter may report for rows no longer bound, are ignored.
        if (position < 0) {

            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
