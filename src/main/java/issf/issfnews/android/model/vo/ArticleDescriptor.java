/*
 * Holds one article's metadata as public fields that callers set and read directly; the class has
 * no behaviour of its own. Boxed types with null defaults let an unset value be told apart from
 * zero or false. Portrait and landscape settings are kept in parallel fields: page counts, tiles,
 * layout policy, smooth scrolling and thumbnails. Because the class is Serializable, its field
 * types must also be serializable for an instance to be written out.
 */
package issf.issfnews.android.model.vo;

import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.foliomodel.Tile;
import issf.issfnews.android.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArticleDescriptor implements Serializable {
    public String id = null;
    public String serverId = null;
    public Integer serverVersion = null;
    /**
     * root has no initializer, but as an object field it still starts as null.
     */
    public File root;
    public Long downloadSize = null;
    public Long uncompressedSize = null;
    public String md5 = null;
    public String section = null;
    public DownloadPriority downloadPriority = null;
    public Integer portraitPages = null;
    public Integer landscapePages = null;

    public List<Tile> portraitTiles = null;
    public List<Tile> landscapeTiles = null;

    public LayoutType portraitLayoutPolicy = null;
    public SupportedOrientations orientations = null;
    public Boolean isPortraitSmoothscrolling = null;

    public LayoutType landscapeLayoutPolicy = null;
    public Boolean isLandscapeSmoothscrolling = null;

    /**
     * The fields from here through hideFromToc have no initializer, yet each still starts as null.
     */
    public String title;
    public String description;
    public String author;
    public String kicker;
    public Integer index;
    public Boolean hasPhoto;
    public Boolean hasVideo;
    public Boolean hasAudio;
    public Boolean hasSlideshow;
    public Boolean isAdvertisement;
    public Boolean hideFromToc;
    public TargetDimension targetDimensions = null;

    public Version formatVersion = null;
    public Version targetViewerVersion = null;

    public String portraitThumbnail = null;
    public String landscapeThumbnail = null;
    public String tocThumbnail = null;
    public Date lastUpdated = null;
    public Boolean alwaysDisplayOverlays = null;
    public Boolean enableZooming = null;
    /**
     * tags and intents are declared as ArrayList rather than List, so only that type or its
     * subclasses can be assigned.
     */
    public ArrayList<String> tags = null;

    public ArrayList<String> intents = null;
    public HashMap<String, String> otherMetadata = null;
    public Boolean isTrustedContent = null;
}
