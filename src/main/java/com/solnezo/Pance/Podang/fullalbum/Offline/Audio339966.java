/*
 * Shows one fixed playlist in a RecyclerView and controls its playback, downloads, sound
 * assignment, sharing and track-info dialogs. The playlist is built from resource arrays in
 * onCreate, or, when some tracks need expanding, loaded and expanded by
 * Audio339966_PlaylistManager through start intents whose replies arrive as local broadcasts.
 * onStart binds AudioService and AudioCacheService and registers three receivers; the playback
 * connection hands the playlist to the service and runs any pending autoplay, and whichever
 * connection completes second starts CacheSyncTask. User actions become start intents to the
 * services, service broadcasts update the controls, and onStop saves, cancels the sync, unbinds
 * and unregisters everything. The fields playlist, audioService, audioCacheService and the pending
 * sound fields are shared by the callbacks, receivers and permission dialogs.
 */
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
import android.content.res.Resources;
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

public class Audio339966
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

	/**
	 * Stays -1 until onCreate fills it from TextResources.getDefaultTextId; it picks the fallback
	 * share text when a track gives no listening text.
	 */
	int themeIndex = -1;
	
	// Track info dialog
	private static final int dialogTrackInfo = 2;
	/**
	 * The ids 2 and 3 are passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog,
	 * which switch on them; they must stay distinct from each other.
	 */
	private static final int dialogGettingTrackInfo = 3;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState
	 * reads its scroll offset, so both need it to be non-null first.
	 */
	private View trackInfoView;
	/**
	 * The flag and the track-info strings and scroll offset below are written to the saved state
	 * bundle and read back in onCreate, so the info dialog can be refilled after the activity is
	 * recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while the progress dialog is fetching metadata for this item; onPrepareDialog
	 * starts the task for it, and onCreate treats a restored value as a dialog being on screen.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running metadata task; it is cancelled and cleared when the progress dialog is cancelled
	 * and in onDestroy, and cleared when showTrackInfo receives a result.
	 */
	MetadataTask metadataTask;
	/**
	 * Saved under the "LastBad7Html" key and restored in onCreate; hasNewMetadata compares stream
	 * URIs against it.
	 */
	volatile String lastHtml;
	/**
	 * Each receiver reference is non-null only between registration in onStart and unregistration
	 * in onStop, which keeps onStart from registering twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
    /**
     * True when the track-type resources contain tracks that the playlist manager must expand; it
     * decides between building the playlist directly and loading it, and gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are ready;
	 * refreshPlaylistView and the playback connection clear it after their attempt.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Both service references come from the binders in the two ServiceConnection callbacks and may
	 * be null before connection; audioService is set to null in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	// Playback info
    private CacheSyncTask cacheSyncTask;
	/**
	 * Set when a configuration change retains an instance and reset in the next onPause.
	 */
	private boolean retaining;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's own playlist; it is handed to the service with setPlaylist, and
	 * isSamePlaylist against the service's playlist decides whether the playback controls are live
	 * for this screen.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheControl pendingTask;
	

	// Play/Pause/Stop
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	// Current time/Total time/Now playing text
	private int toolbarColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; the receivers
	 * and updatePlaybackUi compare it with the no-track text before replacing the title.
	 */
	private String statusText;
	
	// Permission handling
	private int pendingSoundType = -1;
	/**
	 * Sound type 1 ringtone, 2 notification or 3 alarm, and the track index, held across the
	 * permission dialogs; -1 in either field means nothing is pending, and every outcome resets
	 * both.
	 */
	private int pendingTrackIndex = -1;
	
	// Streaming
	private StreamMode streamMode = StreamMode.STREAM;

	// Toast
	private Toast toast = null;
	
	// Theme colors
	private int primaryColor = 0xdfffffff;
	/**
	 * Both colors are replaced by applyThemeColors; secondaryColor tints the shuffle and repeat
	 * indicators when they are off.
	 */
	private int secondaryColor = 0xdfffffff;
	
	// Binding
	private boolean serviceBound = false;
	/**
	 * serviceStarting is true from the bindService call until onStop, so a second onStart before
	 * the connection arrives does not bind again; serviceBound is true once onServiceConnected has
	 * run.
	 */
	private boolean serviceStarting = false;
	/**
	 * Read by the playback connection to decide whether both services are ready for the cache
	 * sync.
	 */
	private boolean cacheBound;
	
	// Menu options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

	// Blinking progress indicator
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from metadata callbacks
	 * run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	
	// Dynamic refresh menu specific
	private MenuItem refreshItem;

	/**
	 * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * then shows it, and it is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean refreshNeeded;
	
	// Display size, etc.
    private int displayRotation = -1;
    
    // Auto play
	private int autoPlayTrack = -1;

	/**
	 * Runs on each connection to AudioService: it stores the service, refreshes the controls,
	 * reconciles the playlist, runs any autoplay request and starts the cache sync when the cache
	 * service is already bound.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; get() may return null, which the checks
			// below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
		    updatePlaybackUi();
		    // A paused track of this playlist makes the current time blink, as the Paused
		    // broadcast would.
		    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
			    // Start the blinker if paused.
		    	startBlinkingTime();
		    }
			// Three cases: the service holds a non-empty copy of this playlist, so the activity
			// adopts the service's instance to share its current index and state; the service
			// holds nothing, so it gets this playlist; or it holds a different non-empty playlist,
			// which is left playing.
			if (playlist != null && audioService != null) {
				Playlist latestPlaylist = audioService.getCurrentPlaylist();
				if (latestPlaylist != null && latestPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(latestPlaylist)) {
						playlist = latestPlaylist;
						audioService.startPosition = 0;
			        	audioService.setHasAudioFocus(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
				            adapter.setPlaylist(latestPlaylist);
				        }
					}
				}
				else {
					// The service has no tracks yet, so give it this playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
		        	audioService.setHasAudioFocus(false);
				}
				// An explicit track from the starting intent wins over a pending first-track
				// autoplay; both are cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			// The cache sync needs both services, so whichever connection completes second starts
			// it.
			if (cacheBound) {
				startCacheSync();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service, points it at its cache files and, when the playback service is
	 * already connected, starts the cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMerge("Audio339966_cache.dat");
			if (serviceBound) {
				startCacheSync();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing cacheBound keeps onStop from unbinding a connection that is already gone.
			cacheBound = false;
			pendingTask = null;
		}
		
	};

	/**
	 * An AsyncTask can be executed only once, so each sync uses a new task; the activity is set
	 * before execute because doInBackground reads its fields.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Each tick toggles the current time between visible and invisible; blinkVisible holds the
	 * state to apply on the next tick, and nothing happens before the view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable reposts itself every 1000 ms only while the service reports playing, so
			// the updates stop by themselves on pause or stop; updatePlaybackUi posts the first
			// run.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Posting through the seek bar ties the callbacks to that view's handler.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio339966.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The saved "REPEAT_MODE" preference wins; since its default is "OFF", the fallbacks to the
	 * playlist, the service and OFF run only when getPrefs returns null. valueOf throws
	 * IllegalArgumentException if a stored name matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// Example: after applyRepeatMode stored "ONE_TRACK", this returns ONE_TRACK; on a
			// fresh install with nothing stored it returns OFF.
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same scheme as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default;
	 * applyShuffleMode writes that key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Saves the list position, and the player state and current track when a playlist exists, to
	 * the activity's own preferences file, which refreshPlaylistView reads to scroll back; this
	 * file is separate from the one getPrefs opens.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list or one row taller than
			// the screen, so 0 is stored to scroll back to the top.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			// commit writes synchronously, so the values are on disk before onPause returns or
			// before the refresh rebuilds the list.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * False when no service is connected, when this activity has no playlist, or when the service
	 * holds a different playlist; nearly every playback control checks this before acting.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null) {
			// The playback UI is enabled when the service plays this activity's playlist.
			Playlist currentPlaylist = audioService.getCurrentPlaylist();
			if (playlist != null && playlist.isSamePlaylist(currentPlaylist)) {
				isPlaying = true;
			}
		}
		return isPlaying;
	}
	
	/**
	 * @return true if not API >= MARSHMALLOW or if
	 * on MARSHMALLOW and permission is granted to modify settings.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists only from API 23, so earlier releases are treated as
		// always allowed to write settings.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * @return true if device supports telephony.
	 */
	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available, so only a device that reports
		// PHONE_TYPE_NONE counts as lacking telephony.
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * Request code 50 matches the system write-settings screen opened by
	 * requestWriteSettingsPermission. The permission is checked again with canWriteSettings rather
	 * than through resultCode, and on success the pending request moves on to the
	 * storage-permission stage.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
    			// Both pending fields must still be set; they are -1 if the request was already
    			// completed or abandoned.
    			if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
    			}
			}
			else {
				// Without the permission the pending request is dropped, so a later grant does not
				// apply an old track.
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Second stage of assigning a sound: it needs WRITE_EXTERNAL_STORAGE. The sound type doubles
	 * as the permission request code, so onRequestPermissionsResult maps it back; for example an
	 * alarm request uses code 3 and ends in setSound(index, TYPE_ALARM).
	 */
	private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        // The pending fields are set before this check because the permission dialogs and
        // callbacks read them later, not the parameters.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, it is shown first; only its positive button
            // goes on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    // The negative button, the default branch and the cancel
                                    // listener all reset both pending fields; only this branch
                                    // leaves them set for the permission result.
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Result is handled by onRequestPermissionsResult()
                                        ActivityCompat.requestPermissions(Audio339966.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // Result is handled by onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingSoundType);
            }
        }
        else {
            // Maps sound types 1, 2 and 3 to the RingtoneManager constants; any other value
            // assigns nothing but still clears the pending fields.
            switch (pendingSoundType) {
                case 1:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }
	
	/**
	 * The same click listener serves both buttons, so each listener switches on which to tell OK
	 * from Cancel; a dismissal by back or an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * First stage of assigning a sound, used when settings cannot be written: OK opens the system
	 * write-settings screen for this package and the answer returns through onActivityResult with
	 * request code 50.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
    	pendingSoundType = soundType;
    	pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The package URI targets this application's own entry in the
                                // write-settings screen, so it must match the application package.
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.solnezo.Pance.Podang.fullalbum.Offline"));
                                Audio339966.this.startActivityForResult(requestIntent, 50);
                                break;
                            }
                            default:
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
	}

	/**
	 * A single Toast is reused so that quick shuffle and repeat changes replace the text shown
	 * instead of queuing separate toasts; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created with empty text and filled below, so the first and later calls
			// follow the same path.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Extract primary and secondary theme colors and apply them to the
	 * music controls.
	 * 
     * @param color Color to use on the buttons and texts, or -1 to take it
     *              from the toolbar theme.
     */
	private void applyThemeColors(int color) {
        // With -1 the primary color comes from the toolbar theme, and when no toolbar theme
        // resolves, primaryColor keeps its current value. The secondary color is derived from the
        // toolbar theme with the primary color as input, and equals the primary color when there
        // is no toolbar theme.
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeAttrs.createThemedContext(this, toolbarTheme);
                primaryColor = ThemeAttrs.getPrimaryTextColor(toolbarContext);
            }
        }
        else {
            primaryColor = color;
        }
        // The default for the case where no toolbar theme resolves just below.
        secondaryColor = primaryColor;
        // Resolved again, since the first lookup runs only when the color is -1.
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeAttrs.createThemedContext(this, toolbarTheme);
            secondaryColor = ThemeAttrs.getSecondaryTextColor(toolbarContext, primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

	/**
	 * statusText is updated even if the view is missing, so it still reaches the saved state; the
	 * view is looked up lazily because onStop and playTrackAt reset the cached reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String timeString) {
		// Looked up lazily; the cached reference also lets stopBlinkingTime and the blinker reach
		// the same view.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Resets the position to zero and the time text to "0:00"; the total time and title are left
	 * for the next update.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio339966_activity_title);
	}

	/**
	 * Always returns "audio_event", since the lower-cased literal is "audio".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Selects the track in this playlist, then, when an adapter and the service exist, shares the
	 * playlist with the service and sends the play action with TRACK_INDEX. The item comes from
	 * the adapter, so before refreshPlaylistView has set one only the index changes and nothing
	 * plays.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// playlistView is set in onCreate, so this assumes the call comes after onCreate.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null) {
			audioItem = playlistAdapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);	// share your current playlist with the service.
			audioService.startPosition = 0;
			audioService.setHasAudioFocus(false);
			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, Audio339966.this, audioService.getClass());
			startIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TRACK_INDEX", position);
			// Starting the service before binding keeps it alive after onStop unbinds, so playback
			// continues in the background.
			startService(startIntent);

			// Let the title view be looked up again on the next update.
			trackTitleView = null;
			
			// After starting the service, bind to it if not bound yet.
			if (!serviceBound) {
			    // Marked as starting so onStart and onStop treat this bind like the one made in
			    // onStart.
			    serviceStarting = true;
				bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Negative positions from the adapter are ignored; any other position is played through
	 * playTrackAt.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id passed to menu.add holds the action (1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 info, 11 to 19 cache and player) and the item id holds the track index;
		// onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(position)) {
			// The item is looked up only after isValidIndex, so a stale row position after a
			// reload yields no menu at all.
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The cache and player entries are added only when the item exists, since they need
			// its URI and source.
			if (audioItem != null) {
				// Cache and player entries, each only for the rows its handler acts on.
				CacheItem cached = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
				// A track is loading while its cache state is QUEUED or DOWNLOADING;
				// CacheItem.empty() stands in when the cache service is not bound.
				boolean loading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
				// isPlayingThisPlaylist returns false when audioService is null, so the later
				// audioService calls here are reached only with a connected service.
				boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
				if (audioItem.isDownloadable() && !audioItem.source.isLiveStream() && !cached.downloaded && !loading) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (loading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// A current track that is neither paused nor playing, such as one still preparing,
				// gets no play, resume or pause entry.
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
				// Rewind is offered for the current track, or for any track with saved progress
				// above zero while the service is connected.
				if (current || audioService != null && cached.progress > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only for tracks whose cache item reports a finished download.
				if (cached.downloaded) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}
	
	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, and setSound passes only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int resId = 0;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony for the ringtone type; the first failure shows a long toast and stops.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type in a start
	 * intent.
	 */
	private void setSound(int position, int type) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
	    			getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    	return;
		}
    	if (playlist != null) {
    		AudioItem audioItem = null;
    		if (playlist.isValidIndex(position)) {
    			audioItem = playlist.getItem(position);
    		}
    		// An invalid position leaves audioItem null and falls to the error toast below.
    		if (audioItem != null) {
    			// Handle live streaming audio first.
    			if (audioItem.source.isLiveStream()) {
    	        	Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
    	        			getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	        	return;
    			}
    			// Then be sure there is telephony for ringtone, etc.
    			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
    	        	// Notification and alarm sounds are still allowed on devices without
    	        	// telephony; only the ringtone is refused.
    	        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    	        	return;
    			}

	        	// Start the set ringtone service to do the work.
	        	Intent serviceIntent = new Intent(Audio339966.this,
	        			SetRingtoneService.class);
	        	// The item travels as an intent extra, so it must be Parcelable, as the restore in
	        	// onCreate also requires.
	        	serviceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_ITEM", audioItem);
	        	serviceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        	serviceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_TYPE", type);
	        	startService(serviceIntent);
    		}
    		else {
    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		}
    	}
    	else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Handles the playback service's local broadcasts: state changes drive the buttons, seek bar,
	 * blinker and title, while position, now-playing and error broadcasts update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays another playlist, so that
			// playlist's events never change this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.STATE_CHANGED".equals(action)) {
		    	String stateName = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.STATE");
		    	intent.getIntExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);
		    	// valueOf throws if the STATE extra is missing or matches no constant, so the
		    	// service must send a PlayerState name.
		    	AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
		    	switch (playerState) {
		    	case Stopped:
		    		resetSeekBar();
		    		updatePlayPauseButtons(false);
		    		stopBlinkingTime();
		    		// The title is cleared on stop only when it shows something other than the
		    		// no-track text.
		    		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    			setTrackTitle("");
		    		}
		    		break;
		    	// The seek bar and time are reset and the blinker stopped while the new track
		    	// prepares; Playing later sets the duration through updatePlaybackUi.
		    	case Preparing:
		    		// Reset to update now playing title and duration.
		    		if (audioService != null) {
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
		    		updatePlayPauseButtons(true);
		    		stopBlinkingTime();
		    		if (seekBar != null) {
		    			seekBar.setProgress(0);
		    		}
		    		setCurrentTimeText("0:00");
		    		break;
		    	case Paused:
		    		updatePlayPauseButtons(false);
		    		startBlinkingTime();
		    		break;
		    	case Playing:
		    		updatePlaybackUi();
		    		updatePlayPauseButtons(true);
		    		stopBlinkingTime();
		    		break;
		    	default:
		    		break;
		    	}
		    	// Always update highlighted selection when state changes.
	            RecyclerView.Adapter adapter = playlistView.getAdapter();
	            // The rows are redrawn on every state change so the highlighted current row
	            // follows the service.
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			}
			else if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra uses the same units as the seek bar maximum, which
					// updatePlaybackUi sets from the duration in milliseconds; 0 is used when the
					// extra is missing.
					int position = intent.getIntExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        String nowPlaying = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.NOW_PLAYING_TEXT");
		        // Empty text becomes the no-track text; otherwise, when the service is stopped and
		        // the title already shows something other than no-track, the title is blanked. For
		        // example, new text arriving after a stop that cleared "Song A" leaves the title
		        // empty.
		        if (nowPlaying == null || nowPlaying.length() == 0) {
		        	nowPlaying = getString(R.string.no_track);
		        }
		        else if (audioService != null) {
		        	if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
		        			&& statusText != null
		        			&& !statusText.equals( getString(R.string.no_track))) {
		        		nowPlaying = "";
		        	}
		        }
		        setTrackTitle(nowPlaying);
			}
			else if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.ERROR".equals(action)) {
		        // A missing error message leaves the current title in place.
		        String errorMessage = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.ERROR_MESSAGE");
		        if (errorMessage != null) {
		        	setTrackTitle(errorMessage);
		        }
			}
		}
	}
	
	/**
	 * Receives messages from the AudioCacheService; none are handled.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the set-ringtone service's result and error actions; both branches
	 * leave the screen as it is.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}
	
	/**
	 * Handles the playlist manager's replies: loaded and expanded playlists replace this one,
	 * not-loaded starts an expansion, and an expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, since afterwards isSamePlaylist
				// would compare against the new list; a service holding no playlist also counts as
				// true.
				boolean wasPlaying = audioService != null
						&& (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				// The modes are read first so the user's saved choices override whatever modes the
				// loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Switch to the current playlist
				Playlist currentPlaylist = Audio339966_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the current one and the screen
				// unchanged.
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFrom(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
			        // Saving sets this instance as the manager's current playlist before the
			        // manager's save action runs.
			        savePlaylist();
			        if (wasPlaying) {
			        	// If the service had this playlist loaded then update it.
			        	audioService.setPlaylist(playlist);
			        	audioService.startPosition = 0;
			        }
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinkingTime();
					}
				}
			}
			else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a loaded playlist, except no save is requested here,
				// since expandPlaylist already asked the manager to save after expanding, and the
				// refresh spinner is hidden whether or not a playlist arrived.
				boolean wasPlaying = audioService != null
						&& (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Switch to the current playlist
				Playlist currentPlaylist = Audio339966_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFrom(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
			        if (wasPlaying) {
			        	// If the service had this playlist loaded then update it.
			        	audioService.setPlaylist(playlist);
			        	audioService.startPosition = 0;
			        }
				}
				// Hidden even when the manager returned no playlist, so the spinner never stays up
				// after an expansion reply.
				hideRefreshItem();
			}
			else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws if the status extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					// Other statuses return without effect; only the expansion error hides the
					// refresh spinner.
					default:
						return;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current
	 * track selected in it when the service plays the same playlist.
	 */
	private void setPlaylistFrom(Playlist newPlaylist) {
		// Does nothing when the service is not connected or newPlaylist is null; in every other
		// case except the early return below, the service ends up holding newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetRandom();
				// The re-selection runs only when the service's list differs in content from this
				// activity's playlist and is the same playlist; a different playlist returns
				// before the service is touched.
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched for in the new list, first as an item
					// and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 4 but the playing item now sits at position 2
					// of the new list, so indexOf gives 2 and newPlaylist selects track 2.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not found stays -1 and fails isValidIndex, so the new list keeps
					// its own current track.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so the rows show the right state
				// once the service holds it.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Update the shuffle mode image
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			Resources resources = getResources();
			// SHUFFLE tints the indicator with the primary color; SEQUENTIAL and any other mode
			// reset the icon and use the secondary color.
			switch (shuffleMode) {
			case SHUFFLE:
				shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffle.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Sets the mode on this playlist and on the service's playlist, reshuffles when turning
	 * shuffle on, updates the icon, stores the mode in "PLAYLIST_MODE" for getShuffleMode, and
	 * shows the message when one is given.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reorders this playlist at once and redraws the rows; turning it
			// off only changes the mode here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			    playlist.shuffle();
			    RecyclerView.Adapter adapter = playlistView.getAdapter();
			    if (adapter != null) {
			        adapter.notifyDataSetChanged();
			    }
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getCurrentPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when its content differs from
				// this activity's playlist; with equal content it is left as it is after the
				// shuffle above.
				boolean sharedPlaylist = playlist != null
						? servicePlaylist.isSameContent(playlist)
						: false;
			    if (!sharedPlaylist) {
			    	servicePlaylist.shuffle();
				}
			}
		}
    	updateShuffleIcon(shuffleMode);
    	// commit writes synchronously, so a getShuffleMode call right after, such as from
    	// onPrepareOptionsMenu, reads the new value.
    	SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
    /**
     * ALL_TRACKS and ONE_TRACK show their icons tinted with the primary color; OFF and any other
     * value show the plain repeat icon tinted with the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatValue) {
		// Update the repeat mode image
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			Resources resources = getResources();
			switch (repeatValue) {
			case ALL_TRACKS:
                repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
                repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and this playlist, updates the icon, stores it under
	 * "REPEAT_MODE" for getRepeatMode and shows the message when one is given.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatValue, String message) {
		// The service is told directly as well, since it may hold a different Playlist instance
		// from this activity.
		if (audioService != null) {
			audioService.setRepeatMode(repeatValue);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatValue;
		}
    	updateRepeatIcon(repeatValue);
    	SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatValue.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
    /**
     * A named file shared by name across the app, unlike getPreferences, which is private to this
     * activity and holds only the list position and playback state.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.solnezo.Pance.Podang.fullalbum.Offline.AudioActivity", Context.MODE_PRIVATE);
    }
	
    /**
     * Builds the controls and list, restores saved state, records any autoplay request, then
     * builds, loads or waits for the playlist; the services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init the broadcast manager so other methods can register, etc.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio339966_activity_title);

		// Inflate the music controls.
    	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	// The controls are inflated from a stub; if inflation yields nothing, the stub is hidden
    	// so it takes no space.
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.music_controls);
    		// NO_ID keeps whatever id the inflated layout's root declares.
    		stub.setInflatedId( View.NO_ID);
    		View inflated = stub.inflate();
	    	if (inflated == null) {
    			stub.setVisibility(View.GONE);
    		}
    	}

        // Set listeners for the music controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById( R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById( R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup the playlist
    	playlistView = (RecyclerView)findViewById( R.id.recycler);
    	// Fixed size lets the RecyclerView skip relayout of itself when only the adapter's content
    	// changes.
    	playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		// Only filled while still -1, so a value set before onCreate is kept.
		if (themeIndex == -1) {
			themeIndex = TextResources.getDefaultTextId(this);
		}
		boolean showingTrack;
		// Restores what onSaveInstanceState wrote; a fresh start leaves these fields at their
		// defaults.
		if (savedInstanceState != null) {
			showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrack;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time counts as showing track info, so the playlist is
			// reloaded with a zero age limit below.
			if (gettingTrackItem != null) {
				showingTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The restored spinner and refresh flags are applied when the options menu is created.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingTrack = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was asked for. refreshPlaylistView or the service connection plays
			// the track once the service is bound. A recreated screen does not ask again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Autoplay of the first track is never pending at start.
		autoPlayPending = false;
        // Load or build the playlist
		if (!Audio339966_PlaylistManager.isLoadingOrExpanding(this)) {
			// With no playlist manager work already under way, the playlist is either loaded by
			// the manager or built right here; while the manager is busy, its reply broadcast
			// supplies the playlist.
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio339966_track_types, R.array.Audio339966_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86,400,000 ms, that is 24 hours, is passed as the maximum age when no track-info
				// dialog is involved; 0 is passed when one is being restored.
				long maxAgeMillis = !showingTrackInfo && !showingTrack ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Tracks that need no expansion are built synchronously from the four resource
				// arrays with the saved modes and this class's name as the playlist id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Audio339966/playlist_798230_633959_339966";
				
				Playlist.PlaylistExpander playlistBuilder = builder.withResources(
						this,
						R.array.Audio339966_track_files,
						R.array.Audio339966_track_titles,
						R.array.Audio339966_track_descriptions,
						R.array.Audio339966_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.id = getClass().getName();
				// refreshPlaylistView then attaches the adapter; the service connection does not
				// exist yet, so autoplay waits for onServiceConnected.
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// A recreated activity already restored this flag from the bundle; a fresh start works
			// it out from the resources.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio339966_track_types, R.array.Audio339966_track_files);
			}
			// If it is still expanding, show the refresh indicator.
			if (Audio339966_PlaylistManager.isExpanding(this)) {
				// An expansion already running shows the spinner now; the PLAYLIST_EXPANDED or
				// ERROR reply hides it.
				showRefreshItem();
			}
		}

		// Always use the media stream for audio volume changes.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad layout may be absent; AdManager receives whatever findViewById returns.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded once here at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initialize colors before onToolbarSwatchReady() gets called.
        applyThemeColors(-1);
	}
	
	/**
	 * Asks the playlist manager to expand the tracks listed in the resources and to save the
	 * result to the playlist file; the reply arrives as PLAYLIST_EXPANDED or ERROR, and the
	 * spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio339966_PlaylistManager.class);

		// The storage key, modes and id match those onCreate uses, so the expanded playlist is
		// recognised as the same playlist by isSamePlaylist.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio339966/playlist_798230_633959_339966";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist currentPlaylist = builder.build();
		// The manager's current playlist is set before the intent is sent, so the expansion works
		// on this instance.
		Audio339966_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio339966_track_files);
		intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio339966_track_titles);
		intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio339966_track_descriptions);
		intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio339966_track_types);
		intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME",
				"Audio339966_playlist.json");
		// Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself.
		intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}
	
	/**
	 * Asks the manager to read the playlist file if it is younger than maxAgeMillis;
	 * PLAYLIST_LOADED brings the playlist and PLAYLIST_NOT_LOADED makes the receiver start an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.action.LOAD", null,
				this, Audio339966_PlaylistManager.class);
		intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME",
				"Audio339966_playlist.json");
		intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The manager saves its current playlist, so this activity's playlist is registered as current
	 * before the save intent goes out.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.action.SAVE", null,
                this, Audio339966_PlaylistManager.class);
        intent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.PlaylistManager.extra.FILENAME",
                        "Audio339966_playlist.json");
        Audio339966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Builds the track-info dialog once and the indeterminate progress dialog for fetching; their
	 * contents are filled in onPrepareDialog each time they are shown.
	 */
	@Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog = null;
		switch (id) {
    	case dialogTrackInfo:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		dialog = new android.support.v7.app.AlertDialog.Builder(this)
    		.setTitle(R.string.audio_context_menu_track_info)
    		.setView(trackInfoView)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag on OK or cancel stops the dialog from being refilled and
					// reshown after recreation.
					showingTrackInfo = false;
				}
    		})
    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
    		})
    		.create();
    		break;
    	case dialogGettingTrackInfo:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage( getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
			    	// Cancelling the progress dialog stops the fetch and drops the item, so a late
			    	// result does not open the info dialog.
			    	if (metadataTask != null) {
			    		metadataTask.cancel(true);
			    		metadataTask = null;
			    		gettingTrackItem = null;
		        		removeDialog(dialogGettingTrackInfo);
			    	}
                }
            });
        	break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
        return dialog;
    }

    /**
     * Fills the dialog fields: the title, plus the stream title when there is one, and a stream
     * status block; artist, album and year are set empty, so onPrepareDialog hides their sections.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo scInfo) {
    	String shoutcast;
    	// The empty sentinel is compared by reference, so only that exact instance counts as no
    	// stream info.
    	if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
			String newlineString = System.getProperty("line.separator");
			if (scInfo.getStreamTitle().length() > 0) {
				// Example: title "Radio" with stream title "News" gives "Radio", two line
				// separators, then "News".
				trackInfoTitle = audioItem.title + newlineString + newlineString + scInfo.getStreamTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
    		// A nonzero status shows the online text; each statistic goes on its own line through
    		// formatted string resources.
    		shoutcast = getString(scInfo.status != 0
    				? R.string.metadata_status_online
    				: R.string.metadata_status_offline) + newlineString +
    				getString(R.string.metadata_current_listeners,
    						scInfo.currentListeners,
    						scInfo.uniqueListeners) + newlineString +
    				getString(R.string.metadata_peak_listeners,
    						scInfo.peakListeners) + newlineString +
	    			getString(R.string.metadata_max_listeners,
	    					scInfo.maxListeners) + newlineString +
	    			getString(R.string.metadata_bitrate,
	    					scInfo.bitrate);
		}
    	else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
    	}
    	trackInfoShoutcast = shoutcast;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = audioItem.description;
    }
    
    /**
     * Metadata callbacks may run off the main thread, so the dialog work is posted to the handler;
     * the task and item are cleared first so that onPrepareDialog does not start a new fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo scInfo) {
    	metadataTask = null;
    	gettingTrackItem = null;
		// The scroll offset is reset so a new track's description starts at the top.
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
		    		removeDialog(dialogGettingTrackInfo);
		    		setTrackInfo(audioItem, scInfo);
			    	trackInfoScrollY = 0;
			    	showingTrackInfo = true;
		    		showDialog(dialogTrackInfo);
		    		hasNewMetadata(audioItem.uri);
				}
			});
		}
    }
    
    /**
     * Brings the seek bar, times, title and buttons in line with the service; when the service is
     * missing or plays another playlist, everything is reset to the no-track state.
     */
    private void updatePlaybackUi() {
		// Looked up on every call because onStop sets the cached seek bar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is the duration in milliseconds, so the progress values posted
					// by the updater and broadcasts share that scale.
					seekBar.setMax(audioService.getDuration());	// seek is in milliseconds
					// The title is replaced only when none was set yet or it shows the no-track
					// text, so an error or custom text stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
			        // Starts the once-a-second updater, which keeps reposting itself while
			        // playing.
			        if (audioService.isPlaying() == true) {
			            seekBar.postDelayed(progressUpdater, 1000);
			        }
				}
				else {
					seekBar.setProgress(0);
				}
		        // The listener is set on each call; a user drag seeks only when this playlist is
		        // playing, but the time text follows the thumb in either case.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            @Override
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		                if (fromUser && audioService != null) {
		                	if (isPlayingThisPlaylist()) {
		                		audioService.seekTo(progress);
		                	}
		                    setCurrentTimeText(TimeFormat.format(progress));
		                }
		            }

		            @Override
		            public void onStartTrackingTouch(SeekBar seekBar) {
		            }

		            @Override
		            public void onStopTrackingTouch(SeekBar seekBar) {
		            }
		        });
		        // Reached only with a connected service playing this playlist, as checked above.
		        updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// The rows are redrawn as well so no row stays highlighted as current.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
		        updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkingTime();

		        RecyclerView.Adapter listAdapter = playlistView.getAdapter();
		        if (listAdapter != null) {
		        	listAdapter.notifyDataSetChanged();
		        }
			}
		}
	}
	
    /**
     * Exactly one of play and pause is visible: pause while playing this playlist, play in every
     * other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// The flag is also false when another playlist plays, so this screen then shows play.
    	boolean enabled = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
    	if (playButton != null) {
    		if (enabled) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
    		if (enabled) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * The blinker is created with the activity, so starting it needs no view; the runnable skips
     * ticks until the time view exists.
     */
    private void startBlinkingTime() {
		if (blinker != null) {
			blinker.start();
		}
    }
    
    /**
     * Nothing happens before the time view has been looked up; otherwise the view is made visible
     * so it is not left hidden mid-blink.
     */
    private void stopBlinkingTime() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Without a menu item yet, refreshInProgress stays true so onCreateOptionsMenu shows the
     * spinner once the menu exists; with one, the spinner shows at once and the flag is cleared.
     */
    private void showRefreshItem() {
        refreshInProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            // Cleared so a later onCreateOptionsMenu does not show the spinner again.
            refreshInProgress = false;
        }
    }
    
    /**
     * Removes the spinner from the refresh item when it exists and clears the pending flag in both
     * cases.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }
    
    /**
     * Attaches the adapter or swaps its playlist, scrolls back to the saved list position and,
     * when the service is connected, runs any autoplay request.
     */
    private void refreshPlaylistView() {
    	if (playlistView == null) {
    		return;
    	}
    	PlaylistAdapter playlistAdapter = null;
        // The adapter is created once and reused later, so its playlist is replaced rather than
        // the adapter.
        if (playlistView.getAdapter() == null) {
        	playlistAdapter = new PlaylistAdapter(Audio339966.this, this, this, playlist, R.layout.audio_list_row_audio339966);
            playlistView.setAdapter(playlistAdapter);
        }
        else {
        	playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
        	if (playlistAdapter != null) {
        		playlistAdapter.setPlaylist(playlist);
	        }
        }
        // Reads the position savePlaybackState stored in this activity's own preferences,
        // defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	int listIndex = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
        	}
        }

		// Autoplay the track given in the starting intent, or the first track
        // when autoplay is pending.
        if (playlist != null && audioService != null) {
	        // Autoplay starts only when the service is stopped, or paused on another playlist, so
	        // it never interrupts something playing. Example: the service paused on this same
	        // playlist leaves the request unused, and the request is cleared either way.
	        if (autoPlayTrack >= 0) {
	        	boolean sameList = playlist.isSamePlaylist( audioService.getCurrentPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
		        	playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
	        }
	        else {
	        	// Returning here leaves autoPlayPending false, as it already is, and skips the
	        	// reset below.
	        	if (!autoPlayPending) {
	        		return;
	        	}
	        	boolean sameList = playlist.isSamePlaylist( audioService.getCurrentPlaylist());
	        	if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
	        		playTrackAt(0);
	        	}
	        }
        	// Cleared after any attempt on the explicit-track path.
        	autoPlayPending = false;
        }
    }
    
    /**
     * Carries out the actions that onCreateTrackContextMenu put in each group; every group handled
     * here returns true even when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	// The item id holds the track index set in onCreateTrackContextMenu; -1 marks items that do
    	// not come from the playlist.
    	int index = item.getItemId();
    	if (index == -1) {
    		return super.onContextItemSelected(item);
    	}
        // Groups 1 to 3 run the two permission stages: write-settings first when it is not
        // granted, then storage through setSoundWithPermission.
        int group = item.getGroupId();
        switch (group) {
        case 1:
    		if (ringtoneMenuEnabled) {
            	if (canWriteSettings()) {
            		setSoundWithPermission(1, index);
    			}
    			else {
    				requestWriteSettingsPermission(1, index);
    			}
    		}
        	return true;
        case 2:
    		if (notificationMenuEnabled) {
            	if (canWriteSettings()) {
            		setSoundWithPermission(2, index);
    			}
    			else {
    				requestWriteSettingsPermission(2, index);
    			}
        	}
        	return true;
        case 3:
    		if (alarmMenuEnabled) {
            	if (canWriteSettings()) {
            		setSoundWithPermission(3, index);
        		}
        		else {
        			requestWriteSettingsPermission(3, index);
        		}
        	}
        	return true;
        case 4:
        	if (shareMenuEnabled) {
            	String msg = "";
            	Intent sendIntent = null;
            	if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(index);
                	if (audioItem != null) {
                		// The share text lists the title, metadata and possibly the URI; empty
                		// text falls back to the theme text.
                		msg = buildListeningText(audioItem);
                		if (msg.length() == 0) {
                			msg = getString(R.string.listening_to, TextResources.getText(this, themeIndex));
                		}
                		sendIntent = new Intent(Intent.ACTION_SEND);
                		sendIntent.setType("text/plain");
                		sendIntent.putExtra("android.intent.extra.TEXT", msg);
                	}
                	else {
            			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                	}
            	}
            	else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            	if (sendIntent != null) {
            		startActivity(sendIntent);
            	}
        	}
        	return true;
        case 6:	// Get track info
        	if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(index);
            	if (audioItem != null) {
            		audioItem.source.isLiveStream();
            		// Only the item is recorded here; showDialog leads to onPrepareDialog, which
            		// starts the matching metadata task for it.
            		gettingTrackItem = audioItem;
            		showDialog(dialogGettingTrackInfo);
            	}
        	}
    		return true;
        // Download then play: a PLAY intent for AudioService, carrying the track, playlist id,
        // manager prefix, title and a pending load intent for the playlist file, is wrapped in a
        // PendingIntent that the cache service fires after the download.
        case 11:
			if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(index);
            	if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
        			// Intent for the audio service to play the track once it is downloaded.
        			final int requestCode = IdGenerator.nextId();
        			// The pending load intent lets the service reload the playlist file if it no
        			// longer holds this playlist when the download finishes.
        			Playlist currentPlaylist = playlist;
            	    String title = audioItem.title;
                    Intent autoplayServiceIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.audio.action.PLAY",
                            null, Audio339966.this, AudioService.class);
                    autoplayServiceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TRACK_INDEX", index);
                    autoplayServiceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);
            		if (currentPlaylist != null) {
            	        autoplayServiceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYLIST_ID", currentPlaylist.id);
            		}
                    autoplayServiceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYLIST_MANAGER_PREFIX", Audio339966_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoplayServiceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TITLE", title);
                    }
                    // Built by the manager for the same playlist file that loadPlaylist and
                    // savePlaylist use.
                    Intent loadIntent = Audio339966_PlaylistManager.createLoadIntent(Audio339966.this, "Audio339966_playlist.json");
                    autoplayServiceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio339966.this, IdGenerator.nextId(), loadIntent,0));
                    // Each PendingIntent gets a request code from IdGenerator.nextId(); flags 0
                    // means a matching existing PendingIntent is returned rather than replaced.
                    final PendingIntent autoplayPendingIntent = PendingIntent.getService(Audio339966.this, requestCode, autoplayServiceIntent,0);
                    if (autoplayPendingIntent != null) {
                    	// Pass the pending intent to the cache service directly when
                    	// it is bound, otherwise start the download with an intent.
                    	if (audioCacheService != null) {
        	        	    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayPendingIntent);
                    	}
                    	else {
                            Intent cacheIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(cacheIntent);
                    	}
                    	getEventName();
                    	getActivityTitleForAnalytics();
                    }
                    else {
		                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
            	}
			}
			return true;
        case 12:
			if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(index);
            	if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
            		// A bound cache service queues the download directly; otherwise a DOWNLOAD
            		// start intent carries the URI with autoplay off.
            		if (audioCacheService != null) {
        	        	audioCacheService.requestDownload(audioItem.uri);
            		}
            		else {
                        Intent cacheIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.AUTOPLAY", false);
                		startService(cacheIntent);
            		}
            	}
			}
			return true;
        case 13:
			// Cancelling needs the bound service; when it is not bound, nothing is cancelled.
			if (playlist != null && audioCacheService != null) {
            	AudioItem audioItem = playlist.getItem(index);
            	if (audioItem != null) {
            		audioCacheService.cancelDownload(audioItem.uri);
            	}
			}
			return true;
        // Play and resume both go through playTrackAt, which sends the play action for that index.
        case 14: // Play track
        case 15:
        	playTrackAt(index);
        	getEventName();
        	getActivityTitleForAnalytics();
    		return true;
        // Pause and stop act only when the service plays this playlist and the chosen row is its
        // current track.
        case 16: // Pause
			if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getCurrentPlaylist())) {
				if (playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setHasAudioFocus(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			}
        	return true;
        case 17: // Stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getCurrentPlaylist())) {
				if (playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setHasAudioFocus(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			}
        	return true;
        case 18:
        	// needRefresh is set whenever a rewind changed something, so the rows are redrawn to
        	// show the cleared progress.
        	boolean needRefresh = false;
			if (audioService != null && playlist != null) {
				// The current track is sought to zero in the service and its saved progress
				// cleared; any other track only has its saved progress cleared, which needs the
				// cache service.
				if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setHasAudioFocus(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(index), 0
						);
					}
					needRefresh = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getUri(index), 0
					);
					needRefresh = true;
				}
				if (needRefresh) {
		            RecyclerView.Adapter listAdapter = playlistView.getAdapter();
		            if (listAdapter != null) {
			            listAdapter.notifyDataSetChanged();
		            }
				}
			}
        	return true;
        case 19:
        	if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(index);
            	if (audioItem != null) {
            		// A bound cache service deletes directly; otherwise a DELETE start intent
            		// carries the URI.
            		if (audioCacheService != null) {
        	        	audioCacheService.deleteCached(audioItem.uri);
            		}
            		else {
                        Intent cacheIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.FROM_URI", audioItem.uri);
                		startService(cacheIntent);
            		}
            	}
			}
			return true;
        }
    	return super.onContextItemSelected(item);
    }
	
	/**
	 * Routes the control buttons: play, pause and stop go to the service as start intents, prev
	 * and next do so when this playlist is playing and otherwise move the selection, and the
	 * indicators change shuffle and repeat.
	 */
	@Override
	public void onClick(View view) {
        if (view != null) {
    	    Intent serviceIntent = null;
            int id = view.getId();
            if (id == R.id.play) {
                // Send play intent
                if (audioService != null) {
        			// The play button shares the playlist and plays its current index, or index 0
        			// when there is no playlist.
        			audioService.setPlaylist(playlist);	// share your current playlist with the service.
        			audioService.startPosition = 0;
                	serviceIntent = new Intent(audioService.getPlayAction(),
                			null, Audio339966.this, audioService.getClass());
                	serviceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Send pause intent
                if (audioService != null) {
            		serviceIntent = new Intent(audioService.getPauseAction(), null,
            				Audio339966.this, audioService.getClass());
            		startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                // Send stop intent
                if (audioService != null) {
            		serviceIntent = new Intent(audioService.getStopAction(), null,
            				Audio339966.this, audioService.getClass());
            		startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // Play previous track
            	if (isPlayingThisPlaylist()) {
            		// Only reached when isPlayingThisPlaylist is true, which guarantees a
            		// connected service.
            		serviceIntent = new Intent(audioService.getPreviousAction(),
                			null, Audio339966.this, audioService.getClass());
            		startService(serviceIntent);
            	}
            	else if (playlist != null) {
            		// With the service on another playlist, only this playlist's selection moves
            		// and the rows are redrawn.
            		playlist.previous();
                    RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
            	}
            	else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
            else if (id == R.id.next) {
            	// Play next track
            	if (isPlayingThisPlaylist()) {
            		serviceIntent = new Intent(audioService.getNextAction(),
                			null, Audio339966.this, audioService.getClass());
                	startService(serviceIntent);
            	}
            	else if (playlist != null) {
            	    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
            	}
            	else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
            else if (id == R.id.indicator_shuffle) {
	        	// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast for
	        	// the new state.
	        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	            	applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
	            			getString(R.string.audio_shuffle_is_on));
	        	}
	        	else {
	            	applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
	            			getString(R.string.audio_shuffle_is_off));
	        	}
            }
            else if (id == R.id.indicator_repeat) {
            	// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
            	// a toast for each step.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	switch (repeatMode) {
            	case ALL_TRACKS:
                	applyRepeatMode(Playlist.RepeatMode.OFF,
                			getString(R.string.repeat_is_off));
            		break;
            	case OFF:
                	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                			getString(R.string.repeating_current_song));
            		break;
            	case ONE_TRACK:
                	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                			getString(R.string.repeating_all_songs));
            		break;
            	}
            }
        }
	}
    
    @Override
    protected boolean isParentReachable() {
    	// Delegates to the shared static checker with the "material" key.
    	return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
    	// The class names come from the activity_000_classes string array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }
    
    /**
     * Cancels a running metadata fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
	protected void onDestroy() {
    	// Cancel requests interruption, so a fetch that is blocked is also stopped.
    	if (metadataTask != null) {
    		metadataTask.cancel(true);
    		metadataTask = null;
    	}
    	gettingTrackItem = null; // prevents creation of the dialog when resumed.
		audioService = null;
		super.onDestroy();
	}
    
	/**
	 * Saves the list position and playback state on each pause so refreshPlaylistView can restore
	 * the position.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // A retained instance is recorded only until the next pause.
        retaining = false;
    }
	
	/***
	 * onPrepareDialog
	 *     Use this method to update the dialog content
	 ***/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	// Each section's heading, divider and text are shown together when its text is non-empty
    	// and hidden together otherwise; the title falls back to a no-title string.
    	if (id == dialogTrackInfo) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// The artist, album and year fields are set empty by setTrackInfo, so these
				// sections stay hidden unless restored state holds text.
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
				}
				else {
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
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				}
				else {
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
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				}
				else {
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
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				}
				else {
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
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the description's
							// height is known; the offset is the one restored or reset in
							// showTrackInfo.
							scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
						}
					}
				}
				else {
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
    	}
    	else if (id == dialogGettingTrackInfo) {
			// With no item to fetch, as after a cancel or a restore without one, the dialog is
			// removed through a post instead of inside this callback.
			if (gettingTrackItem == null ) {
	    		if (handler != null) {
	    			handler.post(new Runnable() {
	                    public void run() {
	                		removeDialog(dialogGettingTrackInfo);
		            	}
		            });
	    		}
			}
            else  if (gettingTrackItem.source.isLiveStream()) {
				// lastHtml holds an error response, never a URI: any stream URI but null is new.
				if (hasNewMetadata(gettingTrackItem.uri)) {
			    	// Begin downloading and parsing metadata without locking the UI.
		    		final AudioItem audioItem = gettingTrackItem;
			    	// Only a new stream URI starts a fetch; the listener reports back through
			    	// showTrackInfo.
			    	metadataTask = new StreamMetadataTask(new Audio339966StreamInfoListener(this, audioItem));
			        ((StreamMetadataTask)metadataTask).execute(new String[]{audioItem.uri});
				}
				else {
					// Re-use the last shoutcast info
					showTrackInfo(gettingTrackItem, ShoutcastInfo.empty());
				}
            }
            else {
	        	// Begin reading the metadata without locking the UI.
				final AudioItem audioItem = gettingTrackItem;
				// Bundled files are read from assets through a file descriptor opened here; other
				// files are read by path in FileMetadataTask.
				final InfoCallback listener = new Audio339966FileInfoCallback(this, audioItem);
				// Assets are opened here so the task gets a file descriptor.
				if (audioItem.isBundled()) {
					metadataTask = new AssetMetadataTask(listener);
					try {
						// Get the file descriptor for the file relative to
						// the playlist folder.
						String nameSpacedPath = audioItem.uri;
						// Example: folder "audio" and URI "a.mp3" open the asset "audio/a.mp3"; a
						// null or empty folder uses the URI alone.
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							nameSpacedPath = folder + "/" + nameSpacedPath;
						}
						// Open the asset
						AssetFileDescriptor fileDescriptor =
								getAssets().openFd(nameSpacedPath);
						// Start the task
						((AssetMetadataTask)metadataTask).execute(new AssetFileDescriptor[]{fileDescriptor});
					}
					catch (final IOException e) {
						// On failure the fetch is abandoned and the dialog removed with a short
						// toast, posted so it runs after this callback.
						e.printStackTrace();
						metadataTask = null;
						gettingTrackItem = null;
		        		if (handler != null) {
		        			handler.post(new Runnable() {
		                        public void run() {
			                		removeDialog(dialogGettingTrackInfo);
			            	    	Toast.makeText(Audio339966.this,
			            	    			R.string.error_could_not_get_selected_item_metadata, 
			            	    			Toast.LENGTH_SHORT).show();
			            	    }
			            	});
		        		}
					}
				}
				else {
			        metadataTask = new FileMetadataTask(listener);
			        ((FileMetadataTask)metadataTask).execute(new String[]{audioItem.uri});
				}
			}
    	}
	}
	
    /**
     * True for any non-null URI that differs from lastHtml; a null URI is never new.
     */
    private boolean hasNewMetadata(String uri) {
    	boolean hasNewMetadata = false;
		if (uri != null && !uri.equals(lastHtml)) {
			hasNewMetadata = true;
		}
		return hasNewMetadata;
    }

    /**
     * Requires a bound cache service and a non-empty path whose file exists on disk.
     */
    private boolean isCachedFileAvailable(String filename) {
    	return audioCacheService != null && filename != null && filename.length() > 0
    			&& new File(filename).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * An expandable playlist is refreshed from the manager's saved status: EXPANDED starts a new
     * expansion, and SAVED reloads the file if it is under 24 hours old.
     */
    @Override
    protected void onRestart() {
		super.onRestart();
		// Ads are resumed only on this expandable branch.
		if (playlistExpandable) {
			AdManager.resume();
	        PlaylistStatus status = Audio339966_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        }
			else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylist(86400000L);
	        }
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes every field that onCreate reads back; the scroll offset is read live from the dialog
     * only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The fetch item is stored only when present, so a restore without it does not reopen the
        // progress dialog.
        if (gettingTrackItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	trackInfoScrollY = scrollView.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    /**
     * Marks that an instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Reads the stream mode, binds both services unless already bound or binding, registers the
     * three receivers and refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        streamMode = PodcastPreferences.getStreamMode(this);

        // Start the playback service and bind to it.
		Intent startIntent;
        // BIND_AUTO_CREATE creates the service if needed; the START action carries player type 0.
        if (!serviceBound && !serviceStarting) {
		    serviceStarting = true;
        	startIntent = new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.audio.action.START", null,
					Audio339966.this, AudioService.class);
		    startIntent.putExtra("com.solnezo.Pance.Podang.fullalbum.Offline.extra.PLAYER_TYPE", 0);
        	bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // cacheBound turns true only in onServiceConnected, so another onStart before that
        // connection arrives binds again.
        if (!cacheBound) {
        	bindService(new Intent("com.solnezo.Pance.Podang.fullalbum.Offline.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }


        // Each receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach it.
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.STATE_CHANGED");
        	filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.POSITION_CHANGED");
        	filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.TRACK_CHANGED");
        	filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }

        if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
        }
        
        if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
           	filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_SAVED");
           	filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.solnezo.Pance.Podang.fullalbum.Offline.Audio339966.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
        }
        
		// Runs before the service connects, so it usually shows the no-track state until
		// onServiceConnected refreshes again.
		updatePlaybackUi();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
        // Save the playlist when no save or expansion is in progress.
        if (playlistExpandable && !Audio339966_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
    	// The sync reads activity fields off the main thread, so it is cancelled before the
    	// services are unbound.
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
        // Unbinding does not stop the service, which was started with startService and keeps
        // playing in the background.
        // A bind still connecting is let go of too.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregistering here pairs with the registration in onStart and resets each reference so
        // onStart registers again.
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        // Cached views are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is removed, but refreshInProgress is cleared too, so it will not reappear
        // unless an expansion starts again.
        hideRefreshItem();
    }

    /**
     * Inflates the options menu, pins the share item as an action when visible, and keeps the
     * refresh item only while a refresh is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item as an action
        if (shareMenuVisible) {
        	// Share is removed from the menu entirely when shareMenuVisible is false.
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        // Remove the refresh item when the playlist doesn't need refreshing.
        if (refreshNeeded) {
		    // Stored so showRefreshItem and hideRefreshItem can swap its action view; a spinner
		    // wanted before the menu existed is shown now.
		    refreshItem = menu.findItem(R.id.refresh);
		    if (refreshInProgress) {
		        showRefreshItem();
		    }
        }
        else {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Calls the base class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu; items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        // Handle item selection
        boolean handled = false;
        
        switch (item.getItemId()) {

        case R.id.goto_current_track:
        	// Only shows a toast.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        	break;
            
        case R.id.repeat_mode_single:
        	if (playlist != null) {
            	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
            	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
            	applyRepeatMode(Playlist.RepeatMode.OFF, null);
            	handled = true;
        	}
        	break;
            
        case R.id.shuffle_mode_on:
        	// The shuffle items leave handled false, so the base class also receives them after
        	// the mode is applied.
        	applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
        	applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;

        case R.id.refresh:
            // Rebuild the playlist
			savePlaybackState();
			// Saves the list position first so the rebuilt list scrolls back to it.
			expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.stop:
            // Send stop intent
            if (audioService != null) {
        		// The stop item counts as handled even when no service is connected.
        		Intent serviceIntent = new Intent(audioService.getStopAction(),
                			null, Audio339966.this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
            
        case R.id.share:
            // Share the current song
        	String message = "";
            // A prepared service supplies the now-playing text, and the current item's URI is
            // appended when it is sharable; otherwise the playlist's selected track is used.
            if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem streamingTrack = audioService.getCurrentItem();
	        	if (streamingTrack != null && streamingTrack.isSharable()) {
	        		if (message.length() > 0) {
	        			message += " ";
	        		}
	        		message += streamingTrack.uri;
	        	}
        	}
        	else if (playlist != null && playlist.getCurrentIndex() != -1){
        		// Used only when the playlist has a current track.
        		AudioItem selected = playlist.getCurrentItem();
        		message = buildListeningText(selected);
        	}
        	// Empty text falls back to the theme text, so the share intent always carries
        	// something.
        	if (message.length() == 0) {
    			message = getString(R.string.listening_to, TextResources.getText(this, themeIndex));
        	}
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        if (!handled && super.onOptionsItemSelected(item)) {
        	return true;
        }
        return handled;
    }
    
    /**
     * Builds "listening to" text from the title plus any artist, album and year in parentheses,
     * then the URI when sharable. Example: title "Song", artist "A", album "B", sharable, gives
     * "Song (A, B) " followed by the URI.
     */
    private String buildListeningText(AudioItem audioItem) {
    	String trackInfo = "";
    	String metaInfo;
    	
    	// A null item gives the listening string with empty text.
    	if (audioItem != null) {
    		String title = audioItem.title;
    		if (title != null && title.length() > 0) {
	    		String metaArtist = audioItem.artist;
	    		String metaAlbum = audioItem.album;
	    		String metaYear = audioItem.year;
	    		boolean hasArtist = metaArtist != null && metaArtist.length() > 0;
	    		boolean hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
	    		boolean hasYear = metaYear != null && metaYear.length() > 0;
	    		// The parentheses are added only when at least one metadata field is non-empty,
	    		// and the fields present are joined by commas.
	    		if (hasArtist || hasAlbum || hasYear) {
	    			metaInfo = title + " (";
	    	    	if (hasArtist) {
	    	    		metaInfo += metaArtist;
	   	    			if (hasAlbum) {
	    	    			metaInfo += ", " + metaAlbum;
	    	    		}
	   	    			if (hasYear) {
	   	    	    		metaInfo += ", " + metaYear;
	   	    			}
	    	    	}
	   	    		else if (hasAlbum) {
	    	    		metaInfo += metaAlbum;
		    			if (hasYear) {
	    		    		metaInfo += ", " + metaYear;
		    			}
	   	    		}
		   			else if (hasYear) {
			    		metaInfo += metaYear;
			   		}
	    	    	
	    	    	metaInfo += ")";
		    		title = metaInfo;
	    		}
	    		
	    		// The title is never empty here, so a sharable track always gets a space before
	    		// its URI.
	    		if (audioItem.isSharable()) {
	    			trackInfo = (title.length() > 0 ? title + " " : title) + audioItem.uri;
	    		}
	    		else {
	    			trackInfo = title;
	    		}
    		}
    		else if (audioItem.uri != null && audioItem.uri.length() > 0) {
    			// Without a title the URI alone is used.
    			trackInfo = audioItem.uri;
    		}
    	}
    	
    	return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types setSoundWithPermission passed; a grant applies
     * the matching sound to the pending track, and empty results mean the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                             int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including codes passed to the base class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    	// Check the current shuffle mode to refresh the menu.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				// Any shuffle mode other than SEQUENTIAL checks the on item.
				MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
    	// Check the current repeat mode to refresh the menu.
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat off is the default choice; ONE_TRACK and ALL_TRACKS select their own
				// items.
				int selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem selectedItem = repeatMenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onUserLeaveHint() {
    }

	/**
	 * A background of -1 leaves the controls' background unchanged; the text color goes to
	 * applyThemeColors, where -1 also means take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Called after onCreate's applyThemeColors(-1), so these colors replace the ones computed
        // there.
        applyThemeColors(toolbarTextColor);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// The type reported to the base class's analytics.
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * cached files and the playback state of the service.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground reads its playlist and services from a worker thread.
		 */
		Audio339966 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The playlist is read here, but the loops below go back to activity.playlist for each
			// call.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is synced and false is returned.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// A downloaded flag survives only when storageReadable is true and the file
				// exists; queued downloads are requested only when storageWritable is true.
				boolean storageReadable = CachePrefs.isAutoCacheEnabled();
				boolean storageWritable = CachePrefs.isEnabled();
				if (activity.audioService != null) {
					// With the service on another playlist no track counts as current, because
					// AudioItem.empty() stands in.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked for each track so the onStop cancel ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A track marked downloaded whose file is missing, or whose
								// storage check fails, is unmarked.
								if (cacheItem.downloaded) {
									if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the downloaded flag gets the flag
									// when the file is there and drops to NONE otherwise; both
									// count as a change.
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state was read before the updates above, so this pass acts
								// on the state at the time of reading.
								CacheItem.CacheState status = cacheItem.state;
								// A queued track is requested again only when it can still be
								// downloaded and is not a live stream.
								if (storageWritable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
										activity.audioCacheService.requestDownload(audioItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// A row left as playing or streaming that is no longer the
									// service's current track is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track takes the live state: STREAMING or PLAYING while
							// playing, PAUSED when paused; any other state leaves it as it is.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service only the downloaded flags and DOWNLOADED states
					// are reconciled against the files.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can unbox it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread after the background work and redraws the rows only when
		 * something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
