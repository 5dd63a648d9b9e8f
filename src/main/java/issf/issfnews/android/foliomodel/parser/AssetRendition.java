package issf.issfnews.android.foliomodel.parser;

import android.net.Uri;

import issf.issfnews.android.foliomodel.Dimension;

/**
 * An instance of this class represents all data related to a rendition of an asset.
 */
class AssetRendition
{
    /** The type of the asset. */
    public AssetType type;

    /** Does the asset include overlays. */
    public boolean includesOverlays = false;

    /** Is the asset paginated. */
    public boolean paginated = false;

    /** The dimension of the asset. */
    public Dimension size;

    /** The path (URL) to the asset. */
    public Uri source;
}
