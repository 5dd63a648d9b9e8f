/*
 * Holds the parsed properties of one content stack as an extension of the folio descriptor: layout
 * and scrolling settings, display metadata, and separate portrait and landscape lists of assets
 * and overlays. All fields are public and are set directly by whoever fills the object.
 */
package issf.issfnews.android.foliomodel.parser;

import android.net.Uri;

import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ContentStack extends FolioDescriptor
{
    private static final long serialVersionUID = 1L;

    public Uri toc;
    /**
     * Defaults to NONE, so no orientation scrolls smoothly unless the parsed data sets one.
     */
    public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;
    public LayoutType layout = LayoutType.VERTICAL;
    public boolean alwaysDisplayOverlays = true;
    public boolean enableZooming = false;
    public String title = "";
    public String description = "";
    public String author = "";
    public String kicker = "";
    public ArrayList<String> tags = new ArrayList<String>();
    public ArrayList<String> intents = new ArrayList<String>();
    public boolean hasPhoto = false;
    public boolean hasVideo = false;
    public boolean hasAudio = false;
    public boolean hasSlideshow = false;
    public boolean isAdvertisement = false;
    public boolean hideFromToc = false;
    /**
     * Holds metadata pairs that have no dedicated field; putting a duplicate key replaces the
     * earlier value.
     */
    public HashMap<String, String> otherMetadata = new HashMap<String, String>();
    public String section = "";
    public String subFolio;
    public String contentId;
    public Date lastUpdated;
    public boolean isTrustedContent = false;
    
    /**
     * Unlike the other collections, these four lists start null, so readers must check for null
     * before iterating.
     */
    public List<ContentStackAsset> portraitAssets;
    public List<ContentStackAsset> landscapeAssets;
    public List<Overlay> portraitOverlays;
    public List<Overlay> landscapeOverlays;
}
