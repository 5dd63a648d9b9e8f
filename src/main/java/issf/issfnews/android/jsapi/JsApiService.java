package issf.issfnews.android.jsapi;

import com.google.common.base.Strings;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * The JsApiService class provides services intended to be used by clients interacting through
 * a JsApiMediator. While the services are single instance objects, the clients that use
 * these services may be multiple.
 *
 */
public abstract class JsApiService 
{
	protected boolean _active = false;
	protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();
		
	public JSONObject onActivate()
	{
		return getInitJson();
	}
	
	public JSONObject activate( JsApiMediator forMediator )
	{	
		JSONObject initJson;
		
		_mediators.add( forMediator );
		
		if ( !_active )
		{
			_active = true;
			initJson = onActivate();
		} else
		{
			initJson = getInitJson();
		}
		
		return initJson;
	}
	
	public void processAction( JsApiAction action )
	{
		if ( action.action.equals( "add" ) )
		{
			add( action );
		} else
		if ( action.action.equals( "call" ) )
		{
			call( action );
		} else
		{
			DpsLog.w( DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action );
		}
	}
	
	public abstract String getName();

	protected abstract JSONObject getInitJson();
	
	protected void add( JsApiAction action )
	{
		// to be implemented by service
	}
	
	protected void call( JsApiAction action )
	{
		// to be implemented by service
	}
	
	protected void sendUpdate( JSONObject updateJson )
	{
		sendUpdate( updateJson, null );
	}
	
	protected void sendUpdate( JSONObject updateJson, String path )
	{
		if ( _active )
		{
			String updatePath = getName();
			
			if ( !Strings.isNullOrEmpty( path ) )
			{
				updatePath += "." + path;
			}

			for ( JsApiMediator mediator : _mediators )
			{
				mediator.sendJsonUpdate( updateJson, updatePath );
			}		
		}
	}
}
