/*
 * Chooses the PDF back end at run time: getPdfLibrary returns the MuPDF library when
 * PdfUtils.enableMuPDF is set, and the other library otherwise. Each library lives in its own
 * holder class, so it is built with the application context only on first use, and only for the
 * branch that is taken. The constructor builds a task scheduler over the injected executor.
 */
package issf.issfnews.android.pdf;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.utils.PdfUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {
    // Injected through the constructor, so the scheduler below is built with it
    BackgroundExecutor _backgroundExecutor;

    PrioritizedTaskScheduler<Integer> _taskScheduler;

    @Inject
    public PdfManager(BackgroundExecutor backgroundExecutor) {
        _backgroundExecutor = backgroundExecutor;
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
    }

    public PdfLibrary getPdfLibrary() {
        return PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance
                                    : TetraPdfLibraryHolder.tetraPdfLibraryInstance;
    }

    /**
     * A class is initialized once, on first access, so each library is created lazily and at most
     * once per process.
     */
    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance =
                new MuPdfLibrary(MainApplication.getAppContext());
    }

    private static class TetraPdfLibraryHolder {
        public static final TetraPdfLibrary tetraPdfLibraryInstance =
                new TetraPdfLibrary(MainApplication.getAppContext());
    }
}
