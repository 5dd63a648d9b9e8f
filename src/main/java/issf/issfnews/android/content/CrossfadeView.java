package issf.issfnews.android.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegate;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.UiUtils;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/** Layers a background, a foreground and an optional viewport content view and crossfades to the foreground over a given duration.  All are expected to fill the enclosing (this) view. */
public class CrossfadeView extends ViewGroup
	implements IContent, IScalableContent, OnImmediateScreenChangeListener {
	
	// injected
	@Inject ThreadUtils _threadUtils;
	
	protected final ContentLifecycleDelegate _lifecycleDelegate;
	private Signal.Handler<IContent> _backgroundReadyHandler = null;
	private final Signal.Handler<IContent> _foregroundReadyHandler;
	private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
	/**
	 * Used both as the "crossfade deferred until attach" flag and as the lock that orders the
	 * attach check in the post methods against onAttachedToWindow.
	 */
	private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
	/**
	 * True from a crossfade request until the animation ends or is cancelled. While true, the
	 * foreground turning VISIBLE does not block the background, so the background stays under the
	 * fading foreground.
	 */
	private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
	private float _viewportViewScale;
	private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
	private final Rect _viewportRect = new Rect(0, 0, 0, 0);
	
	private final int _crossfadeDuration;
	protected final IContent _backgroundView;
	protected final IContent _foregroundView;
	protected final IContent _viewportView;
	
	
	public CrossfadeView(final Context context, final LoadPriority.ContentType contentType, final IContent backgroundView,
			final IContent foregroundView, final IContent viewportView, final SignalFactory signalFactory,
			final int crossfadeDuration) {
		super(context);
		
		// let Dagger inject the members of this object
		((MainApplication)context.getApplicationContext()).
			getApplicationGraph().inject(this);
		
		_viewportViewScale = 1f;
		
		// Foreground is required because every lifecycle pass-along, the ready state and the
		// memory estimate dereference it without a null check.
		if (foregroundView == null) {
			throw new IllegalArgumentException("Foreground view was null");
		}
		// Checked up front because the scaling methods cast the viewport to IScalableContent.
		// Background and foreground are cast the same way there but are not checked here, so they
		// must implement it too.
		if (viewportView != null && !(viewportView instanceof IScalableContent)) {
			throw new IllegalArgumentException("Viewport view must implement IScalableContent");
		}
		
		_backgroundView = backgroundView;
		_foregroundView = foregroundView;
		_viewportView = viewportView;
		_crossfadeDuration = crossfadeDuration;
		
		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
			
			@Override
			public void onInView() {
				
				// pass-along
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onInView();
				}
				_foregroundView.getLifecycleDelegate().onInView();
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onInView();
				}
				super.onInView();
			}
			
			@Override
			public void onNear(final int subpriority, final WindowLocation location) {
				
				// pass-along
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onNear(subpriority, location);
				}
				_foregroundView.getLifecycleDelegate().onNear(subpriority, location);
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onNear(subpriority, location);
				}
				super.onNear(subpriority, location);
			}
			
			@Override
			public void onFar(final int subpriority, final WindowLocation location) {
				
				// pass-along
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onFar(subpriority, location);
				}
				_foregroundView.getLifecycleDelegate().onFar(subpriority, location);
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onFar(subpriority, location);
				}
				// Children are updated first so that updateReadyState reads their new ready
				// states.
				updateReadyState();
				super.onFar(subpriority, location);
			}
			
			@Override
			public void onOutside() {
				
				// pass-along
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onOutside();
				}
				_foregroundView.getLifecycleDelegate().onOutside();
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onOutside();
				}
				// Once outside or past far, this view reports NONE whatever its children report.
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onOutside();
			}
			
			@Override
			public void onExitFar() {
				
				// pass-along
				if (_backgroundView != null) {
					_backgroundView.getLifecycleDelegate().onExitFar();
				}
				_foregroundView.getLifecycleDelegate().onExitFar();
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onExitFar();
				}
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onExitFar();
			}
			
			@Override
			public boolean addVisibilityBlocker(final Object blocker) {
				
				// pass-along
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
				}
				// Only the foreground's answer is returned; the viewport's result is ignored.
				return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
			}
			
			@Override
			public boolean removeVisibilityBlocker(final Object blocker) {
				
				// pass-along
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
				}
				final boolean didCause =
					_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
				// Crossfade only when this removal actually unblocked the foreground.
				if (didCause) {
					postCrossfadeToForegroundView();
				}
				return didCause;
			}
		};
		
		// add a foreground ready to display handler
		_foregroundReadyHandler = new Signal.Handler<IContent>() {
			
			@Override
			public void onDispatch(final IContent value) {
				
				// if foreground view needs more time
				if (value.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
					
					// make sure both views are shown
					postCancelCrossfadeToForegroundView();
					
					// make sure we're blocking our view
					_lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
				}
				
				// else
				else {
					
					// make sure we're not blocking our view
					_lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
				}
				
				// update ready state
				updateReadyState();
			}
		};
		// Not FULL cancels any crossfade and blocks this view. FULL removes the block, and that
		// removal starts the crossfade through removeVisibilityBlocker above.
		_foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);
		
		// if the background view exists
		if (_backgroundView != null) {
			
			// must add background view first
			addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);
			
			// add a background ready to display handler
			_backgroundReadyHandler = new Signal.Handler<IContent>() {
				
				@Override
				public void onDispatch(final IContent value) {
					updateReadyState();
				}
			};
			_backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);
			
			// add a foreground 'changing visibility' handler
			_foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
				
				@Override
				public void onDispatch(final Integer value) {
					
					// for each changing visibility action
					switch(value) {
					
					// if becoming invisible
					case View.INVISIBLE:
						
						// unblock the background view while the foreground is hidden
						_backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
						break;
						
					// if becoming visible
					case View.VISIBLE:
						
						// if no crossfade to the foreground is in progress
						if (!_crossfadeToForegroundInitiated.get()) {
							
							// block the background view
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						}
						break;
					}
				}
			};
			// INVISIBLE lets the background show again. VISIBLE hides it, except during a
			// crossfade, where onAnimationEnd blocks it once the fade completes.
			_foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
		}
		
		// else there is no background view to track
		else {
			// Assigned in both branches because the field is final.
			_foregroundChangingVisibilityHandler = null;
		}
		
		// must add foreground view second
		addView(_foregroundView.getView(), LayoutParams.MATCH_PARENT);
		
		// if there is a viewport view
		if (_viewportView != null) {
			addView(_viewportView.getView(), LayoutParams.MATCH_PARENT);
		}
	}
	
	
	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}
	
	/**
	 * The background is only told when the foreground is not yet FULL, i.e. when the background is
	 * what the user will see.
	 */
	@Override
	public void onImmediateScreenEnter() {
		
		// if background view exists and can support this call
		// and our foreground view is not fully ready
		if (
			_backgroundView instanceof OnImmediateScreenChangeListener
			&& _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
			
			// pass-along to the background view
			((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
		}
	}
	
	@Override
	public void onImmediateScreenExit() {
		
		// empty
	}
	
	
	/**
	 * Ready state follows the foreground. With foreground NONE, a background above NONE makes this
	 * view PARTIAL. Without a background this view is NONE.
	 */
	private void updateReadyState() {
		
		// for each foreground ready state
		switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
		
		// if full, we are too
		case FULL:
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			break;
		
		// if partial, we are too
		case PARTIAL:
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
			break;
		
		// if none, ensure background is above none (then we are partial)
		case NONE:
			if (
				_backgroundView != null
				&& _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE
			) {
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
			}
			else {
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
			}
			break;
		}
	}
	
	/** Crossfades to the foreground view, deferring until attached to the window if needed. */
	private void postCrossfadeToForegroundView() {
		
		// remember that foreground has pending visibility
		_crossfadeToForegroundInitiated.set(true);
		
		// if already on ui thread
		if (_threadUtils.isMainThread()) {
			// perform the crossfade to foreground
			crossfadeToForegroundView();
		}
		else {
			// Holding the lock keeps the attached check and the deferral atomic against
			// onAttachedToWindow, so a request cannot fall between them and be lost.
			synchronized (_needsCrossfadeOnAttach) {
				// if not attached to window
				if (getHandler() == null) {
					// remember that crossfade needs to occur on attached
					_needsCrossfadeOnAttach.set(true);
				}
				// else attached to window
				else {
					// make visible in a thread safe way
					_threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
				}
			}
		}
	}
	
	/**
	 * One shared runnable, so repeated posts reuse the same instance.
	 */
	private final Runnable _crossfadeRunnable = new Runnable() {
		
		@Override
		public void run() {
			crossfadeToForegroundView();
		}
	};
	
	/** Only allowed to be used when crossfading from background to foreground views on the ui/main thread. */
	private void crossfadeToForegroundView() {
		
		// if not on the ui thread
		if (!_threadUtils.isMainThread()) {
			// The animation is applied to a view, which must happen on the ui thread.
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}
		
		// if we're still pending visibility
		if (_crossfadeToForegroundInitiated.get()) {
			
			// if we have a crossfade duration
			if (_crossfadeDuration > 0) {
	
				// crossfade to the foreground view
				final AlphaAnimation crossfadeAnimation = new AlphaAnimation(0.0f, 1.0f);
				crossfadeAnimation.setDuration(_crossfadeDuration);
				// Keeps alpha at 1 after the animation ends, so the foreground does not snap back.
				crossfadeAnimation.setFillAfter(true);
				crossfadeAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(final Animation animation) {
						
						// empty
					}
					
					@Override
					public void onAnimationRepeat(final Animation animation) {
						
						// empty
					}
					
					@Override
					public void onAnimationEnd(final Animation animation) {
						
						// if background view exists
						if (_backgroundView != null) {
							// block the background view now that the foreground is shown
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						}
						
						// we are no longer pending visibility
						_crossfadeToForegroundInitiated.set(false);
					}
				});
				
				// start the animation now
				crossfadeAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
				// The explicit start time makes the fade run from now when the view next draws. A
				// duration of 0 or less skips the animation and clears the pending flag at once.
				_foregroundView.getView().setAnimation(crossfadeAnimation);
			}
			
			// else
			else {
				
				// complete now
				_crossfadeToForegroundInitiated.set(false);
			}
		}
	}
	
	/** Cancels a pending foreground crossfade. */
	private void postCancelCrossfadeToForegroundView() {
		
		// if already on ui thread
		if (_threadUtils.isMainThread()) {
			// perform the crossfade cancellation
			cancelCrossfadeToForegroundView();
		}
		else {
			// Detached and off the ui thread: only the deferred attach crossfade is dropped. The
			// pending flag is left as it is.
			synchronized (_needsCrossfadeOnAttach) {
				// if not attached to window
				if (getHandler() == null) {
					// no crossfade is needed once attached
					_needsCrossfadeOnAttach.set(false);
				}
				// else attached to window
				else {
					// cancel on the ui thread
					post(new Runnable() {
						
						@Override
						public void run() {
							cancelCrossfadeToForegroundView();
						}
					});
				}
			}
		}
	}
	
	/** Only allowed to be used when canceling the foreground crossfade on the ui/main thread. */
	private void cancelCrossfadeToForegroundView() {
		
		// if not on the ui thread
		if (!_threadUtils.isMainThread()) {
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}
		
		// if still pending
		if (_crossfadeToForegroundInitiated.getAndSet(false)) {
			
			// clear foreground view animation
			_foregroundView.getView().clearAnimation();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// onAttachedToWindow runs on the ui thread, so the replayed request goes straight to
		// crossfadeToForegroundView. The lock is reentrant.
		synchronized (_needsCrossfadeOnAttach) {
			
			// if a crossfade wants to occur on attached to the window
			if (
				_needsCrossfadeOnAttach.getAndSet(false)
				&& _crossfadeDuration >= 0
			) {
				// crossfade to the foreground view
				postCrossfadeToForegroundView();
			}
		}
	}

	@Override
	public void setViewportWhenScaled(final Rect viewportRectWhenScaled, final boolean force) {
		
		// synchronize non-pinch scaling access
		synchronized(this) {
			
			// if there is a viewport view
			if (_viewportView != null) {
				
				_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
				// Maps the parent's scaled viewport into this view's own coordinates, using its
				// position in the parent.
				UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRectWhenScaled, _viewportRect);
				final IScalableContent scalableViewport = (IScalableContent)_viewportView;
				scalableViewport.setViewportWhenScaled(_viewportRect, force);
			}
		}
	}

	@Override
	public void setScalingFactor(final float scale, final float minimumScale, final Rect viewportRectWhenScaled, final boolean force) {
		
		// synchronize non-pinch scaling access
		synchronized(this) {
			
			// if forced or the scale has changed
			if (
				force
				|| minimumScale != _viewportViewScale
			) {
			
				// valid minimum image scale value
				if (minimumScale > 0.0f) {
					
					// cache for future reference
					_viewportViewScale = minimumScale;
					
					// pass-along
					if (_backgroundView != null) {
						final IScalableContent scalableBackground = (IScalableContent)_backgroundView;
						// Background and foreground fill this view, so they get no viewport rect.
						scalableBackground.setScalingFactor(scale, minimumScale, null, force);
					}
					final IScalableContent scalableForeground = (IScalableContent)_foregroundView;
					scalableForeground.setScalingFactor(scale, minimumScale, null, force);
					
					// if there is a viewport view
					if (_viewportView != null) {
						
						_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
						UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRectWhenScaled, _viewportRect);
						final IScalableContent scalableViewport = (IScalableContent)_viewportView;
						scalableViewport.setScalingFactor(scale, minimumScale, _viewportRect, force);
					}
					
					requestLayout();
				}
			}
		}
	}
	
	
	@Override
	public boolean setLayerType(final int layerType) {
		
		// not supported
		return false;
	}
	
	@Override
	public View getView() {
		return this;
	}
	
	
	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
		
		// sum memory estimates
		int estimate = _foregroundView.getMemoryEstimate(lifecycleState);
		if (_backgroundView != null) {
			estimate += _backgroundView.getMemoryEstimate(lifecycleState);
		}
		if (_viewportView != null) {
			estimate += _viewportView.getMemoryEstimate(lifecycleState);
		}
		return estimate;
	}
	
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the full spec size in any mode and lets each child be at most that size.
		setMeasuredDimension(width, height);
		for (int i=0, count=getChildCount(); i<count; ++i) {
			final View child = getChildAt(i);
			child.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		}
	}
	
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		
		// all children lay themselves to fill height/width of this view
		final int width = getWidth();
		final int height = getHeight();
		for (int i=0, count=getChildCount(); i<count; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// Every non-GONE child is laid out over the whole view at the origin.
				child.layout(0, 0, width, height);
			}
		}
	}
}
