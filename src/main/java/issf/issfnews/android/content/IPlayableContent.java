/*
 * Content that hands out an IPlayable delegate through getPlayDelegate.
 */
package issf.issfnews.android.content;

import issf.issfnews.android.content.delegates.IPlayable;

public interface IPlayableContent {
	
	public IPlayable getPlayDelegate();
}
