package issf.issfnews.android.content;

import static issf.issfnews.android.debug.log.DpsLogCategory.FOLIO_VIEW;
import static issf.issfnews.android.debug.log.DpsLogCategory.MEMORY;
import static issf.issfnews.android.debug.log.DpsLogCategory.PERFORMANCE;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.content.LoadPriority.ContentType;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegate;
import issf.issfnews.android.content.delegates.IContentLifecycle.LifecycleState;
import issf.issfnews.android.content.delegates.IContentLifecycle.ReadyState;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.BitmapUtils;
import issf.issfnews.android.utils.UiUtils;
import issf.issfnews.android.utils.concurrent.CalledFromWrongThreadException;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/*
 * SUMMARY
 *
 * A view that is associated with an Asset instance and a given ContentType. It
 * has the following characteristics:
 *
 * - Cancels rendering when off screen, is designed to be ready when on screen
 * - May or may not respond to scaling events, depending on the ContentType and the associated Renderer.
 * - Renders on the main thread if the ContentType is defined as "immediate" (OVERLAY_BACKGROUND or TILE_BACKGROUND)
 * - Renders on a background thread in all other cases
 * - Compensates for scaling by drawing Renderer results stretched to fit the rendering canvas (see onDraw())
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    // Configuration using injected objects
    @Inject
    ThreadUtils            _threadUtils;
    @Inject
    MemoryManager          _memoryManager;
    @Inject
    BitmapUtils            _bitmapUtils;
    @Inject
    FolioViewModel         _folioViewModel;

    // Represents the viewport for rendering (for IScalableContent)
    protected final Rect         _currentViewport                 = new Rect();

    // Related to loading via Futures
    private ListenableFuture<RefCountedBitmap> _future               = null;
    /**
     * Set by postBitmap and moved into _canvasBitmap by onDraw; each field owns one reference.
     */
    protected RefCountedBitmap _postedBitmap;
    protected RefCountedBitmap _canvasBitmap;

    // Related to scaling
    protected float              _scalingFactor                = 1.0f;
    protected float              _scalingFactorAdjuster        = 1.0f;
    protected float              _anchorScalingFactor          = 1.0f;
    private boolean              _scaleActive                  = false;

    // Related to the bitmap
    protected boolean _isBitmapRendered = false;
    protected final Rect          _canvasBitmapRect       = new Rect();

    // Related to lifecycle delays
    private boolean               _shouldRenderAsset           = false;
    /**
     * Starts true so the first delayed load can be posted.
     */
    private boolean            _loadRunnableCompleted       = true;
    private final Runnable        _loadAndUnloadRunnable       = new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      try {
                                                                          // Reads _shouldRenderAsset when the runnable runs,
                                                                          // not when it was posted, so the latest lifecycle
                                                                          // callback decides between loading and unloading.
                                                                          if (_shouldRenderAsset) {
                                                                              loadContent(ThreadPreference.BACKGROUND);
                                                                          }
                                                                          else {
                                                                              cancelAndReset();
                                                                          }
                                                                      }
                                                                      finally {
                                                                          // Reset in finally so a throwing load still clears
                                                                          // the debounce flag; otherwise
                                                                          // postLoadContent(false) would never post again for
                                                                          // this view.
                                                                          _loadRunnableCompleted = true;
                                                                      }
                                                                  }
                                                              };

    // Immutable / read-only
    protected final Asset              _asset;
    protected final AbstractRenderer   _renderer;
    protected final ContentType        _contentType;
    private final int         _memoryEstimate;
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Default constructor, ContentType handling is done using an internal ContentLifecycleDelegate implementation.
     * @param context the context, whose application is used for dependency injection
     * @param asset the asset to render, must be non-null and have a size
     * @param renderer the non-null renderer for the asset
     * @param contentType describes the required content list, used to vary behavior
     * @param signalFactory used by the ContentLifecycleDelegate
     */
    public AssetView(final Context context, final Asset asset, final AbstractRenderer renderer, final ContentType contentType, final SignalFactory signalFactory) {
        super(context);

        // Inject dependencies that were provided by Dagger
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        // Checks run after injection; asset.size is required by the memory estimate below.
        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;

        // Scale used for the memory calculations
        float adjustedScale = 1.0f;
        if(_asset instanceof PdfAsset) {
            // Only PdfAssets are estimated at the anchor scale; this needs injected
            // _folioViewModel, which is why injection comes before this point.
            adjustedScale = _folioViewModel.getCurrentFolioAnchorScale();
        }

        // If the asset is PdfAsset and the ContentType is a TILE_FOREGROUND, then the underlying bitmap is created as RGB_565 versus the default ARGB_8888
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha, halving the estimate for
        // PDF foreground tiles.
        if(_asset instanceof PdfAsset && contentType == ContentType.TILE_FOREGROUND) {
            bitmapConfig = Bitmap.Config.RGB_565; 
        }

        // Precompute the approximate memory size
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * adjustedScale), Math.round(_asset.size.height * adjustedScale), bitmapConfig);

        // Create the default lifecycle delegate
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {

                @Override
                public void onExitFar() {
                    super.onExitFar();

                    // Remove any pending load commands
                    _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                    _loadRunnableCompleted = true;

                    // Cancel to free up resources and unload the currently rendered content
                    _shouldRenderAsset = false;
                    // Clears _shouldRenderAsset first so a runnable already running unloads
                    // instead of loading.
                    unloadInternal();
                }

                @Override
                public void onOutside() {
                    super.onOutside();

                    // Remove any pending load commands
                    _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                    _loadRunnableCompleted = true;

                    // Cancel to free up resources and unload the currently rendered content
                    _shouldRenderAsset = false;
                    unloadInternal();
                }

                @Override
                public void onFar(final int distance, final WindowLocation location) {
                    super.onFar(distance, location);

                    // Handle the various content types
                    switch (contentType) {
                        case OVERLAY_BACKGROUND:
                        case TILE_BACKGROUND:
                            // Background types load from FAR on, with distance as load priority;
                            // viewport types unload at FAR.
                            _renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.FAR, distance));

                            // Load content immediately
                            _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                            _loadRunnableCompleted = true;
                            _shouldRenderAsset = true;
                            loadContent(ThreadPreference.BACKGROUND);
                            break;

                        case OVERLAY_VIEWPORT:
                        case TILE_VIEWPORT:
                        default:
                            // Remove any pending loads, cancel any current loads, and unload
                            _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                            _loadRunnableCompleted = true;
                            _shouldRenderAsset = false;
                            unloadInternal();
                            break;
                    }
                }

                @Override
                public void onNear(final int distance, final WindowLocation location) {
                    super.onNear(distance, location);
                    // Priority is set before loading so the render uses the current distance.
                    _renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.NEAR, distance));

                    // Load content immediately during this phase
                    _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                    _loadRunnableCompleted = true;
                    _shouldRenderAsset = true;
                    loadContent(ThreadPreference.BACKGROUND);
                }

                @Override
                public void onInView() {
                    super.onInView();

                    // IN_VIEW uses distance 0, the highest proximity.
                    _renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.IN_VIEW, 0));

                    // Cancel any loads that haven't started and load the asset
                    _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                    _loadRunnableCompleted = true;
                    _shouldRenderAsset = true;
                    loadContent(ThreadPreference.BACKGROUND);
                }
            };

        // Hide the view until content has been rendered
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // Only background types render synchronously on the main thread on entry; other types rely
        // on lifecycle-driven background loads.
        switch (_contentType) {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                loadContent(ThreadPreference.MAIN);
                break;
            default:
                // No immediate load for the other content types
                break;
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * Posts a load immediately when requested, otherwise posts a delayed, debounced load.
     * Should only be called from the main thread, this method protects instance variables and Renderer's.
     * @param immediate whether the load is posted without delay, cancelling the current future
     */
    private void postLoadContent(final boolean immediate) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }

        if (immediate) {
            // No delays in posting the asset load
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;

            // Cancel the current future
            if (_future != null) {
                // A cancelled future reports isDone(), so the queued background load passes the
                // single-render check in loadContent and starts a fresh render.
                _future.cancel(true);
            }

            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        }
        else {
            // NOTE - it's critical to make sure the _loadRunnableCompleted is completed prior to reposting. This prevents
            // scenarios where MANY loads are posted/executed prior to the first runnable leaving the queue and
            // starting to execute.
            //
            // Don't rerun to ensure the simple debounce behavior
            if (_loadRunnableCompleted) {
                // Debounce: while a delayed load is queued, later calls are dropped, not
                // rescheduled, so the load runs 500 ms after the first request, not the last.
                _loadRunnableCompleted = false;
                _isBitmapRendered = false;
                _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
            }
        }
    }

    /**
     * Executes a load operation, handling lifecycle state
     * @param thread used to control if the load should be background or foreground
     */
    private void loadContent(final ThreadPreference thread) {
        if (_isBitmapRendered || (_renderer.isViewportScalable() && _scalingFactor == _anchorScalingFactor)) {
            // Skip if already rendered, or if a viewport scalable renderer is at the anchor scaling factor.
            // Do not cancel.
            return;
        }

        if (thread == ThreadPreference.MAIN) {
            DpsLog.v(PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());
            // Cancels any async render before rendering synchronously, so the synchronous result
            // is the one this call posts.
            if (_future != null) {
                _future.cancel(true);
            }
            try {
                // Call render() on the current thread and post the result
                DpsLog.d(FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", getClass().getSimpleName(), hashCode(), _contentType, _asset.uri);
                final RefCountedBitmap bitmap = _renderer.render();
                postBitmap(bitmap);
            }
            catch (final InterruptedException inter) {
                DpsLog.e(FOLIO_VIEW, inter, "Interrupted while synchronously displaying poster!");
                cancelAndReset();
            }
            catch (final ExecutionException executionException) {
                DpsLog.e(FOLIO_VIEW, executionException, "Exception thrown while synchronously displaying poster!");
                cancelAndReset();
            }
            catch (final OutOfMemoryError error) {
                DpsLog.w(MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                cancelAndReset();
                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
            }
        }
        else {
            DpsLog.v(PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(), _asset.uri);
            // Only one async render at a time; a background request while one is in flight is
            // ignored, not queued.
            if (_future == null || _future.isDone()) {
                // Ignore if outside
                if (_lifecycleDelegate.getLifecycleState() != LifecycleState.OUTSIDE) {
                    // onFailure leaves _future set, but it is done, so the next background load
                    // can start. Cancellations are not logged; OutOfMemoryError goes to the memory
                    // manager.
                    _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                            @Override
                            public void onFailure(final Throwable throwable) {
                                if (throwable instanceof OutOfMemoryError) {
                                    DpsLog.w(MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                                }
                                else if (!(throwable instanceof CancellationException)) {
                                    DpsLog.w(FOLIO_VIEW, throwable, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                }
                            }

                            @Override
                            public void onSuccess(final RefCountedBitmap bitmap) {
                                postBitmap(bitmap);
                            }
                        });
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * AssetView doesn't support setting a layer type
     */
    @Override
    public boolean setLayerType(final int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(final LifecycleState state) {
        // Zero means this type is not expected to hold a bitmap in that state. Unlisted states
        // throw, so a new LifecycleState must be added here.
        switch (state) {
            case EXIT_FAR:
            case OUTSIDE:
                return 0;
            case FAR:
                switch (_contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        return _memoryEstimate;
                    default:
                        return 0;
                }
            case NEAR:
                switch (_contentType) {
                    case OVERLAY_VIEWPORT:
                    case TILE_VIEWPORT:
                        return 0;
                    default:
                        return _memoryEstimate;
                }
            case IN_VIEW:
                return _memoryEstimate;
            default:
                throw new IllegalArgumentException("Unhandled state: " + state);
        }
    }

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor, final Rect viewport, final boolean scaleEnded) {

        // Apply the adjuster to both factors
        final float currentScalingFactor = scalingFactor * _scalingFactorAdjuster;
        // The adjuster scales both factors, e.g. adjuster 0.5 with scale 2.0 gives 1.0. It stays
        // 1.0 unless a subclass changes it.
        _anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;

        // The scale is considered continuing until the scale ended event
        _scaleActive = !scaleEnded;

        // Handle rendering differently based on the content type
        if (_renderer.isViewportScalable()) {

            // Rendering must occur at a factor greater than 0
            if (currentScalingFactor <= 0) {
                // Only viewport-scalable renderers reject non-positive factors; the other branch
                // accepts any value.
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }

            // Update the scaling factor if it has changed
            if (currentScalingFactor != _scalingFactor) {
                _scalingFactor = currentScalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            // Update the viewport as necessary
            if (!_currentViewport.equals(viewport)) {
                if (viewport != null) {
                    _currentViewport.set(viewport);
                }
                else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }

            // If the scale has ended, cancel prior rendering
            if (scaleEnded) {
                cancelAndReset();

                // Hide the view if it is at the anchor scaling factor
                if (_scalingFactor == _anchorScalingFactor) {
                    _lifecycleDelegate.addVisibilityBlocker(this);
                }
                else {
                    // Render immediately if the viewport is onscreen and the content is in view
                    if(isRelativeRectInViewBounds(viewport) && _lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW) {
                        postLoadContent(true);
                    }
                }
            }
        }
        else {
            // Cache the current factor
            _scalingFactor = currentScalingFactor;

            // Only update the rendering pipeline with the anchor factor
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean userIsDragging) {
        if (_renderer.isViewportScalable()) {
            // Proceeds when the viewport changed or dragging stopped, so releasing a drag without
            // moving still triggers a load.
            if (!_currentViewport.equals(viewport) || !userIsDragging) {
                if (viewport != null) {
                    _currentViewport.set(viewport);
                }
                else {
                    _currentViewport.setEmpty();
                }

                // While a render is in flight the new viewport is only stored in _currentViewport;
                // postBitmap later compares it with the rendered viewport and re-requests when
                // they differ.
                if (_future == null || _future.isDone()) {
                    // Update the viewport in the renderer
                    _renderer.setViewport(viewport);

                    // Do not render when scaling is happening. On cases when scaling is ended but a drag starts quickly,
                    // at least reset if the above viewport is bad. Otherwise, only postLoad content.
                    if (!_scaleActive && _lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW && isRelativeRectInViewBounds(viewport)) {
                        // Debounced load while dragging, immediate load once the drag stops.
                        postLoadContent(!userIsDragging);
                    }
                    else {
                        cancelAndReset();
                    }
                }
            }
        }
    }

    /**
     * Error checks and misc operations for posting the bitmap to the view
     * @param bitmap may be null
     */
    private void postBitmap(final RefCountedBitmap bitmap) {
        // Render callbacks can arrive on a worker thread; this re-posts to the main thread so
        // every field below is touched only there.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        postBitmap(bitmap);
                    }
                }, 0, false);
        }
        else {
            DpsLog.v(PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());

            // Clear out the future as the execution has completed
            _future = null;
            _isBitmapRendered = true;

            // The same bitmap posted again is only marked ready, not released. A null bitmap still
            // sets _isBitmapRendered and leaves the ready state unchanged.
            if (_postedBitmap == bitmap) {
                setReadyState(ReadyState.FULL);
            }
            else if (bitmap != null) {
                // The view holds one reference each in _postedBitmap and _canvasBitmap; the old
                // one is released before it is replaced.
                if (_postedBitmap != null) {
                    _postedBitmap.release();
                    _postedBitmap = null;
                }

                // Set the new bitmap and make the view visible
                _postedBitmap = bitmap;
                setReadyState(ReadyState.FULL);

                // Trigger a redraw for the view
                UiUtils.postInvalidateWithCompatibility(this);

                // Check to see if content is mismatched with the current viewport. This can occur if content was cancelled
                // and then reloaded after the last viewport update was sent to the renderer. This routine fixes that problem
                // by updating the Renderer as necessary

                // Check to see if the requested viewport parameter was missing
                final boolean missingRenderViewportParameter = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();

                // Check to see if the current viewport was missing
                final boolean missingCurrentViewport = _currentViewport == null || _currentViewport.isEmpty();

                // Check to see if the requested and rendered viewports didn't match
                if (_renderer.isViewportScalable() && !missingRenderViewportParameter && !missingCurrentViewport && !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {

                    // Reset the viewport in the rendering pipeline
                    _renderer.setViewport(_currentViewport);

                    // Post a delayed load to ensure correct rendering.
                    postLoadContent(false);
                }
            }
        }
    }
    
    /**
     * Performs null, empty, and boundary collision checks
     * @param relativeRect the rect relative to this view
     * @return Returns true if the rect has area and can be seen within the width and height of the view's window
     */
    protected boolean isRelativeRectInViewBounds(final Rect relativeRect) {
        // Rect is in this view's coordinates and must overlap, not just touch, the view: with a
        // 500 px wide view, left = 500 or right = 0 fails.
        return relativeRect != null && !relativeRect.isEmpty() && relativeRect.right > 0 && relativeRect.bottom > 0 && relativeRect.left < getWidth() && relativeRect.top < getHeight();
    }

    /**
     * Cancels any pending future and renderer execution and releases the bitmaps.
     */
    private void cancelAndReset() {
        _isBitmapRendered = false;

        // Set the ready state and cancel any pending futures
        setReadyState(ReadyState.NONE);
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }

        // Cancel any pending render task
        _renderer.cancel();

        // Clear out any bitmaps
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        if (_canvasBitmap != null) {
            // Release whatever bitmap has been rendered
            _canvasBitmap.release();
            _canvasBitmap = null;

            // Clear out the background color
            setBackgroundColor(Color.TRANSPARENT);
            // Cycling visibility makes the view redraw without the released bitmap.
            if (getVisibility() == View.VISIBLE) {
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Internally cancels pending operations for the rendering operation and unloads the renderer. Should only be called from lifecycle transitions.
     */
    private void unloadInternal() {
        // Rendering is cancelled before the renderer is unloaded.
        cancelAndReset();
        _renderer.unload();
    }

    /**
     * Propagates the ready state to the internal lifecycle delegate
     */
    private void setReadyState(final ReadyState state) {
        _lifecycleDelegate.setReadyState(state);

        // Manipulate the visibility state of the View
        if (state == ReadyState.FULL) {
            // Remove the visibility blocker
            _lifecycleDelegate.removeVisibilityBlocker(this);
        }
        else {
            // Add the visibility blocker
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + _asset.uri;
    }

    private boolean equalRectWithinThreshold(final Rect lhs, final Rect rhs) {
        // Compares left, top, width and height, not right and bottom; e.g. left 100 vs 102
        // matches, 100 vs 103 does not.
        return (Math.abs(lhs.left - rhs.left) < 3 && Math.abs(lhs.top - rhs.top) < 3 && Math.abs(lhs.width() - rhs.width()) < 3 && Math.abs(lhs.height() - rhs.height()) < 3);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // BELOW METHODS DEAL WITH DRAWING
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDraw(final Canvas canvas) {
        // Always update from the new Bitmap and clear old canvas content
        if (_postedBitmap != null) {
            // Screen update: Swap out and hold onto the Bitmap (need to hold onto it to understand how to draw based off of viewport)
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            // Ownership moves from _postedBitmap to _canvasBitmap without an extra retain;
            // _canvasBitmap is kept to know which viewport and factor it was drawn for.
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        // Only handle the bitmap if it exists
        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {

            // Handle differently based on if viewport rendering or stretching is to occur
            if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
                // Paint the image at the canvas, ensure the current scaling factor matches the bitmap
                if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null); // Paint viewport
                    DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getViewport(), _asset.uri);
                }
                else {
                    // Clear the canvas until a matching scaling factor is rendered
                    canvas.drawColor(Color.TRANSPARENT); // Clear the Canvas
                    DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                }
            }
            else {
                // Calculate the relevant coordinates for the bitmap
                final int viewWidth = getWidth();
                final int viewHeight = getHeight();
                // Stretches the whole bitmap to the view, e.g. a 200x150 bitmap fills a 400x300
                // view at scale 2.
                _canvasBitmapRect.set(0, 0, viewWidth, viewHeight);

                // Paint the asset at the canvas in the relevant rect
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
            }
        }
        else {
            // Clear the canvas until a Bitmap is set
            canvas.drawColor(Color.TRANSPARENT); // Clear the Canvas
            DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }
    }

    /**
     * MAIN renders synchronously in loadContent; BACKGROUND uses renderAsync and posts the result
     * back.
     */
    public static enum ThreadPreference {
        MAIN, BACKGROUND
    }
}
