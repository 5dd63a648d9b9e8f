/*
 * Builds the collaborators the preview provider needs: an in-memory cache, a disk cache stored in
 * an app-private directory with a record manager, a remote preview provider, and prefetchers. It
 * keeps the shared services it received through the constructor, plus _helper, which injection
 * sets after construction. Every create method returns a new instance each time it is called.
 * FolioPreviewProvider's constructor calls the three cache and provider methods, and it calls
 * createPreviewPrefetcher again whenever it resets a prefetcher.
 */
package issf.issfnews.android.library.preview;

import android.content.Context;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.persistence.ApplicationOpenHelper;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating the dependencies of FolioPreviewProvider.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory {

    /**
     * _helper is deliberately absent from these parameters; it arrives later through field
     * injection.
     */
    @Inject
    public FolioPreviewProviderDependencyFactory(final SignalFactory signalFactory,
                                                 final BackgroundExecutor executor,
                                                 final FileUtils fileUtils,
                                                 final BitmapFactory bitmapFactory,
                                                 final StreamFactory streamFactory,
                                                 final DistributionService distributionService) {

        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
                                                     }

    /**
     * This reads _helper, so it gives a working record manager only after member injection has
     * run. It also calls getCacheDirectory each time, which depends on the application context
     * being available.
     */
    public PreviewCache createDiskCache() {
        return new DiskPreviewCache(FolioPreviewProviderDependencyFactory.getCacheDirectory(),
                                    new DiskPreviewCache.RecordManager(_helper),
                                    _fileUtils,
                                    _streamFactory,
                                    _bitmapFactory,
                                    _executor);
    }

    /**
     * Needs no dependencies; each call returns a separate cache.
     */
    public PreviewCache createMemoryCache() {
        return new MemoryPreviewCache();
    }

    /**
     * Combines the distribution service and the bitmap factory, both received through the
     * constructor.
     */
    public PreviewProvider createRemotePreviewProvider() {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    /**
     * The widths, folio list and orientation are supplied by the provider, which only calls this
     * when at least one width is above zero and the list is non-empty.
     */
    public PreviewPrefetcher createPreviewPrefetcher(PreviewCache previewCache,
                                                     FolioPreviewProvider previewProvider,
                                                     PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                                                     int portraitCacheWidth,
                                                     int landscapeCacheWidth,
                                                     List<Folio> foliosToCache,
                                                     Orientation orientationToPrioritize) {

        // The caller's arguments are extended with this factory's own signal factory and executor,
        // so prefetchers share the same executor as the disk cache.
        return new PreviewPrefetcher(previewCache,
                                     previewProvider,
                                     priorityGenerator,
                                     portraitCacheWidth,
                                     landscapeCacheWidth,
                                     foliosToCache,
                                     orientationToPrioritize,
                                     _signalFactory,
                                     _executor);

    }

    /**
     * The directory name is fixed, so every run resolves to the same directory and the disk cache
     * can persist between launches.
     */
    private static File getCacheDirectory() {
        // Context.getDir creates the directory if it does not exist. MODE_PRIVATE keeps the
        // directory private to this application.
        return MainApplication.getAppContext().getDir("FolioPreviewProviderCache",
                                                      Context.MODE_PRIVATE);
    }

    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    /**
     * The field is neither private nor final because the generated adapter assigns it after the
     * constructor has returned.
     */
    @Inject ApplicationOpenHelper _helper;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;

}
