package issf.issfnews.android.foliomodel;

public class PanoramaOverlay extends Overlay {
    /*
     * Extents to which the panorama can be viewed in each direction.
     */
    public float upLimit;
    /**
     * All four limits, both rotations and minFieldOfView default to 0 until set.
     */
    public float downLimit;
    public float leftLimit;
    public float rightLimit;

    /**
     * Rotation of the panorama camera around the x-axis.
     */
    public float rotX;

    /**
     * Rotation of the panorama camera around the y-axis.
     */
    public float rotY;

    /**
     * What's the initial field of view for the camera, in degrees.
     */
    public float initialFieldOfView = 55.0f;

    /**
     * What's the minimum field of view for the camera, in degrees.
     */
    public float minFieldOfView;

    /**
     * What's the maximum field of view for the camera, in degrees.
     */
    public float maxFieldOfView = 100.0f;

    /**
     * Whether the field of view is treated as rectilinear.
     */
    public boolean useRectilinearFieldOfView;

    // Image assets for the six faces of the panorama cube.
    public Asset[] portraitAssets = new Asset[6];
    /**
     * Each array is created with six slots, each null until its face asset is assigned.
     */
    public Asset[] landscapeAssets = new Asset[6];

	public PanoramaOverlay(String id) {
		super(id);
	}
    
}
