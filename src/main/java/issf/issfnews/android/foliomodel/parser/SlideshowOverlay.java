package issf.issfnews.android.foliomodel.parser;

import android.graphics.Rect;

import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The per-orientation layouts and asset tables all start null and must be checked before use; only
 * the scalar fields have defaults.
 */
class SlideshowOverlay extends Overlay
{
    /**
     * Plain holder for one button's data; every field starts null or false until assigned.
     */
    static final class Button
    {
        public String targetId;
        public Rect bounds;
        public String defaultId;
        public String selectedId;
        public boolean stopEnabled;
    }

    /**
     * displayBounds and buttons both start null; a layout with no buttons may still leave buttons
     * null rather than empty.
     */
    static final class Layout
    {
        public Rect displayBounds;
        public List<Button> buttons;
    }


    /** Content should be cross faded if the asset supports it. */
    public boolean crossFadeImages = true;

    /** If cross faded is true this specifies the percent through the image animation when the transition to the next image
     * begins.  This should be greater than zero and less than 1.0. */
    public float crossFadeImageDelay = 0.5f;

    /** The image should be displayed as selected by default. */
    public boolean defaultSelected = true;

    /** Automatically starts playback when displayed. */
    public boolean autoStart = false;

    /** Delay in seconds before automated playback begins. */
    public float autoStartDelay = 0;

    /** Number of times to animate through the images.  A value of -1 will cause the images to loop indefinitely and 0
     * will only initially show the selected content. */
    public int loopCount = -1;

    /** Reverses the order of the images. */
    public boolean reverseImageOrder = false;

    /** Tap directly on a asset to advance to the next image. */
    public boolean tapEnabled = true;

    /** Swipe to move to the subsequent images. */
    public boolean swipeEnabled = true;

    /** The animation stops at the most recently swiped to asset rather than continuing to play after the swipe. */
    public boolean swipeStop = false;

    /** Delay between transitioning from one image to the next. */
    public float autoTransitionDuration = 2.0f;

    public boolean autoPlayStopAtLast = false;

    /** Portrait specific layout data. */
    public Layout portraitLayout;

    /** Landscape specific layout data. */
    public Layout landscapeLayout;

    /** Table to get the asset that represents each state of the slide show. */
    public LinkedHashMap<String, Asset> landscapeAssets;
    /**
     * LinkedHashMap keeps the slideshow states in insertion order, so iteration follows the order
     * in which they were added.
     */
    public LinkedHashMap<String, Asset> portraitAssets;

    /**
     * Constructor.
     *
     * @param id - unique ID of the overlay
     */
    public SlideshowOverlay(String id)
    {
        super(id);
    }
}
