package issf.issfnews.android.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.content.overlays.AudioPlayable;
import issf.issfnews.android.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Methods for interacting with {@code android.media} API.
 */
@Singleton
public class MediaUtils {

    /**
     * Taken from the application context when the instance is created, so that context must exist
     * before construction.
     */
    private final AudioManager _audioManager =
            (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    
    @Inject
    public MediaUtils() {}

    /**
     * Register the provided broadcast to receive media button events.
     * 
     * @param broadcastReceiver broadcast to accept media button events
     */
    public void registerMediaButtonEventReceiver(BroadcastReceiver broadcastReceiver) {
        // Hand the receiver's component to AudioManager
        ComponentName cn = new ComponentName(MainApplication.getAppContext().getPackageName(), broadcastReceiver.getClass().getName());
        // The receiver is addressed by its class name within this package, so it must resolve as a
        // component of this app.
        _audioManager.registerMediaButtonEventReceiver(cn);
    }
    
    /**
     * Register all the necessary components to receive media button inputs.
     * 
     * @param broadcastReceiver broadcast receiver to receive media button events
     * @return an instance of RemoteControlClient
     */
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver broadcastReceiver) {
        // An instance of RemoteControlClient needs a PendingIntent
        // We first need to register the required resources to receive media button events
        registerMediaButtonEventReceiver(broadcastReceiver);

        ComponentName cn = new ComponentName(MainApplication.getAppContext().getPackageName(), broadcastReceiver.getClass().getName());
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        i.setComponent(cn);
        // Request code 0 and no flags, so an identical intent reuses an existing PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, i, 0);

        RemoteControlClient remoteControlClient = new RemoteControlClient(pi);

        // Hand the client to AudioManager to complete the instantiation
        _audioManager.registerRemoteControlClient(remoteControlClient);
        // Flags are set after registration and allow only play, pause and stop.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        return remoteControlClient;
    }

    /**
     * Unregister the provided RemoteControlClient.
     * 
     * @param remoteControlClient an instance of RemoteControlClient to remove
     */
    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    public AudioManager getAudioManager() {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer() {
        // Returns a new player on every call; the caller owns it and must release it.
        return new MediaPlayer();
    }
    
    public void startBackgroundAudioService(AudioPlayable audioPlayable, String intentAction) {
        Intent startIntent = new Intent(intentAction);
        // String.valueOf stores the text "null", not a missing extra, when the overlay URI is
        // null.
        startIntent.putExtra("playable_uri", String.valueOf(audioPlayable.getAudioOverlay().uri));
        // An explicit class, so the intent reaches only BackgroundAudioService.
        startIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(startIntent);
    }
}
