/*
 * Turns folio overlay model objects into view objects for one article and one orientation.
 * contentForOverlay picks a builder by testing the overlay's runtime type, passing each view the
 * services it needs from the injected fields. Image overlays may become a crossfade of thumbnail,
 * tiled and viewport views. Hyperlink overlays are rewritten into a synthetic ButtonOverlay and
 * built as buttons. Multi-state overlays and their states get this factory passed back to them.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.RendererFactory;
import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.content.overlays.web.WebOverlayView;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.AudioOverlay;
import issf.issfnews.android.foliomodel.ButtonOverlay;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.HyperlinkOverlay;
import issf.issfnews.android.foliomodel.ImageOverlay;
import issf.issfnews.android.foliomodel.ImagePanOverlay;
import issf.issfnews.android.foliomodel.ImageSequenceOverlay;
import issf.issfnews.android.foliomodel.MultiStateOverlay;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.OpenLinkAction;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.RasterAsset;
import issf.issfnews.android.foliomodel.ScrollableFrameOverlay;
import issf.issfnews.android.foliomodel.VideoOverlay;
import issf.issfnews.android.foliomodel.WebviewOverlay;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.folioview.model.VideoOverlayViewModel;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.pdf.PdfManager;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.BitmapUtils;
import issf.issfnews.android.utils.MediaUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single shared instance per object graph, so every overlay view built here shares the same
 * injected services.
 */
@Singleton
public class OverlayFactory {

    /**
     * None of these fields is set by a constructor; they are filled by the inject adapter after
     * construction and stay null until then.
     */
    @Inject
    BackgroundExecutor _executor;

    @Inject
    PdfManager _pdfManager;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    MediaUtils _mediaUtils;

