package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Plays one video through a MediaPlayer and draws it, letterboxed, on a texture. The player is
 * made by prepare (or by play when unprepared) and released by unprepare or close; while there is
 * no player the view keeps the playback position. Every callback comes on the UI thread.
 */
public class CustomVideoView extends TextureView
{
	// <editor-fold desc="---> LISTENERS <---">

	public interface OnReadyListener
	{
		/**
		 * The player is prepared; duration and seeking are available.
		 */
		void onReady();
	}

	public interface OnProgressListener
	{
		void onProgress(int progressMs);
	}

	public interface OnFinishedListener
	{
		void onFinishedPlaying();
	}

	public interface OnErrorListener
	{
		void onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnPlayStateChangeListener
	{
		enum Playing
		{
			YES, NO
		}

		void onPlayStateChange(Playing playing);
	}

	// </editor-fold>

	/**
	 * UNPREPARED: no prepared player. READY: prepared and not playing. PLAYING: playing.
	 */
	public enum State
	{
		UNPREPARED, READY, PLAYING
	}

	/**
	 * How often progress listeners hear the position while playing.
	 */
	private static final int PROGRESS_INTERVAL_MS = 250;

	@Inject SignalFactory _signalFactory;

	private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
	private final List<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<OnReadyListener>();
	private final List<OnProgressListener> _progressListeners = new CopyOnWriteArrayList<OnProgressListener>();
	private final List<OnPlayStateChangeListener> _playStateChangeListeners = new CopyOnWriteArrayList<OnPlayStateChangeListener>();
	private final List<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<OnFinishedListener>();
	private final List<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<OnErrorListener>();
	private final PlayerCallbacks _callbacks = new PlayerCallbacks();

	private Uri _dataUri;
	private Dimension _size;
	private MediaPlayer _mediaPlayer;
	private Surface _surface;
	private State _state = State.UNPREPARED;
	/**
	 * Playing, or to play as soon as the player is prepared.
	 */
	private boolean _playRequested = false;
	/**
	 * The position while there is no prepared player, in ms.
	 */
	private int _position = 0;
	/**
	 * The duration last reported by a prepared player, in ms.
	 */
	private int _duration = 0;
	private int _videoWidth = 0;
	private int _videoHeight = 0;

