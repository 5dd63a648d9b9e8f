// Stand-in for the maker's native PDF Reader engine application object (com.adobe.reader.ARApp),
// which can't be had here. It holds nothing.
package com.adobe.reader;

import android.content.Context;

public final class ARApp
{
	private static final BitmapPool BITMAP_POOL = new BitmapPool();

	private ARApp()
	{
	}

	/**
	 * The engine's bitmap pool; this stand-in keeps no bitmaps.
	 */
	public static final class BitmapPool
	{
		public void onNewPDFDocument()
		{
		}

		public void releaseResource()
		{
		}
	}

	public static void init(Context context)
	{
	}

	public static BitmapPool getBitmapPool()
	{
		return BITMAP_POOL;
	}
}
