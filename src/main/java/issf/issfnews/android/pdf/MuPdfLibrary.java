package issf.issfnews.android.pdf;

import android.content.Context;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.image.BitmapPool;

import javax.inject.Inject;

/**
 * The MuPdfLibrary maintains a private worker thread for non-UI thread function calls to MuPDF,
 * and returns cached MuPdfDocument instances to the caller.
 * It constructs the MuPdfDocument instance by using the injected Recycle-bitmap pool.
 */
public class MuPdfLibrary extends PdfLibrary {

    @Inject
    static BitmapPool _bitmapPool;
    private static MuPdfWorkerThread _workerThread = null;

    /**
     * Constructs MuPdfLibrary instance to manage the PdfDocument instance associated
     * with given Android context.
     * @param context
     */
    public MuPdfLibrary(Context context) {
        super(context);
        // _initialized is static, so this enables releasePdfDocument and releaseResources for
        // every library instance.
        _initialized = true;

        // The constructor blocks until the worker has built its Handler; without this wait, an
        // early post would be dropped with only a log.
        Object workerReadySignal = new Object();
        // The worker field is static, so a second instance replaces the worker that all posts go
        // to.
        _workerThread = new MuPdfWorkerThread(workerReadySignal);
        _workerThread.start();
        // wait for completion of worker-thread's init
        synchronized (workerReadySignal) {
            try {
                while (!_workerThread.isReady()) {
                    workerReadySignal.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // There is one cached document per path. Repeat calls share it and only raise its count,
        // so each call needs a matching releasePdfDocument.
        MuPdfDocument pdfDoc = (MuPdfDocument) _pdfDocMap.get(filePath);
        if (pdfDoc == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }
        pdfDoc.AddRef();

        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnable) {
        _workerThread.post(runnable);
    }

}
