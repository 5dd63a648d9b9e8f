/*
 * Describes the device and its network state to JavaScript. The init message gives identifiers,
 * the OS release, purchasing availability and current connectivity under the service path. After
 * onActivate, each NetworkUtils change signal pushes a path-less update carrying only networkType
 * and isOnline.
 */
package issf.issfnews.android.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.purchasing.PurchasingServiceFactory;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.NetworkType;
import issf.issfnews.android.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService
{
	@Inject
	DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory)
	{
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_purchasingServiceFactory = purchasingServiceFactory;
	}

	private Signal.Handler<NetworkInfo> _networkChangeHandler = null;
	
	@Override
	public String getName()
	{
		return "deviceService";
	}
	
	@Override
	protected JSONObject getInitJson()
	{
		JSONObject announce = null;
		
		try
		{
			announce = new JSONObject();
			JSONObject data = new JSONObject();
			
			announce.put("path", getName());
			
			data.put("deviceId", _deviceUtils.getDeviceId());
			data.put("os", "Android " + Build.VERSION.RELEASE);
			data.put("deviceName", _deviceUtils.getDeviceName());
			// Purchasing counts as enabled only when the factory returns a non-null purchasing
			// service.
			data.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
			data.put("isOnline", _networkUtils.isOnline());
			data.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
			// The visitor ID key reuses the same device ID that is sent as deviceId.
			data.put("omnitureVisitorId", _deviceUtils.getDeviceId());

			announce.put("update", data);
		}
		catch (JSONException e) { DpsLog.e(DpsLogCategory.JS_BRIDGE, e); announce = null; }
		
		return announce;
	}
	
	@Override
	public JSONObject onActivate()
	{
		// A new handler is created on each onActivate call and registered before the superclass
		// activation runs.
		_networkChangeHandler = new Signal.Handler<NetworkInfo>()
				{
					@Override
					public void onDispatch(NetworkInfo networkType)
					{
						JSONObject announce = new JSONObject();
						JSONObject update = new JSONObject();
						// A null or disconnected NetworkInfo reports networkType UNKNOWN and
						// isOnline false, so the type lookup runs only for a connected network.
						boolean isConnected = networkType != null && networkType.isConnected();
						try
						{
							update.put("networkType", isConnected ? NetworkType.getNetworkType(networkType).toString() : NetworkType.UNKNOWN.toString());
							update.put("isOnline",  isConnected);
		
							announce.put("update", update);
						} catch (JSONException e){ DpsLog.e(DpsLogCategory.JS_BRIDGE, e); }
		
						// sendUpdate sits outside the try, so it runs even when a put fails and
						// sends whichever keys were already set.
						sendUpdate(announce);
					}
				};
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		
		return super.onActivate();
	}
	
	/**
	 * These fields are package-private and assigned only by the constructor.
	 */
	DeviceUtils _deviceUtils;
	NetworkUtils _networkUtils;
	PurchasingServiceFactory _purchasingServiceFactory;
}
