package issf.issfnews.android.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import issf.issfnews.android.content.overlays.OverlayLifecycleDelegate;
import issf.issfnews.android.content.overlays.web.WebOverlayView;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * {@link IContentLifecycle} delegate for web overlays.
 */
public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {
	private final Object _loadContentLock = new Object();
	private final WebOverlayView _webOverlayView;
	private final boolean _shouldAutoStart;
	private final int _autoStartDelay;
	
	/**
	 * Each runnable is a single instance, so removeCallbacks can cancel a pending post of it.
	 */
	private Runnable _loadRunnable = new Runnable() {
		public void run() {
			_webOverlayView.loadContent();
		};
	};

	private Runnable _unloadRunnable = new Runnable() {
		public void run() {
			_webOverlayView.unloadContent();
		};
	};
	
	/**
	 * WebOverlayLifecycleDelegate constructor.
	 * 
	 * @param content			the WebOverlayView instance to which this delegate is attached
	 * @param shouldAutoStart	flag as to whether this content should auto start
	 * @param autoStartDelay	if auto start is true, this is the auto start delay
	 */
	WebOverlayLifecycleDelegate(WebOverlayView content, boolean shouldAutoStart, final int autoStartDelay,
			Executor executor, ActivityLifecycleService appLifecycleService, SignalFactory signalFactory) {
		super(content, shouldAutoStart, autoStartDelay, executor, appLifecycleService, signalFactory);
		_webOverlayView = content;
		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStart;
	}
	
	@Override
	public void onAutoStart() {
		super.onAutoStart();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
		// Tracking and loading happen only for auto-start overlays. super.onAutoStart runs
		// regardless.
		if (_shouldAutoStart) {
			_webOverlayView.getTracker().trackStart(true);
			loadContent();
		}
	}
	
	@Override
	protected boolean canAutoStart() {
		// Auto start needs the overlay in view, focused, and with no blocker other than the
		// overlay view itself. The view hiding itself does not block its own start.
		return _state == LifecycleState.IN_VIEW
				&& _isFocused
				&& (_visibilityBlockers.isEmpty()
						|| (_visibilityBlockers.size() == 1
								&& _visibilityBlockers.contains(_webOverlayView)));
	}

	@Override
	public void onInView() {
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		// With a zero delay the content loads now. Otherwise it is only marked FULL, and loading
		// is left to onAutoStart.
		if (_shouldAutoStart && _autoStartDelay == 0) {
			// load right away when auto starting without delay, otherwise just mark as ready to display
			loadContent();
		} else {
			setReadyState(ReadyState.FULL);
		}
	}

	@Override
	public void onNear(final int subpriority, final WindowLocation location) {
		// Captured before super.onNear overwrites _state.
		final LifecycleState priorState = _state;
		super.onNear(subpriority, location);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		// Only when stepping back from IN_VIEW: hides the soft keyboard and clears focus so input
		// does not stay on an overlay leaving view.
		if (priorState.ordinal() > LifecycleState.NEAR.ordinal()) {
			((InputMethodManager) _webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
			_webOverlayView.clearFocus();
		}
		if (_shouldAutoStart && _autoStartDelay == 0) {
			loadContent();
		}
	}

	@Override
	public void onOutside() {
		// Captured before super.onOutside overwrites _state.
		final LifecycleState priorState = _state;
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
		if (priorState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			// this catch is here because onExitFar from far does unloadContent().
			unloadContent();
		}
		// Auto start is reset on every move to OUTSIDE, even when nothing was unloaded.
		resetAutoStart();
	}

	@Override
	public void onExitFar() {
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		unloadContent();
		resetAutoStart();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
		// Still in FAR, NEAR or IN_VIEW.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			if (_shouldAutoStart && _autoStartDelay == 0) {
				// content loads without waiting for auto start,
				// so keep it and reload it on a re-enter
				_webOverlayView.forceNextReload();
			} else {
				// content waits for auto start to show, so unload it
				unloadContent();
			}
		} else {
			unloadContent();
		}
	}

	private void loadContent() {
		postExclusively(_loadRunnable);
	}

	private void unloadContent() {
		postExclusively(_unloadRunnable);
	}

	/**
	 * Cancels both pending runnables first, so only the latest load or unload request runs.
	 */
	private void postExclusively(Runnable runnable) {
		synchronized (_loadContentLock) {
			removeSupercededCallbacks();
			_webOverlayView.post(runnable);
		}
	}

	private void removeSupercededCallbacks() {
		_webOverlayView.removeCallbacks(_unloadRunnable);
		_webOverlayView.removeCallbacks(_loadRunnable);
	}
}
