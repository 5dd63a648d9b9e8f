package issf.issfnews.android.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.HorizontalJustification;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.ScalingBehavior;
import issf.issfnews.android.foliomodel.VerticalJustification;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.pdf.PdfDocument;
import issf.issfnews.android.pdf.PdfManager;
import issf.issfnews.android.pdf.PdfPageBitmapRequest;
import issf.issfnews.android.pdf.PdfPageBitmapResponse;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.PdfUtils;
import issf.issfnews.android.utils.concurrent.PrioritizedTaskScheduler;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Rendering a PdfAsset.
 * 
 * This class is designed to be used on a non-main thread otherwise it will block on PDF rendering.
 * This is enforced in render().
 * 
 */
public class PdfAssetRenderer extends AbstractRenderer {
	/**
	 * PDF asset for this content
	 */
	private final PdfAsset _asset;
	/**
	 * PDF manager
	 */
	private PdfManager _pdfManager;
	/**
	 * ThreadUtils
	 */
	ThreadUtils _threadUtils;
	/**
	 * BitmapFactory
	 */
	BitmapFactory _bitmapFactory;
	/**
	 * FileUtils
	 */
	final FileUtils _fileUtils;
	
	/**
	 * Overlay PDF?
	 */
	private boolean _isOverlay = false;
	/**
	 * Scale viewport?
	 */
	private boolean _isViewportScalable = false;
	
	/**
	 * Max anchor scaling factor.
	 */
	private final float _maxAnchorScalingFactor;
	
	/**
	 * The current scaling factor
	 */
	private float _scalingFactor = 1.0f;
	/**
	 * The anchored scaling factor
	 */
	private float _anchorScalingFactor = 1.0f;
	/**
	 * Previous viewport
	 */
	private Rect _prevViewportRect = new Rect();
	/**
	 * Current viewport
	 */
	private Rect _viewportRect = new Rect();
	/**
	 * Dimension of content in Folio's coordinate system.
	 */
	private Dimension _contentDeclaredSize = null;
	/**
	 * Dimension of window
	 */
	private Dimension _windowSize = null;
	/**
	 * Horizontal justification
	 */
	private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
	/**
	 * Vertical justification
	 */
	private VerticalJustification _verticalJustification = VerticalJustification.TOP;
	/**
	 * Scaling behavior
	 */
	private ScalingBehavior _scalingBehavior = null;
	/**
	 * PDF Library sink
	 */
	private PdfDocumentAdviseSink _sink = null;
	/**
	 * Pdf Document
	 */
	private PdfDocument _pdfDoc = null;

	/**
	 * Constructor
	 * 
	 * @param article
	 * @param asset
	 * @param pdfScheduler 
	 *            PDF rendering scheduler
	 * @param pdfManager
	 * @param viewportScalable
	 * @param folioViewUtils
	 * @param threadUtils
	 * @param bitmapFactory
	 * @param fileUtils
	 */
	public PdfAssetRenderer(Article article, PdfAsset asset, PrioritizedTaskScheduler<LoadPriority> pdfScheduler, PdfManager pdfManager, boolean viewportScalable, FolioViewUtils folioViewUtils, 
							ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils) {
		super(pdfScheduler);
		
		// Both the article and its folio must be non-null, although neither is kept; a null
		// article or folio fails here with IllegalArgumentException.
		if (article == null || article.getFolio() == null) {
			throw new IllegalArgumentException("Article/Folio is NULL.");
		}
		
		_isViewportScalable = viewportScalable;
		_asset = asset;
		_pdfManager = pdfManager;
		
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_fileUtils = fileUtils;
		
		// The limit is computed once from the asset; setScalingFactor clamps against it only for
		// renderers that are not viewport scalable.
		_maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
	}

