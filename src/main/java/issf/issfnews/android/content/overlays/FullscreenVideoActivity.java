/*
 * Plays the shared video overlay in a separate fullscreen activity. It reads the overlay view
 * model from the injected FolioViewModel and writes the playback position and playing state back
 * to it. onCreate wires up the CustomVideoView and the FullscreenCustomVideoControls. onResume
 * prepares the player, whose ready callback seeks to the stored position and may start playback,
 * and onPause saves state and unprepares. Signal handlers close the activity when the fullscreen
 * button is pressed or when the model stops playing elsewhere, and the VideoOverlayTracker
 * receives start, resume, pause and stop events along the way.
 */
package issf.issfnews.android.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.analytics.overlays.VideoOverlayTracker;
import issf.issfnews.android.content.delegates.IPlayable;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.VideoOverlay;
import issf.issfnews.android.folioview.model.ContentViewModel;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.folioview.model.VideoOverlayViewModel;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity
extends DpsActivity
    implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {
	
	private VideoOverlayViewModel _videoViewModel;
	private VideoOverlayTracker _tracker;
	private CustomVideoView _videoView = null;
	private FullscreenCustomVideoControls _videoControls = null;
    /**
     * Package-visible so the injection adapter can assign it directly; the constructor fills it
     * before _immersiveModeEnabled reads it.
     */
    @Inject DeviceUtils _deviceUtils;
    /**
     * Read once at construction and decides whether adjustVideoControlsPositionInImmersiveMode
     * moves the controls at all.
     */
    private final boolean _immersiveModeEnabled;
	@Inject FolioViewModel _folioViewModel;
	// Playback starts on the first ready callback when the video doesn't play in context
	private boolean _isFirstTimeBeingReady = true;
	/**
	 * Set on every resume so that the first play through the toggle button also reports a start,
	 * unless onReady already started playback and cleared it.
	 */
	private boolean _needsAnalyticsStartEvent = false;
	
	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void signalData) {
			FullscreenVideoActivity.this.finish();
		}
	};
	
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		
		@Override
		public void onDispatch(Object signalData) {
			// Dispatches whose data is this handler itself are ignored; any other change that
			// leaves the model not playing closes the video and the activity.
			if (signalData != this && !_videoViewModel.isPlaying()) {
				_videoView.close();
				FullscreenVideoActivity.this.finish();
			}
		}
	};
	
	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            if(playState == IPlayable.PlayState.PLAYING) {
				// The start events go out once per resume and before the resume event, and only
				// when onReady did not already start playback.
				if(_needsAnalyticsStartEvent) {
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}
				_tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            } else if (playState == IPlayable.PlayState.PAUSED) {
				_tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            } else {
                // Only PLAYING and PAUSED are handled, so any other state is a programming error.
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
	};

	public FullscreenVideoActivity() {
		// Injection has to happen here because the next line already reads _deviceUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
	}
	
	@Override
	public void onCreate(Bundle instance)
	{
		super.onCreate(instance);
		// The overlay to play comes through the shared FolioViewModel, not the intent, and without
		// it the activity cannot work.
		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
		
		if(_videoViewModel == null) {
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = _videoViewModel.getTracker();
		// Registered here and removed again in onDestroy.
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
		
		VideoOverlay videoOverlay = _videoViewModel.model;
		
		setContentView(R.layout.fullscreen_video_overlay_view);
		
		_videoView = (CustomVideoView) findViewById(R.id.video_view);
		_videoView.setDataUri(videoOverlay.uri);	
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);

		_videoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Tapping the video shows or hides the controls only when the overlay allows
				// pausing; otherwise taps do nothing.
				if (_videoViewModel.model.allowPause)
				{
					toggleControlVisibility();
				}
			}
		});

		_videoControls = (FullscreenCustomVideoControls) findViewById(R.id.fullscreen_video_controls);
		_videoControls.setCustomVideoView(_videoView);
		// The controls start hidden, and a tap on the video reveals them.
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);
		
		// A stored position equal to the finished position means the last playback ran to the end,
		// so the model is reset before this one.
		if(_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
		{
			_videoViewModel.reset();
		}
	}
	
	@Override
	public void onReady()
	{
        // Runs on each ready callback, which onResume triggers by preparing the view again, so the
        // controls are repositioned and the stored position restored every time.
        adjustVideoControlsPositionInImmersiveMode();
		int videoSeekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(videoSeekTime, true);
		_videoControls.setSeekBarProgress(videoSeekTime);
		
		// Example: a paused overlay that plays in context stays paused, while an overlay not
		// played in context plays on its first ready callback but not on later ones after a pause
		// and resume.
		if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady))
		{
			// Cleared so the toggle handler does not report a second start.
			_needsAnalyticsStartEvent = false;
			if(!_videoViewModel.model.playInContext)
			{
				// An overlay not played in context reports a start, and one picking up in-context
				// playback reports a resume.
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
			else
			{
				_tracker.trackVideoResume(_videoView.getProgress());
			}
			_videoView.play();
		}
		
		_isFirstTimeBeingReady = false;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustVideoControlsPositionInImmersiveMode();
    }

    @Override
    public void onFinishedPlaying() {
		_tracker.trackVideoStop(_videoView.getProgress());
		// Stores the end position as the finished seek time, so a later onCreate sees the two
		// match and resets.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();
		finish();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Position and state are saved only once the player is prepared, and with
		// DispatchChange.NO, so listeners hear nothing until onDestroy dispatches.
		if (_videoView.isPrepared()) {
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

			// During a rotation or while closing, the real playing state is kept so it carries
			// over; going to the background records not playing.
			if (isChangingConfigurations() || isFinishing()) {
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
			} else {
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			}
		}
		if(_videoView.getState() == CustomVideoView.State.PLAYING) {
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}
		// Releases the player; onResume prepares it again, which leads back to onReady.
		_videoView.unprepare();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		_needsAnalyticsStartEvent = true;
		_videoView.prepare();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (isFinishing()) {
			// Sets the same values again with DispatchChange.YES so that model listeners learn the
			// final state saved in onPause, but only when the activity is really closing.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
			// Only overlays not played in context report a stop here.
			if(!_videoViewModel.model.playInContext) {
				_tracker.trackVideoStop(_videoView.getProgress());
			}
		}
		_videoView.close();
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
	}
	
	@Override
	public void finish()
	{
		super.finish();
        // Zero animation resources close the activity without a transition.
        overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent rebuilds the activity so that onCreate reads the current overlay from the
		// model again.
		recreate();
	}
	
	@Override
	public void onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
		// Errors are handled like a finished video: the stop is tracked, the model reset and the
		// activity closed.
		onFinishedPlaying();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean retval = super.dispatchTouchEvent(event);
		// We don't want to toggle the visibility (by setting the timer)
		// if the user clicks on the seekbar, otherwise the user won't
		// be able to seek because the timer will keep resetting to zero
		if(_videoControls.getVisibility() == View.VISIBLE) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				_videoControls.setHideTimerEnabled(false);	
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				_videoControls.setHideTimerEnabled(true);
			}
		}
		return retval;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// No stop event while only the configuration changes or the
		// activity is finishing
		if(!isChangingConfigurations() && !isFinishing()) {
			_tracker.trackVideoStop(_videoView.getProgress());
		}
	}
	
	private void toggleControlVisibility() {
		// Each toggle reports trackStart(false) before the visibility flips.
		_tracker.trackStart(false);
		if(_videoControls.getVisibility() == View.VISIBLE) {
			// The hide timer is stopped before hiding and started after showing, so it runs only
			// while the controls are visible.
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		}
		else {
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}

    @SuppressLint("NewApi")
    private void adjustVideoControlsPositionInImmersiveMode() {
        if (_immersiveModeEnabled) {
            Point outDimensions = new Point();
            // getRealSize includes the area of system decorations such as the navigation bar,
            // unlike getSize.
            getWindowManager().getDefaultDisplay().getRealSize(outDimensions);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    _videoControls.getHeight());
            // Places the controls directly above the soft navigation bar at the bottom of the real
            // display. Example: real height 1920, controls 120 and bar 144 give a topMargin of
            // 1656.
            params.topMargin = outDimensions.y- _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();
            _videoControls.setLayoutParams(params);
        }
    }
}
