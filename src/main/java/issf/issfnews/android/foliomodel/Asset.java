package issf.issfnews.android.foliomodel;

import android.net.Uri;

public abstract class Asset {
    /** URI to the asset */
    public Uri uri;
    
    /** 
     * The native dimensions of the asset. This may be null 
     */
    public Dimension size;
    
    public Asset(Uri newAssetUri, Dimension newDimension)
    {
        // This check runs only with assertions enabled; otherwise a null uri is accepted.
        assert(newAssetUri != null);
        uri = newAssetUri;
        size = newDimension;
    }
}
