/*
 * Shows an audio overlay as one frame from a play or pause image sequence, picked by playback
 * progress, and turns taps into play or pause on a shared AudioPlayable. A progress callback maps
 * progress to a frame and starts a background decode. The decode stores its bitmap as the "next"
 * image and requests a redraw, and onDraw moves next into current so a new frame can be decoded.
 * All of this frame state is guarded by _swapLock. The lifecycle delegate turns progress updates
 * on when the view is in view or near, and off when it is far or outside, which also recycles the
 * held bitmaps.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import issf.issfnews.android.analytics.overlays.ITrackableOverlay;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.content.IPlayableContent;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.content.delegates.IPlayable;
import issf.issfnews.android.content.overlays.binding.IOverlayActionTarget;
import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.AudioOverlay;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.OverlayAction;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.folioview.gesture.HasOnDoubleTapListener;
import issf.issfnews.android.folioview.gesture.HasOnGestureListener;
import issf.issfnews.android.folioview.gesture.OnGestureListener;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.BitmapUtils;
import issf.issfnews.android.utils.MediaUtils;
import issf.issfnews.android.utils.UiUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements ITrackableOverlay, IPlayableContent, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

	// Injected state
	private final Article _article;
	private final AudioOverlay _overlay;
	private final ThreadUtils _threadUtils;
	private final issf.issfnews.android.image.BitmapFactory _bitmapFactory;
	private final BackgroundExecutor _executor;
	private final List<Asset> _playAssets;
	private final List<Asset> _pauseAssets;
	/**
	 * Computed once in the constructor; getMemoryEstimate reports it only for the IN_VIEW and NEAR
	 * states and reports zero otherwise.
	 */
	private final int _memoryEstimate;

	// Lifecycle delegate
	private final OverlayLifecycleDelegate _lifecycle;

	// OnGestureListener
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	// Current rendering state
	private BitmapFactory.Options _currentOptions = null;
	/**
	 * The frame currently on screen; its options hold the bitmap that onDraw redraws when no newer
	 * frame is waiting.
	 */
	private Asset _currentAsset = null;

	// Next - updated with every animation change
	private BitmapFactory.Options _nextOptions = null;
	/**
	 * The asset is set by the progress listener and the options by the decode runnable; either one
	 * being non-null means a frame is still in flight.
	 */
	private Asset _nextAsset = null;

	// Swap - reused as the decode target for the next image
	private BitmapFactory.Options _swapOptions = null;

	/**
	 * Guards the current, next and swap fields and the pending update, which are touched from the
	 * progress callback, the executor thread and the UI thread.
	 */
	private final Object _swapLock = new Object();

	/**
	 * Reused by every onDraw call, so drawing allocates no new rectangle.
	 */
	private final Rect _canvasRect = new Rect();

	// Latest progress update received while a decoded image is still pending;
	// it is applied once the pending image has been drawn
	private PendingProgressUpdate _pendingProgressUpdate = null;

	// Asset progress playable
	private AudioPlayable _audioPlayable = null;

	/**
	 * Written only by enableProgressUpdates; the decode runnable and onDraw read it to decide
	 * whether to keep and draw a decoded bitmap.
	 */
	private boolean _progressUpdatesEnabled = false;

	/**
	 * Holds only the latest values; each new update overwrites the earlier ones rather than
	 * queueing them.
	 */
	private class PendingProgressUpdate {
		public boolean isPlaying;
		public int currentProgress;
		public int maxProgress;
	}

	private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
		@Override
		public void onProgress(boolean isPlaying, int progress, int maxProgress) {
			synchronized (_swapLock) {
				// While a frame is chosen but not yet drawn, the update is parked so that only one
				// decode is in flight; onDraw replays it after the swap.
				if (_nextAsset != null || _nextOptions != null) {

					if (_pendingProgressUpdate == null) {
						_pendingProgressUpdate = new PendingProgressUpdate();
					}

					_pendingProgressUpdate.isPlaying = isPlaying;
					_pendingProgressUpdate.currentProgress = progress;
					_pendingProgressUpdate.maxProgress = maxProgress;
				} else {

					_pendingProgressUpdate = null;

					List<Asset> assets;
					// The pause sequence is shown only while playing past position zero; a stopped
					// player, or one still at zero, shows the play sequence.
					if (isPlaying && progress != 0) {
						assets = _pauseAssets;
					} else {
						assets = _playAssets;
					}

					if (assets != null && !assets.isEmpty()) {

						// Example: progress 30 of 100 with 4 assets gives p=0.3 and index 1;
						// progress 100 of 100 gives index 4, which the clamp below lowers to 3; a
						// maxProgress of zero or less always picks index 0.
						float p = maxProgress <= 0 ? 0f : (float) progress / (float) maxProgress;
						int index = (int) (p * assets.size());

						index = Math.max(0, Math.min(index, assets.size() - 1));

						final Asset a = assets.get(index);
						// Skipping the frame already on screen avoids decoding the same image
						// again on every progress tick.
						if (a != null && a != _nextAsset && a != _currentAsset) {
							_nextAsset = a;
							// Decoding runs on the background executor; the result only appears
							// once onDraw runs after the runnable invalidates the view.
							_executor.execute(_decodeRunnable);
							DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, progress, maxProgress, _nextAsset.uri);
						}
					}
				}
			}
		}
	};

	/**
	 * run is synchronized on the runnable, so overlapping executor submissions decode one at a
	 * time.
	 */
	private final Runnable _decodeRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			Asset assetToDecode = null;
			BitmapFactory.Options options;
			synchronized (_swapLock) {
				assetToDecode = _nextAsset;

				if (assetToDecode == null) {
					return;
				}

				// Taking the swap options and clearing the field hands them over to this decode,
				// so nothing else recycles or reuses them meanwhile.
				options = _swapOptions;
				_swapOptions = null;
			}

			// decode the asset without using the bitmap pool
			BitmapFactory.Options result = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), assetToDecode, options);

			synchronized (_swapLock) {
				// If updates were turned off during the decode, the new bitmap is recycled instead
				// of being kept, since disabling has already cleared the frame state.
				if (_progressUpdatesEnabled) {
					_nextOptions = result;
					// Invalidating from the background thread schedules onDraw, which performs the
					// swap.
					UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
				} else if (result.inBitmap != null) {
					// otherwise, release the decoded bitmap
					result.inBitmap.recycle();
				}
			}
		}
	};

	public AudioOverlayView(Context context, Article article, AudioOverlay overlay, Orientation orientation, OverlayBindingActionService overlayBindingActionService, BackgroundExecutor executor,
			ActivityLifecycleService activityLifecycleService, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaPlaybackManager, issf.issfnews.android.image.BitmapFactory bitmapFactory,
			BitmapUtils bitmapUtils, SignalFactory signalFactory) {
		super(context);

		// Record parameters
		_article = article;
		_overlay = overlay;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_executor = executor;

		setContentDescription(_overlay.contentDescriptionForAutomation);

		// The orientation picks which asset lists are used; any value other than PORTRAIT or
		// LANDSCAPE throws.
		switch (orientation) {
		case PORTRAIT:
			_playAssets = _overlay.portraitPlayAssets;
			_pauseAssets = _overlay.portraitPauseAssets;
			break;
		case LANDSCAPE:
			_playAssets = _overlay.landscapePlayAssets;
			_pauseAssets = _overlay.landscapePauseAssets;
			break;
		default:
			throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
		}

		// Only the first pause asset's size is used. Example: 5 pause frames gives min(5, 2) = 2
		// times the estimated size of one bitmap, because next and current are the most held at
		// once.
		if (_pauseAssets == null || _pauseAssets.isEmpty()) {
			_memoryEstimate = 0;
		} else {
			// estimate the memory size only based on the first asset OR report zero if the first asset size cannot be determined
			Dimension assetSize = _pauseAssets.get(0).size;

			if (assetSize == null) {
				_memoryEstimate = 0;
			} else {
				// at most 2 bitmaps are held at once
				int size = Math.min(_pauseAssets.size(), 2);
				_memoryEstimate = size * bitmapUtils.getEstimatedBitmapSizeInBytes(assetSize.width, assetSize.height);
			}
		}

		//  Reuse an existing playable for this overlay, if any
		if (_overlay.continuePlayingInBackground) {
			// A background playable is reused only when both the article id and the overlay id
			// match, so playback continues where it was.
			final AudioPlayable p = mediaPlaybackManager.getBackgroundAudioPlayable();
			if (p != null && p.getArticle().getId().equals(_article.getId()) && p.getAudioOverlay().id.equals(_overlay.id)) {
				_audioPlayable = p;
			}
		} else {
			// Without background play, the playable is reused only if it is the manager's current
			// focus content for this same article and overlay.
			final IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
			if (focusContent instanceof AudioPlayable && ((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId())
					&& ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {
				_audioPlayable = (AudioPlayable) focusContent;
			}
		}

		//  If no delegate exists, create a new one
		if (_audioPlayable == null) {
			final OverlayTracker trackablePlayable = new OverlayTracker(overlay, article, OverlayType.AUDIO);
			// The frame count passed in is the number of pause assets, or zero when there are
			// none.
			_audioPlayable = new AudioPlayable(_article, _overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), trackablePlayable, threadUtils, mediaUtils, mediaPlaybackManager);
		}

		// In view and near turn progress updates on; far, outside and exit-far turn them off and
		// free the bitmaps.
		_lifecycle = new OverlayLifecycleDelegate(this, overlayBindingActionService, _overlay.autoStart, _overlay.autoStartDelay, executor, activityLifecycleService, signalFactory) {
			@Override
			public void onInView() {
				super.onInView();

				enableProgressUpdates(true);

			}

			@Override
			public void onNear(int index, WindowLocation windowLocation) {
				super.onNear(index, windowLocation);

				enableProgressUpdates(true);
			}

			@Override
			public void onFar(int index, WindowLocation windowLocation) {
				super.onFar(index, windowLocation);

				enableProgressUpdates(false);
			}

			@Override
			public void onOutside() {
				super.onOutside();

				enableProgressUpdates(false);
			}

			@Override
			public void onExitFar() {
				super.onExitFar();

				enableProgressUpdates(false);
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();

				// Unless the overlay keeps playing in the background, losing focus resets and
				// releases the player.
				if (!_overlay.continuePlayingInBackground) {
					_audioPlayable.getPlayDelegate().reset();
					_audioPlayable.getPlayDelegate().release();
				}
			}

			@Override
			public void onAutoStart() {
				super.onAutoStart();

				// Auto-start happens only when the progress is at zero or below; play is posted to
				// the UI thread when called from elsewhere.
				if (_audioPlayable.getProgress() <= 0) {
					if (!_threadUtils.isMainThread()) {
						_threadUtils.postOnUiThread(new Runnable() {
							@Override
							public void run() {
								_audioPlayable.getTracker().trackStart(true);
								_audioPlayable.getPlayDelegate().play();
							}
						}, 0L, false);
					} else {
						_audioPlayable.getTracker().trackStart(true);
						_audioPlayable.getPlayDelegate().play();
					}
				}
			};

			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			};

			@Override
			public boolean addVisibilityBlocker(Object blocker) {
				// Refusing the blocker while playing returns false, so the caller sees that
				// visibility was not blocked.
				if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
					return false;
				}
				return super.addVisibilityBlocker(blocker);
			}
		};

		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Consume the event only while in view
				return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
			};

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Taps are neither consumed nor acted on unless the overlay is IN_VIEW.
				if (_lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
					return false;
				}

				// Marks the start as manual before toggling play.
				_lifecycle.manuallyStart();

				IPlayable playable = _audioPlayable.getPlayDelegate();
				// PAUSED and RESET both start playback and PLAYING pauses; any other state throws.
				switch (playable.getPlayState()) {
				case PAUSED:
				case RESET:
					DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);

					playable.play();
					break;
				case PLAYING:
					DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);

					playable.pause();
					break;
				default:
					throw new IllegalStateException("Unhandled play state: " + playable.getPlayState());
				}
				return true;
			}
		};
	}

	/**
	 * The flag makes repeated calls with the same value do nothing. Enabling removes this view as
	 * a visibility blocker and registers the listener only when some asset list has frames.
	 * Disabling does the reverse and recycles every held bitmap.
	 */
	private void enableProgressUpdates(boolean enabled) {
		if (enabled) {
			if (!_progressUpdatesEnabled) {
				_progressUpdatesEnabled = true;

				_lifecycle.removeVisibilityBlocker(this);

				if (_playAssets != null && _playAssets.size() > 0 || (_pauseAssets != null && _pauseAssets.size() > 0)) {
					_audioPlayable.setProgressListener(_progressListener);
				}
			}
		} else {
			if (_progressUpdatesEnabled) {
				_progressUpdatesEnabled = false;

				_lifecycle.addVisibilityBlocker(this);

				// Prevent any progress updates from processing
				_audioPlayable.setProgressListener(null);

				synchronized (_swapLock) {
					_nextAsset = null;

					if (_nextOptions != null && _nextOptions.inBitmap != null) {
						_nextOptions.inBitmap.recycle();
						_nextOptions = null;
					}

					_nextOptions = null;

					_currentAsset = null;

					if (_currentOptions != null && _currentOptions.inBitmap != null) {
						_currentOptions.inBitmap.recycle();
						_currentOptions = null;
					}

					_currentOptions = null;

					// Swap options without a bitmap are left in place; they are only cleared when
					// their bitmap is recycled.
					if (_swapOptions != null && _swapOptions.inBitmap != null) {
						_swapOptions.inBitmap.recycle();
						_swapOptions = null;
					}
				}
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Always returns false, so the overlay never changes its layer type through this call.
	 */
	@Override
	public boolean setLayerType(int layerType) {
		// This overlay specifically forbids this call
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
		switch (lifecycleState) {
		case IN_VIEW:
		case NEAR:
			return _memoryEstimate;
		default:
			return 0;
		}
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycle;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _audioPlayable.getPlayDelegate();
	}

	@Override
	public OverlayTracker getTracker() {
		return _audioPlayable.getTracker();
	}

	/**
	 * The action runs on the UI thread, and the delegate is told it is done only after the
	 * playable has run it.
	 */
	@Override
	public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type type) {
		_threadUtils.postOnUiThread(new Runnable() {
			public void run() {
				_audioPlayable.executeAction(action, delegate, type);
				delegate.done();
			}
		}, 0L, false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Bitmap bitmap = null;

		synchronized (_swapLock) {
			// If we have the next image to draw, "swap" the options and assets so the next image can be calculated
			if (_nextOptions != null) {
				// Three-way rotation: the old current options become the decode target, the next
				// options become current, and next is cleared for the following frame.
				bitmap = _nextOptions.inBitmap;

				// the previous current options become the decode target for the next image
				_swapOptions = _currentOptions;
				_currentOptions = _nextOptions;
				_currentAsset = _nextAsset;

				_nextOptions = null;
				_nextAsset = null;

				// Since next is now empty, the replay takes the listener's non-pending branch,
				// which clears the pending update and may start the next decode. Java monitors are
				// reentrant, so it can lock _swapLock again.
				if (_pendingProgressUpdate != null) {
					_progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
				}
			} else if (_currentOptions != null && _currentOptions.inBitmap != null) {
				// No new image pending; redraw the current one
				bitmap = _currentOptions.inBitmap;
			}

			// Nothing is drawn after updates are disabled, even if a bitmap is still referenced.
			if (bitmap != null && _progressUpdatesEnabled) {
				// Find scale and size of rectangle
				float scale = Math.min((float) getMeasuredWidth() / bitmap.getWidth(), (float) getMeasuredHeight() / bitmap.getHeight());
				int dstWidth = Math.round(bitmap.getWidth() * scale);
				int dstHeight = Math.round(bitmap.getHeight() * scale);
				int leftOffset = Math.round((getMeasuredWidth() - dstWidth) / 2);
				int topOffset = Math.round((getMeasuredHeight() - dstHeight) / 2);

				_canvasRect.set(leftOffset, topOffset, leftOffset + dstWidth, topOffset + dstHeight);

				// A null source rectangle draws the whole bitmap scaled into _canvasRect.
				canvas.drawBitmap(bitmap, null, _canvasRect, null);
			}
		}
	}

}
