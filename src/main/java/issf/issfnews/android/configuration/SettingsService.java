/*
 * Holds app settings loaded once from LocalSettingsReader and serves typed lookups by key,
 * overlaying endpoint URLs fetched from a configuration service. If a config service origin is
 * set, the constructor either schedules the endpoint refresher on the background executor right
 * away (online) or registers a network-change handler that schedules it later. The refresher asks
 * ConfigService for endpoints and, once they are retrieved, writes each mapped endpoint into the
 * settings map and unregisters the handler. getString may also run the refresher on the calling
 * thread for endpoint keys that have not been fetched yet. Reads and writes of the shared map lock
 * on the map itself.
 */
package issf.issfnews.android.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.library.model.Marketplace;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingsService
{
    /**
     * Maps each setting key to the name under which the service response lists that endpoint; only
     * these keys are replaced from the service, and only these keys make getString try a fetch.
     */
    static Map<String,String> _endpointMap = new HashMap<String, String>();
    static {
        _endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
        _endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
        _endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
        _endpointMap.put("Endpoints/FulfillmentEdge", "edge");
        _endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
        _endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
        _endpointMap.put("Endpoints/LoggingService", "logging");
    }

    private ConfigService _configService;
    private LocalSettingsReader _localSettingsReader;
    private BackgroundExecutor _backgroundExecutor;
    private NetworkUtils _networkUtils;

    /**
     * Shared between caller threads and the background refresher.
     */
    private Map<String,Object> _settings;

    /**
     * run is synchronized on this Runnable, so a background run and a direct run from getString
     * cannot overlap; whichever runs second sees hasRetrievedEndpoints already true and returns
     * without a request.
     */
    private Runnable _endpointSettingsRefresher = new Runnable() {
        @Override
        public synchronized void run()
        {
            if (!_configService.hasRetrievedEndpoints())
            {
                // None of these three keys is in _endpointMap, so these getString calls cannot
                // re-enter the refresher.
                final ConfigService.ViewerRoleResponse endpoints = _configService.getViewerRoleEndpoints(
                        getString("Endpoints/ConfigurationServiceOrigin"),
                        getString("AccountId"),
                        getString("IntegratorId"),
                        null);

                // Checked again because the request may not succeed; if it fails, the settings
                // stay unchanged and the network handler stays registered, so the next network
                // change retries.
                if (_configService.hasRetrievedEndpoints())
                {
                    DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
                    for (Map.Entry<String,String> entry : _endpointMap.entrySet())
                    {
                        DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + endpoints.endpoints.get(entry
                                .getValue()));


                        String theEndpoint = endpoints.endpoints.get(entry.getValue());

                        //append root path
                        if(_settings.containsKey(entry.getKey())){
                            // The service URL gives the protocol, host and port, and the path of
                            // the local value is appended to its path.
                            theEndpoint = replaceRootPath(theEndpoint, _settings.get(entry.getKey()).toString());
                        }

                        synchronized (_settings)
                        {
                            _settings.put(entry.getKey(), theEndpoint);
                        }
                    }

                    // We can stop listening for network change events
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);

                }
            }
        }
    };

    /**
     * Events that arrive while offline are ignored; the handler stays registered until a fetch
     * succeeds.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo networkInfo)
        {
            if (_networkUtils.isOnline())
            {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
        }
    };

    @Inject
    public SettingsService(ConfigService configService,
                           LocalSettingsReader localSettingsReader,
                           BackgroundExecutor backgroundExecutor,
                           NetworkUtils networkUtils)
    {
        _configService = configService;
        _localSettingsReader = localSettingsReader;
        _backgroundExecutor = backgroundExecutor;
        _networkUtils = networkUtils;

        // Must be loaded before the getString call below, since getString reads this map.
        _settings = _localSettingsReader.getSettings();

        // Download the endpoint configuration from the configuration service
        if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")))
        {
            if (_networkUtils.isOnline())
            {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
            else
            {
                // Retrieve the endpoints once the network becomes available.
                _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
        }
    }

    /**
     * Builds a URL from the protocol, host, port and path of localhost with the path of online
     * appended, e.g. paths "/api" and "/v1" give "/api/v1"; queries and fragments of both are
     * dropped. If either string fails to parse, the local value is returned unchanged.
     */
    private String replaceRootPath(String localhost, String online)
    {
        URL localhostUrl = null;
        URL onlineUrl = null;
        try
        {
            localhostUrl = new URL(localhost);
        }catch(MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG,"Error when parse Url from configuration service." + localhost);
            return online;
        }
        try
        {
            onlineUrl = new URL(online);
        }catch(MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG,"Error when parse Url from setting." + online);
            return online;
        }
        URL finalUrl = localhostUrl;

        try
        {
            finalUrl = new URL(localhostUrl.getProtocol(),localhostUrl.getHost(),localhostUrl.getPort(),localhostUrl.getPath() + onlineUrl.getPath());
        }catch (MalformedURLException e)
        {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
        }

        // If composing failed, finalUrl is still the service URL, so it comes back without the
        // local path.
        online = finalUrl.toString();

        return online;


    }

    public String getString(String key)
    {
        // Lazy fetch: if an endpoint key is read before the background fetch has succeeded, the
        // refresher runs on the calling thread, blocking the caller for the network request.
        if (_endpointMap.containsKey(key) &&
                !Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")) &&
                !_configService.hasRetrievedEndpoints() &&
                _networkUtils.isOnline())
        {
            _endpointSettingsRefresher.run();
        }

        synchronized (_settings)
        {
            // A missing key gives null; a non-String value stored under the key makes this cast
            // throw ClassCastException.
            return (String) _settings.get(key);
        }
    }

    public Integer getInteger(String key)
    {
        Integer result = null;
        String stringValue = getString(key);
        if (stringValue != null)
        {
            // tryParse gives null for text that is not a whole number or is out of int range, e.g.
            // "12" gives 12 but "12.5" gives null.
            result = Ints.tryParse(stringValue);
        }
        return result;
    }

    public Float getFloat(String key)
    {
        Float result = null;
        String stringValue = getString(key);
        if (stringValue != null)
        {
            // Unparseable text gives null rather than an exception.
            result = Floats.tryParse(stringValue);
        }
        return result;
    }

    public Boolean getBoolean(String key)
    {
        Boolean result = null;
        String stringValue = getString(key);
        if (stringValue != null)
        {
            // Matching ignores case; any other text, e.g. "yes", leaves the result null rather
            // than false.
            if ("true".equalsIgnoreCase(stringValue))
            {
                result = true;
            }
            else if ("false".equalsIgnoreCase(stringValue))
            {
                result = false;
            }
        }
        return result;
    }

    public Marketplace getMarketplace()
    {
        Marketplace marketplace = Marketplace.NONE;
        try
        {
            // Comparison is case-sensitive; a missing Marketplace key makes getString return null
            // and equals throw, which the catch below turns into NONE.
            marketplace = getString("Marketplace").equals("GooglePlay") ? Marketplace.GOOGLE
                    : getString("Marketplace").equals("Amazon") ? Marketplace.AMAZON
                    : (getString("Marketplace").equals("Samsung") ? Marketplace.SAMSUNG : Marketplace.NONE);
        }
        catch (Throwable t)
        {
            marketplace = Marketplace.NONE;
        }
        return marketplace;
    }

    public Collection<TargetDimension> getSupportedRenditions()
    {
        synchronized (_settings)
        {
            // Unchecked cast; the reader stores this value as a collection rather than a string,
            // so getString cannot be used for it.
            return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
        }
    }

    public String getSupportedRenditionsAsServerString()
    {
        String renditions = null;

        Collection<TargetDimension> renditionsCollection = getSupportedRenditions();
        // A missing or empty collection gives null, not an empty string.
        if (renditionsCollection != null && renditionsCollection.size() > 0)
        {
            // Each element is written with its toString, separated by commas without spaces.
            renditions = Joiner.on(",").join(renditionsCollection);
        }

        return renditions;
    }

    /**
     * Determines whether the content viewer is the Adobe-hosted viewer or a customized viewer.
     * @return True if using the Adobe-hosted content viewer; false if using a customized viewer.
     */
    public boolean isAdobeContentViewer()
    {
        // Returns true if AccountId is not set (indicating that a customized
        // viewer is not being used).
        return Strings.isNullOrEmpty(getString("AccountId"));
    }
}
