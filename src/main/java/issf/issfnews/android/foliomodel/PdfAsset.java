/*
 * Asset pointing to one page of a PDF, chosen by pageIndex.
 */
package issf.issfnews.android.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset {

    public int pageIndex = 0;
    
    public PdfAsset(Uri uri, int pageIndex, Dimension size)
    {
        super(uri, size);
        this.pageIndex = pageIndex;
    }

}
