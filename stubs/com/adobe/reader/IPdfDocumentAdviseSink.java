// Stand-in for the maker's native PDF Reader engine callback interface
// (com.adobe.reader.IPdfDocumentAdviseSink), which can't be had here.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink
{
	/**
	 * A page bitmap is ready. status: 0 ok, 5 timeout, 6 cancelled, 7 out of memory, other values
	 * an error.
	 */
	void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