	/**
	 * Render
	 * 
	 * Throws OutOfMemoryError if the page bitmap could not be allocated, CancellationException if the
	 * request was canceled or timed out, and IllegalStateException for any other failure.
	 * 
	 * @return a RefCountedBitmap.
	 */
	@Override
	public RefCountedBitmap render() throws InterruptedException, ExecutionException {
		// enforce the contract
		if (_threadUtils.isMainThread()) {
			// Rendering blocks until the PDF library answers, so a call on the main thread is
			// refused rather than allowed to stall the UI.
			throw new IllegalStateException("Should never render a PDF on the main thread!");
		}

		// ensure the precondition
		if ((!_prevViewportRect.isEmpty()) && (!_prevViewportRect.equals(_viewportRect)) && !_isViewportScalable) {
			// A non-scalable renderer may only render again with the viewport it first rendered
			// with. Because setViewport throws for these renderers, their viewport normally stays
			// empty and this check never fires.
			throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
		}

		// ok, proceed with rendering
		_prevViewportRect.set(_viewportRect);

		final String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
		// Converts the one-based folio index to zero-based and clamps at 0: pageIndex 3 gives
		// pageNum 2, and pageIndex 0 or less gives 0.
		final int pageNum = Math.max(_asset.pageIndex - 1, 0);		// Folio page index is one-based
		final PdfPageBitmapRequest pageBitmapRequest = new PdfPageBitmapRequest();
		pageBitmapRequest.filePath = filePath;
		pageBitmapRequest.pageNum = pageNum;
		pageBitmapRequest.zoomLevel = _scalingFactor;
		pageBitmapRequest.anchorZoomLevel = _anchorScalingFactor;
		pageBitmapRequest.scalingBehavior = _scalingBehavior;
		pageBitmapRequest.srcRect = calculateSrcRect();
		pageBitmapRequest.declaredSize = _contentDeclaredSize;
		pageBitmapRequest.viewportRect = _viewportRect;
		pageBitmapRequest.windowSize = _windowSize;
		pageBitmapRequest.horizontalJustification = _horizontalJustification;
		pageBitmapRequest.verticalJustification = _verticalJustification;
		pageBitmapRequest.isOverlay = _isOverlay;

		/*
		 * Blocking on PDF library, we are safe to block since we enforced that render() is never executed on the UI thread
		 */

		PdfPageBitmapResponse response = null;
		// The backend is chosen on every call, and both paths share _pdfDoc.
		if (PdfUtils.enableMuPDF) {
			response = getPageBitmapViaMuPDF(pageBitmapRequest);
		} else {
			response = getPageBitmapViaTetra(pageBitmapRequest);
		}

		if (response != null) {
			// out of memory
			if (response.status == 7) {
				// Status 7 comes from a failed copy or render in either backend and is rethrown as
				// an Error rather than an exception.
				throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
			}
			// canceled or timed out
			if (response.status == 6
					|| response.status == 5) {
				throw new CancellationException("getPageBitmap is canceled.");
			}
			
			// anything but success
			if (response.status != 0 || response.refPdfBitmap == null) {
				// A success status without a bitmap is also treated as a failure.
				throw new IllegalStateException("getPageBitmap failed");
			}

			// Reference counted
			if (response.refPdfBitmap != null) {
				// The source rect and scale are stored on the bitmap so consumers know which
				// region and zoom it covers.
				response.refPdfBitmap.setViewport(pageBitmapRequest.srcRect);
				response.refPdfBitmap.setScalingFactor(_scalingFactor);
				response.refPdfBitmap.setCropBox(response.cropBox);
				return response.refPdfBitmap;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Request page bitmap via Tetra's PDF library
	 * 
	 * @param request
	 * @return
	 */
	private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
		// create and initialize if necessary
		if (_pdfDoc == null) {
			_pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
			if (_pdfDoc == null) {
				throw new IllegalArgumentException("Failed to create PdfDocument.");
			}
		}
		
		// Prep for response by using sink approach
		final Object responseReadySignal = new Object();
		// Each request gets its own sink and lock. Attaching before the async call keeps an early
		// callback from being lost.
		_sink = new PdfDocumentAdviseSink(responseReadySignal);
		_pdfDoc.attachSink(_sink);
		
		if (!_pdfDoc.isOpened()) {
			if (!_pdfDoc.open()) {
				DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
				throw new IllegalStateException("Failed to open PDF file.");
			}
		}

		// Start the async request
		long startTime = System.currentTimeMillis();
		_pdfDoc.getPageBitmapAsync(request);
		
		// respect the cancellation signal and time out value
		// After this, _sink._status is no longer -1 (not available)
		final long timeLimit = 15 * 1000; // 15 sec
		// The callback sets _status before taking this lock, so the loop checks _status first. A
		// callback that arrives before wait() is still seen, and spurious wakeups only repeat the
		// wait.
		synchronized (responseReadySignal) {
			while (_sink._status == -1) {
				try {
					responseReadySignal.wait(timeLimit);
				} catch (InterruptedException e1) {
					DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", request.filePath, request.pageNum, (System.currentTimeMillis() - startTime));
					// An interrupt cancels the native request and is reported as status 6, which
					// render() turns into CancellationException.
					_pdfDoc.cancelGetPageBitmap();
					_sink._status = 6; // canceled
					break;
				}
				long interval = System.currentTimeMillis() - startTime;
				// Elapsed time is measured from the request start, so repeated wakeups cannot
				// extend the total wait past about 15 seconds.
				if (interval >= timeLimit) {
					DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d", request.filePath, request.pageNum, interval);
					_sink._status = 5; // timed out
				}
				// timed out or out of memory
				if (_sink._status == 5 || _sink._status == 7) {
					// On timeout or out of memory the document is closed and released, and the
					// next render creates a fresh one.
					_pdfDoc.close();
					unload();
					break;
				}
			}
		}
		
		// Detach sinks
		if (_pdfDoc != null) {
			// unload() in the timeout path sets _pdfDoc to null, which is why it is checked here.
			_pdfDoc.detachSink(_sink);
		}

		// Set up response
		PdfPageBitmapResponse response = new PdfPageBitmapResponse();
		response.status = _sink._status;
		if (response.status == 0) {
			// A callback for a different page is rejected as error 1, which render() reports as
			// IllegalStateException.
			if (request.pageNum == _sink._pageNum) {
				response.pageNum = _sink._pageNum;
				if (_sink._bitmap != null) {
					// Copy the sink bitmap into the response bitmap
					try {
						// If copying the library bitmap runs out of memory, the status becomes 7
						// and render() rethrows it as OutOfMemoryError.
						response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
						response.cropBox = _sink._cropBox;
					} catch (OutOfMemoryError e) {
						DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
						response.refPdfBitmap = null;
						response.status = 7;
					}
				}
			} else {
				DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", request.filePath, request.pageNum, (System.currentTimeMillis() - startTime));
				response.status = 1; // error
			}
		}

		// Reset the sink
		_sink = null;
		
		return response;
	}
	
	/**
	 * Request page bitmap via MuPDF library
	 * 
	 * @param request
	 * @return
	 */
	private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
		// create and initialize if necessary
		if (_pdfDoc == null) {
			_pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
			if (_pdfDoc == null) {
				throw new IllegalArgumentException("Failed to create PdfDocument.");
			}
		}

		// open the pdf document
		if (!_pdfDoc.isOpened()) {
			if (!_pdfDoc.open()) {
				DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
				throw new IllegalStateException("Failed to open PDF file.");
			}
		}

		// fetch bitmap
		RefCountedBitmap tempBitmap = null;
		PdfPageBitmapResponse response = null;
		try {
			// Blocks until the page is rendered; no timeout is applied on this path.
			tempBitmap = _pdfDoc.getPageBitmapSync(request);
			response = new PdfPageBitmapResponse();

			if (tempBitmap != null) {
				response.status = 0;
				response.refPdfBitmap = tempBitmap.toPdf();
				response.cropBox = null;
			} else {
				response.refPdfBitmap = null;
				// A null bitmap is reported as canceled, which render() turns into
				// CancellationException.
				response.status = 6; // canceled
			}
		} catch (OutOfMemoryError e) {
			DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
			// Out of memory may strike before the response object exists.
			if (response == null) {
				response = new PdfPageBitmapResponse();
			}
			response.refPdfBitmap = null;
			response.status = 7;
		} finally {
			if (tempBitmap != null) {
				// Runs on every path, including out of memory; the response keeps only the toPdf()
				// result.
				tempBitmap.release(); // drop the temporary reference
				tempBitmap = null;
			}
		}
		return response;
	}

	/**
	 * Whether to viewport scale in future calls.
	 */
	@Override
	public boolean isViewportScalable() {
		return _isViewportScalable;
	}

	/**
	 * Set scaling factor to be used in future calls
	 */
	@Override
	public void setScalingFactor(float anchorScalFactor, float viewportScalingFactor) {
		if (!_isViewportScalable) {
			// The scaling factor passed in here could be greater than the max
			// scaling zoom supported by this asset. We have to limit the zoom
			// the native pdf plugin will be asked to produce to the max supported
			// anchor zoom corresponding to this asset.
			_anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalFactor);
			// When the renderer is not viewport scalable, the viewport factor is ignored and both
			// factors take the clamped anchor. With max 2.0 and anchor 3.0, both become 2.0.
			_scalingFactor = _anchorScalingFactor;
		} else {
			_anchorScalingFactor = anchorScalFactor;
			_scalingFactor = viewportScalingFactor;
		}
	}

