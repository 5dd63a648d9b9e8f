/*
 * Plays one audio overlay of an article through a MediaPlayer that is created lazily, and exposes
 * play, pause, reset, release and volume control through an IPlayable delegate. The first accepted
 * play registers this object with MediaPlaybackManager, builds the player and prepares it
 * asynchronously. onPrepared then restores the saved position and volume, and starts playback only
 * if the delegate is still in the PLAYING state. Playback starts only after an audio focus
 * request, and focus changes from the system duck, pause or release the audio. A runnable that
 * reschedules itself reports the position to an optional ProgressListener while audio plays, and
 * completion or a Stop action zeroes the position and frees the player.
 */
package issf.issfnews.android.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.content.IPlayableContent;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.delegates.ContentPlayDelegate;
import issf.issfnews.android.content.delegates.IPlayable;
import issf.issfnews.android.content.overlays.binding.IOverlayActionTarget;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.AudioOverlay;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.OverlayAction;
import issf.issfnews.android.foliomodel.PauseOverlayAction;
import issf.issfnews.android.foliomodel.StartOverlayAction;
import issf.issfnews.android.foliomodel.StopOverlayAction;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.utils.MediaUtils;
import issf.issfnews.android.utils.concurrent.CalledFromWrongThreadException;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

/**
 * Implements the MediaPlayer and audio focus callbacks itself, so every player it creates and
 * every focus request reports back to this same instance.
 */
