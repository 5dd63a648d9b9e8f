package issf.issfnews.android.content;

import android.graphics.Rect;

/** Content that can be scaled (zoomed). */
public interface IScalableContent {
	
	/** @param viewportRectWhenScaled - the rectangle of the content to view, in the
	 *		coordinate space of its scaled state
	 * @param force - whether or not to apply the viewport even if nothing has changed
	 */
	public void setViewportWhenScaled(final Rect viewportRectWhenScaled, final boolean force);
	
	/** @param scale - the current scale
	 * @param minimumScale - the minimum scale
	 * @param visibleRectWhenScaled - the visible rectangle in the coordinate space of the scaled state
	 * @param force - whether or not to apply the scale even if it hasn't changed
	 */
	public void setScalingFactor(
		final float scale,
		final float minimumScale,
		final Rect visibleRectWhenScaled,
		final boolean force);
}
