/*
 * Shows a button overlay as an ImageButton whose normal and pressed images are rendered
 * asynchronously from orientation-specific assets and combined into one state-based drawable. An
 * anonymous lifecycle delegate starts rendering when the view becomes near or in view, and
 * releases the images when it goes far or outside. On exiting far, it saves the pressed state into
 * the overlay data store, which the constructor reads back. The gesture listener handed to the
 * host sets the pressed state during a touch sequence and sends a CLICK event on the event signal
 * when the sequence ends in a plain tap. Buttons with a match binding instead keep the pressed
 * state that handleMatch sets.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import issf.issfnews.android.analytics.overlays.ITrackableOverlay;
import issf.issfnews.android.analytics.overlays.OverlayStartTracker;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.content.AbstractRenderer;
import issf.issfnews.android.content.IContent;
import issf.issfnews.android.content.RendererFactory;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegate;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.content.overlays.binding.IBindableOverlayView;
import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.ButtonOverlay;
import issf.issfnews.android.foliomodel.IOverlayBinding;
import issf.issfnews.android.foliomodel.MatchOverlayBinding;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.folioview.gesture.HasOnDoubleTapListener;
import issf.issfnews.android.folioview.gesture.HasOnGestureListener;
import issf.issfnews.android.folioview.gesture.OnGestureListener;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.BitmapUtils;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * View responsible for drawing a Button overlay. Has a renderer for each button state,
 * the rendered images will be updated on certain events.
 */
