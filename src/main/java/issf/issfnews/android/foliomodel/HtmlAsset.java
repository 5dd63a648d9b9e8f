/*
 * Asset whose URI points to HTML content; adds nothing to Asset.
 */
package issf.issfnews.android.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset {

	public HtmlAsset(Uri uri, Dimension size)
	{
		super(uri, size);
	}
}
