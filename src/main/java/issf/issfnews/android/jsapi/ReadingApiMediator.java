/*
 * Sets up the JavaScript bridge for the reading view. It registers seven injected services in the
 * inherited service table under the names they report. It also names the ready and actions event
 * types that JsApiMediator asks for.
 */
package issf.issfnews.android.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator
{
    public ReadingApiMediator(WebView webView)
    {
        super(webView);

        // Add the services
        _services.put(_readingApi.getName(), _readingApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_folioDataApi.getName(), _folioDataApi);
    }

    /**
     * Event type names that the superclass reads for this mediator's ready and actions events.
     */
    @Override
    protected String getJsApiReadyEventType()
    {
        return "ReadingAPIReady";
    }

    @Override
    protected String getJsApiActionsEventType()
    {
        return "ReadingAPIActions";
    }

    @Inject
    TransactionApi _transactionApi;

    @Inject
    DialogApi _dialogApi;

    @Inject
    DeviceApi _deviceApi;

    @Inject
    ConfigurationApi _configurationApi;

    @Inject
    AnalyticsApi _analyticsApi;

    @Inject
    FolioDataApi _folioDataApi;

    @Inject
    ReadingApi _readingApi;
}
