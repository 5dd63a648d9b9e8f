/*
 * Supplies the Dagger graph's bindings that cannot come from @Inject constructors: the application
 * under three types, the connectivity service, the graph itself, a shared image loader, and two
 * interfaces bound to their implementations. Every binding traces back to the one MainApplication
 * handed to the constructor, so the module must be built with that application before the graph is
 * created. The @Singleton providers are run once per graph and their result is kept. The others
 * run again on each injection.
 */
package issf.issfnews.android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import issf.issfnews.android.analytics.overlays.OverlayStartTracker;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.analytics.overlays.VideoOverlayTracker;
import issf.issfnews.android.auth.AuthenticationFragment;
import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.content.AssetView;
import issf.issfnews.android.content.CrossfadeView;
import issf.issfnews.android.content.HtmlAssetView;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.MemoryManager;
import issf.issfnews.android.content.overlays.AnimatorSetFactory;
import issf.issfnews.android.content.overlays.BackgroundAudioService;
import issf.issfnews.android.content.overlays.CrossfadeOverlayView;
import issf.issfnews.android.content.overlays.CustomVideoControls;
import issf.issfnews.android.content.overlays.CustomVideoView;
import issf.issfnews.android.content.overlays.FullscreenCustomVideoControls;
import issf.issfnews.android.content.overlays.FullscreenVideoActivity;
import issf.issfnews.android.content.overlays.ImageOverlayView;
import issf.issfnews.android.content.overlays.ImagePanOverlayView;
import issf.issfnews.android.content.overlays.ImageSequenceOverlayView;
import issf.issfnews.android.content.overlays.ScrollableFrameOverlayView;
import issf.issfnews.android.content.overlays.SlideshowAnimator;
import issf.issfnews.android.content.overlays.VideoOverlayView;
import issf.issfnews.android.content.overlays.binding.OverlayActionTasks;
import issf.issfnews.android.content.overlays.web.WebOverlayView;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.folioview.controller.ArticleContentViewController;
import issf.issfnews.android.folioview.controller.ArticleViewController;
import issf.issfnews.android.folioview.controller.FolioViewController;
import issf.issfnews.android.folioview.model.ContentViewModel;
import issf.issfnews.android.folioview.model.VideoOverlayViewModel;
import issf.issfnews.android.folioview.toc.TocListAdapter;
import issf.issfnews.android.folioview.toc.TocListItemView;
import issf.issfnews.android.folioview.toc.TocListView;
import issf.issfnews.android.folioview.view.FolioView;
import issf.issfnews.android.folioview.view.ScrollView2D;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.jsapi.JsApiMediator;
import issf.issfnews.android.jsapi.LibraryApiMediator;
import issf.issfnews.android.jsapi.ReadingApiMediator;
import issf.issfnews.android.library.CoverGridView;
import issf.issfnews.android.library.CoverView;
import issf.issfnews.android.library.EntitlementBannerView;
import issf.issfnews.android.library.HtmlLibraryView;
import issf.issfnews.android.library.model.LibraryViewModel;
import issf.issfnews.android.library.operation.ArticleParse;
import issf.issfnews.android.library.operation.BaseFolioDownload;
import issf.issfnews.android.library.operation.BaseSectionDownload;
import issf.issfnews.android.library.operation.DownloadManager;
import issf.issfnews.android.library.operation.FolioArchive;
import issf.issfnews.android.library.operation.FolioDownload;
import issf.issfnews.android.library.operation.FolioParse;
import issf.issfnews.android.library.operation.FolioPurchase;
import issf.issfnews.android.library.operation.FolioUpdate;
import issf.issfnews.android.library.operation.GetFolioInfo;
import issf.issfnews.android.library.operation.LibraryUpdate;
import issf.issfnews.android.library.operation.LoadPreview;
import issf.issfnews.android.library.operation.PartDownload;
import issf.issfnews.android.library.operation.RegisterReceipt;
import issf.issfnews.android.library.operation.SectionDownload;
import issf.issfnews.android.library.operation.SectionUpdate;
import issf.issfnews.android.library.operation.SignIn;
import issf.issfnews.android.library.operation.SignOut;
import issf.issfnews.android.library.operation.StackDownloadManager;
import issf.issfnews.android.library.operation.Subscribe;
import issf.issfnews.android.library.operation.ViewFolio;
import issf.issfnews.android.library.settings.SettingsFragment;
import issf.issfnews.android.library.settings.StorageSelectorFragment;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.OtherFolioPart;
import issf.issfnews.android.model.Section;
import issf.issfnews.android.model.Subscription;
import issf.issfnews.android.pdf.MuPdfLibrary;
import issf.issfnews.android.persistence.UpgradeHelper;
import issf.issfnews.android.placeholder.SdcardBrowserActivity;
import issf.issfnews.android.signal.collection.SignalingArrayList;
import issf.issfnews.android.signal.collection.SignalingHashMap;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.StorageLocation;
import issf.issfnews.android.webview.DpsAbstractWebView;
import issf.issfnews.android.webview.DpsWebViewClient;
import issf.issfnews.android.webview.DpsWebViewGestureListener;
import issf.issfnews.android.webview.DpsWebViewJavascriptInterface;
import issf.issfnews.android.webview.InAppBrowserFragment;
import issf.issfnews.android.webview.JavascriptEventToViewerGesture;

