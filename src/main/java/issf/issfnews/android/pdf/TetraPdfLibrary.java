/*
 * Wraps the Adobe Reader native library as a PdfLibrary. The constructor loads the native library
 * and, only if that succeeds, sets up the reader app and a shared viewer. newPdfDocument hands out
 * one shared document per file path from the inherited map, calling AddRef on every call.
 * Worker-thread posting and cache trimming go through the static viewer and do nothing while it is
 * null.
 */
package issf.issfnews.android.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

/**
 * PdfLibrary backed by the Adobe Reader native library.
 */
public class TetraPdfLibrary extends PdfLibrary {

    /**
     * Static, so it is shared by all instances; it stays null when native loading fails, which is
     * why postToWorkerThread and trimCache check it.
     */
    private static ARViewer _arViewer = null;

    public TetraPdfLibrary(Context appContext) {
        super(appContext);

        // Load the native reader library from the application's lib directory
        _initialized = JNIInitializer.ensureInit((appContext
                .getApplicationInfo().dataDir + "/lib/libAdobeReader.so"));
        // Returning early leaves ARApp and the viewer unset, and newPdfDocument then returns null
        // for every path.
        if (!_initialized) {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
            return;
        }

        ARApp.init(_appContext);
        
        _arViewer = new ARViewer(_appContext, this);
        
    } 

    /**
     * Returns the cached PdfDocument for the given path, creating it if needed,
     * and calls AddRef on it. Returns null if the library is not initialized.
     */
    @Override
    public synchronized PdfDocument newPdfDocument(String filePath) {
        // The path check comes before the _initialized check, so a null or empty path throws even
        // when the library failed to load.
        if (null == filePath || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        PdfDocument doc = null;
        if (_initialized) {
            // The bitmap pool is notified on every call, cache hits included.
            ARApp.getBitmapPool().onNewPDFDocument();
            
             doc = _pdfDocMap.get(filePath);
             // For example, two calls with the same path return the same object, and AddRef runs
             // once for each call.
             if (null == doc) {

                 DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
                 
                 doc = new TetraPdfDocument(this, filePath);
                 _pdfDocMap.put(filePath, doc);
             }
             doc.AddRef();
        }
        return doc;
    }
    
    @Override
    public void postToWorkerThread(Runnable r) {
        if (_arViewer != null) {
            _arViewer.postToWorkerThread(r);
        }
    }

    @Override
    public synchronized void releaseResources() {
        // The base class releases its resources first, then the viewer cache is trimmed with no
        // specific manager, and the bitmap pool is released last.
        super.releaseResources();
        trimCache(null);
        ARApp.getBitmapPool().releaseResource();
    }
    
    public synchronized void trimCache(ARDocViewManager dvMgr) {
        if (_arViewer != null) {
            _arViewer.trimCache(dvMgr);
        }
    }
}
