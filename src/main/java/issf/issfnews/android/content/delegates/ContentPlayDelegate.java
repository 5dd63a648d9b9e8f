/*
 * Keeps a RESET, PLAYING or PAUSED play state and a volume for one playable item. Each
 * state-changing call returns whether the state actually moved and, when it did, tells the single
 * registered listener about the new state.
 */
package issf.issfnews.android.content.delegates;

import issf.issfnews.android.content.IPlayableContent;

/** {@link IPlayable} delegate implementation. */
public class ContentPlayDelegate implements IPlayable {
	private OnPlayStateChangedListener _listener;
	private PlayState _state = PlayState.RESET;
	private float _volume = 1f;
	
	private final IPlayableContent _playable;

	/**
	 * Constructor.
	 * 
	 * @param playable  the {@link IPlayableContent} context
	 */
	public ContentPlayDelegate(IPlayableContent playable) {
		this._playable = playable;
	}
	
	@Override
	public boolean play() {
		// Starts from RESET or PAUSED; calling play while already PLAYING returns false and does
		// not notify.
		if(_state != PlayState.PLAYING) {
			_state = PlayState.PLAYING;
			if(_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.PLAYING);
			}
			return true;
		}
		
		return false;
	}

	@Override
	public boolean pause() {
		// Only PLAYING can pause, so pause from RESET or PAUSED returns false.
		if(_state == PlayState.PLAYING) {
			_state = PlayState.PAUSED;
			if(_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.PAUSED);
			}
			return true;
		}
		
		return false;
	}
	
	@Override
	public void release() {
		if(_state == PlayState.PLAYING) {
			//TODO Release player object
		}
	}

	@Override
	public boolean reset() {
		if(_state != PlayState.RESET) {
			_state = PlayState.RESET;
			if(_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.RESET);
			}
			return true;
		}
		
		return false;
	}

	@Override
	public PlayState getPlayState() {
		return _state;
	}

	@Override
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
		_listener = listener;
	}
	
	@Override
	public boolean changeVolume(float volume) {
		// Both ends are accepted: 0 and 1 pass, while -0.1 or 1.5 throw.
		if(volume < 0 || volume > 1) {
			throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
		}
		
		// Reports whether the value changed: with the default of 1, changeVolume(1f) returns false
		// and changeVolume(0.5f) returns true.
		if(_volume != volume) {
			_volume = volume;
			return true;
		}
		
		return false;
	}

	@Override
	public float getVolume() {
		return _volume;
	}
}
