package issf.issfnews.android.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;

import issf.issfnews.android.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The base class that provides common interfaces and members for PdfDocument class.
 *
 */
public abstract class PdfDocument {

    protected final PdfLibrary _pdfLibrary;
    protected final String _filePath;

    /**
     * Guarded by this. Counts leases from newPdfDocument plus the library's current-document hold.
     */
    protected int _refCount = 0;
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
    /**
     * True while a render is outstanding; a second concurrent request is refused while it is set.
     */
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);

    /**
     * volatile because render and worker threads read it without taking the lock.
     */
    protected volatile boolean _opened = false;

    /**
     * Constructs a PdfDocument associated with PdfLibrary instance and specified
     * with given PDF-filePath.
     *
     * @param pdfLibrary
     * @param filePath
     */
    public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    /**
     * Thread safe method to increment the reference counting member
     * of the document instance.
     * To be called by PdfLibrary instance when the application
     * leases it to the caller. Any directly invoked call to it
     * needs a future balancing call to Release() method.
     */
    public synchronized void AddRef() {
        _refCount++;
    }

    /**
     * Thread safe method to release a leased PdfDocument instance
     * by decrementing the reference counting member.
     * Any directly invoked call should be matched with prior call of
     * AddRef().
     * @return Decremented reference-counting value.
     */
    public synchronized int Release() {
        // Calling Release more often than AddRef throws instead of letting the count go negative.
        if (_refCount <= 0) {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }

        // Returns the new count; the library closes the document and drops it from its map when
        // this reaches 0.
        return --_refCount;
    }

    /**
     * Thread safe method to attach the provided sink to the caller-provided
     * pdf document
     * @param sink The pdf-document-advise-sink payload to be attached.
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        // Null and duplicate sinks are ignored, so each attached sink is called at most once per
        // bitmap.
        if (sink != null && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    /**
     * Thread safe method to detach the provided sink from the caller-provided
     * pdf document.
     * @param sink The pdf-document-advise-sink payload to be detached.
     */
    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }

    /**
     * To be called by base class right after setting PDF file path
     * @return
     */
    public boolean open() {
        return true;
    }

    /**
     * To be called by base class to see whether the PDF document is opened
     * @return
     */
    public boolean isOpened() {
        return _opened;
    }

    /**
     * Close the PdfDocument instance when the reference-count becomes
     * zero by clearing the pending-render and opened states.
     */
    public synchronized void close() {
        // Leaves _refCount and the sinks untouched; the library calls this once the count reaches
        // 0.
        _renderPending.set(false);
        _opened = false;
    }

    /**
     * Returns file-path to the PDF file.
     * @return
     */
    public String getFilePath() {
        return _filePath;
    }

    /**
     * Invoked from the Render thread.
     *
     * @param status
     * @param pageNum
     * @param bitmap
     * @param cropRect
     */
    public void onPageBitmapReady(int status, int pageNum,
            Bitmap bitmap, Rect cropRect) {
        // Cleared before the sinks run, so a sink may issue the next request from its callback.
        _renderPending.set(false);

        List<IPdfDocumentAdviseSink> nonSyncSinkList;
        // Copies the list under the lock and calls the sinks outside it, so a sink can attach or
        // detach during its callback without a ConcurrentModificationException.
        synchronized (this) {
            nonSyncSinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }
        for (IPdfDocumentAdviseSink sink : nonSyncSinkList) {
            sink.onPageBitmapReady(status, pageNum, bitmap, cropRect);
        }
    }

    /**
     * Renders a page bitmap asynchronously and retuns it to the caller
     * through Async-callback sink.
     *
     * If the GetPageBitmap() is issued at the front-end, and the original
     * caller is no longer requesting for data, caller may disconnect any
     * Advise-sink connected for returning bitmap through Async callback.
     * In this case, implementation at the PDF library needs to silently
     * discard it or wait for the rendering completion of the prior render-request.
     * For caching the bitmap onto the front-end bitmap cache, implementation at
     * the PdfDocument object needs to dispose it by invoking {PdfBitmap-Object}.Release()
     * method.
     *
     * @param pageBitmapRequest The request describing the page and the area to be rendered.
     */
    public abstract void getPageBitmapAsync(PdfPageBitmapRequest pageBitmapRequest);

    /**
     * Renders this page to a bitmap synchronously and retuns it to the caller.
     */
    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pageBitmapRequest);

    /**
     * Cancel the pending GetPageBitmap API
     */
    public abstract void cancelGetPageBitmap();

}
