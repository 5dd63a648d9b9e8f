package issf.issfnews.android.content;

import com.google.common.util.concurrent.ListenableFutureTask;

import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.RasterAsset;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.pdf.PdfLibrary;
import issf.issfnews.android.pdf.PdfManager;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.PrioritizedTaskScheduler;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory that creates AbstractRenderer objects
 */
@Singleton
public class RendererFactory {
	/**
	 * PDF Library
	 */
	@Inject PdfManager _pdfManager;
	/**
	 * Folio View Utils
	 */
	@Inject FolioViewUtils _folioViewUtils;
	/**
	 * BitmapFactory
	 */
	@Inject BitmapFactory _bitmapFactory;
	/**
	 * Thread utils
	 */
	@Inject ThreadUtils _threadUtils ;
	/**
	 * File utils
	 */
	@Inject FileUtils _fileUtils;
	
	/**
	 * Executor
	 */
	private final BackgroundExecutor _executor;
	/**
	 * PDF Renderer scheduler
	 */
	private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
	/**
	 * Raster image scheduler
	 */
	private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
	
	/**
	 * Constructor called from Dagger
	 */
	@Inject
	public RendererFactory(BackgroundExecutor executor) {
		_executor = executor;
		// PDF and raster work queue separately, and every PDF renderer from this factory shares
		// one PDF scheduler.
		_pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
		_rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
	}
	
	/**
	 * Renderer for a given asset.
	 * 
	 * @param article
	 * @param asset
	 * @return
	 */
	public AbstractRenderer rendererForAsset(Article article, Asset asset) {
		final AbstractRenderer renderer;
		
		if (asset instanceof PdfAsset) {
			// pdf asset
			PdfAsset pdfAsset = (PdfAsset)asset;
			// Renderers made here are never viewport scalable, so calling setViewport on them
			// throws.
			renderer = new PdfAssetRenderer(article, pdfAsset, _pdfScheduler, _pdfManager, false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
			renderer.setContentDeclaredSize(asset.size);
		} else if (asset instanceof RasterAsset) {
			// raster image
			RasterAsset rasterAsset = (RasterAsset)asset;
			renderer = new RasterAssetRenderer(rasterAsset, _rasterScheduler, _bitmapFactory);
		} else {
			// A null asset fails both instanceof checks and throws NullPointerException here
			// instead of IllegalArgumentException.
			throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
		}
		
		return renderer;
	}
	
	/**
	 * Renderer for a viewport.
	 * 
	 * @param article
	 * @param asset
	 * @param importActively
	 * @param isViewportScalable whether viewport scaling supported enabled
	 * @return
	 */
	public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean importActively, boolean isViewportScalable) {
		final AbstractRenderer renderer = new PdfAssetRenderer(article, asset, _pdfScheduler, _pdfManager, isViewportScalable, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
		renderer.setContentDeclaredSize(asset.size);
		return renderer;
	}

	/**
	 * release renderer factory's resources
	 */
	public void releaseResources() {
		// Queued work is cancelled before the release task is scheduled, so the release task
		// itself is not cancelled.
		_pdfScheduler.cancelAll();	
		_rasterScheduler.cancelAll();
		
		// calls done on the rendering thread to release pdf library resources e.g. close doc, destroy context
		ListenableFutureTask<Boolean> task = ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
		// Library resources are released through the PDF scheduler, so the release is queued
		// behind the same scheduler as rendering instead of running on the caller's thread.
		_pdfScheduler.schedule(task, null);
	}
	
	/**
	 * create a Callable used to free up pdf library resources e.g. close doc, destroy context
	 * 
	 * @param pdfLib The pdf library to be released
	 * @return Callable instance
	 */
	private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// If releaseResources throws, the future fails instead of returning true.
				pdfLib.releaseResources();
				return true;
			}
		};
	}
}
