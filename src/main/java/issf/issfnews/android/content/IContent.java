/*
 * Contract for displayable content: its Android view, a layer-type setter that reports support, a
 * per-state memory estimate, and a lifecycle delegate.
 */
package issf.issfnews.android.content;

import android.view.View;

import issf.issfnews.android.content.delegates.IContentLifecycle;

public interface IContent {
	
	public View getView();
	
	/** @see View#getLayerType() */
	public boolean setLayerType(final int layerType);
	
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState);
	
	
	public IContentLifecycle getLifecycleDelegate();
}
