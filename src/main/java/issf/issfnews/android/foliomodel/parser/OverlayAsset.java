package issf.issfnews.android.foliomodel.parser;

import issf.issfnews.android.foliomodel.Dimension;

/**
 * All properties specific to an image that is displayed as a overlay.
 */
class OverlayAsset
{
    /** The type of the asset. */
    public AssetType type = AssetType.RASTER;

    /** Is the image based on landscape orientation. */
    public boolean isLandscape;

    /** The dimension of the asset. */
    public Dimension size;

    /** This field can be left undefined if id is defined in the asset. */
    public String source;

    /** This field can be left undefined if source is defined in the asset. */
    public String id;

    /** Optional tag of the asset. */
    public String tag;
}
