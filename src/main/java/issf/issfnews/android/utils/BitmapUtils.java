package issf.issfnews.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers for decoding options and bitmap memory estimates.
 */
@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() {}

    /**
     * Creates decoding options that decode into the given bitmap when one is given. The decoded
     * bitmap is mutable, so it can itself be reused later.
     * @param reuse the bitmap to decode into, or null to let the decoder allocate one
     * @param inSampleSize the sample size to decode with (1 = full size)
     * @return the new options
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap reuse, int inSampleSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = reuse;
        options.inMutable = true;
        options.inSampleSize = inSampleSize;
        return options;
    }

    /**
     * Estimates the memory of an ARGB_8888 bitmap of the given size.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Estimates the memory of a bitmap of the given size and config. For example, 200x100 gives
     * 80000 bytes for ARGB_8888 and 40000 for RGB_565.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        return width * height * getBytesPerPixel(config);
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == null) {
            return 4;
        }
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
            case ARGB_4444:
                return 2;
            case RGBA_F16:
                return 8;
            default:
                return 4;
        }
    }
}
