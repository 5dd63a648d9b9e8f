/*
 * Extends the base lifecycle delegate so the HTML asset view loads content when it becomes near or
 * in view and unloads it when outside or exited. Each callback updates the base state first, then
 * logs and schedules work. Loads and unloads are posted to the view's message queue as two fixed
 * runnables, and posting either first removes both pending ones, so only the latest request runs.
 * Losing focus keeps loaded content but forces a reload, unless the state is OUTSIDE or EXIT_FAR.
 */
package issf.issfnews.android.content.delegates;

import issf.issfnews.android.content.HtmlAssetView;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.signal.SignalFactory;

/**
 * {@link IContentLifecycle} delegate for html content.
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {
	private final Object _loadContentLock = new Object();
	private final HtmlAssetView _htmlAssetView;

	/**
	 * One instance is reused for every load so that removeCallbacks can find and cancel a pending
	 * one.
	 */
	private Runnable _loadRunnable = new Runnable() {
		public void run() {
			_htmlAssetView.loadContent();
		};
	};

	private Runnable _unloadRunnable = new Runnable() {
		public void run() {
			_htmlAssetView.unloadContent();
		};
	};

	/**
	 * HtmlAssetLifecycleDelegate constructor.
	 * 
	 * @param content		the IContent instance to which this delegate is attached
	 * @param contentType	the type of content, see {@link LoadPriority.ContentType}
	 */
	HtmlAssetLifecycleDelegate(HtmlAssetView content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
		super(content, contentType, signalFactory);
		_htmlAssetView = content;
	}

	@Override
	public void onInView() {
		// The base call comes first so the state and priority are set before the load is queued.
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		loadContent();
	}

	@Override
	public void onNear(final int subpriority, final WindowLocation location) {
		super.onNear(subpriority, location);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		loadContent();
	}

	@Override
	public void onOutside() {
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
		unloadContent();
	}

	@Override
	public void onExitFar() {
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		unloadContent();
	}
	
	@Override
	public void onUnfocus() {
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

		// FAR, NEAR and IN_VIEW rank above OUTSIDE and keep the content for a forced reload;
		// OUTSIDE and EXIT_FAR unload it.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			// exit the content, but don't unload
			_htmlAssetView.forceNextReload();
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

	private void postExclusively(Runnable runnable) {
		// Holding the lock keeps each remove-then-post pair together, so two threads cannot
		// interleave and leave both a load and an unload pending.
		synchronized (_loadContentLock) {
			removeSupercededCallbacks();
			_htmlAssetView.post(runnable);
		}
	}

	private void removeSupercededCallbacks() {
		_htmlAssetView.removeCallbacks(_unloadRunnable);
		_htmlAssetView.removeCallbacks(_loadRunnable);
	}
}
