package issf.issfnews.android.library.preview;

import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.model.Folio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps previews in memory, each with one reference held by the cache.
 *
 * getPreview hands out the cached bitmap without taking a reference for the caller: the
 * RequestFulfiller retains it itself before it completes with it.
 */
class MemoryPreviewCache implements PreviewCache {

    private final Map<PreviewDescriptor, RefCountedBitmap> _previews =
            new HashMap<PreviewDescriptor, RefCountedBitmap>();

    MemoryPreviewCache() {
    }

    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        return _previews.get(descriptor);
    }

    /**
     * Takes a reference on the bitmap and drops the one on the bitmap it replaces, if any.
     */
    @Override
    public void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        RefCountedBitmap replaced;
        synchronized (this) {
            if (_previews.get(descriptor) == bitmap) {
                return;
            }
            bitmap.retain();
            replaced = _previews.put(descriptor, bitmap);
        }
        if (replaced != null) {
            replaced.release();
        }
    }

    @Override
    public void trimCache(List<Folio> foliosToKeep) {
        final List<RefCountedBitmap> dropped = new ArrayList<RefCountedBitmap>();
        synchronized (this) {
            Iterator<Map.Entry<PreviewDescriptor, RefCountedBitmap>> it = _previews.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<PreviewDescriptor, RefCountedBitmap> entry = it.next();
                if (!foliosToKeep.contains(entry.getKey().folio)) {
                    dropped.add(entry.getValue());
                    it.remove();
                }
            }
        }
        for (RefCountedBitmap bitmap : dropped) {
            bitmap.release();
        }
    }
}