	private final Runnable _progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			dispatchProgress(getProgress());
			postDelayed(this, PROGRESS_INTERVAL_MS);
		}
	};

	public CustomVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		_creatingMediaPlayerSignal = _signalFactory.createSignal();

		setSurfaceTextureListener(_callbacks);
	}

	// <editor-fold desc="---> SETUP <---">

	public void setDataUri(Uri uri)
	{
		_dataUri = uri;
	}

	/**
	 * Sets the size the view asks for; an exact size from its parent (the overlay it plays in,
	 * scaled with the page) takes precedence.
	 */
	public void setSize(Dimension size)
	{
		_size = size;
		requestLayout();
	}

	public void addOnReadyListener(OnReadyListener listener)
	{
		_readyListeners.add(listener);
	}

	public void removeOnReadyListener(OnReadyListener listener)
	{
		_readyListeners.remove(listener);
	}

	public void addOnProgressListener(OnProgressListener listener)
	{
		_progressListeners.add(listener);
	}

	public void removeOnProgressListener(OnProgressListener listener)
	{
		_progressListeners.remove(listener);
	}

	public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener)
	{
		_playStateChangeListeners.add(listener);
	}

	public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener)
	{
		_playStateChangeListeners.remove(listener);
	}

	public void addOnFinishedListener(OnFinishedListener listener)
	{
		_finishedListeners.add(listener);
	}

	public void addOnErrorListener(OnErrorListener listener)
	{
		_errorListeners.add(listener);
	}

	/**
	 * Dispatched with this view each time it makes a new player.
	 */
	public Signal<CustomVideoView> getCreatingMediaPlayerSignal()
	{
		return _creatingMediaPlayerSignal;
	}

	// </editor-fold>

	// <editor-fold desc="---> STATE <---">

	public State getState()
	{
		return _state;
	}

	/**
	 * @return true while playing, and while waiting to play once the player is prepared
	 */
	public boolean isPlaying()
	{
		return _playRequested;
	}

	public boolean isPrepared()
	{
		return _state != State.UNPREPARED;
	}

	/**
	 * @return the playback position in ms
	 */
	public int getProgress()
	{
		return _state != State.UNPREPARED ? _mediaPlayer.getCurrentPosition() : _position;
	}

	/**
	 * @return the duration in ms; 0 until a player has been prepared
	 */
	public int getDuration()
	{
		return _state != State.UNPREPARED ? _mediaPlayer.getDuration() : _duration;
	}

	// </editor-fold>

	// <editor-fold desc="---> CONTROL <---">

	/**
	 * Moves the playback position; an unprepared view starts from there once prepared.
	 *
	 * @param notifyProgress whether progress listeners hear the new position at once
	 */
	public void seekTo(int positionMs, boolean notifyProgress)
	{
		_position = positionMs;
		if (_state != State.UNPREPARED)
		{
			_mediaPlayer.seekTo(positionMs);
		}
		if (notifyProgress)
		{
			dispatchProgress(positionMs);
		}
	}

	/**
	 * Plays now if prepared; otherwise prepares and plays once ready.
	 */
	public void play()
	{
		_playRequested = true;
		if (_state == State.READY)
		{
			start();
		}
		else if (_state == State.UNPREPARED)
		{
			prepare();
		}
	}

	public void pause()
	{
		_playRequested = false;
		if (_state == State.PLAYING)
		{
			_mediaPlayer.pause();
			_state = State.READY;
			removeCallbacks(_progressRunnable);
			dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
		}
	}

	/**
	 * Makes a player for the data uri and prepares it; ready listeners hear when it is done. Does
	 * nothing while a player exists.
	 */
	public void prepare()
	{
		if (_mediaPlayer != null)
		{
			return;
		}

		_mediaPlayer = new MediaPlayer();
		_creatingMediaPlayerSignal.dispatch(this);

		_mediaPlayer.setOnPreparedListener(_callbacks);
		_mediaPlayer.setOnCompletionListener(_callbacks);
		_mediaPlayer.setOnErrorListener(_callbacks);
		_mediaPlayer.setOnVideoSizeChangedListener(_callbacks);
		if (_surface != null)
		{
			_mediaPlayer.setSurface(_surface);
		}

		try
		{
			_mediaPlayer.setDataSource(getContext(), _dataUri);
			_mediaPlayer.prepareAsync();
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.VIDEO, e, "Cannot open video %s", _dataUri);
			_callbacks.onError(_mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/**
	 * Releases the player and keeps the playback position.
	 */
	public void unprepare()
	{
		releasePlayer(true);
	}

	/**
	 * Releases the player and goes back to the start.
	 */
	public void close()
	{
		releasePlayer(false);
		_position = 0;
	}

	// </editor-fold>

	// <editor-fold desc="---> PRIVATE <---">

	private void start()
	{
		_mediaPlayer.start();
		_state = State.PLAYING;
		removeCallbacks(_progressRunnable);
		post(_progressRunnable);
		dispatchPlayStateChange(OnPlayStateChangeListener.Playing.YES);
	}

	private void releasePlayer(boolean keepPosition)
	{
		if (_mediaPlayer == null)
		{
			return;
		}

		if (keepPosition && _state != State.UNPREPARED)
		{
			_position = _mediaPlayer.getCurrentPosition();
		}
		boolean wasPlaying = _state == State.PLAYING;

		removeCallbacks(_progressRunnable);
		_mediaPlayer.release();
		_mediaPlayer = null;
		_state = State.UNPREPARED;
		_playRequested = false;

		if (wasPlaying)
		{
			dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
		}
	}

	private void dispatchProgress(int progressMs)
	{
		for (OnProgressListener listener : _progressListeners)
		{
			listener.onProgress(progressMs);
		}
	}

	private void dispatchPlayStateChange(OnPlayStateChangeListener.Playing playing)
	{
		for (OnPlayStateChangeListener listener : _playStateChangeListeners)
		{
			listener.onPlayStateChange(playing);
		}
	}

	/**
	 * Scales the texture so the whole video shows, centred, at its own aspect ratio.
	 */
	private void updateTransform()
	{
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (_videoWidth == 0 || _videoHeight == 0 || viewWidth == 0 || viewHeight == 0)
		{
			return;
		}

		float scale = Math.min((float) viewWidth / _videoWidth, (float) viewHeight / _videoHeight);
		Matrix matrix = new Matrix();
		matrix.setScale(_videoWidth * scale / viewWidth, _videoHeight * scale / viewHeight,
				viewWidth / 2f, viewHeight / 2f);
		setTransform(matrix);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (_size != null)
		{
			setMeasuredDimension(resolveSize(_size.width, widthMeasureSpec), resolveSize(_size.height, heightMeasureSpec));
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * The player's and the texture's callbacks.
	 */
	private class PlayerCallbacks implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceTextureListener
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			_state = State.READY;
			_duration = mp.getDuration();
			if (_position > 0)
			{
				mp.seekTo(_position);
			}

			for (OnReadyListener listener : _readyListeners)
			{
				listener.onReady();
			}

			// A listener may have started or released the player already.
			if (_playRequested && _state == State.READY)
			{
				start();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			_playRequested = false;
			_state = State.READY;
			removeCallbacks(_progressRunnable);
			dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);

			for (OnFinishedListener listener : _finishedListeners)
			{
				listener.onFinishedPlaying();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			// A player in error cannot report its position, so the kept one stands.
			releasePlayer(false);

			for (OnErrorListener listener : _errorListeners)
			{
				listener.onError(mp, what, extra);
			}
			return true;
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
		{
			_videoWidth = width;
			_videoHeight = height;
			updateTransform();
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
		{
			_surface = new Surface(surfaceTexture);
			if (_mediaPlayer != null)
			{
				_mediaPlayer.setSurface(_surface);
			}
			updateTransform();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
		{
			updateTransform();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
		{
			if (_mediaPlayer != null)
			{
				_mediaPlayer.setSurface(null);
			}
			_surface.release();
			_surface = null;
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
		{
		}
	}

	// </editor-fold>
}