	/**
	 * Set viewport in future calls
	 */
	@Override
	public void setViewport(Rect viewportRect) {
		if (!_isViewportScalable) {
			throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
		}

		// update the content rendered size
		if (viewportRect != null && !viewportRect.isEmpty()) {
			// A null or empty rect is ignored, so the previous viewport stays in effect.
			_viewportRect.set(viewportRect);
		}
	}

	/**
	 * Get viewport
	 * 
	 * @return
	 */
	@Override
	public Rect getViewport() {
		// This is the live field, not a copy; changes made by the caller affect the next render.
		return _viewportRect;
	}
	
	/**
	 * Set content declared size
	 */
	@Override
	public void setContentDeclaredSize(Dimension size) {
		_contentDeclaredSize = size;
	}
	
	/**
	 * Set content scaling behavior
	 */
	@Override
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
		// Any call marks the renderer as overlay, even with a null behavior, and switches
		// calculateSrcRect to the overlay path.
		_isOverlay = true;
		_scalingBehavior = scalingBehavior;
	}
	
	/**
	 * Set window size
	 */
	@Override
	public void setWindowSize(Dimension size) {
		_windowSize = size;
	}
	
	/**
	 * Set horizontal justification
	 */
	@Override
	public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
		_horizontalJustification = horizontalJustification;
	}
	
	/**
	 * Set vertical justification
	 */
	@Override
	public void setVerticalJustification(VerticalJustification verticalJustification){
		_verticalJustification = verticalJustification;
	}
	
	/**
	 * Cache released
	 */
	@Override
	public void unload() {
		// A second call does nothing because _pdfDoc is already null. The sink may be null when no
		// request is in flight.
		if (_pdfDoc != null) {
			// Detach sinks
			_pdfDoc.detachSink(_sink);

			_pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
			_pdfDoc = null;
		}
	}

	/**
	 * Calculate the source rect
	 * 
	 * @return
	 */
	private Rect calculateSrcRect() {
		// intersect with the viewport
		Rect srcRect = new Rect(0, 0, Math.round(_asset.size.width * _scalingFactor), Math.round(_asset.size.height * _scalingFactor));
		// The overlay path replaces the full-page rect entirely.
		if (_isOverlay) {
			srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size, _viewportRect, _scalingBehavior, _scalingFactor,
					_verticalJustification, _horizontalJustification);
		} else {
			if (_viewportRect != null && !_viewportRect.isEmpty()) {
				// This clips the scaled page to the viewport. A 600x800 asset at 2.0 gives
				// (0,0,1200,1600), and a viewport of (1000,0,1400,500) yields (1000,0,1200,500).
				// If they do not overlap, Rect.intersect leaves the full page unchanged.
				srcRect.intersect(_viewportRect);
			}
		}

		DpsLog.v(
				DpsLogCategory.PDF,
				"PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
				srcRect.left, srcRect.top, srcRect.right, srcRect.bottom, _windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height		: 0, _viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0, _viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);

		return srcRect;
	}

	/**
	 * toString
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + ", uri:" + _asset.uri;
	}
	
	/**
	 * Get callback from the Pdf library once we start async getPageBitmap()
	 */
	class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
		/**
		 * -1 means no answer yet; the wait loop in getPageBitmapViaTetra keeps waiting while it
		 * holds.
		 */
		public int _status = -1; // initialized to not available
		public int _pageNum = -1;
		public Bitmap _bitmap = null;
		public Rect _cropBox = null;
		private final Object _responseReadySignal;
		
		public PdfDocumentAdviseSink(Object responseReadySignal) {
			_responseReadySignal = responseReadySignal;
		}
		
		@Override
		public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap,
				Rect cropBox) {
			_status = status;
			_pageNum = pageNum;
			_cropBox = cropBox;
			_bitmap = bitmap;
			
			// The notify must use the same lock the waiter holds; the fields above are written
			// before it.
			synchronized (_responseReadySignal) {
				_responseReadySignal.notify();
			}
		}
	}
}
