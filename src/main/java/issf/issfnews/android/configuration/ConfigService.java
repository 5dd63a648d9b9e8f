package issf.issfnews.android.configuration;

import com.google.common.base.Strings;

import issf.issfnews.android.configuration.exceptions.ConfigParserException;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The config service is responsible for communicating with the config REST web 
 * service in order to retrieve endpoint URL's. 
 */
@Singleton
class ConfigService {

	/** Used to parse XML responses from the Config Service. */
	private ConfigXmlParser _configParser = null;

	/** Used to create HTTP connections to the config service. */
	private HttpUtils _httpUtils = null;

	/** True if we have successfully received endpoints since this app was started. */
	private boolean _hasRetrievedEndpoints = false;

	/**
	 * Constructs a new {@link ConfigService}.
	 */
	@Inject
	public ConfigService(final ConfigXmlParser configParser, final HttpUtils httpUtils) {
		_configParser = configParser;
		_httpUtils = httpUtils;
	}

	/**
	 * Reads the endpoint data from the config service and returns it.
	 * @param configServiceEndpoint the base URL to use when requesting config data
	 * @param accountId (optional)
	 * @param integratorId (optional)
	 * @param lastModifiedDate (optional)
	 */
	public ViewerRoleResponse getViewerRoleEndpoints(final String configServiceEndpoint, final String accountId, 
			final String integratorId, final String lastModifiedDate) {

		HttpURLConnection connection = null;
		// Every path returns this object. After a null connection, an I/O or parse failure, a 304
		// or any other non-success status, the caller gets a null date and an empty map.
		ViewerRoleResponse retVal = new ViewerRoleResponse();
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		// The role parameter is always sent. integratorId is added only when it is non-empty.
		parameters.add(new BasicNameValuePair("role", "viewer"));
		
		if (!Strings.isNullOrEmpty(integratorId)) {
			parameters.add(new BasicNameValuePair("integratorId", integratorId));
		}
		
		try {
			// Build & execute the request
			String data_url = configServiceEndpoint + "/1";
			// The account segment is appended only for a non-empty accountId. For example, base
			// "B" with account "42" requests "B/1/accounts/42", and without an account it requests
			// "B/1".
			if (!Strings.isNullOrEmpty(accountId)) {
				data_url = data_url + "/accounts/" + accountId;
			}
			
			connection = this._httpUtils.createConnection(data_url, parameters);
			if (connection == null) { 
				return retVal; 
			}
			
			connection.setReadTimeout(5000);
			// Request headers have to be set before connect(). HttpURLConnection rejects them once
			// the connection is open.
			if (!Strings.isNullOrEmpty(lastModifiedDate)) {
				connection.setRequestProperty("If-Modified-Since", lastModifiedDate);
			}
			connection.connect();
			
			// If the request was successful, apply and return the data
			int httpResponseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(httpResponseCode)) {
				// Regular successful response
				
				retVal.lastModifiedDate = connection.getHeaderField("Last-Modified");
				// The date is stored before parsing. If the parser then throws, the caller gets
				// this new date with an empty endpoint map.
				retVal.endpoints = this._configParser.parseViewerRoles(connection.getInputStream());
				// This is set only after a successful parse. A 304 or a failure leaves it at its
				// previous value.
				this._hasRetrievedEndpoints = true;
				
			} else if (HttpURLConnection.HTTP_NOT_MODIFIED == httpResponseCode) {
				// Successful response, but data has not changed
				
				DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
			}

		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} catch (ConfigParserException e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return retVal;
	}

	/**
	 * Indicates whether or not this class has successfully retrieved endpoints since the app was started.
	 */
	public boolean hasRetrievedEndpoints() {
		return this._hasRetrievedEndpoints;
	}

	/**
	 * Response from a call to {@link #getViewerRoleEndpoints}.
	 */
	class ViewerRoleResponse {
		String lastModifiedDate = null;
		Map<String,String> endpoints = new HashMap<String, String>(0);
	}
}
