/*
 * Runs a foreground service that shows an ongoing notification for the background audio playable
 * held by MediaPlaybackManager. Each start command re-reads that playable and refreshes the
 * notification text and its toggle and stop buttons, then applies the requested action to the
 * playable's delegate. The buttons send their intents back to this same service. When there is no
 * playable, or once the delegate is reset, the service stops itself.
 */
package issf.issfnews.android.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.delegates.IPlayable;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {
	/**
	 * The package and class name make the button intents explicit, so they reach only this
	 * service.
	 */
	public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
	public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();
	
	@Inject
	OverlayFactory _overlayFactory;
	@Inject
	MediaPlaybackManager _mediaPlaybackManager;
	
	private AudioPlayable _playable = null;
	private RemoteViews _remoteView = null;
	private NotificationCompat.Builder _builder = null;
	
	@Override
	public void onCreate() {
		// Injection must run before the factory is used on the next line.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_remoteView = _overlayFactory.getViewForAudioNotification();
    	_remoteView.setImageViewResource(R.id.background_audio_notification_icon, R.drawable.ic_linked_artwork_stroke);
    	_builder = _overlayFactory.getBuilderForAudioNotification(this);
    	_builder.setSmallIcon(R.drawable.ic_play_button);
		_builder.setOngoing(true);
		_builder.setContent(_remoteView);
		// updatePlayable stops the service at once if no background playable is registered.
		updatePlayable();
	}
	
	private void updatePlayable() {
		_playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
		if (_playable == null) {
			DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
			stopSelf();
		} else {
			final String displayTitle = _playable.getDisplayTitle();
    	    _builder.setTicker(displayTitle);
    	    // Prep notification view
    	    _remoteView.setTextViewText(R.id.background_audio_notification_line1, displayTitle);
    	    _remoteView.setTextViewText(R.id.background_audio_notification_line2, _playable.getDisplaySubtext());
    	    // set the button listeners
    	    Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
    	    // Both pending intents use request code 0 with FLAG_UPDATE_CURRENT; their different
    	    // actions keep them apart, while each update refreshes their extras.
    	    toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
    	    toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
    	    _remoteView.setOnClickPendingIntent(R.id.background_audio_notification_button_toggle, PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    	    Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
    	    stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
    	    stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
    	    _remoteView.setOnClickPendingIntent(R.id.background_audio_notification_button_stop, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    	    // Run in the foreground and show the notification
			startForeground(11, _builder.build());
		}
	}
	
	/**
	 * Swaps the toggle icon to match the delegate's state and reposts the notification under the
	 * same id 11, replacing the earlier one; a reset delegate stops the service instead.
	 */
	private void updatePlayState() {
		switch (_playable.getPlayDelegate().getPlayState()) {
			case PAUSED:
				_remoteView.setImageViewResource(R.id.background_audio_notification_button_toggle, R.drawable.ic_play_button);
				break;
			case PLAYING:
				_remoteView.setImageViewResource(R.id.background_audio_notification_button_toggle, R.drawable.ic_pause_button);
				break;
			case RESET:
				stopSelf();
				return;
		}
		
		startForeground(11, _builder.build());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // A sticky restart delivers a null intent
	    String action = intent != null ? intent.getAction() : null;
		// Re-reading the playable on every command keeps the notification in step with whichever
		// overlay the manager currently holds; a null or unknown action only refreshes the
		// notification.
		updatePlayable();
	    if (_playable != null) {
	    	IPlayable playDelegate = _playable.getPlayDelegate();
	    	if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
	    		switch (playDelegate.getPlayState()) {
    				case PAUSED:
    					playDelegate.play();
    					break;
    				case PLAYING:
    					playDelegate.pause();
    					break;
    				// A toggle on a reset delegate ends the service instead of starting playback
    				// again.
    				case RESET:
    					stopSelf();
    					break;
    				default:
    					break;
	    		}
	    	} else if ("PLAY_BACKGROUND_AUDIO".equals(action)){
	    		playDelegate.play();
	    	} else if ("PAUSE_BACKGROUND_AUDIO".equals(action)){
	    		playDelegate.pause();
	    	} else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
	    	    updatePlayState();
	    	} else if ("STOP_BACKGROUND_AUDIO".equals(action)){
	    		playDelegate.reset();
	    		// The manager's reference is cleared before stopping, so a later start command
	    		// finds no playable and stops at once.
	    		_mediaPlaybackManager.setBackgroundAudioPlayable(null);
	    		stopSelf();
	    	}
	    }
	    // START_STICKY asks the system to restart the service after it is killed, which delivers
	    // the null intent handled above.
	    return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and is driven only by start commands.
		return null;
	}

}
