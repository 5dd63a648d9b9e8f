package issf.issfnews.android.library.preview;

import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.model.Folio;

import java.util.List;

/**
 * A preview provider that previews can be stored in.
 */
public interface PreviewCache extends PreviewProvider {

    /**
     * Stores the preview for the descriptor. The caller keeps its reference; a cache that holds on
     * to the bitmap takes its own.
     */
    void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) throws Exception;

    /**
     * Drops every preview whose folio is not in the list.
     */
    void trimCache(List<Folio> foliosToKeep) throws InterruptedException;
}
