package issf.issfnews.android.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient
{
	private boolean _jsAlertsEnabled = false;
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage message)
	{
		
		if(ConsoleMessage.MessageLevel.ERROR.equals(message.messageLevel()))
			DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
		else if(ConsoleMessage.MessageLevel.LOG.equals(message.messageLevel()))
			DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
		else if(ConsoleMessage.MessageLevel.WARNING.equals(message.messageLevel()))
			DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
		else
			DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
		
		return true;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
	{
		DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
		
		//By default we override the onJsAlert method to suppress its behavior.  If we've enabled them, then we don't override, which allows the alert popup to be shown.
		boolean suppressAlerts = true;
		if(_jsAlertsEnabled)
		{
			suppressAlerts = false;
		}
		else
		{
			result.confirm();
		}
		
		return suppressAlerts;
	}

	@Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
    }
	
	/**
	 * By default onJsAlert simply confirms the alert rather than displaying it on-screen.
	 *    This method allows the alert dialog to be enabled.
	 */
	public void setJsAlertsEnabled(boolean jsAlertsEnabled)
	{
		_jsAlertsEnabled = jsAlertsEnabled;
	}
}
