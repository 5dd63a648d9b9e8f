package issf.issfnews.android.library.preview;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills one cache with the previews of a list of folios. It first trims the cache to the list,
 * then requests every folio's preview through the FolioPreviewProvider, the prioritized
 * orientation first. Storing the loaded previews is left to the provider, which caches a
 * finished load for every folio on its current caching lists.
 */
public class PreviewPrefetcher {

    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator;
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final List<Folio> _folios;
    private final Orientation _orientationToPrioritize;
    private final BackgroundExecutor _executor;

    private final List<FolioPreviewProvider.RequestFuture> _futures =
            new ArrayList<FolioPreviewProvider.RequestFuture>();
    private boolean _started = false;
    private boolean _cancelled = false;

    /**
     * The signal factory is not needed: completion is observed by the provider.
     */
    PreviewPrefetcher(PreviewCache cache,
            FolioPreviewProvider previewProvider,
            PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
            int portraitWidth,
            int landscapeWidth,
            List<Folio> folios,
            Orientation orientationToPrioritize,
            SignalFactory signalFactory,
            BackgroundExecutor executor) {
        _cache = cache;
        _previewProvider = previewProvider;
        _priorityGenerator = priorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _folios = folios;
        _orientationToPrioritize = orientationToPrioritize;
        _executor = executor;
    }

    /**
     * Starts the work on the background executor. Only the first call has an effect.
     */
    public synchronized void start() {
        if (_started || _cancelled) {
            return;
        }
        _started = true;
        _executor.execute(new Runnable() {
            public void run() {
                prefetch();
            }
        });
    }

    /**
     * Stops submitting and cancels the requests already submitted. The requests are cancelled on
     * the background executor: the provider calls this holding its own lock, and cancelling a
     * request takes its fulfiller's lock, which a finishing fulfiller holds while it waits for the
     * provider's.
     */
    public synchronized void cancel() {
        _cancelled = true;
        final List<FolioPreviewProvider.RequestFuture> futures =
                new ArrayList<FolioPreviewProvider.RequestFuture>(_futures);
        _futures.clear();
        _executor.execute(new Runnable() {
            public void run() {
                for (FolioPreviewProvider.RequestFuture future : futures) {
                    future.cancel(false);
                }
            }
        });
    }

    private void prefetch() {
        // A copy, so the caller's list may change while this runs.
        final List<Folio> folios;
        synchronized (_folios) {
            folios = new ArrayList<Folio>(_folios);
        }

        try {
            _cache.trimCache(folios);
        } catch (InterruptedException e) {
            return;
        }

        final Orientation other = _orientationToPrioritize == Orientation.PORTRAIT
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        for (Orientation orientation : new Orientation[] { _orientationToPrioritize, other }) {
            final int width = orientation == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
            if (width <= 0) {
                continue;
            }
            for (Folio folio : folios) {
                final FolioPreviewProvider.RequestFuture future;
                synchronized (this) {
                    if (_cancelled) {
                        return;
                    }
                    future = _previewProvider.getPreviewFuture(
                            new PreviewDescriptor(folio, orientation, width), _priorityGenerator.next());
                    _futures.add(future);
                }
                // A cancel between the two locks leaves the future cancelled; it is then not sent.
                if (!future.isCancelled()) {
                    _previewProvider.submit(future);
                }
            }
        }
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Prefetcher] Requested previews for %d folios.", folios.size());
    }
}
