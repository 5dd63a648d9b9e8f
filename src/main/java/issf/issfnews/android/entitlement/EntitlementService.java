package issf.issfnews.android.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import issf.issfnews.android.ViewerException;
import issf.issfnews.android.ViewerExceptionCode;
import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.entitlement.exceptions.EntitlementException;
import issf.issfnews.android.entitlement.exceptions.EntitlementsRetrievalException;
import issf.issfnews.android.entitlement.exceptions.ReceiptRegistrationException;
import issf.issfnews.android.purchasing.Receipt;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.HttpUtils;
import issf.issfnews.android.utils.SharedPreferencesFactory;
import issf.issfnews.android.utils.UriUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs the user in and out, keeps the entitlement ticket, reads entitlements and registers store
 * receipts. It is the app's {@link AuthenticationProvider}.
 *
 * <p><b>State.</b> The ticket is kept in SharedPreferences "EntitlementPrefs" under
 * "entitlementTicket", the user name under "userName". Signed in means a non-empty ticket. The
 * ticket is also the token handed to JavaScript ({@link #getToken()}), and DistributionService
 * sends it with the requests that need it.
 *
 * <p><b>Wire format.</b> E = setting Endpoints/EntitlementOrigin. Every request to E carries the
 * query or form parameters appId, appVersion and uuid (DeviceUtils.getApplicationId,
 * getMarketingVersion, getDeviceId). "ticket" is added where noted, and only while signed in.
 * Bodies are XML with the root {@code <result>}; unknown elements are skipped.
 * <ul>
 * <li>Sign-in with user name and password goes to the sign-in service that
 * DirectEntitlementService implements (Endpoints/DirectEntitlement + "/SignInWithCredentials",
 * answer {@code <result httpResponseCode="200"><authToken>T</authToken></result>}); that class is
 * the reference for its request. The authToken becomes the ticket. No authToken with a 4xx code
 * (the HTTP status, or result@httpResponseCode of a 2xx body) means bad credentials; any other
 * answer without an authToken is a temporary failure.</li>
 * <li>{@code GET E/authenticate}, parameter token=T. Signs in with a token alone (JavaScript
 * sign-in) and re-checks the stored ticket after an upgrade ({@link #queueAuthenticate()}, which
 * sends the ticket as token). 2xx: {@code <result><ticket>T2</ticket><userName>u</userName></result>};
 * ticket is required and replaces the stored one (it may equal T), userName is optional. 4xx: the
 * token is rejected (sign-in shows bad credentials; a re-check signs the user out). 5xx: temporary
 * failure.</li>
 * <li>{@code POST E/registerDevice}, form parameters as above plus ticket. 2xx: done, body
 * ignored. Sent once after an upgrade ({@link #queueReregisterDevice()}).</li>
 * <li>{@code GET E/entitlements}, parameters as above plus ticket, plus one productId parameter per
 * product asked for (none: all). Without a ticket the answer holds the device's entitlements
 * (receipts registered with this uuid), with a ticket also the user's. 2xx:
 * {@code <result><entitlement productId="p1" type="receipt" subscriberId="" subscriberType=""/>...</result>},
 * one element per entitled product, mapped 1:1 onto {@link Entitlement}; type is one of receipt,
 * subscription, integrator, promotion, free.</li>
 * <li>{@code POST E/receipts}, form parameters as above plus ticket, marketplace
 * (GOOGLE|AMAZON|SAMSUNG, Receipt.marketplace), type (SINGLE|SUBSCRIPTION, Receipt.type),
 * productId, receipt (Receipt.toString()) and, for single-issue receipts only, folioId. 2xx:
 * registered, body ignored.</li>
 * </ul>
 * Errors of entitlements and receipts: any non-2xx status, optionally with the body
 * {@code <result errorCode="CODE"/>} where CODE names a ViewerExceptionCode (callers act on
 * INVALID_PURCHASE, PUBLICATION_CONFIGURATION and NOT_FOUND). Without a known CODE, 401 means
 * INVALID_TICKET (expired ticket) and any other status BAD_RESPONSE.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
    private static final String PREFERENCES_NAME = "EntitlementPrefs";
    private static final String TICKET_KEY = "entitlementTicket";
    private static final String USER_NAME_KEY = "userName";

    private final HttpUtils _httpUtils;
    private final SettingsService _settingsService;
    private final DeviceUtils _deviceUtils;
    private final DirectEntitlementService _directEntitlementService;
    private final EntitlementParser _parser;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private final BackgroundExecutor _backgroundExecutor;

    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
    private final SignalFactory.SignalImpl<String> _tokenChangedSignal;

    /**
     * Guarded by this object.
     */
    private String _ticket;
    private String _userName;

    @Inject
    public EntitlementService(SignalFactory signalFactory,
                              HttpUtils httpUtils,
                              SettingsService settingsService,
                              DeviceUtils deviceUtils,
                              DirectEntitlementService directEntitlementService,
                              EntitlementParser parser,
                              SharedPreferencesFactory sharedPreferencesFactory,
                              BackgroundExecutor backgroundExecutor)
    {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _directEntitlementService = directEntitlementService;
        _parser = parser;
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _backgroundExecutor = backgroundExecutor;

        // Created here because LibraryModel subscribes while it is being constructed.
        _authenticationChangedSignal = signalFactory.createSignal();
        _tokenChangedSignal = signalFactory.createSignal();

        final SharedPreferences preferences = getPreferences();
        _ticket = preferences.getString(TICKET_KEY, null);
        _userName = preferences.getString(USER_NAME_KEY, null);
    }

    /**
     * Signs in with user name and password when both are given, otherwise with the token alone.
     * Returns false when neither was given. Bad credentials or a rejected token throw a
     * non-temporary EntitlementException (INVALID_CREDENTIALS); network and server trouble throw a
     * temporary one.
     */
    @Override
    public boolean authenticate(String username, String password, String token) throws Exception
    {
        if ( !Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password) )
        {
            setTicket(signInWithCredentials(username, password), username);
        }
        else if ( !Strings.isNullOrEmpty(token) )
        {
            final EntitlementParser.Result result = requestTicket(token);
            setTicket(result.ticket, result.userName);
        }
        else
        {
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Neither credentials nor a token were given, so no sign-in was attempted.");
            return false;
        }
        return true;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal()
    {
        return _authenticationChangedSignal;
    }

    /**
     * Dispatches the new ticket (null after sign-out) whenever it changes.
     */
    public Signal<String> getTokenChangedChangedSignal()
    {
        return _tokenChangedSignal;
    }

    @Override
    public synchronized boolean isAuthenticated()
    {
        return !Strings.isNullOrEmpty(_ticket);
    }

    /**
     * Forgets the ticket and the user name. Nothing is sent to a server.
     */
    @Override
    public void logout()
    {
        setTicket(null, null);
    }

    public synchronized String getToken()
    {
        return _ticket;
    }

    public synchronized String getUserName()
    {
        return _userName;
    }

    public List<Entitlement> getEntitlements() throws EntitlementException
    {
        return getEntitlements(null);
    }

    /**
     * Never returns null. A null or empty list asks for all entitlements.
     */
    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if ( productIds != null )
        {
            for (String productId : productIds)
            {
                params.add(new BasicNameValuePair("productId", productId));
            }
        }

        HttpURLConnection connection = null;
        try
        {
            connection = openConnection("/entitlements", params, "GET", true);
            if ( connection == null )
            {
                throw new EntitlementsRetrievalException(ViewerExceptionCode.SERVICE_UNAVAILABLE, "No connection to the entitlement service", true);
            }
            final int responseCode = connection.getResponseCode();
            if ( !HttpUtils.isHttpSuccessful(responseCode) )
            {
                throw new EntitlementsRetrievalException(getErrorCode(connection, responseCode), "Entitlement request answered " + responseCode);
            }
            return _parser.parseResult(connection.getInputStream()).entitlements;
        }
        catch (IOException e)
        {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Entitlement request failed", e);
        }
        catch (EntitlementParserException e)
        {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.PARSE_ERROR, "Entitlement response could not be read", e);
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    public void registerReceipt(String folioId, Receipt receipt) throws ReceiptRegistrationException
    {
        register(folioId, receipt);
    }

    public void registerSubscriptionReceipt(Receipt receipt) throws ReceiptRegistrationException
    {
        register(null, receipt);
    }

    /**
     * Registers the device with the entitlement service on the background executor. Failures are
     * only logged.
     */
    public void queueReregisterDevice()
    {
        _backgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection connection = null;
                try
                {
                    connection = openConnection("/registerDevice", new ArrayList<NameValuePair>(), "POST", true);
                    if ( connection == null )
                    {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "No connection to the entitlement service, so the device was not registered.");
                    }
                    else if ( !HttpUtils.isHttpSuccessful(connection.getResponseCode()) )
                    {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "Device registration answered %d.", connection.getResponseCode());
                    }
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Device registration failed.");
                }
                finally
                {
                    if ( connection != null )
                    {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Re-checks the stored ticket on the background executor. A rejected ticket signs the user
     * out; a temporary failure keeps it.
     */
    public void queueAuthenticate()
    {
        _backgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final String ticket = getToken();
                if ( Strings.isNullOrEmpty(ticket) )
                {
                    return;
                }
                try
                {
                    final EntitlementParser.Result result = requestTicket(ticket);
                    replaceTicket(true, ticket, result.ticket, result.userName != null ? result.userName : getUserName());
                }
                catch (ViewerException e)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Re-authentication failed.");
                    if ( !e.temporary )
                    {
                        replaceTicket(true, ticket, null, null);
                    }
                }
            }
        });
    }

    /**
     * Returns the authToken of the sign-in service.
     */
    private String signInWithCredentials(String username, String password) throws Exception
    {
        final DirectEntitlementResponse response;
        try
        {
            response = _directEntitlementService.getToken(username, password);
        }
        catch (IOException e)
        {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Sign-in request failed", e, true);
        }
        catch (DirectEntitlementParserException e)
        {
            throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Sign-in response could not be read", e, true);
        }

        if ( Strings.isNullOrEmpty(response.token) )
        {
            if ( isClientError(response.httpResponseCode) )
            {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
                    "Sign-in rejected with code " + response.httpResponseCode + ", error code " + response.errorCode);
            }
            throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE,
                "Sign-in gave no token, code " + response.httpResponseCode + ", error code " + response.errorCode, true);
        }
        return response.token;
    }

    /**
     * Exchanges a token for a ticket (GET E/authenticate). The result always holds a ticket.
     */
    private EntitlementParser.Result requestTicket(String token) throws EntitlementException
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", token));

        HttpURLConnection connection = null;
        try
        {
            connection = openConnection("/authenticate", params, "GET", false);
            if ( connection == null )
            {
                throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, "No connection to the entitlement service", true);
            }
            final int responseCode = connection.getResponseCode();
            if ( isClientError(responseCode) )
            {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Token rejected with code " + responseCode);
            }
            if ( !HttpUtils.isHttpSuccessful(responseCode) )
            {
                throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, "Authentication answered " + responseCode, true);
            }
            final EntitlementParser.Result result = _parser.parseResult(connection.getInputStream());
            if ( Strings.isNullOrEmpty(result.ticket) )
            {
                throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Authentication answer holds no ticket", true);
            }
            return result;
        }
        catch (IOException e)
        {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Authentication request failed", e, true);
        }
        catch (EntitlementParserException e)
        {
            throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Authentication response could not be read", e, true);
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    /**
     * POST E/receipts. A null folioId registers a subscription receipt.
     */
    private void register(String folioId, Receipt receipt) throws ReceiptRegistrationException
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("marketplace", String.valueOf(receipt.marketplace)));
        params.add(new BasicNameValuePair("type", String.valueOf(receipt.type)));
        params.add(new BasicNameValuePair("productId", receipt.productId));
        params.add(new BasicNameValuePair("receipt", receipt.toString()));
        if ( folioId != null )
        {
            params.add(new BasicNameValuePair("folioId", folioId));
        }

        HttpURLConnection connection = null;
        try
        {
            connection = openConnection("/receipts", params, "POST", true);
            if ( connection == null )
            {
                throw new ReceiptRegistrationException(ViewerExceptionCode.SERVICE_UNAVAILABLE, "No connection to the entitlement service", true);
            }
            final int responseCode = connection.getResponseCode();
            if ( !HttpUtils.isHttpSuccessful(responseCode) )
            {
                throw new ReceiptRegistrationException(getErrorCode(connection, responseCode),
                    "Receipt registration for " + receipt.productId + " answered " + responseCode);
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt registration failed.");
            throw new ReceiptRegistrationException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Receipt registration failed: " + e, true);
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Adds the device parameters, and the ticket when asked for and signed in, to params: the
     * distribution service identifies the device the same way.
     */
    public void addDeviceParams(List<NameValuePair> params, boolean withTicket)
    {
        params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
        params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
        params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
        final String ticket = getToken();
        if ( withTicket && !Strings.isNullOrEmpty(ticket) )
        {
            params.add(new BasicNameValuePair("ticket", ticket));
        }
    }

    /**
     * Adds the device parameters (and the ticket when asked for and signed in) to params and
     * connects. GET sends them in the query, POST as a form body. Returns null when no connection
     * could be made.
     */
    private HttpURLConnection openConnection(String path, List<NameValuePair> params, String method, boolean withTicket) throws IOException
    {
        addDeviceParams(params, withTicket);

        final String url = UriUtils.combinePathParts(Strings.nullToEmpty(_settingsService.getString("Endpoints/EntitlementOrigin")), path);
        final HttpURLConnection connection = _httpUtils.createConnection(url, null, params, method);
        if ( connection != null )
        {
            connection.connect();
        }
        return connection;
    }

    /**
     * The ViewerExceptionCode named by result@errorCode of the error body; without one, 401 gives
     * INVALID_TICKET and anything else BAD_RESPONSE.
     */
    private ViewerExceptionCode getErrorCode(HttpURLConnection connection, int responseCode)
    {
        String errorCode = null;
        try
        {
            errorCode = _parser.parseResult(connection.getErrorStream()).errorCode;
        }
        catch (EntitlementParserException e)
        {
            DpsLog.d(DpsLogCategory.ENTITLEMENT, "Error body of code %d holds no result.", responseCode);
        }

        if ( !Strings.isNullOrEmpty(errorCode) )
        {
            try
            {
                return ViewerExceptionCode.valueOf(errorCode);
            }
            catch (IllegalArgumentException e)
            {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Unknown error code [%s] from the entitlement service.", errorCode);
            }
        }
        return responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ? ViewerExceptionCode.INVALID_TICKET : ViewerExceptionCode.BAD_RESPONSE;
    }

    private static boolean isClientError(int responseCode)
    {
        return responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * Stores the ticket and user name (null removes them) and dispatches the signals whose value
     * changed, outside the lock.
     */
    private void setTicket(String ticket, String userName)
    {
        replaceTicket(false, null, ticket, userName);
    }

    /**
     * As {@link #setTicket(String, String)}; when onlyIfCurrent is set, stores nothing and returns
     * false unless the stored ticket still equals current.
     */
    private boolean replaceTicket(boolean onlyIfCurrent, String current, String ticket, String userName)
    {
        final boolean wasAuthenticated;
        final boolean isAuthenticated;
        final boolean ticketChanged;
        synchronized (this)
        {
            if ( onlyIfCurrent && !Objects.equal(_ticket, current) )
            {
                return false;
            }
            wasAuthenticated = isAuthenticated();
            ticketChanged = !Objects.equal(_ticket, ticket);
            _ticket = ticket;
            _userName = userName;
            isAuthenticated = isAuthenticated();

            final SharedPreferences.Editor editor = getPreferences().edit();
            if ( ticket == null )
            {
                editor.remove(TICKET_KEY);
            }
            else
            {
                editor.putString(TICKET_KEY, ticket);
            }
            if ( userName == null )
            {
                editor.remove(USER_NAME_KEY);
            }
            else
            {
                editor.putString(USER_NAME_KEY, userName);
            }
            editor.apply();
        }

        if ( ticketChanged )
        {
            _tokenChangedSignal.dispatch(ticket);
        }
        if ( wasAuthenticated != isAuthenticated )
        {
            _authenticationChangedSignal.dispatch(isAuthenticated);
        }
        return true;
    }

    private SharedPreferences getPreferences()
    {
        return _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
