// Stand-in for the maker's native PDF Reader engine page view (com.adobe.reader.PageView), which
// can't be had here. It renders nothing: JNIInitializer.ensureInit answers false, so no
// TetraPdfDocument, and with it no PageView, is made.
package com.adobe.reader;

import issf.issfnews.android.pdf.PdfPageBitmapRequest;
import issf.issfnews.android.pdf.TetraPdfDocument;

public class PageView
{
	public PageView(TetraPdfDocument document)
	{
	}

	public void openDocument(PdfPageBitmapRequest request)
	{
	}

	public void getPageBitmap(PdfPageBitmapRequest request)
	{
	}

	public void cancelGetPageBitmap()
	{
	}

	public void closeDocument()
	{
	}
}
