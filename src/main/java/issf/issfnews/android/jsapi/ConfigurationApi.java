/*
 * Announces the application's identity and version details to JavaScript, and answers canOpenURL
 * queries by asking ExternalIntentHandler whether a URL can be handled. The init message holds the
 * path plus applicationID, applicationVersion and the viewer version taken from
 * MainApplication.VIEWER_VERSION. Replies to canOpenURL are path-less updates that echo the
 * caller's callbackId.
 */
package issf.issfnews.android.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.ExternalIntentHandler;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService
{
	@Inject
	public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler)
	{
		_deviceUtils = deviceUtils;
		_externalIntentHandler = externalIntentHandler;
	}

	@Override
	public String getName()
	{
		return "configurationService";
	}
	
	@Override
	protected JSONObject getInitJson()
	{
		JSONObject conf = null;
		try
		{
			conf = new JSONObject();
			JSONObject contentObj = new JSONObject();
			
			conf.put("path", getName());
			
			contentObj.put("applicationID", _deviceUtils.getApplicationId());
			contentObj.put("applicationVersion", _deviceUtils.getMarketingVersion());
			contentObj.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
			
			conf.put("update", contentObj);
		}
		catch( JSONException e ) 
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			conf = null;
		}
		// If building the message throws, the result is null rather than a partly filled object.
		return conf;
	}
	
	@Override
	protected void call(JsApiAction action) 
	{
		try {
			String methodType = action.data.getString("method");
			
			// Both url and callbackId are read with getString, so a missing key throws and is
			// logged as a warning, while present but empty values end the call with no reply.
			if (methodType.equals("canOpenURL")) {
				String urlToOpen = action.data.getString("url");
				String callbackId = action.data.getString("callbackId");
				
				if (Strings.isNullOrEmpty(urlToOpen) || Strings.isNullOrEmpty(callbackId)) {
					// Functionality cannot be completely handled
					return;
				}
				
				JSONObject conf = new JSONObject();
				JSONObject contentObj = new JSONObject();

				contentObj.put("callbackId", callbackId);
				// For example, {"method":"canOpenURL","url":"tel:123","callbackId":"7"} produces
				// {"update":{"callbackId":"7","urlCanBeOpened":true or false}}.
				contentObj.put("urlCanBeOpened", canUrlBeOpened(urlToOpen));
				conf.put("update", contentObj);
				sendUpdate(conf);
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}	
	
	/**
	 * Any exception from parsing or from the handler check is swallowed, and the URL is reported
	 * as not openable.
	 */
	private boolean canUrlBeOpened(String urlToOpen) {
		boolean canOpen = false;
		
		try {
			Uri uriToOpen = Uri.parse(urlToOpen);
			canOpen = _externalIntentHandler.canHandleUri(uriToOpen);
		} catch (Exception e) {}
		
		return canOpen;
	}
	
	private DeviceUtils _deviceUtils;
	private ExternalIntentHandler _externalIntentHandler;
}
