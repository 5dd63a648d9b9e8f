/*
 * Holds one state of a multi-state overlay as a ViewGroup whose children are the state's overlay
 * views. Children are inflated lazily, once, on the first onInView, onNear, onFar or onOutside
 * event. Each is positioned by RelativeLayout margins taken from its overlay bounds. Every
 * lifecycle event is forwarded from the custom ContentLifecycleDelegate to the children. Children
 * stay hidden behind visibility blockers keyed on the _children list until two
 * ContentReadyHandlers report readiness. Measurement and layout multiply the stored, unscaled
 * layout params by _scalingFactor, so the current scale is applied at draw time rather than baked
 * into the params.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import issf.issfnews.android.analytics.overlays.ITrackableOverlay;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.content.ContentReadyHandler;
import issf.issfnews.android.content.IContent;
import issf.issfnews.android.content.IPlayableContent;
import issf.issfnews.android.content.IScalableContent;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegate;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.MultiStateOverlay;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * StateView represents a single state of a multi-state overlay; this is considered a container for
 * every single overlay it may contain. It handles dispatching lifecycle events to the content
 * contained inside of it.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    private final OverlayTracker _parentTracker;
    /**
     * One entry per inflated overlay, in the same order the views were added to this ViewGroup;
     * empty until initializeChildOverlays runs. The list object itself is also used as the
     * visibility-blocker key for readiness gating.
     */
    private final List<IContent> _children;

    OverlayFactory _overlayFactory;

    FolioViewUtils _folioViewUtils;

    ThreadUtils _threadUtils;

    /* See setScalingFactor() */
    private float _anchorScalingFactor = 1f;
    /**
     * Multiplies every unscaled child size and margin in onMeasure and onLayout; 1 leaves sizes
     * unchanged.
     */
    private float _scalingFactor = 1f;
    private Rect _childViewport = null;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Set once by initializeChildOverlays so inflation runs only on the first proximity event.
     */
    private boolean _isLoaded = false;

    /**
     * Both handlers stay null if the state has no children, because initializeChildOverlays
     * returns before creating them.
     */
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;


    /**
     * CONSTRUCTOR
     */
    StateView(
            Context context,
            Article article,
            MultiStateOverlay.State overlay,
            IOverlayDataStore dataStore,
            Orientation orientation,
            OverlayFactory overlayFactory,
            FolioViewUtils folioViewUtils,
            ThreadUtils threadUtils,
            OverlayTracker parentTracker,
            SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;
        _children = new ArrayList<>();

        // Each override calls super first, logs, then forwards the same event to every child.
        // onExitFar, onFocus and onUnfocus do not inflate, so before the first proximity event
        // they forward to an empty list.
        _lifecycleDelegate = new ContentLifecycleDelegate(
            this, LoadPriority.ContentType.OVERLAY, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();

                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, " +
                    "state:%s", _article.getId(), _overlay.id);

                // Inflating before the loop lets children created by this very call receive the
                // onInView event.
                initializeChildOverlays(dataStore);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subpriority, WindowLocation windowLocation) {
                super.onNear(subpriority, windowLocation);

                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, " +
                    "state:%s", subpriority, _article.getId(), _overlay.id);

                initializeChildOverlays(dataStore);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onNear(subpriority, windowLocation);
                }
            }

            @Override
            public void onFar(int subpriority, WindowLocation windowLocation) {
                super.onFar(subpriority, windowLocation);

                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, " +
                    "state:%s", subpriority, _article.getId(), _overlay.id);

                initializeChildOverlays(dataStore);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onFar(subpriority, windowLocation);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();

                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, " +
                    "state:%s", _article.getId(), _overlay.id);

                initializeChildOverlays(dataStore);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, " +
                    "state:%s", _article.getId(), _overlay.id);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, " +
                        "state:%s", _article.getId(), _overlay.id);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, " +
                    "state:%s", _article.getId(), _overlay.id);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onUnfocus();
                }
            }

            // Mirrors this view's visibility onto the children that exist at call time, using a
            // blocker keyed on StateView.this. This key is separate from the _children key used
            // for readiness, so a child shows only when both are released.
            @Override
            protected void setContentVisibility(Object caller, int visibility) {
                switch (visibility) {
                    // If all blockers have been released, then we can safely show the view
                    case StateView.VISIBLE:
                        for (IContent child : _children) {
                            IContentLifecycle delegate = child.getLifecycleDelegate();
                            delegate.removeVisibilityBlocker(StateView.this);
                        }
                        break;

                    // If a caller wants to hide the view, it will pass in View.INVISIBLE.
                    case StateView.INVISIBLE:
                        for (IContent child : _children) {
                            IContentLifecycle delegate = child.getLifecycleDelegate();
                            delegate.addVisibilityBlocker(StateView.this);
                        }
                        break;

                    // Any other value is invalid.
                    default:
                        // Only VISIBLE and INVISIBLE are accepted; GONE or any other value throws
                        // before super is reached.
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }
                super.setContentVisibility(caller, visibility);
            }
        };
    }

    /**
     * Returns the state's id, the same value written to the lifecycle log lines.
     */
    public String getName() {
        return _overlay.id;
    }


    /**
     * Inflate overlay views as child views.  This is deferred until the first time the content is
     * considered to potentially be visible to the user.
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore dataStore) {
        // The method is synchronized and the flag is set before any work. Because of that,
        // concurrent callers cannot inflate twice, and a failure partway through is not retried.
        if (_isLoaded) {
            return;
        }
        _isLoaded = true;

        // Select overlays based on orientation
        List<Overlay> overlays;
        // Any orientation other than PORTRAIT uses the landscape child list.
        if (_orientation == Orientation.PORTRAIT) {
            overlays = _overlay.portraitChildren;
        } else {
            overlays = _overlay.landscapeChildren;
        }

        // Add children from list
        if (overlays != null) {
            for (Overlay overlay : overlays) {
                // When the factory returns null, that overlay is skipped and gets no child view or
                // blocker.
                IOverlayView view = _overlayFactory.contentForOverlay(
                    getContext(), _article, overlay, dataStore, _orientation);

                if (view != null) {
                    _children.add(view);

                    View rawView = view.getView();
                    // Margins and size are stored unscaled. onMeasure and onLayout scale them
                    // later, so a bounds of left 40, width 200 at scale 1.5 becomes left 60, width
                    // 300.
                    Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);

                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                        bounds.width(), bounds.height());
                    layout.leftMargin = bounds.left;
                    layout.topMargin = bounds.top;

                    // ViewGroup.addView(View, LayoutParams) routes through the addView(View, int,
                    // LayoutParams) override below. That override pushes the current scaling
                    // values into scalable children as they are added.
                    addView(rawView, layout);

                    if (rawView instanceof ITrackableOverlay) {
                        ITrackableOverlay trackableOverlay = (ITrackableOverlay) rawView;
                        // Chains the child's analytics tracker under the tracker passed in for
                        // this state.
                        trackableOverlay.getTracker().setParent(_parentTracker);
                    }
                }
            }
        }

        // No children? Just set the state view as fully loaded.
        if (_children.isEmpty()) {
            // With nothing to wait for, the state is marked FULL at once and neither ready handler
            // is created.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }

        // Prevent the fading in of this content until our children are ready.
        for (IContent child : _children) {
            // Every child starts hidden behind the _children-keyed blocker. Only the full-ready
            // handler's show callback removes it.
            child.getLifecycleDelegate().addVisibilityBlocker(_children);
        }

        // This handler is given PARTIAL. Its show callback marks this state FULL and its hide
        // callback marks it NONE, so the state's own readiness follows its children's.
        _partialReadyHandler = new ContentReadyHandler(
                this,
                _children,
                new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object caller) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }
                    @Override
                    public void onHideContent(Object caller) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                },
                IContentLifecycle.ReadyState.PARTIAL,
                _threadUtils
        );

        // This handler is given FULL. Its callbacks remove or re-add the _children-keyed blockers
        // on every child, revealing or hiding them together.
        _fullReadyHandler = new ContentReadyHandler(
                this,
                _children,
                new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object caller) {
                        // Enable the visibility of this view
                        for (IContent child : _children) {
                            IContentLifecycle delegate = child.getLifecycleDelegate();
                            delegate.removeVisibilityBlocker(_children);
                        }
                    }

                    @Override
                    public void onHideContent(Object caller) {
                        // Block visibility again
                        for (IContent child : _children) {
                            IContentLifecycle delegate = child.getLifecycleDelegate();
                            delegate.addVisibilityBlocker(_children);
                        }
                    }
                },
                IContentLifecycle.ReadyState.FULL,
                _threadUtils
        );
    }

    void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        for (IContent content : _children) {
            // The cast holds because every entry in _children is an IOverlayView returned by the
            // overlay factory. Before inflation the loop does nothing.
            IOverlayView view = (IOverlayView)content;

            bindingService.registerOverlay(view.getArticle(), view.getData(), view.getView());
        }
    }

    void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (IContent content : _children) {
            IOverlayView view = (IOverlayView)content;

            // Unregistration passes only article and data, without the view that registration also
            // supplied.
            bindingService.unregisterOverlay(view.getArticle(), view.getData());
        }
    }

    /**
     * Resets this StateView to its initial state (fully opaque).
     */
    void resetToInitialState(){
        // Restores full opacity, undoing any alpha left behind by a cross-fade on this view.
        setAlpha(1f);
    }

    /**
     * Lets the StateView know its state is about to change, so that any state-specific behavior can
     * be taken.
     */
    enum ActiveStateChange {
        BECOME_ACTIVE,
        BECOME_INACTIVE,
        NONE
    }

    void onStateTransitionBegin(ActiveStateChange stateChange) {
        switch (stateChange) {
            case BECOME_ACTIVE:
                // Focus goes through the delegate, which forwards it to every child.
                _lifecycleDelegate.onFocus();
                break;

            case BECOME_INACTIVE:
                // Pause all the playable children
                for (IContent content : _children) {
                    if (content instanceof IPlayableContent) {
                        IPlayableContent playable = (IPlayableContent) content;
                        playable.getPlayDelegate().pause();
                    }
                }
                break;

            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
        }
    }

    /**
     * {@link issf.issfnews.android.content.IContent} implementation.
     */
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }


    // Interface implementation for general content
    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Every child is tried, because setLayerType is evaluated before the OR. The result is
        // true if at least one child succeeded, and false when there are no children.
        boolean succeeded = false;

        for (IContent child : _children) {
            IOverlayView overlayView = (IOverlayView)child;
            boolean success = overlayView.setLayerType(layerType);
            succeeded = success || succeeded;
        }

        return succeeded;
    }


    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // The estimate is the sum of the children's estimates. It is 0 before inflation or when
        // the state has no children.
        int totalMemory = 0;

        for (IContent child : _children) {
            int childMemory = child.getMemoryEstimate(lifecycleState);
            totalMemory += childMemory;
        }

        return totalMemory;
    }


    // Interface implementation for scalable content


    /**
     *  For rescaling and repositioning overlay container. See {@link
     *  IScalableContent#setScalingFactor(float, float, android.graphics.Rect, boolean)}.
     *
     *  An Overlay's children may have differing scaling factors than their container. Since
     *  children can be added to this view at any time, the values are stored here. See
     *  {@link #addView(android.view.View, int, android.view.ViewGroup.LayoutParams)} for how
     *  those values are propagated.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float childScalingFactor,
                                 Rect childViewport, boolean resetBoundsWhenNullViewport) {
        // When the factor is unchanged and no reset is requested, the call returns early. In that
        // case the anchor factor and viewport are not updated either. For example, 1.5 after 1.5
        // with false changes nothing.
        if (!resetBoundsWhenNullViewport && childScalingFactor == _scalingFactor) {
            return;
        }

        _anchorScalingFactor = anchorScalingFactor;
        _childViewport = childViewport;
        _scalingFactor = childScalingFactor;

        // Iterates the actual child views rather than _children, reaching any scalable view added
        // to this group.
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            View view = getChildAt(i);
            if (view instanceof IScalableContent) {
                IScalableContent scalableContent = (IScalableContent)view;
                scalableContent.setScalingFactor(anchorScalingFactor, childScalingFactor,
                                                 childViewport, resetBoundsWhenNullViewport);
            }
        }

        requestLayout();
    }

    /**
     * See {@link IScalableContent#setViewportWhenScaled(android.graphics.Rect, boolean)}.
     */
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean forceOverwrite) {
        // Stored unconditionally so that children added later receive it through addView.
        _childViewport = viewport;

        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                IScalableContent scalable = (IScalableContent)child;
                scalable.setViewportWhenScaled(_childViewport, forceOverwrite);
            }
        }

        requestLayout();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof IScalableContent) {
            IScalableContent scalable = (IScalableContent)child;
            // A child added after scaling was set is brought in line with the stored values, with
            // reset forced to true.
            scalable.setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }

        super.addView(child, index, params);
    }


    /*
     * ViewGroup implementation
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (IContent contentView : _children) {
            View view = contentView.getView();

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Each child is measured exactly at its unscaled param times the scale. For example,
            // width 200 at scale 1.5 measures 300.
            int mWidth = Math.round(params.width * _scalingFactor);
            int mHeight = Math.round(params.height * _scalingFactor);

            view.measure(
                MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
        }

        // This view's own size comes from the parent overlay's bounds scaled the same way, not
        // from the children.
        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);

        int siWidth = Math.round(bounds.width() * _scalingFactor);
        int siHeight = Math.round(bounds.height() * _scalingFactor);

        setMeasuredDimension(siWidth, siHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (IContent contentView : _children) {
            View view = contentView.getView();

            // Ignore views which are already GONE
            if (view.getVisibility() == View.GONE) {
                // GONE children keep their old position and are not laid out.
                continue;
            }

            // Resize based on scaling
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Only RelativeLayout.LayoutParams are positioned; initializeChildOverlays always
            // supplies that type.
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)params;

                int childLeft = Math.round(layout.leftMargin * _scalingFactor);
                int childTop = Math.round(layout.topMargin * _scalingFactor);

                // Right and bottom are rounded from the scaled far edge, not from left plus
                // measured width. With leftMargin 1, width 1 and scale 0.5, left is round(0.5)=1
                // and right is round(1.0)=1, giving width 0, while onMeasure gave round(0.5)=1.
                int childRight = Math.round(( layout.leftMargin  + layout.width ) * _scalingFactor);
                int childBottom =  Math.round(( layout.topMargin + layout.height ) * _scalingFactor);

                view.layout(childLeft, childTop, childRight, childBottom);
            }
        }
    }
}
