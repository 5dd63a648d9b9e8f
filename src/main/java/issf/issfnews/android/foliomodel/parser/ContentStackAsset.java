package issf.issfnews.android.foliomodel.parser;

/**
 * A simple data container for asset properties of a content stack.
 */
class ContentStackAsset
{
    /** The asset related data for the thumbnail representation (when used in TOC). */
    public AssetRendition thumbnail;

    /** The asset related data for the scrubber thumbnail. */
    public AssetRendition scrubber;

    /** The asset related data for rendition of the full representation of an asset. */
    public AssetRendition content;
}
