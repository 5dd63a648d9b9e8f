/*
 * Asset pointing to a raster image; adds nothing to Asset.
 */
package issf.issfnews.android.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset {

    public RasterAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
