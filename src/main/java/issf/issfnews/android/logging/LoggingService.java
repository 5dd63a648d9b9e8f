/*
 * Reports client-side events to a remote logging endpoint over HTTP. Callers pass enum codes and
 * ids, either to a logClientEvent overload or through a builder from createLogBuilder; the
 * ten-argument overload folds its extra fields into a data string and delegates to the
 * five-argument one, which builds a description string and hands off to
 * sendClientEventInBackground. That queues sendClientEvent on the background executor, where the
 * endpoint URL is resolved from settings, query parameters are assembled and one request is made
 * whose outcome is only logged. Nothing is returned to callers, and failures never propagate.
 */
package issf.issfnews.android.logging;

import android.os.Build;

import com.google.common.base.Strings;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.HttpUtils;
import issf.issfnews.android.utils.UriUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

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

@Singleton
public class LoggingService
{
	@Inject SettingsService _settingsService;
	@Inject DeviceUtils _deviceUtils;
	@Inject HttpUtils _httpUtils;
	@Inject BackgroundExecutor _backgroundExecutor;
	
	/**
	 * Settings key whose value becomes the endpoint when no dedicated logging URL is configured;
	 * it is public so other classes can read the same key.
	 */
	public static final String SETTINGS_ENDPOINT_FULFILLMENTORIGIN_VALUE = "Endpoints/FulfillmentOrigin";
	/**
	 * Appended to a configured logging URL that does not already end with it.
	 */
	private static final String LOGGING_SERVICE_HTTP_SUFFIX = "loggingservice";

	private static final String EV_ISSUE_LIST_ERROR = "ViewerIssueListError";
	private static final String EV_CATALOG_ERROR = "ViewerCatalogError";
	private static final String EV_MANIFEST_ERROR = "ViewerManifestError";
	private static final String EV_ARTICLE_ERROR = "ViewerArticleError";
	private static final String EV_ENTITLEMENT_REJECTION = "ViewerEntitlementRejection";
	private static final String EV_LIBRARY_UPDATE_FAILED = "ViewerLibraryUpdateFailed";
	private static final String EV_RECEIPT_ERROR = "ViewerReceiptError";
	private static final String EV_ISSUE_DOWNLOAD_STARTED = "IssueDownloadStarted";
	private static final String EV_FOLIO_PURCHASE_ERROR = "ViewerFolioPurchaseError";
	/**
	 * Parameter keys; each becomes the left side of a key=value pair or a query parameter name.
	 */
	private static final String CODE = "code";
	public static final String ISSUE_ID = "issueId";
	private static final String INTEGRATOR_ID = "integratorId";
	private static final String ARTICLE_ID = "articleId";
	private static final String UNDERLAYING_REASON = "underlayingReason";
	private static final String ERROR_TYPE = "errorType";
	private static final String RESPONSE_SIZE_ACTUAL = "responseSizeActual";
	private static final String RESPONSE_SIZE_EXPECTED = "responseSizeExpected";
	private static final String EXTERNAL_ERROR_CODE = "externalErrorCode";
	
