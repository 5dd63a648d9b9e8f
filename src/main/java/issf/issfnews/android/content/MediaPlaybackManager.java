package issf.issfnews.android.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.content.delegates.IPlayable;
import issf.issfnews.android.content.overlays.AudioPlayable;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.AudioOverlay;
import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks one foreground playable and one background audio playable, which may play at the same
 * time. It also receives the noisy-audio and media button broadcasts, which act only on these two.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject MediaUtils _mediaUtils;

    private IPlayableContent _foregroundPlayable = null;
    /**
     * This field is static, so the background playable is shared by every instance. The foreground
     * playable belongs to each instance.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    /**
     * Callbacks from any playable other than the current background one are ignored, so a listener
     * left on an old playable does nothing. Each change refreshes the notification through the
     * background audio service. Any state other than PLAYING is shown as paused on the remote
     * control client.
     */
    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
    {
        @Override
        public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState playState)
        {
            if (_backgroundAudioPlayable == playable)
            {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

                if (_backgroundAudioRemoteControlClient != null)
                {
                    _backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // Only a FolioActivity pause stops foreground playback. The reference is kept while
            // the activity is only pausing and is dropped once it finishes.
            if (activity instanceof FolioActivity && _foregroundPlayable != null)
            {
                _foregroundPlayable.getPlayDelegate().pause();
                _foregroundPlayable.getPlayDelegate().release(); // Release the resources when the folio activity pauses

                if (activity.isFinishing())
                {
                    _foregroundPlayable = null; // We are leaving the folio so clear references
                }
            }
        }
    };

    /**
     * Fields are injected here only when the application exists, so they may still be null. The
     * pause handler is added only if the service and its signal are present. The adapter injects
     * the fields again after construction, but that does not register the handler.
     */
    @Inject
    public MediaPlaybackManager()
    {
        if (MainApplication.getApplication() != null)
        {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null)
        {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }
    
    /**
     * Tell the {@link MediaPlaybackManager} about the playable content that is most in focus. Note - We might have both a foreground and a background audio stream in play.
     * @param playableContent the playable that is most in focus. Foreground audio might or might not be separate from background audio.
     */
    public void setFocusContent(IPlayableContent playableContent)
    {
        if (_foregroundPlayable != playableContent)
        {
            // Foreground audio is always stopped. Background audio is stopped only when the new
            // focus is non-null. stopPlayables clears _foregroundPlayable before the new content
            // is stored.
            stopPlayables(playableContent != null, true);
            _foregroundPlayable = playableContent;
        }
    }

    /**
     * Tell the {@link MediaPlaybackManager} about the background (optional) audio overlay that is setup for the content. Note - We might have both a foreground and a background audio stream in play.
     * @param audioPlayable optional background audio overlay. Not all content has background audio.
     */
    public void setBackgroundAudioPlayable(AudioPlayable audioPlayable)
    {
        if (_backgroundAudioPlayable != audioPlayable)
        {
            // The old background playable is always paused and released. Foreground audio stops
            // only when the new background value is non-null.
            stopPlayables(true, audioPlayable != null);

            if (_backgroundAudioPlayable != null)
            {
                // Detach from the old playable before replacing it, so its later state changes
                // cannot reach the listener.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = audioPlayable;

            if (_backgroundAudioPlayable != null)
            {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);

                // Push the current state once, so the notification and remote control client match
                // without waiting for the first change.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }
        // This runs even when the playable did not change. While background audio is set, every
        // call registers the client again, rewrites its metadata and marks it playing.
        if (_backgroundAudioPlayable != null)
        {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            String displayText = _backgroundAudioPlayable.getDisplaySubtext();
            // The sub text fills author, artist and album alike. editMetadata(true) clears earlier
            // values first.
            _backgroundAudioRemoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                                                            .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, displayText)
                                                            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, displayText)
                                                            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, displayText)
                                                            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration()).apply();

            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if (_backgroundAudioRemoteControlClient != null)
        {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    private void stopPlayables(boolean stopBackgroundAudio, boolean stopForegroundAudio)
    {
        if (_backgroundAudioPlayable != null && stopBackgroundAudio)
        {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && stopForegroundAudio)
        {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    /**
     * @return the current foreground {@link IPlayableContent}.
     */
    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    /**
     * @return the current background audio {@link AudioPlayable}.
     */
    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    /**
     * Handle reseting of all audio information related to the current article.
     */
    public void onFocusArticleChanged()
    {
        if (_foregroundPlayable != null)
        {
            // Foreground audio is reset and dropped when the article changes. Background audio
            // below is left alone.
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
        // Don't reset or release background audio -- allow it to play in the background.
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Noisy audio, such as headphones being unplugged, pauses the foreground only if it is an
        // AudioPlayable. Any background audio is paused as well.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            if (_foregroundPlayable instanceof AudioPlayable)
            {
                IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audioOverlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
                playDelegate.pause();
            }

            if (_backgroundAudioPlayable != null)
            {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            // Only key up events act, so one press and release gives a single action. Media keys
            // are ignored when there is no background audio, and other key codes leave mediaAction
            // null.
            if (_backgroundAudioPlayable != null && keyEvent.getAction() == KeyEvent.ACTION_UP)
            {
                String mediaAction = null;
                switch (keyEvent.getKeyCode())
                {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        mediaAction = "TOGGLE_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        mediaAction = "PLAY_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        mediaAction = "PAUSE_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        mediaAction = "STOP_BACKGROUND_AUDIO";
                        break;
                }

                if (mediaAction != null)
                {
                    _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, mediaAction);
                }
            }
        }
    }

    /**
     * Inform the MediaPlaybackManager that a {@link Folio} is being archived, so the MediaPlaybackManager can stop playback of this media
     * @param folio The {@link Folio} being archived
     */
    public void informOfArchive(Folio folio)
    {
        stopBackgroundAudio(folio);
    }

    /**
     * Inform the MediaPlaybackManager that a {@link Folio} download is being cancelled, so the MediaPlaybackManager can stop playback of this media
     * @param folio The {@link Folio} whose download is being cancelled
     */
    public void informOfDownloadCancellation(Folio folio)
    {
        stopBackgroundAudio(folio);
    }

    /**
     * Stop the background playable if it belongs to the given folio
     * @param folio The {@link Folio}
     */
    private void stopBackgroundAudio(Folio folio)
    {
        // The folio is matched by reference. Stopping goes through the service so that it also
        // updates its own state and notification.
        if (_backgroundAudioPlayable != null && _backgroundAudioPlayable.getArticle().getFolio() == folio)
        {
            // Explicitly stop it through the background audio service.
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
        }
    }
}
