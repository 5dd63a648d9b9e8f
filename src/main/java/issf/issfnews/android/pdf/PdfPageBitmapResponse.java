/*
 * Groups the result of one page render: status, page number, bitmap and crop box, which stay -1 or
 * null until set.
 */
package issf.issfnews.android.pdf;

import android.graphics.Rect;

import issf.issfnews.android.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {

    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;
}