import javax.inject.Singleton;

/**
 * The application's object graph. injects lists every class that is handed to graph.inject or
 * fetched with graph.get (each runtime class, subclasses included); staticInjections every class
 * with static @Inject fields. Classes with an @Inject constructor bind themselves; the keys below
 * have none.
 */
@Module(
    injects = {
        HtmlLibraryFragment.class,
        LibraryActivity.class,
        NativeLibraryFragment.class,
        OverlayStartTracker.class,
        OverlayTracker.class,
        VideoOverlayTracker.class,
        AuthenticationFragment.class,
        AssetView.class,
        CrossfadeView.class,
        HtmlAssetView.class,
        MediaPlaybackManager.class,
        MemoryManager.class,
        BackgroundAudioService.class,
        CrossfadeOverlayView.class,
        CustomVideoControls.class,
        CustomVideoView.class,
        FullscreenCustomVideoControls.class,
        FullscreenVideoActivity.class,
        ImageOverlayView.class,
        ImagePanOverlayView.class,
        ImageSequenceOverlayView.class,
        ScrollableFrameOverlayView.class,
        SlideshowAnimator.class,
        VideoOverlayView.class,
        OverlayActionTasks.OpenLinkActionTask.class,
        OverlayActionTasks.ParallelActionTask.class,
        WebOverlayView.class,
        FolioActivity.class,
        ArticleContentViewController.class,
        ArticleViewController.class,
        FolioViewController.class,
        ContentViewModel.class,
        VideoOverlayViewModel.class,
        TocListAdapter.class,
        TocListItemView.class,
        TocListView.class,
        FolioView.class,
        ScrollView2D.class,
        BitmapFactory.class,
        JsApiMediator.class,
        LibraryApiMediator.class,
        ReadingApiMediator.class,
        CoverGridView.class,
        CoverView.class,
        EntitlementBannerView.class,
        HtmlLibraryView.class,
        LibraryViewModel.class,
        ArticleParse.class,
        FolioArchive.class,
        FolioDownload.class,
        FolioParse.class,
        FolioPurchase.class,
        FolioUpdate.class,
        GetFolioInfo.class,
        LibraryUpdate.class,
        LoadPreview.class,
        PartDownload.class,
        RegisterReceipt.class,
        SectionDownload.class,
        SectionUpdate.class,
        SignIn.class,
        SignOut.class,
        StackDownloadManager.class,
        Subscribe.class,
        ViewFolio.class,
        SettingsFragment.class,
        StorageSelectorFragment.class,
        Article.class,
        Folio.class,
        OtherFolioPart.class,
        Section.class,
        Subscription.class,
        UpgradeHelper.class,
        SdcardBrowserActivity.class,
        ExternalIntentHandler.class,
        StorageLocation.class,
        DpsAbstractWebView.class,
        DpsWebViewClient.class,
        DpsWebViewGestureListener.class,
        DpsWebViewJavascriptInterface.class,
        InAppBrowserFragment.class,
        JavascriptEventToViewerGesture.class
    },
    staticInjections = {
        BitmapFactory.class,
        BaseFolioDownload.class,
        BaseSectionDownload.class,
        FolioArchive.class,
        Article.class,
        Folio.class,
        OtherFolioPart.class,
        Section.class,
        Subscription.class,
        MuPdfLibrary.class,
        SignalingArrayList.class,
        SignalingHashMap.class
    },
    library = true,
    complete = false)
