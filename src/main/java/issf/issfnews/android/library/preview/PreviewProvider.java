package issf.issfnews.android.library.preview;

import issf.issfnews.android.image.RefCountedBitmap;

/**
 * A source of preview images.
 */
public interface PreviewProvider {

    /**
     * @return the preview, or null when this provider has none. Except for the memory cache
     * (see MemoryPreviewCache), the returned reference belongs to the caller.
     * @throws InterruptedException when the thread is interrupted while loading
     */
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