public class ButtonOverlayView extends ImageButton
		implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView,
		HasOnDoubleTapListener, HasOnGestureListener {
	private final OverlayBindingActionService _bindingService;
	private final RendererFactory _rendererFactory;
	private final SignalFactory _signalFactory;
	private final ThreadUtils _threadUtils;
	private final OverlayTracker _tracker;
	/**
	 * One object serves as both the gesture listener and the double-tap listener returned to the
	 * host.
	 */
	private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
	private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
	private SignalFactory.SignalImpl<Event> _eventSignal;

	private final Article _article;
	private final ButtonOverlay _overlay;
	private Orientation _orientation;
	/**
	 * True when any binding is a MatchOverlayBinding; such buttons skip clearing the pressed state
	 * on tap and up, so the state set by handleMatch or the data store stays visible.
	 */
	private final boolean _hasMatchBinding;

    /**
     * Pressed state at the start of the current touch sequence; a scroll, double tap or scale
     * restores it, and the tracker only starts and stops for sequences that began unpressed.
     */
    private boolean _isPressedBeforeOnDown = false;
    private boolean _gestureHandled;		/// Have we had a scroll/longpress/doubletap/scale yet this event sequence?

    private ContentLifecycleDelegate _lifecycleDelegate;

	private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;

	private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    /**
     * Set when both images finish while the view has no handler; onAttachedToWindow consumes it to
     * build the drawable.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);
	private final Asset _upStateAsset;
	private final Asset _downStateAsset;
	/**
	 * Sum of the estimated byte sizes of both state images, fixed at construction.
	 */
	private final int _memoryEstimate;
	/**
	 * Mirrors the last value passed to setPressed so onWindowFocusChanged can put it back.
	 */
	private boolean _pressed;


	/**
	 * Constructs a ButtonOverlayView for rendering
	 *
	 * @param article the article this overlay belongs to
	 * @param overlay the overlay data
	 * @param dataStore the data store that the overlay data should be stored
	 * @param context the context to use for creating the view
	 * @param orientation the orientation of the view
	 * @param bindingActionService the binding action service used by the view
	 * @param rendererFactory the factory that can be used to create renderers
	 * @param signalFactory the factory that can be used to create signals
	 * @param threadUtils the thread utils object
	 * @param bitmapUtils bitmap utils used for calculating the memory estimate
	 */
	ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore dataStore,
			Context context, Orientation orientation, OverlayBindingActionService bindingActionService,
			RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
			BitmapUtils bitmapUtils) {
		super(context);
		_bindingService = bindingActionService;
		_rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
		_tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);
		_propertyChangeSignal = _signalFactory.createSignal();
		_eventSignal = _signalFactory.createSignal();

		_article = article;
		_overlay = overlay;
		_orientation = orientation;

		if (_overlay.contentDescriptionForAutomation != null) {
			this.setContentDescription(_overlay.contentDescriptionForAutomation);
		}

		// A single MatchOverlayBinding among the bindings is enough; a null binding list leaves
		// the flag false.
		boolean hasMatch = false;
		if (_overlay.bindings != null) {
			for (IOverlayBinding binding : _overlay.bindings) {
				if (binding instanceof MatchOverlayBinding) {
					hasMatch = true;
					break;
				}
			}
		}
		_hasMatchBinding = hasMatch;

		this.setBackgroundColor(Color.TRANSPARENT);
		this.setScaleType(ImageView.ScaleType.FIT_XY);
		this.setPadding(0, 0, 0, 0);

        initializeGestureDetector();

		// Any orientation other than LANDSCAPE uses the portrait assets.
		if (_orientation == Orientation.LANDSCAPE) {
			_upStateAsset = _overlay.landscapeNormalAsset;
			_downStateAsset = _overlay.landscapeDownAsset;
		} else {
			_upStateAsset = _overlay.portraitNormalAsset;
			_downStateAsset = _overlay.portraitDownAsset;
		}

		// A missing asset leaves its renderer null, so that state is never rendered and counts as
		// loaded in allBitmapsAreLoaded.
		if (_upStateAsset != null) {
			_upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
		}
		if (_downStateAsset != null) {
			_downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
		}

		// A stored Boolean sets the pressed state; any other stored value leaves it unchanged.
		this.restoreFromDataStore(dataStore);

		// Loading runs after the superclass callback, while unloading runs before it. onExitFar
		// also saves the current pressed state so a later view of the same overlay can restore it.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
			@Override
			public void onNear(int loadPriority, WindowLocation loc) {
				super.onNear(loadPriority, loc);
				loadAssets();
			}

			@Override
			public void onInView() {
				super.onInView();
				loadAssets();
				_tracker.trackView();
			};

			@Override
			public void onFar(int loadPriority, WindowLocation loc) {
				unloadAssets();
				super.onFar(loadPriority, loc);
			}

			@Override
			public void onOutside() {
				unloadAssets();
				super.onOutside();
			}

			@Override
			public void onExitFar() {
				unloadAssets();
				ButtonOverlayView.this.storeIntoDataStore(dataStore);
				super.onExitFar();
			}
		};

		// Reads the same stored entry again, now that the lifecycle delegate exists.
		this.restoreFromDataStore(dataStore);

		// A missing asset contributes 0, so a button with only a normal asset estimates just that
		// one image.
		int normalStateEstimate = _upStateAsset == null ? 0 :
			bitmapUtils.getEstimatedBitmapSizeInBytes(
							_upStateAsset.size.width,
							_upStateAsset.size.height);
		int pressedStateEstimate = _downStateAsset == null ? 0 :
			bitmapUtils.getEstimatedBitmapSizeInBytes(
							_downStateAsset.size.width,
							_downStateAsset.size.height);
		_memoryEstimate = normalStateEstimate + pressedStateEstimate;
	}

    /**
     * Creates the gesture listener for the OverlayView.
     */
    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
            	// Remember the state before this touch so cancelling gestures can restore it.
            	_isPressedBeforeOnDown = ButtonOverlayView.this.isPressed();
                _gestureHandled = false;

                setPressed(true);

                // A button that was already pressed, for example one kept selected by a match
                // binding, does not start tracking again.
                if (!_isPressedBeforeOnDown) {
                	_tracker.trackStart(false);
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                // Marks the sequence handled so the following onUp sends no CLICK.
                _gestureHandled = true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");

                // Match-binding buttons stay pressed until handleMatch changes them.
                if (!_hasMatchBinding) {
	                setPressed(false);
                }
                return true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

                if (!_hasMatchBinding) {
	                setPressed(false);
                }

        		// CLICK fires at most once per sequence, and not at all after a scroll, long
        		// press, double tap or scale.
        		if (!_gestureHandled) {
        			dispatchEvent(OnEventOverlayBinding.Type.CLICK);
        			_gestureHandled = true;
        		}

                if (!_isPressedBeforeOnDown) {
                	_tracker.trackStop();
                }

                return false;
            }

            @Override
            public void onCancel() {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D movementDelta) {
            	// no, you can't scroll, this is a button.
                setPressed(_isPressedBeforeOnDown);	// there's a scroll, you're not pressing this button
                // Marks the sequence handled so onUp sends no CLICK.
                _gestureHandled = true;
            	return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
            	DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");

            	setPressed(_isPressedBeforeOnDown);	// there's a doubleTap, you're not pressing this button
                // Marks the sequence handled so onUp sends no CLICK.
                _gestureHandled = true;

            	return true;
            }

        };

    }

    @Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// A scale cancels the press the same way a scroll does and blocks the CLICK.
		setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return false; // ignored
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Ignored
	}

	/**
	 * If every needed image is present, this only reports FULL. Otherwise each renderer gets the
	 * delegate's current load priority, and a render starts only when no future is pending, so
	 * repeated onNear and onInView calls do not start duplicate renders.
	 */
	private void loadAssets() {
		if (allBitmapsAreLoaded()) {
			// already loaded, just report the ready state
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		} else {
			if (_upStateRenderer != null) {
				_upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
				if (_upStateFuture == null) {
					_upStateFuture = startRendering(_upStateRenderer);
				}
			}

			if (_downStateRenderer != null) {
				_downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
				if (_downStateFuture == null) {
					_downStateFuture = startRendering(_downStateRenderer);
				}
			}
		}
	}


	/**
	 * The result is kept only while the lifecycle is at NEAR or later by ordinal; otherwise it is
	 * released. The image is stored by comparing the renderer's identity. Once the last needed
	 * image arrives, updateDrawable is posted to the view's handler, or deferred to attach when
	 * there is none.
	 */
	private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
		return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
			@Override
			public void onSuccess(RefCountedBitmap bitmap) {
				if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
					// No longer near, just release the bitmap.
					bitmap.release();
					return;
				}
				if (renderer == _downStateRenderer) {
					_downStateBitmap = bitmap;
				} else if (renderer == _upStateRenderer) {
					_upStateBitmap = bitmap;
				}
				if (allBitmapsAreLoaded()) {
					if (getHandler() != null) {
						post(new Runnable() {
							@Override
							public void run() {
								updateDrawable();
							}
						});
					} else {
						_updateDrawableOnAttach.set(true);
					}
				}
			}

			@Override
			public void onFailure(Throwable t) {
				// Cancellations come from unloadAssets and are expected, so only other failures
				// are logged.
				if (!(t instanceof CancellationException)) {
					DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
				}
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// compareAndSet makes the deferred update run once per request.
		if (_updateDrawableOnAttach.compareAndSet(true, false)) {
			updateDrawable();
		}
	}

	/**
	 * A state without an asset counts as loaded, so a button with no assets is loaded at once.
	 */
	private boolean allBitmapsAreLoaded() {
		return (_downStateAsset == null || _downStateBitmap != null) &&
			   (_upStateAsset == null || _upStateBitmap != null);
	}

	/**
	 * The pressed entry is added before the empty state set, because the empty set matches every
	 * state and a StateListDrawable uses the first matching entry. With no pressed image, the
	 * normal image shows in all states.
	 */
	private void updateDrawable() {
		StateListDrawable drawable = new StateListDrawable();
		if (_downStateBitmap != null) {
			drawable.addState(new int[] { android.R.attr.state_pressed},
					new BitmapDrawable(
							this.getContext().getResources(),
							_downStateBitmap.getBitmap()));
		}
		if (_upStateBitmap != null) {
			drawable.addState(new int[] { },
					new BitmapDrawable(
							this.getContext().getResources(),
							_upStateBitmap.getBitmap()));
		}
		this.setImageDrawable(drawable);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are not processed here, and ImageButton's own touch handling is bypassed; the
		// pressed state comes only from the gesture listener callbacks.
		return false;
	}


	/**
	 * Clears the displayed image before the images are released, so the view no longer holds
	 * drawables backed by them. Then it cancels pending renders, drops both images and reports
	 * NONE.
	 */
	private void unloadAssets() {
		this.setImageDrawable(null);
		if (_downStateFuture != null) {
			_downStateFuture.cancel(true);
			_downStateFuture = null;
		}
		if (_downStateRenderer != null) {
			_downStateRenderer.cancel();
		}
		if (_downStateBitmap != null) {
			_downStateBitmap.release();
			_downStateBitmap = null;
		}
		if (_upStateFuture != null) {
			_upStateFuture.cancel(true);
			_upStateFuture = null;
		}
		if (_upStateRenderer != null) {
			_upStateRenderer.cancel();
		}
		if (_upStateBitmap != null) {
			_upStateBitmap.release();
			_upStateBitmap = null;
		}
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public boolean setLayerType(int layerType) {
		return false; // don't allow layerType to be changed
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		// Memory is counted only in NEAR and IN_VIEW, the states in which loadAssets is called;
		// every other state reports 0.
		switch (state) {
			case NEAR:
			case IN_VIEW:
				return _memoryEstimate;

			default:
				return 0;
		}
	}

	@Override
	public ButtonOverlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	private void storeIntoDataStore(IOverlayDataStore dataStore) {
		// Saves the pressed flag under the overlay data; restoreFromDataStore reads it back as a
		// Boolean.
		dataStore.storeDataForOverlay(this.getData(), this.isPressed());
	}

	private void restoreFromDataStore(IOverlayDataStore dataStore) {
		Object data = dataStore.retrieveDataForOverlay(this.getData());
		if (data instanceof Boolean) {
			this.setPressed((Boolean) data);
		}
	}

	@Override
	public void handleMatch(MatchOverlayBinding binding, boolean foundMatch) {
		// Only the "selected" attribute is handled, mapping a found match to pressed. Other
		// attributes are ignored.
		if (binding.attributeToSet.equals("selected")) {
			this.postSetPressed(foundMatch);
		}
	}

	@Override
	public Signal<PropertyChange> getPropertyChangeSignal() {
		return _propertyChangeSignal;
	}

	@Override
	public Signal<Event> getEventSignal() {
		return _eventSignal;
	}

	/**
	 * Each event carries its type and this view as its source.
	 */
	private void dispatchEvent(final OnEventOverlayBinding.Type type) {
		Event event = new Event();
		event.type = type;
		event.view = this;
		_eventSignal.dispatch(event);
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService service) {
		// no-op
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService service) {
		// no-op
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Base View focus handling can clear the pressed state on focus loss, which would also
		// reset _pressed through the setPressed override. So the value is saved first and
		// reapplied afterwards.
		boolean isPressed = _pressed;
		super.onWindowFocusChanged(hasWindowFocus);
		this.setPressed(isPressed);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		_pressed = pressed;
	}

	private void postSetPressed(final boolean pressedForRunnable) {
		// Applied directly on the main thread; from any other thread it is posted to the view's
		// queue.
		if (_threadUtils.isMainThread()) {
			this.setPressed(pressedForRunnable);
		} else {
			this.post(new Runnable() {
				@Override
				public void run() {
					ButtonOverlayView.this.setPressed(pressedForRunnable);
				}
			});
		}
	}

}
