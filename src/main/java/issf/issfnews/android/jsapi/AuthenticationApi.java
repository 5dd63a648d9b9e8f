/*
 * Reports the user's sign-in state and entitlement token to JavaScript, and lets page code open
 * the native sign-in screen. The init message carries the current state under the service path.
 * Once onActivate has registered its signal handlers, later authentication or token changes are
 * pushed as path-less updates built by the same getUpdateJson. Token and user name are read only
 * when the provider is an EntitlementService; otherwise both are sent as empty strings.
 */
package issf.issfnews.android.jsapi;

import android.app.Activity;

import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.MainApplication;
import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService
{
	@Inject
	AuthenticationApi(AuthenticationProvider authenticationProvider) {
		_authenticationProvider = authenticationProvider;
	}

	/**
	 * Both handlers stay null until onActivate runs, and the token handler stays null if the
	 * provider is not an EntitlementService.
	 */
	private Signal.Handler<Boolean> _authenticationChangedHandler = null;
	private Signal.Handler<String> _tokenChangedHandler = null;
	
	@Override
	public String getName()
	{
		return "authenticationService";
	}

	@Override
	public JSONObject onActivate()
	{
		// The null path leaves the update without a "path" key, because org.json's put removes a
		// key whose value is null.
		_authenticationChangedHandler = new Signal.Handler<Boolean>()
		{
			@Override
			public void onDispatch(Boolean newEntitlementState)
			{
				try
				{
					// Sending the update for both the authentication and token changes
					sendUpdate(getUpdateJson(null, newEntitlementState));
				}
				catch (JSONException e) { DpsLog.e(DpsLogCategory.JS_BRIDGE, e); }
			}
		};
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
		
		if (_authenticationProvider instanceof EntitlementService)
		{
			// The handler passes a null state, so the token update omits isUserAuthenticated and
			// userName and carries only the token.
			_tokenChangedHandler = new Signal.Handler<String>()
					{
						@Override
						public void onDispatch(String newTokenState)
						{
							try
							{
								sendUpdate(getTokenUpdateJson(null));
							}
							catch (JSONException e) { DpsLog.e(DpsLogCategory.JS_BRIDGE, e); }
						}
					};
					((EntitlementService)_authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
		}
			
		
		// The handlers are registered before the superclass activation runs.
		return super.onActivate();
	}

	@Override
	protected JSONObject getInitJson()
	{
		JSONObject announce = null;
		
		try
		{
			announce = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
		}
		catch (JSONException e) { DpsLog.e(DpsLogCategory.JS_BRIDGE, e); }
			
		return announce;
	}
	
	@Override
	protected void call(final JsApiAction action)
	{
		try {
			String methodType = action.data.getString("method");
			
			// Sign-in is shown only when the user is not yet authenticated and the current
			// activity is a LibraryActivity; other method names and states are ignored without
			// logging.
			if (methodType.equals("displaySignIn")
					&& !_authenticationProvider.isAuthenticated()) {
				final Activity currentActivity = MainApplication.getCurrentActivity();
				if (currentActivity instanceof LibraryActivity) {
					// Through runOnUiThread, showAuthentication runs on the activity's UI thread
					// whichever thread delivered the action.
					currentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							((LibraryActivity)currentActivity).showAuthentication();
						}
					});
				}
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
	
	/**
	 * Helper method to send an update with just the same token status (so not modifying the user authentication so null is used in that flag)
	 * @param path Path to send the update to
	 * @return The update JSON object to be used
	 * @throws JSONException
	 */
	private JSONObject getTokenUpdateJson(String path) throws JSONException
	{
		return getUpdateJson(path, null);
	}
	
	/**
	 * For example, a provider that is not an EntitlementService with state false gives
	 * {"update":{"isUserAuthenticated":false,"userName":"","token":""}}, while a null state gives
	 * {"update":{"token":""}}.
	 */
	private JSONObject getUpdateJson(String path, Boolean entitlementState) throws JSONException
	{
		JSONObject announce = new JSONObject();
		JSONObject data = new JSONObject();
		String currentToken = null;
		String userName = null;
		
		if (_authenticationProvider instanceof EntitlementService)
		{
			EntitlementService entService = (EntitlementService)_authenticationProvider;
			currentToken = entService.getToken();
			userName = entService.getUserName();
		}
		
		
		announce.put("path", path);
		
		if (entitlementState != null)
		{
			data.put("isUserAuthenticated", entitlementState.booleanValue()); 
			data.put("userName", userName == null ? "" : userName);
		}
		
		data.put("token", currentToken == null ? "" : currentToken);
		
		announce.put("update", data);
		
		return announce;
	}
	
	private AuthenticationProvider _authenticationProvider;
}