public class ApplicationModule
{
    // The one application instance behind the Context, Application and MainApplication bindings,
    // and the source of the system service and the graph. It is set once in the constructor and
    // never replaced.
    private final MainApplication _application;

    // Must receive the live application before the graph is built from this module, since every
    // provider below reads this field and none checks it for null.
    public ApplicationModule(MainApplication application)
    {
        _application = application;
    }

    // Context, Application and MainApplication all resolve to the same object, so a class asking
    // for a plain Context gets the application context, never an activity. Code that needs an
    // activity's theme or window cannot rely on this binding.
    @Provides
    Context provideContext()
    {
        return _application;
    }

    // Same object as the Context binding, for classes that take the Application type, such as
    // TrackerService, which registers lifecycle callbacks on it.
    @Provides
    Application provideApplication()
    {
        return _application;
    }

    // Same object again, typed as the app's own subclass for callers that need its extra methods,
    // such as getApplicationGraph.
    @Provides
    MainApplication provideMainApplication()
    {
        return _application;
    }

    // Unscoped, so the service is looked up again for each injection. The lookup goes through the
    // application, so the manager handed out holds no activity.
    @Provides
    ConnectivityManager provideConnectivityManager()
    {
        // The cast holds because CONNECTIVITY_SERVICE is the key under which Android returns a
        // ConnectivityManager.
        return (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // Gives injected classes the graph the application holds at the moment of each request.
    // Because this provider is unscoped, the graph is read from the application anew on every
    // injection.
    @Provides
    ObjectGraph provideObjectGraph()
    {
        return _application.getApplicationGraph();
    }

    /**
     * Previews are cached on disk: LoadPreview reads the cached file of a loaded image.
     */
    @Provides
    @Singleton
    ImageLoader provideImageLoader()
    {
        // getInstance returns one process-wide loader, so a second graph built from this module
        // still gets the same object as the first.
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Initialization runs only on the first call in the process. After that the configuration
        // set here stays, and a later graph cannot change it through this provider.
        if (!imageLoader.isInited())
        {
            // These options become the default for any display or load call that passes no options
            // of its own.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
            // Built on the application context, so the loader's caches hold no activity.
            imageLoader.init(new ImageLoaderConfiguration.Builder(_application).defaultDisplayImageOptions(options).build());
        }
        return imageLoader;
    }

    /**
     * The entitlement service is the authentication provider; callers test for it with
     * instanceof.
     */
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService)
    {
        // No object is made here: the binding only exposes the injected EntitlementService under
        // its interface. Because this provider is @Singleton, its first result is kept and every
        // AuthenticationProvider in this graph is that same object, whatever scope
        // EntitlementService itself has.
        return entitlementService;
    }

    /**
     * One download stack for the whole app.
     */
    @Provides
    @Singleton
    DownloadManager provideDownloadManager(StackDownloadManager downloadManager)
    {
        // Only the interface binding is cached here. Whether a direct request for
        // StackDownloadManager gets the same object depends on that class's own scope.
        return downloadManager;
    }

    @Provides
    AnimatorSetFactory provideAnimatorSetFactory()
    {
        // Unscoped: each injection point gets a fresh factory, so no two holders share one.
        return new AnimatorSetFactory();
    }
}
