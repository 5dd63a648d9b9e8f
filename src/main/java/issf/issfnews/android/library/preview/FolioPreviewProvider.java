package issf.issfnews.android.library.preview;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The primary interface for obtaining folio/article/gallery preview thumbnails.
 *
 * This provider lets the UI request previews back to back without duplicated effort:
 * two or more requests for the same item at the same preview dimensions are handled
 * by a single fulfiller.
 *
 * This provider comes with built in prefetching logic that will optionally prefetch
 * preview thumbnails and store them in a memory cache, a disk cache, or both.
 *
 * There is one of these per application instance.
 */
@Singleton
public class FolioPreviewProvider {

    /**
     * Creates the caches and remote provider once. Disk loads and remote loads get separate
     * schedulers, so each kind of load is prioritized only against its own kind. Both schedulers
     * allow preemption.
     */
    @Inject
    FolioPreviewProvider(final FolioPreviewProviderDependencyFactory dependencyFactory,
            final SignalFactory signalFactory,
            final BackgroundExecutor executor) {
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = executor;

        _memoryCache = dependencyFactory.createMemoryCache();
        _diskCache = dependencyFactory.createDiskCache();
        _remoteProvider = dependencyFactory.createRemotePreviewProvider();

        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
                2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);

        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
                2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }


    /**
     * The returned future is not started. It completes only when setFinalResult is called on it,
     * normally by the fulfiller it is handed to through submit. Each future gets its own
     * RequestCallable to hold that result.
     */
    public RequestFuture getPreviewFuture(PreviewDescriptor previewDescriptor,
            PreviewLoadPriority priority) {
        return new RequestFuture(new RequestCallable(), previewDescriptor, priority,
                _signalFactory);
    }

    /**
     * Lock-free hand-off: the future goes to the single fulfiller mapped to its descriptor, and a
     * new fulfiller is created when none is mapped. The cleanup listener is attached first, so a
     * cancellation is seen whichever fulfiller ends up holding the future.
     */
    public void submit(RequestFuture future) {
        //Add cleanup listener
        future.getDoneSignal().add(_requestFutureCleanupHandler);
        PreviewDescriptor previewDescriptor = future.getDescriptor();

        //Try adding the future to the best available fulfiller
        boolean added = false;
        RequestFulfiller fulfiller = null;
        while (!added) {
            //Ensure we have a fulfiller with which to start
            while (fulfiller == null) {
                fulfiller = _descriptorToFulfillerMap.get(previewDescriptor);
                if (fulfiller == null) {
                    //No fulfiller found, create a new one
                    fulfiller = new RequestFulfiller(previewDescriptor, _memoryCache, _diskCache,
                            _remoteProvider,
                            _diskLoadScheduler, _remoteLoadScheduler, _signalFactory);
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] No fulfiller found, creating new one" +
                                    " [%s].",
                            android.os.Process.myTid(), previewDescriptor,
                                System.identityHashCode(fulfiller));
                    // Attach the done handler before publishing the fulfiller, so that any
                    // fulfiller in the map removes its own entry when it finishes.
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);

                    //Attempt to add the fulfiller - if it is there, we should use that one instead
                    RequestFulfiller oldFulfiller =
                            _descriptorToFulfillerMap.putIfAbsent(previewDescriptor, fulfiller);
                    // Another thread published a fulfiller for this descriptor first. Drop ours
                    // and loop to pick up the winner, so there is still only one fulfiller per
                    // descriptor.
                    if (oldFulfiller != null) {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                                "[%s] [Preview Provider] [%s] Failed to add fulfiller since " +
                                        "current fulfiller [%s] was found." +
                                        " Starting over.",
                                android.os.Process.myTid(), previewDescriptor,
                                System.identityHashCode(oldFulfiller));
                        //We failed to add this new fulfiller to the map, remove the listener.
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                } else {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] " +
                                    "Existing fulfiller [%s] found.",
                            android.os.Process.myTid(), previewDescriptor,
                            System.identityHashCode(fulfiller));
                }
            }

            //Now that we have a fulfiller, add the request to be fulfilled.
            added = fulfiller.addRequestFuture(future);

            //Start over if we couldn't add it (the fulfiller has finished; its done callback
            // may not have run yet).
            if (!added) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] " +
                                "Failed to add future since fulfiller [%s]" +
                                " already finished. Starting over.",
                        android.os.Process.myTid(), previewDescriptor,
                        System.identityHashCode(fulfiller));
                _descriptorToFulfillerMap.remove(previewDescriptor, fulfiller);
                // A finished fulfiller refuses new futures. Clearing the reference forces a fresh
                // map lookup, which finds a newer fulfiller or creates one.
                fulfiller = null;
            } else {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] " +
                                "Future added to fulfiller [%s].",
                        android.os.Process.myTid(), previewDescriptor,
                        System.identityHashCode(fulfiller));
            }
        }
    }

    /**
     * Prefetchers are built with the orientation to prioritize, so both must be rebuilt when it
     * changes.
     */
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {
        mHighPriorityOrientation = orientation;
        resetBothPrefetchers();
    }

    public synchronized void setPortraitWidthToCache(int portraitWidthToCache) {
        // Restart when the width changes or when the previous width was 0. For example, 0 to 0
        // restarts, 768 to 1024 restarts, and 768 to 768 does not.
        boolean shouldCancelOld = mPortraitWidth == 0 || mPortraitWidth != portraitWidthToCache;
        mPortraitWidth = portraitWidthToCache;
        if (shouldCancelOld) {
            resetBothPrefetchers();
        }
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> foliosToCacheInMemory) {
        // The synchronized wrapper is a view of the caller's list, so later changes the caller
        // makes to that list are still seen here. Only the memory prefetcher restarts.
        _foliosToCacheInMemory = Collections.synchronizedList(foliosToCacheInMemory);
        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> foliosToCacheOnDisk) {
        _foliosToCacheOnDisk = Collections.synchronizedList(foliosToCacheOnDisk);
        resetDiskPrefetcher();
    }

    /**
     * Cancels both prefetchers but empties only the memory list. The disk list is kept, so a later
     * reset can restart disk prefetching. Trimming to the empty list drops every memory entry.
     */
    public synchronized void stopCachingAndClearMemoryCache() {
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }
        try {
            _memoryCache.trimCache(_foliosToCacheInMemory);
        } catch (InterruptedException e) {
        }
    }

    /**
     * A new prefetcher is started only with an orientation, a non-empty folio list and at least
     * one positive width. Otherwise the field keeps the cancelled prefetcher.
     */
    private synchronized void resetMemoryPrefetcher() {
        // If we already have a prefetcher, cancel it
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }

        // If we can still cache, set up a new prefetcher and start it
        boolean canCache = mHighPriorityOrientation != null && _foliosToCacheInMemory != null
                && !_foliosToCacheInMemory.isEmpty() && (mPortraitWidth > 0 || mLandscapeWidth > 0);
        if (canCache) {
            _memoryCachePrefetcher = _dependencyFactory
                    .createPreviewPrefetcher(_memoryCache, this,
                            new PreviewLoadPriority.PreviewLoadPriorityGenerator(
                                    PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                            mPortraitWidth, mLandscapeWidth, _foliosToCacheInMemory,
                            mHighPriorityOrientation);
            _memoryCachePrefetcher.start();
        }
    }

    private synchronized void resetDiskPrefetcher() {
        // If we already have a prefetcher, cancel it
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }

        // If we can still cache, set up a new prefetcher and start it
        boolean canCache = mHighPriorityOrientation != null && _foliosToCacheOnDisk != null && !
                _foliosToCacheOnDisk.isEmpty() && (mPortraitWidth > 0 || mLandscapeWidth > 0);
        if (canCache) {
            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_diskCache, this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(
                            PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                    mPortraitWidth,
                    mLandscapeWidth, _foliosToCacheOnDisk, mHighPriorityOrientation);
            _diskCachePrefetcher.start();
        }
    }

    private synchronized void resetBothPrefetchers() {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    /**
     * Example: with a portrait width of 768, a portrait descriptor of width 768 matches. A
     * landscape descriptor matches only when its width equals the landscape width.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration(
            PreviewDescriptor descriptor) {
        // Matches only if the width is the one being cached for the descriptor's orientation.
        boolean result = descriptor.orientation == Orientation.PORTRAIT
                && descriptor.dimensions.width == mPortraitWidth;
        result = result || (descriptor.orientation == Orientation.LANDSCAPE
                && descriptor.dimensions.width == mLandscapeWidth);
        return result;
    }

    /**
     * Retained here and released in done(), so the bitmap stays alive until the cache write ends.
     * FutureTask calls done() on success, on exception and on cancellation alike.
     */
    private synchronized void cacheInBackgroundThread(final RefCountedBitmap refCountedBitmap,
            final PreviewDescriptor descriptor,
            final PreviewCache cache) {
        refCountedBitmap.retain();
        FutureTask<Void> nullReturningFuture =
                new FutureTask<Void>(new Callable<Void>() {
                    public Void call() throws Exception {
                        cache.cachePreview(refCountedBitmap, descriptor);
                        return null;
                    }
                }) {
                    @Override
                    protected void done() {
                        refCountedBitmap.release();
                    }
                };

        _executor.execute(nullReturningFuture);
    }

    /**
     * Completes only through setFinalResult, which stores the bitmap and then runs the task on the
     * calling thread. The result is null if none was set.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap> {
        private volatile RequestCallable _callable;
        private final PreviewDescriptor _descriptor;
        private final PreviewLoadPriority _priority;

        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

        RequestFuture(final RequestCallable callable,
                final PreviewDescriptor descriptor,
                final PreviewLoadPriority priority,
                final SignalFactory signalFactory) {
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        public void setFinalResult(RefCountedBitmap bitmap) {
            _callable.setFinalResult(bitmap);
            //Run so this future completes with the result just set.
            run();
            // A second call to setFinalResult throws NullPointerException, because the callable is
            // cleared here.
            _callable = null;
        }

        /**
         * @return - the loading priority for this future in the layout being requested.
         */
        public PreviewLoadPriority getPriority() {
            return _priority;
        }

        public PreviewDescriptor getDescriptor() {
            return _descriptor;
        }

        public Signal<RequestFuture> getDoneSignal() {
            return _doneSignal;
        }

        /**
         * Also runs on cancellation, which is what lets the provider's cleanup handler detach
         * cancelled futures.
         */
        @Override
        protected void done() {
            super.done();
            _doneSignal.dispatch(this);
        }
    }

    //Just a wrapper around a bitmap, exists purely so we can wrap this in a FutureTask
    static class RequestCallable implements Callable<RefCountedBitmap> {

        /**
         * Volatile, so a result set on one thread is visible to the thread that runs the future.
         */
        private volatile RefCountedBitmap _refCountedBitmap = null;

        public RefCountedBitmap call() throws Exception {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap refCountedBitmap) {
            _refCountedBitmap = refCountedBitmap;
        }

    }

    // DEPENDENCY FIELDS //

    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _executor;

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;

    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    // END DEPENDENCY FIELDS //

    private PreviewPrefetcher _diskCachePrefetcher;
    private PreviewPrefetcher _memoryCachePrefetcher;
    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;
    private int mPortraitWidth = 0;
    private int mLandscapeWidth = 0;
    private Orientation mHighPriorityOrientation = null;

    /**
     * Runs once per fulfiller: it unregisters itself and removes the map entry only while it still
     * maps to this fulfiller. A newer fulfiller for the same descriptor is left in place.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler =
            new Signal.Handler<RequestFulfiller.Result>() {
                @Override
                public void onDispatch(RequestFulfiller.Result fulfillerResult) {
                    final RequestFulfiller fulfiller = fulfillerResult.fulfiller;
                    PreviewDescriptor descriptor = fulfiller.getDescriptor();

                    fulfiller.getDoneSignal().remove(this);
                    _descriptorToFulfillerMap.remove(descriptor, fulfiller);
                    final RefCountedBitmap refCountedBitmap = fulfillerResult.previewBitmap;

                    // A bitmap is re-cached only when its width matches the current configuration
                    // and its folio is in the matching list. The extra retain covers the window
                    // until each caching task takes its own reference.
                    if (refCountedBitmap != null) {
                        //Hold the bitmap while the caching tasks are scheduled; each task retains its own reference
                        refCountedBitmap.retain();
                        synchronized (FolioPreviewProvider.this) {
                            if (descriptorMatchesCurrentConfiguration(descriptor)) {
                                //Re-cache this image to the memory cache if required
                                if (_foliosToCacheInMemory != null &&
                                        _foliosToCacheInMemory.contains(descriptor.folio)) {
                                    cacheInBackgroundThread(
                                            refCountedBitmap, descriptor, _memoryCache);
                                }
                                // Re-cache this image to disk if required
                                if (_foliosToCacheOnDisk != null &&
                                        _foliosToCacheOnDisk.contains(descriptor.folio)) {
                                    cacheInBackgroundThread(
                                            refCountedBitmap, descriptor, _diskCache);
                                }
                            }
                        }
                        refCountedBitmap.release();
                    }
                }
            };

    /**
     * Only cancelled futures need detaching. Completed futures were already fulfilled.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler =
            new Signal.Handler<RequestFuture>() {
                @Override
                public void onDispatch(RequestFuture requestFuture) {
                    // If the future was cancelled, then pair its RequestFuture with the corresponding
                    // fulfiller and remove it
                    if (requestFuture.isCancelled()) {
                        final RequestFulfiller fulfiller = _descriptorToFulfillerMap
                                .get(requestFuture.getDescriptor());
                        if (fulfiller != null) {
                            fulfiller.removeRequestFuture(requestFuture);
                        }
                    }
                }
            };

    /**
     * Holds at most one active fulfiller per descriptor. This depends on the equals and hashCode
     * of PreviewDescriptor.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>
            _descriptorToFulfillerMap =
            new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

}
