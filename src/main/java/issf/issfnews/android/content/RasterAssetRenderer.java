package issf.issfnews.android.content;

import issf.issfnews.android.foliomodel.RasterAsset;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Simple class to render a raster asset with Bitmap decode.
 *
 */
public class RasterAssetRenderer extends AbstractRenderer {
	private final RasterAsset _asset;
	private final BitmapFactory _bitmapFactory;
	
	/**
	 * RasterAssetRenderer constructor
	 * 
	 * @param asset
	 * @param rasterScheduler
	 * @param bitmapFactory
	 */
	public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> rasterScheduler, BitmapFactory bitmapFactory) {
		super(rasterScheduler);

		_asset = asset;
		_bitmapFactory = bitmapFactory;
	}

	/**
	 * Decode the bitmap 
	 */
	@Override
	public RefCountedBitmap render() {
		// Decodes the whole file on every call, with no scaling, viewport or caching here.
		return _bitmapFactory.decodeFile(_asset.uri.getPath());
	}

	/**
	 * toString
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + ", uri:" + _asset.uri;
	}
}
