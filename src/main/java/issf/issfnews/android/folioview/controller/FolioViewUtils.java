package issf.issfnews.android.folioview.controller;

import android.graphics.Rect;

import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.foliomodel.Tile;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Picks the portrait or landscape form of folio, article and overlay data for the orientation the
 * folio is shown in: the one the folio view was built for, or the device's while there is none.
 */
@Singleton
public class FolioViewUtils
{
    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    public FolioViewUtils()
    {
    }

    /**
     * @return the folio's page size in the current orientation; the device's display space when
     *         the folio gives no target dimensions
     */
    public Dimension getCurrentFolioDimensions(Folio folio)
    {
        final boolean portrait = isPortrait();
        final TargetDimension target = folio.getTargetDimensions();
        if ((target == null) || (target.narrowDimension <= 0))
        {
            return portrait ? _deviceUtils.getPortraitDisplaySpace()
                : _deviceUtils.getLandscapeDisplaySpace();
        }
        return portrait
            ? new Dimension(target.narrowDimension, target.wideDimension)
            : new Dimension(target.wideDimension, target.narrowDimension);
    }

    public LayoutType getCurrentArticleLayoutPolicy(Article article)
    {
        return isPortrait() ? article.getPortraitLayoutPolicy() : article.getLandscapeLayoutPolicy();
    }

    /**
     * @return the article's tiles in the current orientation, or null while they are not known
     *         (the article manifest is not loaded)
     */
    public List<Tile> getCurrentArticleTiles(Article article)
    {
        return isPortrait() ? article.getPortraitTiles() : article.getLandscapeTiles();
    }

    public int getCurrentArticleNumberOfPages(Article article)
    {
        return isPortrait() ? article.getPortraitPages() : article.getLandscapePages();
    }

    public boolean isCurrentArticleSmoothscrolling(Article article)
    {
        return isPortrait() ? article.isPortraitSmoothScrolling() : article.isLandscapeSmoothScrolling();
    }

    /**
     * @return the overlay's bounds in the given orientation, in article coordinates; may be null
     */
    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation)
    {
        return orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
    }

    /**
     * @return the overlay's bounds in the current orientation, in the coordinates of the given
     *         overlay's article; may be null
     */
    public Rect getCurrentOverlayBounds(Overlay overlay, Article article)
    {
        return getCurrentOverlayBounds(overlay, getCurrentOrientation());
    }

    public Orientation getCurrentOrientation()
    {
        final Orientation orientation = _folioViewModel.getCurrentOrientation();
        return orientation != null ? orientation : _deviceUtils.getCurrentOrientation();
    }

    private boolean isPortrait()
    {
        return getCurrentOrientation() == Orientation.PORTRAIT;
    }
}
