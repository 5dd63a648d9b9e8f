/*
 * Signs a user in against the direct entitlement endpoint and returns the server's reply as a
 * DirectEntitlementResponse. getToken reads the API version and host from SettingsService and adds
 * identifiers from DeviceUtils. It opens the connection through HttpUtils and, on a successful
 * status, hands the body stream to DirectEntitlementParser. Empty credentials, a missing host or a
 * null connection produce a default response and a log line. Connection and parse exceptions
 * propagate to the caller.
 */
package issf.issfnews.android.entitlement;

import com.google.common.base.Strings;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.HttpUtils;
import issf.issfnews.android.utils.UriUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DirectEntitlementService
{
	private HttpUtils _httpUtils;
	private SettingsService _settingsService;
	private DeviceUtils _deviceUtils;
	private DirectEntitlementParser _xmlParser;

	@Inject
	public DirectEntitlementService(SignalFactory inSignalFactory,
									HttpUtils inHttpUtils, 
									SettingsService inSettingsService,
									DeviceUtils inDeviceUtils, 
									DirectEntitlementParser inXmlParser)
	{
		_httpUtils = inHttpUtils;
		_settingsService = inSettingsService;
		_deviceUtils = inDeviceUtils;
		_xmlParser = inXmlParser;
	}

	public DirectEntitlementResponse getToken(
		final String inUsername,
		final String inPassword
	) throws Exception
	{
		HttpURLConnection connection = null;
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		
		// Both credentials must be non-empty; otherwise no request is made and the caller gets the
		// default response with code -1.
		if ( Strings.isNullOrEmpty(inUsername) == false &&
			 Strings.isNullOrEmpty(inPassword) == false )
		{
			String httpMethod = "GET";
			String httpRequestBody = null;
			
			List<NameValuePair> directTokenParams = new ArrayList<NameValuePair>();
			final int directTokenApiVersion = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
			// In version 1 the credentials travel as request parameters with GET. In version 2
			// they go as an escaped XML body with POST. Any other version sends neither, but the
			// request is still made.
			if ( directTokenApiVersion == 1 )
			{
				directTokenParams.add(new BasicNameValuePair("emailAddress", 		inUsername));
				directTokenParams.add(new BasicNameValuePair("password", 			inPassword));
			}
			else if ( directTokenApiVersion == 2 )
			{
				httpMethod = "POST";
				httpRequestBody = _xmlParser.createCredentialsPayload(inUsername, inPassword);
			}
			// These device and app identifiers are added for every API version.
			directTokenParams.add(new BasicNameValuePair("appId", 				_deviceUtils.getApplicationId()));
			directTokenParams.add(new BasicNameValuePair("appVersion", 			_deviceUtils.getMarketingVersion()));
			directTokenParams.add(new BasicNameValuePair("uuid", 				_deviceUtils.getDeviceId()));
			
			try
			{
				String httpsDirectTokenHost = _settingsService.getString("Endpoints/DirectEntitlement");
				if ( Strings.isNullOrEmpty(httpsDirectTokenHost) == false )
				{
					List headers = new ArrayList();
					headers.add(new BasicHeader("Accept", "application/xml"));
					// The final 0L argument and the header list are passed through to HttpUtils
					// unchanged; Accept and the content type both ask for XML.
					connection = _httpUtils.createConnection(UriUtils.combinePathParts(httpsDirectTokenHost, "/SignInWithCredentials"), 
															 directTokenParams, 
															 httpRequestBody, 
															 headers, 
															 "application/xml", 
															 httpMethod, 
															 0L);
					if (connection != null) 
					{
						connection.connect();
						int httpResponseCode = connection.getResponseCode();
						if ( HttpUtils.isHttpSuccessful(httpResponseCode) )
						{
							response = _xmlParser.parseSignInResponse(connection.getInputStream());
						}
						else
						{
							// On a failed status only the code is recorded; token and errorCode
							// stay null, and the body is not read.
							response.httpResponseCode = httpResponseCode;
							DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", httpResponseCode);
						}
					}
					else
					{
						DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", httpsDirectTokenHost);
					}
				}
				else
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT,  "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
				}
			}
			finally
			{
				// The connection is released even when the parse or the connect throws.
				if (connection != null) 
				{
					connection.disconnect();
				}
			}
		}
		else
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
		}
		
		// This guarantees the caller a non-null response object on every path that returns
		// normally.
		if ( response == null )
		{
			response = new DirectEntitlementResponse();
		}
		return response;
	}
}
