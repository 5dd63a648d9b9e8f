package issf.issfnews.android.pdf;

import android.content.Context;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base class that provides common interfaces and members for
 * PdfLibrary class.
 */
public abstract class PdfLibrary {

    /**
     * All state is static and shared by every library instance; each constructor replaces
     * _appContext and starts a new, empty document map.
     */
    protected static boolean _initialized = false;
    protected static Context _appContext = null;
    protected static PdfDocument _currentPdf = null;
    protected static ConcurrentHashMap<String,PdfDocument> _pdfDocMap = null;

    /**
     * Constructs PdfLibrary instance associated with specified context
     * instance.
     *
     * @param context
     */
    public PdfLibrary(Context context) {
        if (context == null) {
            throw new NullPointerException("context was null");
        }

        _appContext = context;
        _pdfDocMap =  new ConcurrentHashMap<String,PdfDocument>();
    }

    /**
     * Creates a PdfDocument instance associated to the caller-provided
     * Pdf-file. The document instance is a reference-counting instance
     * of which reference-count value is incremented when the document
     * is returned, and needs to be disposed by invoking
     * releasePdfDocument() method to decrement the reference-count value.
     *
     * @param filePath A Pdf-file path to be associated to the PdfDocument
     *        instance to be created.
     * @return PdfDocument instance to the caller, which is ref-counted.
     */
    public abstract PdfDocument newPdfDocument(String filePath);

    public abstract void postToWorkerThread(Runnable runnable);

    /**
     * Releases a previously leased instance of the PDF document.
     *
     * If the document's reference-counting value becomes zero,
     * PdfDocument.close() is invoked to close the pdf document.
     *
     * @param pdfDoc A pdf document to be released.
     */
    public synchronized void releasePdfDocument(PdfDocument pdfDoc) {
        // Does nothing until a subclass sets _initialized, or when pdfDoc is null.
        if (!_initialized || pdfDoc == null) {
            return;
        }

        // Closes and unmaps only on the last release, so the next newPdfDocument for that path
        // builds a new document.
        if (pdfDoc.Release() == 0) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
            pdfDoc.close();
            _pdfDocMap.remove(pdfDoc.getFilePath());
        }
    }

    public synchronized void onGetPageBitmap(PdfDocument pdfDoc) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());
        // Release comes before AddRef. The previous current document closes here if this hold was
        // its last reference.
        if (_currentPdf != null) {
            releasePdfDocument(_currentPdf);
        }

        _currentPdf = pdfDoc;
        _currentPdf.AddRef();
    }

    public synchronized void releaseResources() {
        if (!_initialized) {
            return;
        }

        // 1. Release the _currentPdf
        releasePdfDocument(_currentPdf);
        _currentPdf = null;

        // 2. Close all of outstanding leased
        if (!_pdfDocMap.isEmpty()) {
            // Anything still mapped was never fully released; each document is closed whatever its
            // count, and then the map is emptied.
            DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected",
                     _pdfDocMap.size());

            for (Map.Entry<String,PdfDocument> item : _pdfDocMap.entrySet()) {
                PdfDocument pdfDoc = item.getValue();
                pdfDoc.close();
            }

            _pdfDocMap.clear();
        }
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }

}
