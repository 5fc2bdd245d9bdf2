package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Handles clicks on the control buttons itself and also receives the adapter's track-click and
 * context-menu callbacks; refreshList passes this same instance three times when it creates the
 * PlaylistAdapter.
 */
public class Audio317162 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult recognises the return by this value and then resumes the pending sound
     * request.
     */
    private static final int AUDIO_WRITE_SETTINGS_PERMS_REQUEST = 50;
    /**
     * These three kinds double as runtime-permission request codes and as the value kept in
     * pendingRequestKind, so onRequestPermissionsResult and setSoundWithPermission can both
     * map them to a RingtoneManager type; they also equal the context-menu group ids 1 to 3 added
     * in onCreateTrackContextMenu.
     */
    private static final int AUDIO_SET_RINGTONE_PERMS_REQUEST = 1;
    private static final int AUDIO_SET_NOTIFICATION_SOUND_PERMS_REQUEST = 2;
    private static final int AUDIO_SET_ALARM_SOUND_PERMS_REQUEST = 3;

    /**
     * Dialog ids for the managed dialogs: the progress dialog's onPrepareDialog starts the
     * metadata lookup, and the lookup's callback removes it and shows the track info dialog in its
     * place.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_SHOW_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last swatch colour from onToolbarSwatchReady, which only assigns it when the
     * swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether the title should be
     * refreshed from the service.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection when the cache service connects and cleared when it
     * disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so a stale
     * task cannot post results after the activity stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the inflated track info dialog, created in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState also reads its scroll position from here.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog displays; they are filled by
     * setTrackInfo or the metadata listener and round-trip through the saved instance state so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up; non-null means a lookup is pending, and onCreate
     * treats a restored non-null value as a reason to reload details.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by the lookup callbacks once they finish.
     */
    MetadataTask currentTask;
    /**
     * Compared with a live stream's uri by isNewHtml to decide whether a Shoutcast query is made;
     * volatile because it may be read and written from different threads.
     */
    volatile String lastHtml;
    /**
     * True when the playlist comes from bundled resource arrays; only then is it saved on stop and
     * reloaded or re-expanded on restart through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; onCreate
     * clears it, and it is consumed either in the service connection callback or in refreshList,
     * whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity is handing a retained instance to its next configuration and reset in
     * every onPause.
     */
    private boolean configRetained;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only after onCreateOptionsMenu and only when refreshAvailable;
     * refreshAnimating remembers a spin requested before the item existed so it can be applied
     * later.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean refreshAvailable;
    /**
     * True while the track info dialog should be showing; it is saved in instance state and
     * cleared by the dialog's button and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; when the service already holds the same playlist, the service's
     * instance replaces it so both share one current index and player state.
     */
    private Playlist playlist;
    private AudioCacheControl loadingTask;
    private SeekBar seekBar;
    private TextView blinkView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id used for share text when no track describes itself; -1 until onCreate
     * fills it from TextResources.getDefaultTextId.
     */
    int fallbackNameId = -1;
    /**
     * Sound request waiting for a permission answer; -1 in both fields means none, and every
     * refusal, cancel or completion resets them to -1.
     */
    private int pendingRequestKind = -1;
    private int pendingRequestPosition = -1;
    /**
     * Replaced with the stored stream mode in every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * A single Toast is reused so that rapid mode toggles replace the shown text instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Both colours start equal and are replaced by applyToolbarTheme, which onCreate calls with -1
     * and onToolbarSwatchReady calls with the swatch's text colour.
     */
    private int activeColor = ~0x20000000;
    private int inactiveColor = ~0x20000000;
    /**
     * serviceBound is set by the connection callback, while serviceStarting is set as soon as a
     * bind is requested; onStart checks both so a second bind is not issued while the first is
     * still connecting, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These switches decide which context-menu entries and whether the share toolbar action are
     * offered; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that blinkTimer applies to the time label on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from lookup callbacks run on the activity's
     * main looper where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1; it is consumed
     * once by the connection callback or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this activity's playlist with the one the service already holds, then runs any
     * pending auto-play; this is the earliest point at which audioService is usable.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // serviceRef.get() may yield null, which is why every use below checks audioService
            // again.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused track from this playlist makes the time label blink again after the
            // activity returns.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance so the current track and state are preserved;
            // if the service holds nothing or an empty list, it is given this playlist; a
            // different non-empty list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist curlist = audioService.getCurrentPlaylist();
                if (curlist != null && curlist.size() != 0)
                {
                    if (playlist.isSamePlaylist(curlist))
                    {
                        playlist = curlist;
                        // Clearing the start offset and auto-resume here means a later play
                        // command starts the chosen track from its beginning instead of resuming.
                        audioService.startPosition = 0;
                        audioService.setHasAudioFocus(false);
                        // The adapter is switched to the service's instance as well, otherwise the
                        // list would draw from the replaced object and miss index changes made by
                        // the service.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(curlist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setHasAudioFocus(false);
                }
                // An explicit track from the intent wins over the generic pending auto-play; both
                // flags are cleared after one attempt so reconnecting does not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
            if (cacheBound)
            {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is told which shared cache file and which per-activity
     * cache file to use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio317162_cache.dat");
            if (serviceBound)
            {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping loadingTask on disconnect avoids holding work tied to a service that has
            // gone.
            loadingTask = null;
        }
    };

    private void startCacheSync()
    {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (blinkView != null)
            {
                if (blinkVisible)
                {
                    blinkView.setVisibility(View.VISIBLE);
                }
                else
                {
                    blinkView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each tick, so successive runs alternate visible and
                // invisible; resetTimeBlink forces the label back to visible when blinking stops.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second; it reposts itself only while the service reports
     * playing, so the chain ends by itself on pause or stop and updatePlayerUi must start it
     * again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // "0:00" instead of a formatted time.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio317162.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form "title (album, artist, detail)" with only the non-empty parts
     * joined by ", ", then appends the uri when the item is sharable. Example: title "Song", empty
     * album, artist "A", detail "Live" gives "Song (A, Live)"; if sharable, " " and the uri
     * follow. With no title only the uri is used, and the result is wrapped in the listening_to
     * format string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                description = title;
                String album = item.album;
                String artist = item.artist;
                String detail = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDetail = (detail != null && detail.length() > 0);

                if (hasAlbum || hasArtist || hasDetail)
                {
                    description += " (";

                    if (hasAlbum)
                    {
                        description += album;

                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }

                        if (hasDetail)
                        {
                            description += ", " + detail;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;

                        if (hasDetail)
                        {
                            description += ", " + detail;
                        }
                    }
                    else if (hasDetail)
                    {
                        description += detail;
                    }

                    description += ")";
                }

                if (item.isSharable())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the requested kind and position first, because the permission answer arrives later
     * in onRequestPermissionsResult, which only has the request code. With storage write
     * permission already granted, the ringtone, notification or alarm sound is set at once;
     * otherwise either a rationale dialog or the system prompt is shown.
     */
    private void setSoundWithPermission(int kind, int position)
    {
        pendingRequestKind = kind;
        pendingRequestPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending kind doubles as the permission request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio317162.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestKind);
                                break;

                            // Any button other than the positive one counts as a refusal and
                            // discards the pending request.
                            default:
                                pendingRequestKind = -1;
                                pendingRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestKind = -1;
                        pendingRequestPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, kind);
            }
        }
        else
        {
            // A kind outside the three constants does nothing, but the pending request is still
            // cleared below.
            switch (kind)
            {
                case AUDIO_SET_RINGTONE_PERMS_REQUEST:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_SET_NOTIFICATION_SOUND_PERMS_REQUEST:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_SET_ALARM_SOUND_PERMS_REQUEST:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestKind = -1;
            pendingRequestPosition = -1;
        }
    }

    /**
     * Asks the user to open the system screen that grants modifying system settings for this
     * package; the answer returns to onActivityResult with the write-settings request code, which
     * rechecks Settings.System.canWrite and resumes with the pending kind and position.
     */
    private void requestWriteSettings(int kind, int position)
    {
        pendingRequestKind = kind;
        pendingRequestPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solnezo.Pance.Podang.fullalbum.Offline"));
                        startActivityForResult(intent, AUDIO_WRITE_SETTINGS_PERMS_REQUEST);
                        break;
                    }

                    default:
                        pendingRequestKind = -1;
                        pendingRequestPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestKind = -1;
                pendingRequestPosition = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i;

        i = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.action.LOAD", null, this, Audio317162_PlaylistManager.class);
        i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", "Audio317162_playlist.json");
        i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Fills the track info fields for the info dialog. Shoutcast data counts only when info is
     * non-null and is not the same object that ShoutcastInfo.empty() returns; then the stream
     * description is appended to the title after a blank line and a five-line status block is
     * built. Artist, album and year are always cleared, so onPrepareDialog hides those sections
     * for this path.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;

        if (info != null && info != ShoutcastInfo.empty())
        {
            String line = System.getProperty("line.separator");

            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + line + line + info.getStreamTitle() : item.title;
            // Each status line ends with the platform line separator; the listener counts, peak,
            // maximum and bitrate are formatted through their string resources.
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + line
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + line
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + line
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream lookup: clearing currentTask and trackInfoItem first means a saved state
     * taken after this point no longer restarts the lookup. The dialog swap is posted to handler
     * so it runs on the main looper whatever thread delivered the info.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        currentTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_SHOW_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    // Resetting the scroll offset makes a fresh info dialog open at its top rather
                    // than where a previous one was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour, SHUFFLE keeps the current drawable
     * and uses the active colour, and any other mode resets the icon and applies the inactive
     * colour before returning early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        int color;

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to both the activity playlist and the service's playlist, persists
     * it under PLAYLIST_MODE and optionally shows a toast. The service list is reshuffled only
     * when its content differs from the local playlist, so when both hold the same content it is
     * not shuffled a second time after the local shuffle.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist curlist = null;
        if (audioService != null)
        {
            curlist = audioService.getCurrentPlaylist();
        }

        if (curlist != null)
        {
            curlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !curlist.isSameContent(playlist) : true))
            {
                curlist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode called right after, for example
                // from onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, ALL_TRACKS the plain icon with the active colour applied after the switch;
     * any other mode resets to the inactive plain icon and returns.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        int color;

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service, mirrors it on the local playlist, updates the icon and
     * persists it under REPEAT_MODE so loadRepeatMode and the menu reflect it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Callers' click listeners tell the buttons apart by the which argument and treat anything
     * other than BUTTON_POSITIVE as a refusal; the cancel listener covers dismissal without a
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is running and the service holds this
     * activity's playlist; in every other case the play button is shown. Views are looked up
     * lazily and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlaylistPlaying())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not connected or the path is null or empty; otherwise true
     * when a file exists at that path, which the callers take from the cache item itself.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(fileName).exists();
    }

    /**
     * True when the uri is non-null and differs from lastHtml; while lastHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String nextUrl)
    {
        return (nextUrl != null && !nextUrl.equals(lastHtml));
    }

    private static String formatTime(int millis)
    {
        return TimeFormat.format(millis);
    }

    // Moves the service over to the given playlist, keeping the current track when it is the same playlist.
    private void adoptPlaylist(Playlist newPlaylist)
    {
        // Nothing happens until both the service and the new playlist exist. When the service has
        // no previous list, the new one is simply installed.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getCurrentPlaylist();
            if (oldPlaylist != null)
            {
                // The shared random state is reset before the playlist is replaced.
                Playlist.resetRandom();

                // If the service's list differs from the activity playlist, it is only replaced
                // when it is the same playlist, so a different list the user is playing elsewhere
                // keeps running untouched.
                if (!oldPlaylist.contentEquals(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The old current index is kept only if it still points at the item the
                    // service is playing; otherwise the new list is searched for that item, first
                    // by item then by uri. Example: the service plays a track at index 3 and the
                    // reloaded list has it at index 5, so indexOf gives 5 and that becomes the
                    // current index.
                    int newCurrentTrackIndex = oldPlaylist.getCurrentIndex();
                    if (newCurrentTrackIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(newCurrentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null)
                        {
                            newCurrentTrackIndex = newPlaylist.indexOf(oldItem);
                            if (newCurrentTrackIndex == -1)
                            {
                                newCurrentTrackIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                        else
                        {
                            newCurrentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newCurrentTrackIndex);
                    }
                }

                // The service's player state is copied onto the new list so it continues to show
                // playing or paused after the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means resolve the text colour from the toolbar theme; if the theme cannot be
     * resolved, activeColor keeps its previous value. The inactive colour is derived from the
     * theme and the active colour, or equals the active colour when there is no theme. The
     * transport buttons and time labels take the active colour and the shuffle and repeat
     * indicators the inactive one; updateShuffleIcon and updateRepeatIcon later recolour the
     * indicators by mode.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, themeResId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.createThemedContext(this, themeResId), activeColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and a ringtone is only set on a device with telephony;
     * each failed check ends in a long toast. When all pass, SetRingtoneService is started with
     * the item, the playlist folder and the RingtoneManager type, and it reports back through
     * SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, int ringType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent;
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_TYPE", ringType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total-time view is looked up on first use and cached.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the track as current on the local playlist, reads the item from the adapter, so
     * refreshList must already have set one, and sends the service a play command with the track
     * index. Going through startService keeps the service running independently of the binding.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setHasAudioFocus(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updatePlayerUi take the title from the
            // service, because it refreshes the title when this field is null.
            trackTitleView = null;
            // When the activity is not bound yet, the same play intent is used to bind, and the
            // connection callback then redraws the player.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Writes to the same label that blinkTimer toggles, so time updates and blinking share one
     * view.
     */
    private void setCurrentTime(String time)
    {
        if (blinkView == null)
        {
            blinkView = (TextView)findViewById(R.id.time_current);
        }
        if (blinkView != null)
        {
            blinkView.setText(time);
        }
    }

    /**
     * Returns the lowercase event name "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringType)
    {
        String typeName;

        switch (ringType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringType);
        }

        return typeName;
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * no_track comparisons still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist shell carrying the storage key, the persisted modes and this class
     * name as id, hands it to the manager through its static current playlist, then asks it to
     * expand the resource arrays and save the result. The refresh animation runs until a
     * PLAYLIST_EXPANDED or expansion ERROR broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent i;

        i = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio317162_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageKey = "Audio317162/playlist_798230_633959_317162";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = this.getClass().getName();
        // The manager receives the shell before the EXPAND intent is sent, so it must be set
        // first.
        Audio317162_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317162_track_files);
        i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317162_track_titles);
        i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317162_track_descriptions);
        i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317162_track_types);
        i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", "Audio317162_playlist.json");
        i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the scroll position saved
     * by savePlaylistState, and then handles a pending auto-play. Nothing happens when the
     * recycler view is missing.
     */
    private void refreshList()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317162));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences;
        int listIndex;
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex comes from the activity's own preferences file, defaulting to 0, and is
            // the first fully visible row saved on pause.
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Auto-play starts only when the service is stopped, or is paused on a different
                // list; a paused track of this same playlist is not restarted. The request is
                // cleared either way, so it is tried once.
                boolean sameList = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while the list scroll position
     * and player state use the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.solnezo.Pance.Podang.fullalbum.Offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; because that default is always a valid name, the
     * fallback chain below is reached only when getPrefs returns null. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;

        prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallback to the playlist, the service or
     * SEQUENTIAL is reached only when getPrefs returns null, and Enum.valueOf throws for a stored
     * name that is not a constant.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs;
        Playlist.ShuffleMode playlistMode = null;

        prefs = getPrefs();
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible, plus the player
     * state and current track of the playlist; nothing is stored when there is no layout manager.
     */
    private void savePlaylistState()
    {
        SharedPreferences prefs;
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; many UI paths use it to ignore a service busy with another list.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Modifying system settings needs a runtime grant only from API level 23 (M); earlier
        // levels always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The flag stays true when the menu item does not exist yet, so onCreateOptionsMenu can start
     * the spin once the item is created; it is cleared once the animation has been applied to the
     * item.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat
                .setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
    }

    /**
     * Returns the seek bar and time label to zero, looking the seek bar up again if onStop dropped
     * it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The flag is always cleared, even when there is no menu item to stop.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat
                .setActionView(refreshItem, (View)null);
        }
        refreshAnimating = false;
    }

    private void updatePlayerUi()
    {
        String timeStr;
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Only when the service holds this playlist does the bar show real progress; otherwise
            // the whole player area is reset to the no-track state.
            if (audioService != null && isPlaylistPlaying())
            {
                // Update the seek bar duration.
                seekBar.setEnabled(true);
                // Without a loaded track the progress is zeroed and the maximum is left as it was.
                if (!audioService.isPrepared())
                {
                    seekBar.setProgress(0);
                }
                else
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status exists, or the placeholder no_track text is showing, so a message
                    // shown by the service's broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        timeStr = TimeFormat.format(currentPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    setCurrentTime(timeStr);
                    int seekMax = audioService.getDuration();
                    timeStr = (seekMax != -1) ? TimeFormat.format(seekMax) : "0:00";
                    setTotalTime(timeStr);
                    // Starts the one-second polling chain of progressRunnable, which keeps itself
                    // going only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                // The listener is installed again on every call; a user drag seeks the service
                // only while it holds this playlist, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (Audio317162.this.isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // Notifying the adapter lets rows redraw now that no track of this list is active.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static current playlist before the SAVE
     * intent is sent, so the manager saves exactly this instance.
     */
    private void savePlaylist()
    {
        Intent i;

        i = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.action.SAVE", null, this, Audio317162_PlaylistManager.class);
        i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME", "Audio317162_playlist.json");
        Audio317162_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Blinking is stopped only once the time label has been looked up, and the label is left
     * visible.
     */
    private void resetTimeBlink()
    {
        if (blinkTimer != null && blinkView != null)
        {
            blinkTimer.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons follow the persisted modes rather than the playlist fields, matching what the options
     * menu shows.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the row position, which
     * onContextItemSelected decodes. The track info entry is offered only for an existing item,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null)
            {
                // Cache and player entries, each only for the rows its handler acts on.
                CacheItem cached = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                boolean loading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
                boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(position) && !audioService.isStopped();
                if (item.isDownloadable() && !item.source.isLiveStream() && !cached.downloaded && !loading)
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (loading)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (!current)
                {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                else if (audioService.isPaused())
                {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                else if (audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current)
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (current || audioService != null && cached.progress > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (cached.downloaded)
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio317162_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of possible parent activities come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * When returning from the write-settings screen, a granted permission resumes the pending
     * sound request through the storage permission step; a refusal drops it. Other request codes
     * go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == AUDIO_WRITE_SETTINGS_PERMS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestKind != -1 && pendingRequestPosition != -1)
                {
                    setSoundWithPermission(pendingRequestKind, pendingRequestPosition);
                }
            }
            else
            {
                pendingRequestKind = -1;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons: play, pause and stop become service commands; prev and next go
     * through the service only while it holds this playlist, and otherwise just move the local
     * current index and redraw the list. The shuffle button toggles between SEQUENTIAL and
     * SHUFFLE, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View fromView)
    {
        if (fromView != null)
        {
            int id = fromView.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist first, so play always starts this list,
                    // at its current index or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                switch (loadRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action; every handled path returns
     * true, including those that break out of either switch, and only unknown groups fall to the
     * superclass. Groups 1 to 3 set a sound after the write-settings check, group 4 shares, group
     * 6 starts a track info lookup, and groups 11 to 19 act on downloads and playback for that
     * row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;
                boolean refreshNeeded = false;
                outer:
                switch (groupId)
                {
                    case 1:
                        if (ringtoneEnabled)
                        {
                            // With write-settings permission the storage permission step runs
                            // next; without it the system settings screen is offered first and the
                            // request is resumed from onActivityResult.
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(AUDIO_SET_RINGTONE_PERMS_REQUEST, itemId);
                                return true;
                            }
                            requestWriteSettings(AUDIO_SET_RINGTONE_PERMS_REQUEST, itemId);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationSoundEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(AUDIO_SET_NOTIFICATION_SOUND_PERMS_REQUEST, itemId);
                                return true;
                            }
                            requestWriteSettings(AUDIO_SET_NOTIFICATION_SOUND_PERMS_REQUEST, itemId);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmSoundEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(AUDIO_SET_ALARM_SOUND_PERMS_REQUEST, itemId);
                                return true;
                            }
                            requestWriteSettings(AUDIO_SET_ALARM_SOUND_PERMS_REQUEST, itemId);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled)
                        {
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null)
                                {
                                    String text = describeItem(selected);
                                    // Falls back to the listening_to text built from the default
                                    // name resource when the description is empty.
                                    String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, TextResources.getText(this, fallbackNameId)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId)
                        {
                            case 11:
                                if (playlist != null)
                                {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream())
                                    {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator.nextId(), since PendingIntents that differ
                                        // only in extras and share a request code are treated as
                                        // the same one and would overwrite each other.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist current = playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);
                                        if (current != null)
                                        {
                                            playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYLIST_ID", current.id);
                                        }
                                        playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYLIST_MANAGER_PREFIX", Audio317162_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty())
                                        {
                                            playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TITLE", title);
                                        }
                                        // The play intent carries a second PendingIntent that
                                        // reloads the saved playlist, so the service can rebuild
                                        // the list when it starts playback after the download.
                                        Intent loadIntent = Audio317162_PlaylistManager.createLoadIntent(this, "Audio317162_playlist.json");
                                        playIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null)
                                        {
                                            // With the cache service bound, the download is
                                            // started directly with the play intent to fire when
                                            // done; otherwise a DOWNLOAD intent asks the service
                                            // to autoplay with the same PendingIntent.
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.enqueueDownload(selected.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;

                            // Downloads the track without autoplay, through the bound service if
                            // present or through a DOWNLOAD intent otherwise; live and
                            // non-downloadable items are skipped.
                            case 12:
                                if (playlist != null)
                                {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.requestDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;

                            // Cancelling a download needs the bound cache service; without it
                            // nothing is done.
                            case 13:
                                if (playlist != null && audioCacheService != null)
                                {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null)
                                    {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break outer;

                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;

                            // Pause and stop apply only when the service holds this playlist and
                            // the row is its current track, so a command on another row cannot
                            // pause the playing one.
                            case 16:
                                if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.startPosition = 0;
                                    audioService.setHasAudioFocus(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break outer;

                            case 17:
                                if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.startPosition = 0;
                                    audioService.setHasAudioFocus(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break outer;

                            // For the current track of this list, playback seeks to 0 and the
                            // cached position is reset; for any other row only the cached position
                            // is reset when the cache service is bound. The list is redrawn
                            // afterwards.
                            case 18:
                                if (audioService != null && playlist != null)
                                {
                                    if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId))
                                    {
                                        audioService.startPosition = 0;
                                        audioService.setHasAudioFocus(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        refreshNeeded = true;
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        refreshNeeded = true;
                                    }
                                    if (refreshNeeded)
                                    {
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;

                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent when it is not bound.
                            case 19:
                                if (playlist != null)
                                {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.deleteCached(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            }
            else if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.source.isLiveStream();
                    // Setting trackInfoItem before showing the progress dialog is what makes
                    // onPrepareDialog start the lookup for this item.
                    trackInfoItem = selected;
                    showDialog(DIALOG_SHOW_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control stub, wires the buttons and recycler view, restores dialog and menu
     * state, reads the auto-play extra, then either starts the playlist manager or builds the
     * playlist directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean needDetailsLoad;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio317162_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout instead of being given a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (fallbackNameId == -1)
        {
            fallbackNameId = TextResources.getDefaultTextId(this);
        }
        if (savedInstanceState != null)
        {
            // A track info dialog that was showing, or a lookup that was pending, means details
            // must be reloaded; this changes the age limit passed when the playlist is loaded.
            needDetailsLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needDetailsLoad;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                needDetailsLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            needDetailsLoad = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A recreated screen does not ask again for the track it was opened with.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion already running in the manager is not started again; its broadcast
        // will deliver the playlist.
        if (!Audio317162_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio317162_track_types, R.array.Audio317162_track_files);
            if (playlistExpandable)
            {
                // The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, unless track
                // details must be restored, in which case 0 is passed.
                final long AGE_LIMIT = (!showingTrackInfo && !needDetailsLoad) ? 24 * 60 * 60 * 1000 : 0;

                refreshAvailable = true;
                loadPlaylist(AGE_LIMIT);
            }
            else
            {
                // A playlist not bundled with the app is built synchronously from the four
                // resource arrays with the persisted modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.storageKey = "Audio317162/playlist_798230_633959_317162";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio317162_track_files, R.array.Audio317162_track_titles,
                    R.array.Audio317162_track_descriptions, R.array.Audio317162_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = loadShuffleMode();
                resources.repeatMode = loadRepeatMode();
                resources.id = this.getClass().getName();

                this.playlist = resources.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the bundled flag and refresh action are
            // worked out again; after recreation they were already restored from saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio317162_track_types, R.array.Audio317162_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio317162_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls take their colours from the toolbar theme until a swatch colour
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill, and
     * both its button and cancel clear showingTrackInfo. Cancelling the progress dialog cancels
     * the running lookup and removes the dialog so it is rebuilt fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_SHOW_GETTING_TRACK_INFO:
            {
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_SHOW_GETTING_TRACK_INFO);
                        }
                    }
                });
                return prog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is forced to show in the toolbar when enabled; the refresh item exists only
     * when refreshAvailable, and a spin requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any lookup and drops the service reference so callbacks arriving after destruction
     * find nothing to act on.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;

        switch (menuItem.getItemId())
        {
            // goto_current_track only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                // Share text prefers the service's playing track title, unless it is the no_track
                // placeholder, followed by its uri when sharable; without a service track it
                // describes the local current item, and with neither it uses the default name.
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isSharable())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, TextResources.getText(this, fallbackNameId)) : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the superclass still receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(menuItem))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Saving here means the scroll position and player state are stored whenever the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        configRetained = false;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, shoutcast, description) is
     * shown with its heading and divider only when its text is non-empty, and all three views are
     * hidden otherwise. For the progress dialog, it starts the lookup chosen by the item's kind,
     * or posts the dialog's removal when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null)
                        {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null)
                        {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it happens after the new text has been laid
                            // out, restoring the offset saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_SHOW_GETTING_TRACK_INFO:
            {
                final AudioItem item = this.trackInfoItem;
                if (item != null)
                {
                    // Live streams query Shoutcast only when the uri differs from lastHtml;
                    // otherwise the dialog opens at once with empty stream information.
                    if (item.source.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;
                            StreamMetadataTask shoutcastTask = new StreamMetadataTask(new StreamMetadataTask.ResultListener()
                            {
                                @Override
                                public void onResult(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String response, int code)
                                {
                                    lastHtml = item.uri;
                                    showTrackInfo(item, null);
                                }
                            });
                            currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{ item.uri });
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    trackInfoItem = item;
                    InfoCallback listener = new InfoCallback()
                    {
                        // Used by both the asset and the URL lookup: it clears the pending state,
                        // removes the progress dialog and shows the info dialog, falling back to
                        // the item's own title when the metadata title is null or empty.
                        @Override
                        public void onTrackInfo(TrackDetails details)
                        {
                            TrackDetails tags = details != null ? details : new TrackDetails();
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_SHOW_GETTING_TRACK_INFO);
                            trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : item.title;
                            trackInfoAlbum = tags.album;
                            trackInfoArtist = tags.artist;
                            trackInfoYear = tags.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isBundled())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        currentTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Bundled tracks are read from the app assets at folder + "/" + file
                            // name, or the bare file name when the folder is null or empty; for
                            // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_SHOW_GETTING_TRACK_INFO);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item has its metadata read from its uri.
                    FileMetadataTask urlTask = new FileMetadataTask(listener);
                    currentTask = urlTask;
                    urlTask.execute(new String[]{ item.uri });
                    return;
                }
                // With no item pending, the progress dialog is removed on the next loop turn so it
                // does not stay on screen without a lookup.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_SHOW_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes, with repeat
     * defaulting to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                item = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id = R.id.repeat_mode_off;
                switch (loadRepeatMode())
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code identifies the sound type and pendingRequestPosition the row; denied or
     * empty results set nothing. The pending request is cleared in every case, including codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case AUDIO_SET_RINGTONE_PERMS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case AUDIO_SET_NOTIFICATION_SOUND_PERMS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case AUDIO_SET_ALARM_SOUND_PERMS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestKind = -1;
        pendingRequestPosition = -1;
    }

    /**
     * For bundled playlists, an EXPANDED manager status re-runs the expansion and a SAVED status
     * reloads the file with a one-day (86,400,000 ms) age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus wasStatus = Audio317162_PlaylistManager.getStatus(this);
            if (wasStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (wasStatus == PlaylistStatus.SAVED)
            {
                final long AGE_LIMIT = 24 * 60 * 60 * 1000;

                loadPlaylist(AGE_LIMIT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is written and onCreate restores 0. A pending lookup item is written as a parcelable so
     * onCreate can restart the lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with a START intent unless a bind is active or already requested, and
     * registers the three local receivers. Each receiver is created only when its field is null,
     * and onStop nulls them, so every start registers exactly one of each.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceStarting)
        {
            Intent i;

            serviceStarting = true;
            i = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Registers the AudioServiceReceiver and its intent filters
            if (audioServiceReceiver != null)
            {
                localBroadcastManager
                    .registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Registers the SetRingtoneReceiver and its intent filters
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager
                    .registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Registers the PlaylistManagerReceiver and its intent filters
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager
                    .registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The first call after a fresh start usually finds no service and shows the no-track
        // state; the connection callback redraws once the service arrives.
        updatePlayerUi();
    }

    /**
     * Saves a bundled playlist unless the manager is already saving or expanding, cancels cache
     * reconciliation, unbinds and unregisters, then drops cached views so the next start looks
     * them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio317162_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting is let go of too.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager
                .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager
                .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager
                .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The swatch colour becomes the control bar background only when it is not -1; the best text
     * colour is always passed on, and -1 makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bestTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bestTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist with the persisted modes
     * applied on top of whatever the list carried, hand it to the service through adoptPlaylist,
     * and redraw the list and icons. NOT_LOADED falls back to expansion, and an ERROR broadcast
     * for expansion stops the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean restartPlayer = true;

            if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // restartPlayer is worked out before the playlist is replaced: it is false when
                // there is no service or the service holds a list other than the previous local
                // one. Because a null service forces false, audioService is non-null whenever the
                // restart branch below runs.
                if (audioService == null
                    || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
                {
                    restartPlayer = false;
                }

                Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode newShuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio317162_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    adoptPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // A loaded playlist is saved again right away, so the stored file carries the
                    // modes just applied.
                    savePlaylist();

                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A track from this list left paused makes the time label blink again after
                    // the reload.
                    if (audioService != null
                        && Audio317162.this.isPlaylistPlaying()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                    || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
                {
                    restartPlayer = false;
                }

                Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode newShuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio317162_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    adoptPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spin is stopped even when the manager had no playlist to deliver.
                stopRefreshAnimation();
            }
            else if (!"com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.solnezo.Pance.Podang.fullalbum.Offline.Audio317162.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not a constant.
                    PlaylistStatus wasStatus = PlaylistStatus.valueOf(status);
                    switch (wasStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * All service broadcasts are ignored while the service holds a different playlist, so another
     * list's progress never appears here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.STATE_CHANGED".equals(action))
            {
                final String name = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.STATE");
                intent.getIntExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);

                switch (state)
                {
                    // Preparing shows the new title and the pause button and zeroes the time;
                    // Stopped resets the bar and clears a real title; Playing redraws the whole
                    // player; Paused shows the play button and starts the blink.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(formatTime(progress));
                }
            }
            else if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; when the service is stopped and a
                // real title is showing, the title is blanked instead of replaced.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if (!"com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.TRACK_CHANGED".equals(action)
                && "com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title, and a missing message leaves the
                // title unchanged.
                final String message = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; doInBackground and onPostExecute read all their state through it.
         */
        Audio317162 activity;

        /**
         * For every playlist item known to the cache, makes the downloaded flag agree with the
         * file on storage and with the DOWNLOADED state. With a service connected it also starts
         * queued downloads when allowed, stops rows marked playing or streaming that are no longer
         * current, and gives the current row PLAYING, STREAMING or PAUSED. The loop checks
         * isCancelled on each item, so cancelling in onStop ends it early, and the Boolean result
         * says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null)
            {
                boolean storageReady = CachePrefs.isAutoCacheEnabled();
                boolean downloadAllowed = CachePrefs.isEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    // When the service holds another list, an empty item is used so no row matches
                    // as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded flag is cleared when storage is not mounted or
                                    // the cached file is gone.
                                    if (!(storageReady && activity.cacheFileExists(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.cacheFileExists(cacheItem.path))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // A current row that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; rows that already agree are
                    // skipped with continue and do not mark a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageReady && activity.cacheFileExists(cacheItem.path))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReady && activity.cacheFileExists(cacheItem.path))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn only for a completed run that changed something and while the
            // recycler view still exists.
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
