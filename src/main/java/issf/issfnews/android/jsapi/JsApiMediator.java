/*
 * Runs the native side of a WebView JavaScript bridge: JS calls out with JSON events, and replies
 * go back by loading a javascript: URL on the UI thread. Events must arrive in order.
 * BridgeInitialized supplies the JS expression that every reply is called on. The subclass's ready
 * event then records the API version and id and activates each registered service, and their init
 * JSON goes out as one _initialize batch. Later action events are routed to services by
 * destination name, and services push changes through sendJsonUpdate.
 */
package issf.issfnews.android.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.utils.Version;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The JsApiMediator class is responsible for handling initialization (the JS handshake) and
 * bi-directional communication of the JsApi. To implement an implementation specific JS API for
 * a WebView, subclass this class and specify the correct Id names.
 */
public class JsApiMediator 
{
	/**
	 * Length threshold, in characters of the serialized messages, above which a send counts as
	 * chunkable; 1024 * 1024 = 1048576.
	 */
	public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;
	
	@Inject ThreadUtils _threadUtils;
	
	/**
	 * Services are keyed by name, and insertion order fixes the activation order and the order of
	 * the _initialize array; a duplicate name replaces the earlier service.
	 */
	protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();
	
	private String _bridgeLocation = null;
	private Version _apiVersion = null;
	private String _apiId = null;
	private Boolean _canSendPartialInput = null;
	private WebView _webView = null;
	
	public JsApiMediator( WebView webView )
	{
		_webView = webView;
		// Fills _threadUtils before any subclass constructor body runs.
		MainApplication.getApplication().getApplicationGraph().inject( this );
	}
	
	@JavascriptInterface
	public void out( String message )
	{
		try
		{
			JSONTokener jsonTokener = new JSONTokener( message );
			Object jsonObject = jsonTokener.nextValue();
			
			// Accepts either a batch or a single event, and any other JSON value is ignored. A
			// malformed element ends the loop, and the elements before it have already been
			// processed.
			if ( jsonObject instanceof JSONArray )
			{
				JSONArray jsonArray = (JSONArray) jsonObject;
				int arrayLength = jsonArray.length();
				for ( int i = 0; i < arrayLength; i++ )
				{
					JSONObject jsonMessage = jsonArray.getJSONObject( i );
					processJson( jsonMessage );
				}
			}
			else if ( jsonObject instanceof JSONObject )
			{
				JSONObject jsonMessage = (JSONObject) jsonObject;
				processJson( jsonMessage );				
			}			
		}
		catch ( JSONException e )
		{
			DpsLog.e( DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", message );
		}
	}
	
	public void sendJsonUpdate( JSONObject obj, String path )
	{
		try {
			// Adds the path to the caller's own object, so an object shared by several mediators
			// is rewritten on each call.
			obj.put( "path", path );
			JSONArray messages = new JSONArray();
			messages.put( obj );
	
			sendToBridge( messages, "_update" );
		} catch ( JSONException e )
		{
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );			
		}
	}
	
	protected String getJsApiReadyEventType()
	{
		return "";
	}
	
	protected String getJsApiActionsEventType()
	{
		return "";
	}
	
	private void initializeServices()
	{
		JSONArray initJson = new JSONArray();
		
		for ( JsApiService jsApiService : _services.values() )
		{
			JSONObject serviceJson = jsApiService.activate( this );
			
			if ( serviceJson != null )
			{
				initJson.put( serviceJson );				
			}
		}

		sendToBridge( initJson, "_initialize" );		
	}

	private void processJson( JSONObject jsonObject ) throws JSONException
	{
		JSONObject event = jsonObject.getJSONObject( "event" );
		String type = event.getString( "type" );
		
		if ( type.equals( "BridgeInitialized" ) )
		{
			_bridgeLocation = event.getString( "bridgeLocation" );
		} else 
		if ( type.equals( getJsApiReadyEventType() ) )
		{
			_apiVersion = Version.fromString( event.getString( "version" ) );
			_apiId = event.getString( "id" );
			DpsLog.v( DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId );
			
			initializeServices();
		} else 
		if ( type.equals( getJsApiActionsEventType() ) )
		{
			JSONArray actions = event.getJSONArray( "actions" );
			
			int actionCount = actions.length();
			
			for ( int i = 0; i < actionCount; i++ )
			{
				JsApiAction action = new JsApiAction(actions.getJSONObject( i ) );
				
				if ( _services.containsKey( action.getDestination() ) )
				{
					_services.get( action.getDestination() ).processAction( action );
				}
			}
		}
	}
	
	private boolean canSendPartialInput()
	{
		if ( _canSendPartialInput == null )
		{
			// Computed once from the version set by the ready event and then cached, so this must
			// not run before that event.
			_canSendPartialInput = ( _apiVersion.compareTo( new Version(1,0) ) > 0 );
		}
		
		return _canSendPartialInput;
	}
	
	private void sendToBridge( JSONArray messages, String inOp )
	{
		String messageString = messages.toString();
		
		boolean chunkedInput = canSendPartialInput() && (messageString.length() > MESSAGE_CHUNK_SIZE);
		if ( chunkedInput )
		{
			// chunked input is not implemented; the whole message is sent at once
		}
		
		final String messageStringFinal = messageString;
		final String inOpFinal = inOp;

		_threadUtils.runOnUiThread( new Runnable() {

			@Override
			public void run() 
			{
				// With bridge location B, messages [{...}] and op _update, this loads
				// javascript:B.input([{...}],'_update'); it runs on the UI thread through
				// ThreadUtils.
				_webView.loadUrl( String.format( Locale.US, "javascript:%s.input(%s,'%s')", _bridgeLocation, messageStringFinal, inOpFinal ) );					
			}
			
		});
		
	}
	
	public String getId()
	{
		return _apiId;
	}
	
}
