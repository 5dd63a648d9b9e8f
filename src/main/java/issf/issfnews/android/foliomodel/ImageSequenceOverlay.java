/*
 * Describes an image sequence: frame lists per orientation, playback rate, auto-start and looping,
 * and which gestures may step through frames.
 */
package issf.issfnews.android.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {
    /**
     * (1/60) * 960 evaluates to 16 frames per second.
     */
    public float framesPerSecond = (float)(1./60. * 960.);
    public boolean circularViewEnabled = true;
    public boolean swipeEnabled = true;
    public boolean tapEnabled = true;
    public boolean autoStart = false;
    public boolean autoPlayStopAtLast = false;
    public int autoStartDelay = 0;
    public int loopCount = 0;
    public boolean reverseImageOrder = false;
    
    public List<Asset> landscapeAssets;
    public List<Asset> portraitAssets;
    
    
	public ImageSequenceOverlay(String id) {
		super(id);
	}
}
