// Stand-in for the maker's native PDF Reader engine viewer (com.adobe.reader.ARViewer), which can't
// be had here. It has no worker thread of its own: posted work runs at once on the caller's thread.
package com.adobe.reader;

import android.content.Context;

import issf.issfnews.android.pdf.TetraPdfLibrary;

public class ARViewer
{
	public ARViewer(Context context, TetraPdfLibrary library)
	{
	}

	public void postToWorkerThread(Runnable runnable)
	{
		runnable.run();
	}

	public void trimCache(ARDocViewManager docViewManager)
	{
	}
}
