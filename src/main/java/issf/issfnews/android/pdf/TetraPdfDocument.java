/*
 * Renders PDF pages asynchronously through a PageView tied to this document. Until onOpened is
 * called, each request opens the document; after that, requests ask for page bitmaps. Only one
 * request may be pending at a time, guarded by the inherited _renderPending flag, which the base
 * onPageBitmapReady clears before it notifies the attached sinks. Synchronous rendering always
 * returns null.
 */
package issf.issfnews.android.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;

import issf.issfnews.android.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument {

    private final PageView _pageView;

    /**
     * Construct a TetraPdfDocument instance for a particular pdf-file-path.
     *
     * @param pdfLibrary
     * @param filePath
     */
    public TetraPdfDocument(TetraPdfLibrary pdfLibrary, String filePath) {
        super(pdfLibrary, filePath);

        _pageView = new PageView(this);
    }

    @Override
    public synchronized void close() {
        // The base close clears the pending and opened flags before the PageView closes the
        // document.
        super.close();
        _pageView.closeDocument();
    }

    public void postToWorkerThread(Runnable runnable) {
        if (_pdfLibrary == null) {
            throw new IllegalStateException("_pdfLibrary is null");
        }
        ((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnable);
    }

    @Override
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest pageBitmapRequest) {
        // A second request made while one is pending throws instead of queueing.
        if (!_renderPending.compareAndSet(false, true)) {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        _pdfLibrary.onGetPageBitmap(this);

        // Until onOpened sets _opened, each request goes to openDocument rather than to
        // getPageBitmap.
        if (!_opened) {
            _pageView.openDocument(pageBitmapRequest);
        } else {
            _pageView.getPageBitmap(pageBitmapRequest);
        }
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pageBitmapRequest) {
        // synchronous rendering is not supported
        return null;
    }

    @Override
    public void cancelGetPageBitmap() {
        // getAndSet makes the PageView cancel only when a request was pending, and only once for
        // that request.
        if (_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    public void trimCache(ARDocViewManager arDocViewManager) {
        // Cache trimming is delegated to the library, and is skipped when there is no library.
        if (_pdfLibrary != null) {
            ((TetraPdfLibrary)_pdfLibrary).trimCache(arDocViewManager);
        }
    }

    public void onOpened() {
        _opened = true;
    }

    public PageView getPageView() {
        return _pageView;
    }

}
