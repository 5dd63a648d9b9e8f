/*
 * Builds the view object that displays one tile of an article, choosing the view type from the
 * class of the tile's content asset. Raster and PDF content become a CrossfadeView with an
 * optional background built from the tile's raster browse thumbnail and a foreground view; PDF
 * content also gets a viewport view. Each of these layers is an AssetView whose renderer comes
 * from RendererFactory. HTML content becomes an HtmlAssetView. The injected collaborators are set
 * after construction, so the methods rely on injection having finished before they are called.
 */
package issf.issfnews.android.content;

import android.content.Context;

import issf.issfnews.android.content.LoadPriority.ContentType;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.HtmlAsset;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.RasterAsset;
import issf.issfnews.android.foliomodel.Tile;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.pdf.PdfManager;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per object graph; apart from its injected collaborators, the factory holds
 * no fields, so every tile goes through the same instance.
 */
@Singleton
public class ContentFactory
{
    @Inject BitmapFactory _bitmapFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;


    @Inject // constructor
    public ContentFactory()
    {
    }



    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    /**
     * Create an IContent for a Tile.
     */
    public IContent contentForTile(Article article, Tile tile, Context context)
    {
        // Stays null when the tile is null or its content is none of the three handled asset
        // classes, so callers get null rather than an exception in those cases.
        IContent content = null;

        if (tile != null)
        {
            // A browse thumbnail of any other asset class is dropped here, so the raster and PDF
            // paths build no background layer for it.
            RasterAsset browseThumbnail =
                tile.browseThumbnail instanceof RasterAsset
                    ? (RasterAsset)tile.browseThumbnail
                    : null;

            if (tile.content instanceof RasterAsset)
            {
                content = contentForRasterAsset(article, (RasterAsset)tile.content, browseThumbnail, context);
            }
            else if (tile.content instanceof PdfAsset)
            {
                content = contentForPdfAsset(article, (PdfAsset)tile.content, browseThumbnail, context);
            }
            else if (tile.content instanceof HtmlAsset)
            {
                content = contentForHtmlAsset(article, (HtmlAsset)tile.content, browseThumbnail, context);
            }
        }

        return content;
    }



    //--------------------------------------------------------------------------
    // Private methods
    //--------------------------------------------------------------------------

    /**
     * Create an IContent for a RasterAsset Tile.
     */
    private CrossfadeView contentForRasterAsset(
        Article article,
        RasterAsset asset,
        RasterAsset browseThumbnail,
        Context context)
    {
        // No thumbnail means no background layer, and CrossfadeView receives null in that slot.
        AssetView backgroundContent =
            browseThumbnail == null
                ? null
                : new AssetView(
                    context,
                    browseThumbnail,
                    _rendererFactory.rendererForAsset(article, browseThumbnail),
                    ContentType.TILE_BACKGROUND,
                    _signalFactory);

        AssetView foregroundContent =
            new AssetView(
                context,
                asset,
                _rendererFactory.rendererForAsset(article, asset),
                ContentType.TILE_FOREGROUND,
                _signalFactory);

        // Raster tiles have no viewport layer, so only the background and foreground are passed.
        return new CrossfadeView(
            context,
            ContentType.TILE_BACKGROUND,
            backgroundContent,
            foregroundContent,
            null,   // viewportContent
            _signalFactory,
            -1);
    }

    /**
     * Create an IContent for a PdfAsset Tile.
     */
    private CrossfadeView contentForPdfAsset(
        Article article,
        PdfAsset asset,
        RasterAsset browseThumbnail,
        Context context)
    {
        // Dereferences asset.uri, so asset and its uri must be non-null here; a missing thumbnail
        // is logged as null.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(),
            browseThumbnail == null ? null : browseThumbnail.uri.toString());

        AssetView backgroundContent =
            browseThumbnail == null
                ? null
                : new AssetView(
                    context,
                    browseThumbnail,
                    _rendererFactory.rendererForAsset(article, browseThumbnail),
                    ContentType.TILE_BACKGROUND,
                    _signalFactory);

        // The foreground and viewport layers render the same PDF asset with two separate renderers
        // that differ only in the last flag passed to rendererForPdfAsset: false here, true for
        // the viewport.
        AssetView foregroundContent =
            new AssetView(
                context,
                asset,
                _rendererFactory.rendererForPdfAsset(article, asset, false, false),
                ContentType.TILE_FOREGROUND,
                _signalFactory);

        AssetView viewportContent =
            new AssetView(
                context,
                asset,
                _rendererFactory.rendererForPdfAsset(article, asset, false, true),
                ContentType.TILE_VIEWPORT,
                _signalFactory);

        return new CrossfadeView(
            context,
            ContentType.TILE_BACKGROUND,
            backgroundContent,
            foregroundContent,
            viewportContent,    // viewportContent
            _signalFactory,
            -1);
    }

    private IContent contentForHtmlAsset(
           Article article,
           HtmlAsset asset,
           RasterAsset browseThumbnail,
           Context context)
    {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");

        // The named anchor and the trusted-content flag are read from the article at the moment
        // the view is built; no renderer or thumbnail layer is created for HTML tiles.
        HtmlAssetView htmlAssetView = new HtmlAssetView(
            context,
            asset,
            ContentType.TILE_FOREGROUND,
            article.getAndResetNamedAnchor(),
            article.isTrustedContent(),
            _signalFactory,
             _activityLifecycleService
        );

        return htmlAssetView;
    }
}
