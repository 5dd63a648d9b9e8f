package issf.issfnews.android.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles requests to auto-open Folios.
 */
@Singleton
public class FolioOpenController {

    @Inject
    SettingsService    _settingsService;

    /**
     * Null means the setting has not been read yet. Once read, it is kept for the life of this
     * singleton, so later changes to the setting are not seen.
     */
    private Boolean _autoOpenConfig = null;

    /** Constructs a FolioOpenController.  */
    @Inject
    public FolioOpenController() {
        // do nothing by default
    }

    /**
     * Returns whether a given Folio can be automatically opened, based on
     * pre-conditions and configuration at the time of the call.
     *
     * @param folio
     *            the Folio to auto-open
     * @return true if it can be done, false if not
     */
    public boolean canAutoOpenFolio(final Folio folio) {

        // lazy initialize the configured setting on first use
        if (_autoOpenConfig == null) {
            _autoOpenConfig =
                    _settingsService
                    .getBoolean("AutoOpenFolioAfterDownload");
            // A missing setting counts as disabled.
            if (_autoOpenConfig == null) {
                _autoOpenConfig = Boolean.FALSE;
            }
        }

    	// Both conditions must hold, so a folio that is not viewable is never auto-opened even
    	// with the setting on.
    	return _autoOpenConfig && folio.isViewable();

    }

    /**
     * Open a Folio.
     *
     * @param folio
     *            the Folio to open
     */
    public void openFolio(final Folio folio) {

        // A live activity is needed to start from. Without one, the request is only logged and
        // dropped.
        final Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            final Intent openFolioIntent =
                    new Intent(currentActivity, FolioActivity.class);
            openFolioIntent.putExtra("folioId",
                    folio.getId());
            // REORDER_TO_FRONT brings an existing FolioActivity forward instead of stacking a
            // second one.
            openFolioIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(openFolioIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the "
                    + "currentActivity is null");
        }
    }

    /**
     * Open a Folio.
     *
     * @param folioDir
     * 		  the file location of the folio to open	
     */
    public void openFolio(final File folioDir) {

        final Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            final Intent openFolioIntent =
                    new Intent(currentActivity, FolioActivity.class);
            // This variant identifies the folio by a file URI under "folio_dir", not by its id
            // under "folioId".
            openFolioIntent.putExtra("folio_dir",
                    Uri.fromFile(folioDir));
            openFolioIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(openFolioIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the "
                    + "currentActivity is null");
        }
    }
}
