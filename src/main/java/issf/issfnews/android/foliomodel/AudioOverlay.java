/*
 * Describes an audio overlay: the sound's URI, auto-start and its delay, whether playback
 * continues in the background, and separate play and pause image lists for each orientation.
 */
package issf.issfnews.android.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {

    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean continuePlayingInBackground = false;
    public Uri uri;
    public List<Asset> landscapePlayAssets;
    public List<Asset> landscapePauseAssets;
    public List<Asset> portraitPlayAssets;
    public List<Asset> portraitPauseAssets;
    
    
    public AudioOverlay(String id) {
		super(id);
	}
}
