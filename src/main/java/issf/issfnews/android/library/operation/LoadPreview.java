/*
 * Background operation that makes sure a folio's library preview image for one orientation is in
 * the image loader's disc cache, then records the cached file's path. The constructor stores the
 * folio and orientation. postConstruct registers the operation with the manager and then with the
 * folio as owner. doWork, run by Operation.run on an executor, downloads only on a cache miss, and
 * afterwards getPreviewImagePath returns the path.
 */
package issf.issfnews.android.library.operation;

import android.os.Process;

import com.nostra13.universalimageloader.core.ImageLoader;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void>
{
	@Inject
	LibraryModel _libraryModel;
	@Inject
	ImageLoader _imageloader;
	@Inject
	DistributionService _distributionService;
	@Inject
	FolioViewUtils _folioViewUtils;

	private Folio _folio;
	private Orientation _orientation;
	private String _previewImageURL;

	protected LoadPreview(Folio folio, Orientation orientation, int width, int height) 
	{
		// false marks this operation as not state-changing; the width and height arguments are not
		// kept.
		super(false);
		_folio = folio;
		_orientation = orientation;
		_imageloader = ImageLoader.getInstance();
	}


	@Override
	public void postConstruct() 
	{
		super.postConstruct();
		//this must be called after the super.postConstruct() call!
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable 
	{
		String url = _distributionService.getLibraryPreviewURL(_folio, _orientation);
		// The cache hands back a File for the URL even when nothing is stored yet, which is why
		// existence is checked next and the same File's path is recorded after a download.
		File file = _imageloader.getDiscCache().get(url);
		if (!file.exists()) {
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", Process
			        .myTid(), _folio.getId());
			if (_imageloader.loadImageSync(url) == null) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.",Process
		                .myTid(), _folio.getId());
				// Operation.run catches this, stores it as the operation's throwable and moves the
				// state to FAILED.
				throw new FileNotFoundException(_folio.getId() + " download failed.");
			} else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", Process
				        .myTid(), _folio.getId());
			}
		}
		_previewImageURL = file.getAbsolutePath();
	}
	
	/**
	 * Null until doWork has finished without throwing.
	 */
	public String getPreviewImagePath(){
		return _previewImageURL;
	}

}
