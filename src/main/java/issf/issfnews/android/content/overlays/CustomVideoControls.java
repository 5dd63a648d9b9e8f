/*
 * Provides an overlay of play/pause, fullscreen and seek controls for a CustomVideoView.
 * setCustomVideoView attaches a video and registers this view for its ready, progress and
 * play-state events. The play and fullscreen buttons don't drive the video themselves; they
 * dispatch signals that other code gets through the package-level getters. The seek bar mirrors
 * the video's progress, and when dragged it pauses and seeks the video, then resumes if the video
 * had been playing. Each interaction restarts a four-second timer that hides the overlay.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.content.delegates.IPlayable;
import issf.issfnews.android.content.overlays.CustomVideoView.OnPlayStateChangeListener;
import issf.issfnews.android.content.overlays.CustomVideoView.OnProgressListener;
import issf.issfnews.android.content.overlays.CustomVideoView.OnReadyListener;
import issf.issfnews.android.content.overlays.CustomVideoView.State;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout
	implements
		OnSeekBarChangeListener,
		OnPlayStateChangeListener,
		OnProgressListener,
		OnReadyListener
{
	// <editor-fold desc="---> MEMBERS <---">
	
	@Inject SignalFactory _signalFactory;
	
	/**
	 * Null until setCustomVideoView runs; the click, ready and seek handlers check it before use.
	 */
	protected CustomVideoView _videoView;
	
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
	private final SeekBar _seekBar;
	private final ImageButton _togglePlayButton;
	private final ImageButton _fullscreenButton;
	
	/**
	 * Position applied in onReady, because the seek bar's max (the video duration) isn't known
	 * before then.
	 */
	private int _seekToWhenReady = 0;
	/**
	 * Set in onStartTrackingTouch when the video was playing, then used and cleared in
	 * onStopTrackingTouch.
	 */
	private boolean _wasPlaying;
	
	private Runnable _hideControlsRunnable = new Runnable() {
		
		@Override
		public void run()
		{
			CustomVideoControls.this.setVisibility(View.INVISIBLE);
		}
	};
	// </editor-fold>
	
	public CustomVideoControls(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();
		
		inflate(getContext(), R.layout.custom_video_controls, this);
		_togglePlayButton = (ImageButton)findViewById(R.id.video_playpause_button);
		_togglePlayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if (_videoView != null)
				{
					// Dispatches the opposite of the current state, so PAUSED while playing;
					// subscribers perform the actual change.
					if (_videoView.isPlaying())
					{
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
					}
					else
					{
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}
				
					setHideTimerEnabled(true);
				}
			}
		});
		_fullscreenButton = (ImageButton)findViewById(R.id.video_fullscreen_button);
		_fullscreenButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});
		_seekBar = (SeekBar)findViewById(R.id.seeker);
		_seekBar.setOnSeekBarChangeListener(this);
	}
	
	// <editor-fold desc="---> PUBLIC METHODS <---">
	
	public void setCustomVideoView(CustomVideoView videoView)
	{
		// Detaches from the previous view so its events no longer move this seek bar or change the
		// button icons.
		if (_videoView != null)
		{
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}
		
		_videoView = videoView;
		
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}
	
	public int getSeekBarProgress()
	{
		return _seekBar.getProgress();
	}
	
	public void setSeekBarProgress(int progress)
	{
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}
	
	/**
	 * Does nothing while the overlay isn't VISIBLE. Removing before posting restarts the
	 * countdown, so repeated taps keep the controls up for 4000 ms after the last tap rather than
	 * queuing several hides.
	 */
	public void setHideTimerEnabled(boolean enabled)
	{
		if (getVisibility() == View.VISIBLE)
		{
			if (enabled)
			{
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000);
			}
			else
			{
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}
	
	void setFullscreenState(FullscreenState state)
	{
		if (state != null)
		{
			if (state == FullscreenState.YES)
			{
				_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.arrows_inward));
			}
			else
			{
				_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.arrows_outward));
			}
		}
		else
		{
			throw new IllegalArgumentException("State must be non-null!");
		}
	}
	
	Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
	{
		return _togglePlayClickedSignal;
	}
	
	Signal<Void> getFullscreenClickedSignal()
	{
		return _fullscreenClickedSignal;
	}
	
	// </editor-fold>
	
	// <editor-fold desc="---> ON READY LISTENER <---">
	
	@Override
	public void onReady()
	{
		if (_videoView != null)
		{
			// Max is set before progress because the seek bar clamps progress to its max; a saved
			// 5000 against the default max of 100 would become 100.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}
	// </editor-fold>
	
	// <editor-fold desc="---> ON PROGRESS LISTENER <---">
	
	@Override
	public void onProgress(int progress)
	{
		_seekBar.setProgress(progress);
	}
	// </editor-fold>

	// <editor-fold desc="---> ON PLAY STATE CHANGE LISTENER <---">
	@Override
	public void onPlayStateChange(Playing playing)
	{
		Resources resources = getResources();
		
		if (playing == OnPlayStateChangeListener.Playing.YES)
		{
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_pause));
		}
		else
		{
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_play));
		}
	}
	// </editor-fold>

	// <editor-fold desc="---> ON SEEK BAR CHANGE LISTENER <---">
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// The fromUser check stops programmatic updates, such as those from onProgress, from
		// calling seekTo and fighting playback.
		if (_videoView != null && fromUser)
		{
			_videoView.seekTo(_seekBar.getProgress(), true);
			
			setHideTimerEnabled(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// _wasPlaying is only ever set to true here, so this relies on onStopTrackingTouch
		// resetting it after every drag.
		if (_videoView != null)
		{
			if (_videoView.getState() == State.PLAYING)
			{
				_wasPlaying = true;
			}
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (_videoView != null)
		{
			if (_wasPlaying)
			{
				_videoView.play();
			}
			_wasPlaying = false;
		}
	}
	// </editor-fold>
	
	public static enum FullscreenState
	{
		YES, NO
	}
}
