package issf.issfnews.android.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents any kind of overlay that can be the target of bindings and
 * actions.
 */
public abstract class BindableOverlay extends Overlay {
	public BindableOverlay(String id) {
		super(id);
	}

    /**
     * The reference is final and per instance; callers add bindings rather than replacing the
     * list.
     */
    public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
    
}
