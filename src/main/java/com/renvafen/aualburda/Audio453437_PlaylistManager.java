/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus
 * both in a field and in private shared preferences, so the static is* helpers can read it without
 * an instance. The loaded or expanded playlist lives in a static field; EXPAND and SAVE act on
 * whatever it holds, so a LOAD or setCurrentPlaylist must come first. Cancel intents are acted on
 * in onStartCommand on the main thread, where they reach a job already running on the worker
 * through volatile flags.
 */
package com.renvafen.aualburda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.renvafen.aualburda.Playlist.PlaylistExpander;
import com.renvafen.aualburda.Playlist.PlaylistExpander.ExpanderState;
import com.renvafen.aualburda.Playlist.PlaylistFile;
import com.renvafen.aualburda.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453437_PlaylistManager extends IntentService {

	/**
	 * Preferences file whose "STATUS" key holds the name of a PlaylistStatus constant.
	 */
	private static final String PREFS_NAME = "com.renvafen.aualburda.Audio453437.PlaylistManager";

	private static final String ACTION_LOAD = "com.renvafen.aualburda.Audio453437.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renvafen.aualburda.Audio453437.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renvafen.aualburda.Audio453437.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renvafen.aualburda.Audio453437.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts go only through LocalBroadcastManager, so only receivers registered with
	 * it in this process get them; each carries the DEFAULT category.
	 */
	private static final String ACTION_PLAYLIST_LOAD_BROADCAST = "com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPAND_BROADCAST = "com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVE_BROADCAST = "com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR_BROADCAST = "com.renvafen.aualburda.Audio453437.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Audio453437 segment, so they do not start with
	 * getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.renvafen.aualburda.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renvafen.aualburda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.renvafen.aualburda.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renvafen.aualburda.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renvafen.aualburda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renvafen.aualburda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renvafen.aualburda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renvafen.aualburda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER = "com.renvafen.aualburda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Current status
	 */
	private volatile PlaylistStatus status;

	/**
	 * Current playlist file
	 */
	private volatile PlaylistFile playlistFile;

	/**
	 * Current playlist file expander
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Whether a cancel was requested
	 */
	private volatile boolean cancelRequested;

	/**
	 * Current Playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Broadcast sender
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Reads the current status from the shared prefs
	 * @param context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string names no constant.
			ret = PlaylistStatus.valueOf(statusName);
		}
		return ret;
	}

	/**
	 * Prefix of this service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_* string above, so receivers can filter by prefix.
		return "com.renvafen.aualburda.Audio453437.PlaylistManager.";
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Plain static field with no locking, shared by every service instance and caller in the
		// process.
		Audio453437_PlaylistManager.currentPlaylist = playlist;   	
	}

	/**
	 * Get the current playlist
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {   	
		return Audio453437_PlaylistManager.currentPlaylist;   	
	}

	/**
	 * Constructor
	 */
	public Audio453437_PlaylistManager() {
		super(Audio453437_PlaylistManager.class.getSimpleName());

		// default to an unknown state
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Checks to see if we are expanding
	 * @param context
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than a field, so it reflects the last status written
		// even after the service has stopped.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks to see if we are loading or expanding
	 * @param context
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if we are saving or expanding
	 * @param context
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// set up the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * When destroyed it notifies any active file or expander objects
	 * that they need to stop.
	 */
	@Override
	public void onDestroy() {
		// if there was and active expander
		// or an active file save or load,
		// then we should try to cancel as we're going away

		if (this.status != PlaylistStatus.SAVING &&
				this.playlistFile != null &&
				(this.playlistFile.state == PlaylistFileState.LOADING || this.playlistFile.state == PlaylistFileState.SAVING)) {
			// Flags the file so its load or save can stop; skipped while status is SAVING, so a
			// save already under way is left to finish.
			this.playlistFile.state = PlaylistFileState.CANCELLING;
		}
		if (this.expander != null &&
				(this.expander.state == ExpanderState.RUNNING || this.expander.state == ExpanderState.WAITING)) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Loads the playlist stored in the given file
	 * 
	 * @param filename
	 * @param maxage_millisecs how old the file may be before it counts as stale; 0 or less means no limit
	 * @return the loaded playlist, or null if it was stale, cancelled or could not be read
	 */
	private Playlist loadPlaylist(final String filename, long maxage_millisecs) {
		Playlist targetPlaylist = null;

		// A fresh PlaylistFile per load replaces the field, so onDestroy and cancel act on this
		// load.
		this.playlistFile = new PlaylistFile();
		if (this.playlistFile != null) {		
			try {
				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				this.playlistFile.load(this, filename);
				// A SUSPECT state after loading means the content could not be trusted, and it is
				// reported as ERROR_LOADING.
				if (!this.playlistFile.isCancelling() &&
						this.playlistFile.state != PlaylistFileState.SUSPECT) {
					long age = now - this.playlistFile.timestamp;
					// Example: a max age of one day (86,400,000 ms) and a file 25 hours old gives
					// age 90,000,000, which is greater, so STALE and null; a timestamp in the
					// future (negative age) is stale too. A max age of 0 skips the check.
					if (maxage_millisecs > 0 && (age < 0 || age > maxage_millisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					targetPlaylist = new Playlist(this.playlistFile, this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is notified here; the broadcast and the currentPlaylist update
					// happen later in onHandleIntent.
					AudioService.onPlaylistLoaded(targetPlaylist);                		
				} else if (!this.playlistFile.isCancelling()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return targetPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio453437_PlaylistManager.ACTION_LOAD, null, context, Audio453437_PlaylistManager.class);
		intent.putExtra(Audio453437_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, unlike LOAD intents without this extra,
		// which get one day.
		intent.putExtra(Audio453437_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				final long maxage_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxage_millisecs);

					
					// Cancellation is checked before success, so a playlist that finished loading
					// as the cancel arrived is still reported as cancelled and does not replace
					// currentPlaylist.
					if (this.cancelRequested || 
							(this.playlistFile != null && this.playlistFile.isCancelling()) ||
							(this.expander    != null && this.expander   .isCancelling())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOAD_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on a successful load.
							Audio453437_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// no file name was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist targetPlaylist = Audio453437_PlaylistManager.currentPlaylist;
				if (targetPlaylist != null) {
					Playlist newPlaylist = null;
					String playlistId = targetPlaylist.id;

					// resource ids of the files and their corresponding strings
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean shouldSaveAfter = 	!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, targetPlaylist.id);
					} else if (targetPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							this.expander = new PlaylistExpander(
									targetPlaylist.id,
									targetPlaylist.title);

							if (expander != null) {
								final String[] files        = resources.getStringArray(filesResId);
								final String[] titles       = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes   = resources.getStringArray(trackTypesResId);

								// Metadata is copied from the current playlist so the expanded one
								// keeps it.
								expander.description = targetPlaylist.description;
								expander.author      = targetPlaylist.author;
								expander.created     = targetPlaylist.created;
								expander.modified    = targetPlaylist.modified;

								// expand the playlist file and get the results
								newPlaylist = expander
										.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// The expander's cancel state is checked first, so a cancelled expansion is
					// reported as such even if a playlist came back.
					if (this.expander != null && this.expander.isCancelling()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion, while the
						// broadcast and currentPlaylist use newPlaylist.
						AudioService.onPlaylistExpanded(targetPlaylist);

						// announce the expanded playlist
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPAND_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio453437_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}

						// (re)save the playlist once we are done
						if (shouldSaveAfter) {
							// Saving runs within this same intent, after the broadcast, and moves
							// the status on to SAVING and then SAVED or ERROR_SAVING.
							this.savePlaylist(newPlaylist, filename);
						}
					} else if (!this.cancelRequested) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// save the playlist to disk
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// as ERROR_SAVING.
				this.savePlaylist(Audio453437_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread when the intent arrives, while a job may be running on
				// the worker; the volatile fields make these writes visible there.
				this.cancelRequested = true;

				if (playlistFile != null) {
					playlistFile.state = PlaylistFileState.CANCELLING;			
				}

				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any running file or
				// expander again.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass and later reaches onHandleIntent,
		// which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to the given file
	 * 
	 *  @param playlist
	 *  @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING report at
		// the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.playlistFile = new PlaylistFile(playlist);
			if (this.playlistFile == null)
				return;

			try {
				final PlaylistFile file = this.playlistFile;
				file.state = PlaylistFileState.SAVING;

				// save the playlist to the file
				DataOutputStream dos = null;
				try {
					// openFileOutput writes to the app's private files directory, and MODE_PRIVATE
					// replaces any existing file of that name.
					dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
					file.write(dos);
					file.state = PlaylistFileState.FRESH;
				} catch (IOException e) {
					// SUSPECT marks a possibly partial write; the rethrow reaches the outer catch,
					// so the status ends as ERROR_SAVING.
					file.state = PlaylistFileState.SUSPECT;
					throw e;
				} finally {
					if (dos != null) {
						try {
							// The nested finally runs close even if flush throws.
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVE_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
				// Returning here skips the error report below, which every failure path falls
				// through to.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Updates the stored status
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads it to fill in EXTRA_STATUS.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value once it returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the current status
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The constructor sets status to UNKNOWN, so it is never null here.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
}
