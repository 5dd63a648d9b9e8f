/*
 * Mirrors the currently viewed folio to JS under readingService.currentFolio. On first activation
 * it creates the change handler, calls addFolioSignals for the current folio and subscribes to the
 * view model's current-folio signal. When that signal fires, the old folio is unsubscribed, and
 * the new one is subscribed and sent whole.
 */
package issf.issfnews.android.jsapi;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.signal.ChangeSignalMessage;
import issf.issfnews.android.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ReadingApi class exposes the current reading state to JS via the JsApi. Right
 * now, this is only the currently selected folio.
 */
@Singleton
public class ReadingApi extends FolioApiService 
{	
	private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;
	private FolioViewModel _folioViewModel = null;
	
    @Inject
	public ReadingApi(FolioViewModel folioViewModel)
	{
    	super();
		_folioViewModel = folioViewModel;
	}
	
	public String getName()
	{
		return "readingService";
	}

	@Override
	protected JSONObject getInitJson() 
	{
		JSONObject initJson = null;
		
		try 
		{
			// Shape: {"path":"readingService","update":{"currentFolio":...}}.
			initJson = getFolioUpdateJson( getCurrentFolio() );
		} catch ( JSONException e )
		{
			initJson = null;
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
		}
		
		return initJson;
	}
	
	@Override
	public JSONObject onActivate()
	{		
		// Must run first, because _currentFolioChanged is null until init assigns it.
		init();
		addFolioSignals( getCurrentFolio() );
		_folioViewModel.getCurrentFolioChangedSignal().add( _currentFolioChanged );
		
		return super.onActivate();
	}

	@Override
	protected void sendFolioUpdate( JSONObject folioUpdate, Folio folio ) throws JSONException
    {    		
		JSONObject updateJson = new JSONObject();
		updateJson.put( "update", folioUpdate );			
		// The folio argument is unused: only one folio is tracked, so every change goes to
		// readingService.currentFolio.
		sendUpdate( updateJson, "currentFolio" );
    }

	@Override
	protected void init() 
	{
		super.init();
		
		_currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>()
		{
			@Override
			public void onDispatch( ChangeSignalMessage<Folio> signal ) 
			{
				onCurrentFolioChanged( signal.getOldValue(), signal.getNewValue() );
			}		
		}; 		
	}
	
	private Folio getCurrentFolio()
	{
		return _folioViewModel.getCurrentFolio();
	}
	
	private void onCurrentFolioChanged( Folio oldFolio, Folio newFolio )
	{
		removeFolioSignals( oldFolio );
		
		// A null new folio sends no update.
		if ( newFolio != null )
		{
			addFolioSignals( newFolio );
			try 
			{				
				// No path is given, so the update goes to readingService; sendJsonUpdate
				// overwrites the object's own path key with that same value.
				sendUpdate( getFolioUpdateJson( newFolio ) );
				
			} catch ( JSONException e )
			{
				DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
			}			
		}
	}
	
	private JSONObject getFolioUpdateJson( Folio folio ) throws JSONException
	{
		JSONObject initJson = new JSONObject();
		initJson.put( "path", getName() );
		JSONObject folioJsonObject = new JSONObject();
		folioJsonObject.put( "currentFolio", getFolioJson( folio ) );
		initJson.put( "update", folioJsonObject );
		
		return initJson;
	}
}
