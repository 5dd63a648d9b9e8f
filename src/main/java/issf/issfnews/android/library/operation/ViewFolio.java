/*
 * Operation that opens one folio. The constructor stores it, postConstruct makes it the owner, and
 * doWork passes it to the injected FolioOpenController.
 */
package issf.issfnews.android.library.operation;

import issf.issfnews.android.library.FolioOpenController;
import issf.issfnews.android.model.Folio;

import javax.inject.Inject;

/**
 * Opens a folio for viewing through the FolioOpenController.
 */
public class ViewFolio extends Operation<Void> {

	protected ViewFolio(final Folio folio) {
		super(false);
		_folio = folio;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_folio);
	}
    
    @Override
    protected void doWork() throws Throwable {
    	_folioOpenController.openFolio(_folio);
    }

    Folio _folio;
    
    @Inject
    FolioOpenController _folioOpenController;
}
