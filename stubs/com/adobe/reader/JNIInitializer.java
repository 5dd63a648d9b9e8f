// Stand-in for the maker's native PDF Reader engine loader (com.adobe.reader.JNIInitializer), which
// can't be had here. The native library never loads, so the app keeps to its MuPDF path.
package com.adobe.reader;

public final class JNIInitializer
{
	private JNIInitializer()
	{
	}

	/**
	 * Always false: there is no native library to load.
	 */
	public static boolean ensureInit(String soPath)
	{
		return false;
	}
}
