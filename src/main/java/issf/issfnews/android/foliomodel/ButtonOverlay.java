/*
 * Describes a bindable button with one image per visual state and orientation, and a state
 * transition duration that defaults to 500.
 */
package issf.issfnews.android.foliomodel;

public class ButtonOverlay extends BindableOverlay {
	
	public ButtonOverlay(String id) {
		super(id);
	}
	
    public int stateTransitionDuration = 500;
    public Asset landscapeDownAsset;
    public Asset landscapeNormalAsset;
    public Asset landscapeDisabledAsset;
    public Asset landscapeSelectedAsset;
    public Asset portraitDownAsset;
    public Asset portraitNormalAsset;
    public Asset portraitDisabledAsset;
    
}
