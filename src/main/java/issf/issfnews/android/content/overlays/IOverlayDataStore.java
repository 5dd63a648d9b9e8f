/*
 * Contract for storing and retrieving arbitrary data keyed by overlay model.
 */
package issf.issfnews.android.content.overlays;

import issf.issfnews.android.foliomodel.Overlay;

public interface IOverlayDataStore
{
	public Object retrieveDataForOverlay(Overlay model);
	public void storeDataForOverlay(Overlay model, Object data);
}
