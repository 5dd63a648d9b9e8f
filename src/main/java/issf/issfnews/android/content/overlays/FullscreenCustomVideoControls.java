package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The video controls of the fullscreen video layout (fullscreen_video_overlay_view). They behave as
 * the inline controls; FullscreenVideoActivity sets their fullscreen state and, in immersive mode,
 * moves them above the navigation bar.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls
{
	public FullscreenCustomVideoControls(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
