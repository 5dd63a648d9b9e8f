package issf.issfnews.android.content.delegates;

import issf.issfnews.android.content.IPlayableContent;

/**
 * A component handling playable (audio/video) content.
 */
public interface IPlayable {
	/**
	 * The current play state of the player.
	 */
	enum PlayState {
		/**
		 * Initial state of ContentPlayDelegate. reset() returns false when already in this state.
		 */
		RESET,
		PLAYING,
		/**
		 * In ContentPlayDelegate this state is reachable only from PLAYING, and play() resumes
		 * from it.
		 */
		PAUSED;
	}
	
	/**
	 *	Event handler interface.
	 */
	public interface OnPlayStateChangedListener {
		/**
		 * In ContentPlayDelegate, this is called after the state field is updated and only when
		 * the state actually changes.
		 */
		void onPlayStateChange(IPlayableContent content, PlayState newState);
	}
	
	/**
	 * Instructs the component to begin playing.
	 * 
	 * @return true if the current state was not PlayState.PLAYING
	 */
	public boolean play();

	/**
	 * Instructs the component to pause.
	 * 
	 * @return true if the current state was PlayState.PLAYING, otherwise false
	 */
	public boolean pause();
	
	/** Completely releases all playable resources. */
	public void release();
	
	/**
	 * Instructs the component to reset to its starting point.
	 * 
	 * @return true if the current state was not PlayState.RESET
	 */
	public boolean reset();
	
	/**
	 * Returns the current PlayState.
	 * 
	 * @return the current state
	 */
	public PlayState getPlayState();
	
	/**
	 * Sets the play state changed listener.
	 * 
	 * @param listener	the listener that will handle play state changes
	 */
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
	
	/**
	 * Changes the volume of the current player object.  Implementations may wish to
	 * override this method for more specific set volume calls (such as using
	 *  android.media.MediaPlayer.setVolume(float,float).
	 * 
	 * @param volume In the range of 0.0f - 1.0f. 0.0f is mute, and 1.0f is full volume.
	 * @return true if change was permitted
	 * 
	 * @throws IllegalArgumentException
	 */
	public boolean changeVolume(float volume);
	
	/**
	 * Retrieves the last volume set by changeVolume(float)
	 * 
	 * @return The volume, which is a value in the range of 0.0f - 1.0f. 0.0f is mute, and 1.0f is full volume.
	 */
	public float getVolume();
}
