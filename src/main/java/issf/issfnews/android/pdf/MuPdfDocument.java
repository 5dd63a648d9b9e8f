/*
 * Renders the pages of one PDF file through MuPDFCore, drawing into bitmaps borrowed from a shared
 * pool. The constructor opens the core; if that fails, _opened stays false and every later render
 * returns null. Rendering is synchronous only, and the inherited _renderPending flag allows one
 * render at a time per document. close first clears the base state, then leaves the destruction of
 * the native core to the library's worker thread.
 */
package issf.issfnews.android.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.image.BitmapPool;
import issf.issfnews.android.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument {

    private MuPDFCore _muPdfCore = null;
    private int _numPages = 0;
    private final BitmapPool _bitmapPool;

    /**
     * Ctor of MuPdfDocument.
     *
     * @param pdfLibrary
     * @param bitmapPool
     * @param filePath
     */
    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, String filePath) {
        super(pdfLibrary, filePath);

        _bitmapPool = bitmapPool;
        try {
            // Any exception from opening the file or counting its pages is caught below, so a bad
            // file does not make the constructor throw.
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;
        } catch (Exception e) {
            _opened = false;
        }

        // A file that opens but has zero pages is still marked as opened; the condition is only
        // logged.
        if (!_opened || _numPages == 0) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    @Override
    public synchronized void close() {
        super.close();

        // closeInternal runs later on the worker thread, so the native core is freed there rather
        // than on the caller's thread.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    /**
     * Asynchronous requests are dropped without any callback, so callers must use
     * getPageBitmapSync.
     */
    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest request) {
        // currently not supported
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        RefCountedBitmap rcBitmap = null;

        if (_opened) {
            // compareAndSet claims the render slot; a second concurrent call throws instead of
            // waiting.
            if (!_renderPending.compareAndSet(false, true)) {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }

            // Makes this the library's current document, which adds a reference to it and releases
            // the previously current one.
            _pdfLibrary.onGetPageBitmap(this);

            // get bitmap from Recycle-bitmap pool
            Dimension size = new Dimension(request.srcRect.width(), request.srcRect.height());
            try {
                // The bitmap is sized to srcRect only, not to the whole page.
                rcBitmap = _bitmapPool.getBitmap(size, Bitmap.Config.ARGB_8888, false);

                if (rcBitmap != null) {
                    // zoomed view size in the pdf page
                    int viewWidthSize = (int)Math.round(request.declaredSize.width * request.zoomLevel);
                    int viewHeightSize = (int)Math.round(request.declaredSize.height * request.zoomLevel);

                    _muPdfCore.drawPage(rcBitmap.getBitmap(), request.pageNum, viewWidthSize, viewHeightSize,
                            request.srcRect.left, request.srcRect.top, request.srcRect.width(), request.srcRect.height(),
                            request.isOverlay);

                    // Thread.interrupted also clears the interrupt flag; an interrupted render
                    // releases its bitmap and returns null.
                    if (Thread.interrupted()) {
                        rcBitmap.release();
                        rcBitmap = null;
                    }
                }
            } catch(OutOfMemoryError ome) {
                throw ome;
            } finally {
                // The finally block frees the render slot on every exit, including the
                // OutOfMemoryError that is rethrown.
                _renderPending.set(false);
            }
        }

        // The result is null when the document is not opened, when the pool gave no bitmap, or
        // when the thread was interrupted.
        return rcBitmap;
    }

    @Override
    public void cancelGetPageBitmap() {
        // This only frees the render slot; a drawPage call that is already running is not stopped.
        _renderPending.set(false);
    }

    /** To be called on worker(non-UI) thread for closing the Document */
    private void closeInternal() {
        // The null check lets a repeated call do nothing.
        if (_muPdfCore != null) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