    @Inject
    OverlayBindingActionService _bindingService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    RendererFactory _rendererFactory;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * The type checks run in order and the first match wins; any overlay type not listed falls
     * through to null, and the image and hyperlink paths can also return null, so callers must
     * handle a null view.
     */
    public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation) {

        if (overlay instanceof ImageOverlay) {
            return contentForImageOverlay(context, article, (ImageOverlay) overlay, orientation);
        }

        if (overlay instanceof HyperlinkOverlay) {
            return contentForHyperlinkOverlay(context, article, (HyperlinkOverlay) overlay, dataStore, orientation);
        }

        if (overlay instanceof MultiStateOverlay) {
            return contentForContainerOverlay(context, article, (MultiStateOverlay) overlay, dataStore, orientation);
        }

        if (overlay instanceof ButtonOverlay) {
            return contentForButtonOverlay(context, article, (ButtonOverlay) overlay, dataStore, orientation);
        }

        if (overlay instanceof WebviewOverlay) {
            return new WebOverlayView(
                    context,
                    article,
                    (WebviewOverlay) overlay,
                    dataStore,
                    _activityLifecycleService,
                    _signalFactory);
        }

        if (overlay instanceof VideoOverlay) {
            // The view model comes from the folio view model rather than from the overlay itself,
            // and the cast assumes it is a VideoOverlayViewModel for any VideoOverlay.
            VideoOverlayViewModel vovm = (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article);
            return new VideoOverlayView(
                    context,
                    article,
                    vovm,
                    orientation,
                    _bindingService,
                    _activityLifecycleService,
                    _signalFactory);
        }

        if (overlay instanceof ScrollableFrameOverlay) {
            return new ScrollableFrameOverlayView(
                    context,
                    article,
                    (ScrollableFrameOverlay) overlay,
                    orientation,
                    _signalFactory);
        }

        if (overlay instanceof ImageSequenceOverlay) {
            return new ImageSequenceOverlayView(
                    article,
                    (ImageSequenceOverlay) overlay,
                    context,
                    orientation,
                    _bitmapUtils,
                    _activityLifecycleService);

        }

        if (overlay instanceof ImagePanOverlay) {
            return new ImagePanOverlayView(
                    context,
                    article,
                    (ImagePanOverlay) overlay,
                    orientation,
                    _signalFactory);
        }

        if (overlay instanceof AudioOverlay) {
            return new AudioOverlayView(
                    context,
                    article,
                    (AudioOverlay) overlay,
                    orientation,
                    _bindingService,
                    _executor,
                    _activityLifecycleService,
                    _threadUtils,
                    _mediaUtils,
                    _mediaManager,
                    _bitmapFactory,
                    _bitmapUtils,
                    _signalFactory
            );
        }

        return null;
    }

    /**
     * Returns one of three shapes: a plain tiled view, a crossfade of thumbnail and tiled views,
     * or a crossfade that also has a viewport view for PDF assets.
     */
    private IOverlayView contentForImageOverlay(Context context, final Article article, final ImageOverlay overlay, Orientation orientation) {

        Asset asset;
        Asset thumbnail = null;
        // Any orientation other than PORTRAIT takes the landscape asset and thumbnail.
        if (orientation == Orientation.PORTRAIT) {
            asset = overlay.portraitAsset;
            thumbnail = overlay.portraitPdfThumbnail;
        } else {
            asset = overlay.landscapeAsset;
            thumbnail = overlay.landscapePdfThumbnail;
        }

        IOverlayView imageContainerOverlay;

        // A missing main asset gives no view at all, even when a thumbnail exists for that
        // orientation.
        if (asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
            return null;
        }

        // The PDF test drives every later choice: which renderer the thumbnail uses, whether a
        // viewport view exists, and the last flag, which is true only for non-PDF assets.
        boolean isAssetPdf = asset instanceof PdfAsset;

        ImageOverlayView thumbnailView = null;
        // thumbnail view
        if (thumbnail != null) {
            // For a PDF the thumbnail is rendered from the thumbnail asset itself; otherwise the
            // thumbnail view is given a renderer for the main asset.
            thumbnailView = new ImageOverlayView(
                    context,
                    article,
                    overlay,
                    thumbnail,
                    orientation,
                    isAssetPdf ? _rendererFactory.rendererForAsset(article, thumbnail) : _rendererFactory.rendererForAsset(article, asset),
                    LoadPriority.ContentType.OVERLAY_BACKGROUND,
                    _signalFactory,
                    !isAssetPdf);
        }

        // tiled view
        ImageOverlayView tiledView = new ImageOverlayView(
                context,
                article,
                overlay,
                asset,
                orientation,
                isAssetPdf
                        ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, false)
                        : _rendererFactory.rendererForAsset(article, asset),
                LoadPriority.ContentType.OVERLAY,
                _signalFactory,
                !isAssetPdf
        );

        // viewport view
        ImageOverlayView viewportView = null;
        // Only PDFs get a viewport view, rendered with the second PDF flag true where the tiled
        // view has it false.
        if (isAssetPdf) {
            viewportView = new ImageOverlayView(
                    context,
                    article,
                    overlay,
                    asset,
                    orientation,
                    _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT,
                    _signalFactory,
                    !isAssetPdf
            );
        }


        // Examples: a raster asset without thumbnail returns the tiled view directly; a raster
        // asset with a thumbnail gives a crossfade with a null viewport; a PDF without thumbnail
        // gives a crossfade with a null thumbnail.
        if (viewportView != null || thumbnailView != null) {
            imageContainerOverlay = new CrossfadeOverlayView(
                    context,
                    LoadPriority.ContentType.OVERLAY,
                    thumbnailView,
                    tiledView,
                    viewportView,
                    _signalFactory,
                    article,
                    overlay,
                    -1);
        } else {
            // normal image overlay
            imageContainerOverlay = tiledView;
        }

        // set content description for QA automation
        if (overlay.contentDescriptionForAutomation != null) {
            // The description goes on the outermost view returned, which is the crossfade when one
            // was built.
            imageContainerOverlay.getView().setContentDescription(overlay.contentDescriptionForAutomation);
        }

        return imageContainerOverlay;
    }

    /**
     * Builds the hyperlink as a button so that it reuses the button's click binding and state
     * images.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(Context context, final Article article, final HyperlinkOverlay overlay, IOverlayDataStore dataStore, Orientation orientation) {

        Rect bounds;
        if (orientation == Orientation.PORTRAIT) {
            bounds = overlay.portraitBounds;
        } else {
            bounds = overlay.landscapeBounds;
        }

        // Without bounds for the current orientation nothing is built, and contentForOverlay
        // returns null.
        if (bounds == null) {
            return null;
        }

        // The synthetic button keeps the hyperlink's id and both orientations' bounds, so only the
        // state images depend on the orientation used here.
        ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
        buttonOverlay.portraitBounds = overlay.portraitBounds;
        buttonOverlay.landscapeBounds = overlay.landscapeBounds;
        buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

        OnEventOverlayBinding clickEvent = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        // The single click binding opens the hyperlink's URI with its confirmation and
        // open-in-application settings.
        clickEvent.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
        buttonOverlay.bindings.add(clickEvent);

        if (overlay.upStateAssetUri != null) {
            // Each state image is sized from the current orientation's bounds and shared by both
            // orientations; for landscape bounds of 200 by 50 both assets get a Dimension of 200
            // by 50.
            buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        }
        if (overlay.downStateAssetUri != null) {
            buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        }

        // Tracking is turned off on the result, leaving tracking of this overlay to code outside
        // the generated button.
        ButtonOverlayView bov = contentForButtonOverlay(context, article, buttonOverlay, dataStore, orientation);
        // the generated button does not track on its own
        bov.getTracker().setOwnTrackingEnabled(false);
        return bov;
    }

    private ButtonOverlayView contentForButtonOverlay(Context context, final Article article, final ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation) {

        return new ButtonOverlayView(
                article,
                overlay,
                dataStore,
                context,
                orientation,
                _bindingService,
                _rendererFactory,
                _signalFactory,
                _threadUtils,
                _bitmapUtils);
    }

    /**
     * Passes this factory into the view along with a new slideshow task factory for each overlay.
     */
    private MultiStateOverlayView contentForContainerOverlay(Context context, final Article article, final MultiStateOverlay overlay, IOverlayDataStore dataStore, Orientation orientation) {

        return new MultiStateOverlayView(
                article,
                overlay,
                dataStore,
                context,
                orientation,
                this,
                _activityLifecycleService,
                new MultiStateOverlayView.PlaySlideshowTaskFactory(),
                _signalFactory,
                _threadUtils,
                _bindingService);
    }

    /**
     * Package-private so views in this package can build each state; the caller supplies the
     * tracker, and this factory is passed in with it.
     */
    StateView createStateView(Context context, final Article article, final MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker tracker) {
        return new StateView(
                context,
                article,
                state,
                dataStore,
                orientation,
                this,
                _folioViewUtils,
                _threadUtils,
                tracker,
                _signalFactory);
    }

    // Use a factory for these dummy methods.
    RemoteViews getViewForAudioNotification() {
        // Uses the application context's package name, so the layout resolves from this app's
        // resources whatever context the caller holds; a new RemoteViews is made on every call.
        String packageName = MainApplication.getAppContext().getPackageName();
        // audio notification layout resource
        RemoteViews view = new RemoteViews(packageName, R.layout.background_audio_notification);
        return view;
    }

    /**
     * Returns a new builder bound to the caller's context on every call.
     */
    NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
        return new NotificationCompat.Builder(context);
    }
}