	public enum ClientEventUnderlyingReason
	{
		CANNOT_PARSE_RESPONSE("CannotParseResponse"),
		REQUEST_FAILED("RequestFailed"),
		MD5_MISMATCH("MD5Mismatch"),
		ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"),
		CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),
		ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"),
		FILE_SYSTEM_ERROR("AccessFilesystemFailed"),
		ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"),
		CANNOT_ADD_RECEIPT("CannotAddReceipt"),
		PURCHASE_FAILED("PurchaseFailed"),
		CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"),
		MISSING_PURCHASE_INFO("MissingPurchaseInfo"),
		WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
		USER_NOT_SIGNED_IN("UserNotSignedIn"),
		PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),
		CANNOT_CONTACT_STORE("CannotContactStore"),
		CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
		CANNOT_FIND_RECEIPT("CannotFindReceipt"),
		BILLING_SERVICE_FAILURE("BillingServiceFailure"),
		INVALID_BROKER("InvalidBroker"),
		ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
		PUBLICATION_CONFIGURATION("PublicationConfiguration"),
		UNKNOWN("unknown"),
		INVALID_PURCHASE("InvalidPurchase");
		
		/**
		 * toString returns this wire string, so a reason is sent as the string in parentheses, not
		 * as its constant name.
		 */
		private String _reason;
		
		private ClientEventUnderlyingReason(String _reason)
		{
			this._reason = _reason;
		}
		
		@Override
		public String toString()
		{
			return this._reason;
		}
	}
	
	public enum ClientEventErrorType
	{
		XML_PARSE("xmlParse"),
		JSON_PARSE("jsonParse"),
		INCOMPLETE_DOWNLOAD("jsonParse"),
		ENTITLEMENT("entitlement"),
		FAILURE_RESPONSE("failureResponse"),
		MISSING_DATA("missingData"),
		EXTRACTION("extraction"),
		VALIDATE("validate"),
		UNAVAILABLE("unavailable"),
		UNCATELOGED("uncateloged"),
		REGISTER_DEVICE("registerDevice");
	
		/**
		 * Wire string returned by toString and placed into the errorType pair.
		 */
		private String _type;
		
		private ClientEventErrorType(String _type)
		{
			this._type = _type;
		}
		
		@Override
		public String toString()
		{
			return this._type;
		}
	}
	
	public enum ClientEvent
	{
		VIEWER_ISSUELIST_ERROR(EV_ISSUE_LIST_ERROR),
		VIEWER_CATALOG_ERROR(EV_CATALOG_ERROR),
		VIEWER_MANIFEST_ERROR(EV_MANIFEST_ERROR),
		VIEWER_ARTICLE_ERROR(EV_ARTICLE_ERROR),
		VIEWER_ENTITLEMENT_REJECTION(EV_ENTITLEMENT_REJECTION),
		VIEWER_LIBRARYUPDATE_FAILED(EV_LIBRARY_UPDATE_FAILED),
		VIEWER_FOLIOPURCHASE_ERROR(EV_FOLIO_PURCHASE_ERROR),
		VIEWER_RECEIPT_ERROR(EV_RECEIPT_ERROR),
		ISSUE_DOWNLOAD_STARTED(EV_ISSUE_DOWNLOAD_STARTED);
		
		/**
		 * Event name that toString returns and that becomes the code query parameter.
		 */
		private String _event;
		
		private ClientEvent(String _event)
		{
			this._event = _event;
		}
		
		@Override
		public String toString()
		{
			return this._event;
		}
	}

	@Inject
	public LoggingService() {

	}

	public void logClientEvent(String issueId, ClientEvent clientEvent,
							   String externalErrorCode, ClientEventErrorType clientErrorType,
							   String data)
	{

		// A null event gives a null code, which sendClientEvent then leaves out of the request.
		String eventCode = clientEvent == null ? null : clientEvent.toString();
		
		Map<String,String> logParams = new HashMap<String,String>();
		logParams.put(EXTERNAL_ERROR_CODE, externalErrorCode);
		// Null values stay in the map but are dropped when joined. Example: code "E1" with
		// JSON_PARSE gives a description holding externalErrorCode=E1 and errorType=jsonParse
		// separated by a space, in HashMap order.
		logParams.put(ERROR_TYPE, clientErrorType != null ? clientErrorType.toString() : null);
		String logEventString = getKeyValuePairsString(logParams);
		
		sendClientEventInBackground(issueId, eventCode, logEventString, data);
	}
	
	public void logClientEvent(String issueId, ClientEvent eventType,
							   String externalErrorCode,
							   ClientEventErrorType clientErrorType,
							   String integratorId, String articleId,
							   String expectedResponseSize,
							   String actualResponseSize,
							   ClientEventUnderlyingReason clientEventUnderlyingReason,
							   ClientEventPayload clientEventPayload)
	{
		
		// Keys with null values are skipped when joined, so only the supplied ids, sizes and
		// reason appear in the data string.
		Map<String,String> logParams = new HashMap<String,String>();
		logParams.put(ARTICLE_ID, articleId);
		logParams.put(INTEGRATOR_ID, integratorId);
		logParams.put(RESPONSE_SIZE_ACTUAL, actualResponseSize);
		logParams.put(RESPONSE_SIZE_EXPECTED, expectedResponseSize);
		logParams.put(UNDERLAYING_REASON, clientEventUnderlyingReason != null ? clientEventUnderlyingReason.toString() : null);
		String logEventString = getKeyValuePairsString(logParams);

		if(clientEventPayload != null){
			String logEventDataString = logEventString;
			// Payload pairs follow after a single space; if every earlier value was null, the data
			// starts with that space.
			logEventDataString += " " + getKeyValuePairsString(clientEventPayload.getPropertiesMap());
			logClientEvent(issueId, eventType, externalErrorCode, clientErrorType, logEventDataString);
		} else {
			logClientEvent(issueId, eventType, externalErrorCode, clientErrorType, logEventString);
		}
	}
	
	public static class ClientEventPayload
	{
		public String httpStatusCode;
		public String httpStatusString;
		public String message;
		public String requestUrl;
		public String entitlementTicket;

		/**
		 * Null fields are kept as null entries here and dropped later by getKeyValuePairsString.
		 */
		public Map<String,String> getPropertiesMap()
		{
			Map<String, String> propertiesMap = new HashMap<String, String>();
			propertiesMap.put("httpStatusCode", httpStatusCode);
			propertiesMap.put("httpStatusString", httpStatusString);
			propertiesMap.put("message", message);
			propertiesMap.put("requestUrl", requestUrl);
			propertiesMap.put("entitlementTicket", entitlementTicket);
			return propertiesMap;
		}
	}
	
	public LoggingServiceParameterBuilder createLogBuilder()
	{
		return new LoggingServiceParameterBuilder(this);
	}
	
	public void sendClientEventInBackground(final String issueId, final String code, final String description, final String data)
	{
		// put the job in the queue
		Runnable httpRequestHandler = new Runnable()
		{
			@Override
			public void run()
			{
				sendClientEvent(issueId, code, description, data);
			};
		};

		// Returns at once; the request and any failure happen later on the executor thread.
		_backgroundExecutor.execute(httpRequestHandler);
	}
	
	/**
	 * Blocks the calling thread on network I/O, which is why sendClientEventInBackground wraps it.
	 */
	public void sendClientEvent(String issueId, String code, String description, String data)
	{
		String loggingServiceUrl = getServiceUrl();
		// With neither endpoint setting present, the event is dropped without any log line.
		if(Strings.isNullOrEmpty(loggingServiceUrl)) 
			return;
		
		HttpURLConnection connection = null;
		// Device and account parameters come first; the four event parameters are added only when
		// non-empty.
		List<NameValuePair> params = getDefaultQueryParams();
		if(!Strings.isNullOrEmpty(issueId))
			params.add(new BasicNameValuePair(ISSUE_ID,issueId));
		
		if(!Strings.isNullOrEmpty(code))
			params.add(new BasicNameValuePair(CODE,code));
		
		if(!Strings.isNullOrEmpty(description))
			params.add(new BasicNameValuePair("description",description));
		
		if(!Strings.isNullOrEmpty(data))
			params.add(new BasicNameValuePair("data",data));
		
		try
		{
			String logEventUrl = UriUtils.combinePathParts(loggingServiceUrl, "/logClientEvent");
			connection = _httpUtils.createConnection(logEventUrl, params);
			if(connection != null)
			{
				// A five-second read timeout bounds how long an executor thread stays blocked on a
				// slow server.
				connection.setReadTimeout(5000);

				connection.connect();

				// The outcome is only written to the debug log; there is no retry.
				if(HttpUtils.isHttpSuccessful(connection.getResponseCode()))
				{
					DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
				}
				else
				{
					DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().toString());
				}		
			}			

		}
		catch (IOException exception)
		{
			// IOExceptions from connecting or reading the response code are logged and swallowed.
			DpsLog.e(DpsLogCategory.LOGGING, exception, "Error while logClientEvent");
		}
		finally
		{
			// Runs on every path, including after an IOException, so the connection is released.
			if(connection != null)
				connection.disconnect();
		}
	}
	
	protected String getClientVersion()
	{
		return _deviceUtils.getClientVersion();
	}
	
	protected List<NameValuePair> getDefaultQueryParams()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("clientId",_deviceUtils.getDeviceName()));
		params.add(new BasicNameValuePair("sessionId",_deviceUtils.getDeviceId()));
		params.add(new BasicNameValuePair("clientVersion",getClientVersion()));
		params.add(new BasicNameValuePair("clientOs",Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("accountId",_settingsService.getString("AccountId")));
		return params;
	}
	
	protected String getServiceUrl()
	{
		// A dedicated logging endpoint wins: a value already ending in loggingservice is kept as
		// is, otherwise that suffix is joined on with combinePathParts. The fulfillment-origin
		// fallback is returned without the suffix.
		String url = _settingsService.getString("Endpoints/LoggingService");
		if(Strings.isNullOrEmpty(url))
		{
			url = _settingsService.getString(SETTINGS_ENDPOINT_FULFILLMENTORIGIN_VALUE);
		}
		else
		{
			if(!url.endsWith(LOGGING_SERVICE_HTTP_SUFFIX))
				url = UriUtils.combinePathParts(url, LOGGING_SERVICE_HTTP_SUFFIX);
		}
		
		return url;
	}
	
	protected String getKeyValuePairsString(Map<String,String> values)
	{
		String temp = "";
		// Iteration follows HashMap order, so the order of pairs in the result is unspecified.
		for(Map.Entry<String,String> entry : values.entrySet())
		{
			if(entry.getValue() != null)
				temp = temp + String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
		}
		
		// Drops the trailing space added after the last pair. Example: {a=1, b=null, c=3} builds
		// "a=1 c=3 " and returns "a=1 c=3"; an empty or all-null map returns an empty string.
		if(!Strings.isNullOrEmpty(temp))
			temp = temp.substring(0,temp.length()-1);
		
		return temp;
	}
}
