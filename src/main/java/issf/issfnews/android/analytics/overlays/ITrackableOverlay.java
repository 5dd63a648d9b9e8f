/*
 * Lets an overlay expose the OverlayTracker that records its analytics.
 */
package issf.issfnews.android.analytics.overlays;

public interface ITrackableOverlay {

    public OverlayTracker getTracker();
}
