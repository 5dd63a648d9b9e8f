/*
 * Mirrors the library's folio map to JS under the service name libraryService. On first activation
 * it creates handlers, subscribes them to the map's add and remove signals, and calls
 * addFolioSignals for each folio present. It then returns a listing of all folios as the init
 * JSON. After that, each addition or removal is pushed as an add or remove list at
 * libraryService.folioMap, and single-folio changes go to libraryService.folioMap['id'].
 */
package issf.issfnews.android.jsapi;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LibraryApi class exposes the folio library of the application to JS via the JsApi.
 */
@Singleton
public class LibraryApi extends FolioApiService
{
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;
	private LibraryModel _libraryModel = null;
	
    @Inject 
	LibraryApi(LibraryModel libraryModel)
	{
    	super();
		_libraryModel = libraryModel;
	}
	
	public String getName()
	{
		return "libraryService";
	}

	@Override
	public JSONObject onActivate()
	{
		// Must come before the subscriptions below, because the handler fields stay null until
		// init runs.
		init();
		
		SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();
		
		if ( folioMap != null )
		{
			folioMap.getAddSignal().add( _folioAddedHandler );
			folioMap.getRemoveSignal().add( _folioRemovedHandler );
			
			for ( Folio folio : folioMap.values() )
			{
				addFolioSignals( folio );
			}
		}
		
		return super.onActivate();
	}
	

	@Override
	protected JSONObject getInitJson()
	{
		JSONObject initJson = null;
		
		try 
		{
			// Result shape: {"path":"libraryService","update":{"folioMap":[...]}}; a null map
			// still yields an empty array.
			initJson = new JSONObject();
			initJson.put( "path", getName() );
			JSONObject updateObj = new JSONObject();
			JSONArray mapArray = new JSONArray();
			SignalingMap<String, Folio> folios = _libraryModel.getFolios();
			// Iterates what clone returns rather than the live map.
			Map<String, Folio> folioCopy = folios != null ? folios.clone() : null;
			
			if ( folioCopy != null )
			{
				for ( Folio folio : folioCopy.values() )
				{
					mapArray.put( getFolioJson( folio ) );				
				}    							
			}
			
			updateObj.put( "folioMap", mapArray );
			initJson.put( "update", updateObj );
			
		} catch ( JSONException e )
		{
			// A null result is skipped by JsApiMediator when it builds the _initialize batch.
			initJson = null;
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
		}
		
		return initJson;	
	}

	@Override
	protected void init() 
	{
		super.init();
		
		_folioAddedHandler = new Signal.Handler< List<Folio> >() 
		{
			@Override
			public void onDispatch( List<Folio> folios)  
			{
				onFolioAdded( folios );
			}			
		};
		
		_folioRemovedHandler = new Signal.Handler< List<Folio> >() 
		{
			@Override
			public void onDispatch( List<Folio> folios ) 
			{
				onFolioRemoved( folios );
			}			
		};			
	}	

	@Override
	protected void sendFolioUpdate( JSONObject folioUpdate, Folio folio ) throws JSONException
    {

		JSONObject updateJson = new JSONObject();
		updateJson.put( "update", folioUpdate );			
		// For folio id f1, sendUpdate prefixes the service name, giving the path
		// libraryService.folioMap['f1'].
		sendUpdate( updateJson, "folioMap['" + folio.getId() + "']" );
		
    }

	private void sendFolioMapUpdate( JSONObject folioUpdate ) throws JSONException
	{
		sendUpdate( folioUpdate, "folioMap" );
	}
	
	private void onFolioAdded( List<Folio> folios)
	{
		try
		{
			JSONObject updateObj = new JSONObject();
			JSONArray items = new JSONArray();
				
			for ( Folio f : folios )
			{
				// Subscribes each new folio so that later changes to it are forwarded as well.
				addFolioSignals( f );
				
				items.put( getFolioJson( f ) );
			}
				
			// Sends {"add":[folio JSON...]} at path libraryService.folioMap; an empty list sends
			// an empty array.
			updateObj.put( "add", items );
			sendFolioMapUpdate( updateObj );				
		}
		catch ( JSONException e )
		{
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
		}
			
	}
		
	private void onFolioRemoved( List<Folio> folios )
	{
		try
		{
			JSONObject updateObj = new JSONObject();
			JSONArray items = new JSONArray();
				
			for ( Folio f : folios )
			{
				removeFolioSignals( f );
				
				// Removals send only ids, for example {"remove":["f1"]}.
				items.put( f.getId() );
			}
				
			updateObj.put( "remove", items );		
			sendFolioMapUpdate( updateObj );				
		}
		catch ( JSONException e )
		{
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
		}				
	}
}