public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener,
                                      MediaPlayer.OnCompletionListener,
                                      MediaPlayer.OnErrorListener,
                                      MediaPlayer.OnPreparedListener,
                                      IPlayableContent,
                                      IOverlayActionTarget {
    /**
     * Null until the first accepted play and null again after release or reset; a non-null player
     * may still be preparing, which _isMediaPlayerPrepared tracks.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * Playback position in milliseconds; release keeps it so the next prepared player seeks back
     * to it, and reset zeroes it so a stopped overlay starts over.
     */
    private int _seekProgress = 0;
    /**
     * Duration in milliseconds, 0 until onPrepared reads it from the player.
     */
    private int _duration = 0;
    /**
     * Set when a focus request is granted and cleared by abandonFocus.
     */
    private boolean _hasDeviceAudioFocus = false;
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null;
    /**
     * Delay in milliseconds between progress reports while audio plays; onPrepared may shrink it
     * below this 314 default.
     */
    private int _progressUpdateInterval = 314;
    
    /**
     * Used only in onPrepared to shorten the progress interval; a count of zero or less leaves the
     * interval at 314.
     */
    private final int _pauseAssetCount;
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    
    private final Article _article;
    private final AudioOverlay _audioOverlay;
    private final IPlayable _playDelegate;
    
    /**
     * Reports progress once and reposts itself after _progressUpdateInterval only while the player
     * is playing, so a single post from setProgressListener or gainFocusAndStartPlaying keeps
     * updates flowing until playback stops.
     */
    private final Runnable _progressRunnable = new Runnable() {

        @Override
        public void run() {
            boolean isPlaying = false;
            if (_progressListener != null) {
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                    // The player may have been released or put into an invalid state between
                    // posts; on IllegalStateException the values read before the throw, or the
                    // last saved ones, are reported.
                    try {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e) {
                        // Swallow. May have released the media player.
                    }
                    _progressListener.onProgress(isPlaying,
                                                 _seekProgress,
                                                 _duration);
                    
                    if (isPlaying) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                    
                } else {
                    // Without a prepared player it reports not-playing with the last known
                    // position and duration, and it does not repost.
                    _progressListener.onProgress(false,
                                                 _seekProgress,
                                                 _duration);
                }
            }
            
            // A stop is tracked after each run in which nothing is playing, including the last run
            // that ends the rescheduling.
            if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
                _tracker.trackStop();
            }
        }
        
    };

    /**
     * Default constructor for {@link issf.issfnews.android.content.overlays.AudioPlayable}
     * @param article An {@link issf.issfnews.android.model.Article} representing the article in which this {@link issf.issfnews.android.content.overlays.AudioPlayable} is contained in.
     * @param audioOverlay {@link issf.issfnews.android.foliomodel.AudioOverlay} representing this {@link issf.issfnews.android.content.overlays.AudioPlayable}
     */
    public AudioPlayable(final Article article,
                         final AudioOverlay audioOverlay,
                         final int pauseAssetCount,
                         final OverlayTracker tracker,
                         final ThreadUtils threadUtils,
                         final MediaUtils mediaUtils,
                         final MediaPlaybackManager mediaPlaybackManager) {
        _pauseAssetCount = pauseAssetCount;
        _tracker = tracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _article = article;
        _audioOverlay = audioOverlay;
        // Each override calls the base method first and touches the player only when that call
        // returns true; reset() and release() called inside this delegate resolve to these
        // overrides.
        _playDelegate = new ContentPlayDelegate(this) {
            
            @Override
            public boolean play() {
                // Play, pause, release and reset each reject calls made off the main thread with
                // CalledFromWrongThreadException before changing any state.
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }
                
                boolean didDelegatePlay = super.play();
                if (didDelegatePlay) {
                    _tracker.trackStart(false);
                    // On the first play, the object registers with MediaPlaybackManager as
                    // background or focus content, depending on the overlay flag, then builds the
                    // player and starts asynchronous preparation; the audio itself begins in
                    // onPrepared.
                    if(_mediaPlayer == null) {
                        try {
                        	DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
                        	
                        	if (_audioOverlay.continuePlayingInBackground) {
                        	    _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                        	} else {
                        		_mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                        	}
                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            _mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.AUDIO,
                                     e,
                                     "Failed to setDataSource for overlay %s",
                                     _audioOverlay.id);
                            reset();
                            release();
                        }
                        
                    } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        gainFocusAndStartPlaying();
                    }
                }
                
                return didDelegatePlay;
            }
            
            @Override
            public boolean pause() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }
                
                // Pausing keeps the player, its position and the audio focus, so a later play
                // resumes without preparing again.
                boolean didDelegatePause = super.pause();
                if (didDelegatePause) {
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                        DpsLog.d(DpsLogCategory.AUDIO,
                                 "Pausing audio overlay: %s",
                                 _audioOverlay.id);
                        _mediaPlayer.pause();
                    }
                    _tracker.trackStop();
                }
                return didDelegatePause;
            }
            
            @Override
            public void release() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }
                
                super.release();
                if (_mediaPlayer != null) {
                    DpsLog.d(DpsLogCategory.AUDIO,
                             "Releasing audio overlay: %s",
                             _audioOverlay.id);
                    // The listener is told that playback stopped before the position is refreshed,
                    // so it receives the last reported position rather than the final one.
                    if (_progressListener != null) {
                        _progressListener.onProgress(false,
                                                     _seekProgress,
                                                     _duration);
                    }
                    // Saving the position before the release lets the next play seek back to it in
                    // onPrepared.
                    _seekProgress = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;
                    abandonFocus();
                }
            }
            
            @Override
            public boolean reset() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }
                
                // The position is zeroed and the listener is notified even if the base reset
                // declines, so a registered listener always sees 0 after reset.
                _seekProgress = 0;
                if (_progressListener != null) {
                    _progressListener.onProgress(false,
                                                 _seekProgress,
                                                 _duration);
                }

                boolean didDelegateReset = super.reset();
                if (didDelegateReset) {
                    DpsLog.d(DpsLogCategory.AUDIO,
                             "Resetting audio overlay: %s",
                             _audioOverlay.id);
                    // Unlike release, this does not read the position back from the player, so the
                    // zero set above survives until the next play.
                    if (_mediaPlayer != null) {
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }
                }
                return didDelegateReset;
            }
            
            @Override
            public boolean changeVolume(float volumeLevel) {
                boolean didChangeVolume = super.changeVolume(volumeLevel);
                if (didChangeVolume) {
                    // Before preparation finishes the level is not applied here; onPrepared
                    // applies the delegate's getVolume() instead.
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(volumeLevel, volumeLevel);
                    }
                }
                return didChangeVolume;
            }
            
        };
    }
    
    /**
     * A non-null listener gets an immediate report, and after that the runnable reposts only while
     * audio is playing; setting null ends the reports at the next run.
     */
    public void setProgressListener(final ProgressListener listener) {
        _progressListener = listener;
        if (_progressListener != null) {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true); 
        }
    }

    /**
     * Gets the {@link issf.issfnews.android.foliomodel.AudioOverlay} this {@link issf.issfnews.android.content.overlays.AudioPlayable} represents
     * @return {@link issf.issfnews.android.foliomodel.AudioOverlay} this {@link issf.issfnews.android.content.overlays.AudioPlayable} represents
     */
    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }
    
    /**
     * Gets the {@link issf.issfnews.android.model.Article} this {@link issf.issfnews.android.content.overlays.AudioPlayable} is contained in
     * @return {@link issf.issfnews.android.model.Article} this {@link issf.issfnews.android.content.overlays.AudioPlayable} is contained in
     */
    public Article getArticle() {
        return _article;
    }
    
    /**
     * This is the only place playback starts; if focus is denied, the delegate is paused instead
     * of playing without focus.
     */
    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        int result = _audioManager.requestAudioFocus(this,
                                                     AudioManager.STREAM_MUSIC,
                                                     AudioManager.AUDIOFOCUS_GAIN);
        
        // Progress reporting restarts at once, because the runnable stopped reposting when
        // playback last stopped.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();
            if (_progressListener != null) {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true); 
            }
        } else {
            _playDelegate.pause();
        }
    }
    
    private void abandonFocus() {
        // The flag is cleared before abandoning, so repeated release or reset calls abandon focus
        // only once per grant.
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }
    
    public OverlayTracker getTracker() {
        return _tracker;
    }
    
    /**
     * Falls back to the overlay id when the article title is null or blank, and trims the value
     * used; for example, a title of "  Intro " yields "Intro".
     */
    public String getDisplayTitle() {
        String title = _article.getTitle();
        return ((title == null || title.trim().isEmpty()) ? _audioOverlay.id : title).trim();
    }
    
    /**
     * Prefers the folio number and falls back to the magazine title when the number is null or
     * blank; it returns an empty string, never null, when neither exists or the article has no
     * folio.
     */
    public String getDisplaySubtext() {
        String subtext = null;
        Folio folio = _article.getFolio();
        if (folio != null) {
            subtext = folio.getFolioNumber();
            if (subtext == null || subtext.trim().isEmpty()) {
                subtext = folio.getMagazineTitle();
            }
        }
        return subtext == null ? "" : subtext.trim();
    }
    
    // Use the progress listener instead where possible
    public int getDuration() {
        // Cached value set only in onPrepared, so it is 0 before the first preparation.
        return _duration;
    }
    
    // Use the progress listener instead where possible
    public int getProgress() {
        // Cached value refreshed only by the progress runnable, release and reset, so it can lag
        // the player while no listener is set.
        return _seekProgress;
    }
    
    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void executeAction(final OverlayAction action,
                              final IOverlayActionTarget.ExecutionDelegate delegate,
                              final OnEventOverlayBinding.Type type) {
        // Maps overlay actions onto the play delegate; the execution delegate, the event type and
        // any other action kind are ignored.
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            // Reset runs first, so when the base reset succeeds the player is dropped before
            // release could read its current position back, and the next Start begins at zero.
            _playDelegate.reset();
            _playDelegate.release();
        }
    }
    
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from a player that has since been released or replaced.
        if (mediaPlayer != null && _mediaPlayer == mediaPlayer) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();
            if (_duration > 0 && _pauseAssetCount > 0) {
                // Shortens the report interval to half the playback time per pause asset, capped
                // at 314 ms, using integer division; for example, 2000 ms and 10 assets give
                // 2000/10/2 = 100 ms, while 60000 ms and 10 assets stay at 314.
                _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
            }
            // Restores the position saved by release; it is 0 on a first play or after reset.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

            // Starts only if play is still requested; a pause during preparation leaves the
            // prepared player idle until the next play.
            switch (_playDelegate.getPlayState()) {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
                case PAUSED:
                case RESET:
                default:
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    	
    	// Completion ends the session: a stop is tracked, the position is zeroed and the player is
    	// freed, so the next play prepares a fresh player from the start.
    	if (mediaPlayer != null && _mediaPlayer == mediaPlayer) {
    		DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            _tracker.trackStop();
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    	DpsLog.e(DpsLogCategory.AUDIO,
                 "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)",
                 what,
                 extra,
                 _audioOverlay.id);        
    	// Returning false leaves the error unhandled, so MediaPlayer goes on to call onCompletion,
    	// which resets and releases the overlay.
    	return false;    
	}

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A permanent loss frees the player, but release saves its position, so a later play
        // resumes there; regaining focus only restores the volume, and audio paused by a transient
        // loss stays paused until play is called again.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lower the volume while ducking, don't pause
                DpsLog.d(DpsLogCategory.AUDIO,
                         "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s",
                         _audioOverlay.id);
                _playDelegate.changeVolume(0.20f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pause
                DpsLog.d(DpsLogCategory.AUDIO,
                         "Lost audio focus. Pausing the audio overlay. %s",
                         _audioOverlay.id);
                _playDelegate.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Pause and release
                DpsLog.d(DpsLogCategory.AUDIO,
                         "Lost audio focus. Resetting the audio overlay. %s",
                         _audioOverlay.id);
                _playDelegate.pause();
                _playDelegate.release();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restore audio
                DpsLog.d(DpsLogCategory.AUDIO,
                         "Gained audio focus. Restoring the audio volume back to normal. %s",
                         _audioOverlay.id);
                _playDelegate.changeVolume(1.0f);
                break;
            default:
                DpsLog.v(DpsLogCategory.AUDIO,
                        "Unhandled audio focus change %d - %s",
                        focusChange,
                        _audioOverlay.id);
                break;
        }
    }
    
    /**
     * Receives whether audio is playing, together with the position and duration in milliseconds;
     * the duration is 0 until preparation finishes.
     */
    public interface ProgressListener {
        void onProgress(boolean isPlaying, int progress, int duration);
    }
}
