// Stand-in for the servers the app talks to (configuration, distribution with its edge, entitlement,
// direct sign-in and client-event logging), which can't be had here. A small HTTP server on the
// address that src/main/res/raw/application_settings.xml declares once (entity "server"). Every
// answer is computed from the request and from the sample data in stubs/data (server/catalog.xml,
// server/users.xml and the folio folders), in the wire formats that the class comments of
// DistributionService, EntitlementService, DirectEntitlementService, LoggingService and
// ConfigXmlParser describe. It signs nothing and holds no store key: every store receipt is
// refused, since no paid store issued it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public final class StubServer
{
    /**
     * The settings file that names the server's address, relative to the project directory.
     */
    public static final String SETTINGS_FILE = "src/main/res/raw/application_settings.xml";
    /**
     * The sample data, relative to the project directory.
     */
    public static final String DATA_DIR = "stubs/data";

    private static final String ZIP_TYPE = "application/vnd.adobe.article+zip";
    private static final String XML_TYPE = "application/xml; charset=utf-8";
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static StubServer _running;

    private final String _host;
    private final int _port;
    private final File _dataDir;
    private HttpServer _server;
    private ExecutorService _executor;
    private final SecureRandom _random = new SecureRandom();

    private Catalog _catalog;
    private Accounts _accounts;
    private volatile boolean _downloadsAllowed;
    /**
     * Second-aligned time of the last catalog change (the folio list's Last-Modified).
     */
    private long _lastModified;
    private volatile int _failure;
    /**
     * Nonce issued by an entitlement verification to the folio id it was issued for.
     */
    private final Map<String, String> _nonces = new ConcurrentHashMap<String, String>();
    private final List<Map<String, String>> _loggedEvents = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<Map<String, String>> _receipts = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<String> _requests = new CopyOnWriteArrayList<String>();
    /**
     * The request line of the exchange being answered on this thread (an exchange's attributes
     * are its context's, shared by concurrent requests).
     */
    private final ThreadLocal<String> _request = new ThreadLocal<String>();

    /**
     * Starts the server on the settings file's address unless it already runs, and returns the
     * running instance.
     */
    public static synchronized StubServer start() throws IOException
    {
        if ( _running == null )
        {
            final URI address = URI.create(readServerEntity(new File(SETTINGS_FILE)));
            final StubServer server = new StubServer(address.getHost(), address.getPort(), new File(DATA_DIR));
            server.open();
            _running = server;
        }
        return _running;
    }

    /**
     * Stops the running server, if any; requests then fail to connect.
     */
    public static synchronized void stop()
    {
        if ( _running != null )
        {
            _running._server.stop(0);
            // The JDK's stop can miss a connection that its dispatcher accepts meanwhile: it is
            // recorded after stop's close loop and its request is never answered, so the app
            // waits out its read timeout. The first call ends the dispatcher; the second closes it.
            _running._server.stop(0);
            _running._executor.shutdownNow();
            _running = null;
        }
    }

    /**
     * The running instance, or null.
     */
    public static synchronized StubServer get()
    {
        return _running;
    }

    /**
     * The value of the XML entity "server" in the settings file, e.g. http://127.0.0.1:18080.
     */
    static String readServerEntity(File settingsFile) throws IOException
    {
        final String settings = new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8);
        final Matcher matcher = Pattern.compile("<!ENTITY\\s+server\\s+\"([^\"]+)\"\\s*>").matcher(settings);
        if ( !matcher.find() )
        {
            throw new IOException("No entity \"server\" in " + settingsFile);
        }
        return matcher.group(1);
    }

    private StubServer(String host, int port, File dataDir) throws IOException
    {
        _host = host;
        _port = port;
        _dataDir = dataDir;
        reset();
    }

    private void open() throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress(_host, _port), 0);
        _executor = Executors.newCachedThreadPool(runnable ->
        {
            final Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public String getBaseUrl()
    {
        return "http://" + _host + ":" + _port;
    }

    public synchronized Catalog getCatalog()
    {
        return _catalog;
    }

    public synchronized Accounts getAccounts()
    {
        return _accounts;
    }

    /**
     * Reloads the data and forgets tickets, nonces, logged events, receipts, requests and any
     * failure set.
     */
    public synchronized void reset() throws IOException
    {
        try
        {
            _catalog = Catalog.load(_dataDir);
            _accounts = Accounts.load(_dataDir);
        }
        catch (Exception e)
        {
            throw new IOException("Sample data in " + _dataDir + " could not be read", e);
        }
        _downloadsAllowed = _catalog.downloadsAllowed;
        catalogChanged();
        _failure = 0;
        _nonces.clear();
        _loggedEvents.clear();
        _receipts.clear();
        _requests.clear();
    }

    /**
     * Offers a newer version of the folio: its version (of the folio, its sections and parts) goes
     * up by one and the folio list counts as modified. Returns the new version.
     */
    public synchronized int raiseVersion(String folioId)
    {
        final Catalog.ServedFolio folio = _catalog.get(folioId);
        if ( folio == null )
        {
            throw new IllegalArgumentException("No folio " + folioId);
        }
        catalogChanged();
        return folio.raiseVersion();
    }

    /**
     * The folio list counts as modified: its Last-Modified moves on by at least a second.
     */
    private void catalogChanged()
    {
        _lastModified = Math.max(Instant.now().getEpochSecond() * 1000, _lastModified + 1000);
    }

    /**
     * The answer of the download check.
     */
    public void setDownloadsAllowed(boolean allowed)
    {
        _downloadsAllowed = allowed;
    }

    /**
     * From now on every request is answered with this HTTP status and no body; 0 answers normally
     * again.
     */
    public void failWith(int status)
    {
        _failure = status;
    }

    /**
     * The query parameters of each client event logged, in arrival order.
     */
    public List<Map<String, String>> getLoggedEvents()
    {
        return Collections.unmodifiableList(_loggedEvents);
    }

    /**
     * The form parameters of each receipt sent for registration (all of them refused).
     */
    public List<Map<String, String>> getReceipts()
    {
        return Collections.unmodifiableList(_receipts);
    }

    /**
     * "METHOD path?query -> status" of each request answered, in the order answered; each is
     * recorded before its answer is sent.
     */
    public List<String> getRequests()
    {
        return Collections.unmodifiableList(_requests);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        final String query = exchange.getRequestURI().getRawQuery();
        _request.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
        try
        {
            final int failure = _failure;
            if ( failure != 0 )
            {
                sendEmpty(exchange, failure);
                return;
            }
            route(exchange, new Request(exchange));
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            sendEmpty(exchange, 500);
        }
        finally
        {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, Request request) throws IOException
    {
        final String[] path = request.path;
        final String service = path.length > 0 ? path[0] : "";
        if ( service.equals("config") && path.length >= 2 && path[1].equals("1") && request.isGet() )
        {
            config(exchange, request);
        }
        else if ( service.equals("origin") && path.length == 2 && path[1].equals("folios") && request.isGet() )
        {
            folios(exchange, request);
        }
        else if ( service.equals("origin") && path.length == 2 && path[1].equals("downloadAllowed") && request.isGet() )
        {
            send(exchange, _downloadsAllowed ? 200 : 403, XML_TYPE, "<result allowed=\"" + _downloadsAllowed + "\"/>");
        }
        else if ( service.equals("origin") && path.length >= 3 && path[1].equals("folios") )
        {
            origin(exchange, request, path.length > 3 ? path[3] : "");
        }
        else if ( service.equals("edge") && path.length == 5 && path[1].equals("folios") && request.isGet() )
        {
            edge(exchange, request);
        }
        else if ( service.equals("entitlement") && path.length == 2 )
        {
            entitlement(exchange, request, path[1]);
        }
        else if ( service.equals("direct") && path.length == 2 && path[1].equals("SignInWithCredentials") )
        {
            signIn(exchange, request);
        }
        else if ( service.equals("loggingservice") && path.length == 2 && path[1].equals("logClientEvent") && request.isGet() )
        {
            _loggedEvents.add(request.single());
            sendEmpty(exchange, 204);
        }
        else
        {
            sendEmpty(exchange, 404);
        }
    }

    /**
     * GET /config/1[/accounts/{AccountId}]?role=viewer: the endpoints, all on the host the request
     * was sent to, so that the app's local endpoint paths are kept.
     */
    private void config(HttpExchange exchange, Request request) throws IOException
    {
        if ( !"viewer".equals(request.get("role")) )
        {
            sendEmpty(exchange, 400);
            return;
        }
        final String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        final StringBuilder xml = new StringBuilder("<result><apis><api version=\"2\"><serviceAuthURL>")
            .append(escape(host)).append("</serviceAuthURL></api></apis><endpoints>");
        for (String name : new String[] { "origin", "edge", "entitlement", "logging", "exploded_content" })
        {
            xml.append('<').append(name).append('>').append(escape(host)).append("</").append(name).append('>');
        }
        send(exchange, 200, XML_TYPE, xml.append("</endpoints></result>").toString());
    }

    /**
     * GET /origin/folios: the folio list, or with productId the folios of that product.
     */
    private void folios(HttpExchange exchange, Request request) throws IOException
    {
        final String user;
        final long lastModified;
        synchronized (this)
        {
            user = userOf(request);
            lastModified = _lastModified;
        }
        if ( request.get("ticket") != null && user == null )
        {
            sendEmpty(exchange, 401);
            return;
        }
        final String productId = request.get("productId");
        final String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if ( productId == null && since != null && !since.isEmpty() && notModifiedSince(since, lastModified) )
        {
            sendEmpty(exchange, 304);
            return;
        }

        final StringBuilder xml = new StringBuilder("<folios>");
        for (Catalog.ServedFolio folio : getCatalog().folios)
        {
            if ( (productId == null || productId.equals(folio.productId)) && hasRendition(folio, request.get("renditions")) )
            {
                xml.append(folioXml(folio, user));
            }
        }
        exchange.getResponseHeaders().set("Last-Modified",
            HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
        send(exchange, 200, XML_TYPE, xml.append("</folios>").toString());
    }

    private static boolean notModifiedSince(String since, long lastModified)
    {
        try
        {
            return ZonedDateTime.parse(since, HTTP_DATE).toInstant().toEpochMilli() >= lastModified;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * True when the folio's targetDimensions is one of the renditions asked for ("WxH,WxH", either
     * order), or none were asked for.
     */
    private static boolean hasRendition(Catalog.ServedFolio folio, String renditions)
    {
        if ( renditions == null )
        {
            return true;
        }
        final String[] own = folio.attributes.get("targetDimensions").split("x");
        for (String rendition : renditions.split(","))
        {
            final String[] asked = rendition.trim().split("x");
            if ( asked.length == 2 && ((asked[0].equals(own[0]) && asked[1].equals(own[1]))
                || (asked[0].equals(own[1]) && asked[1].equals(own[0]))) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * /origin/folios/{folioId}[/{action}]: metadata, manifest, entitlement verification and
     * download complete.
     */
    private void origin(HttpExchange exchange, Request request, String action) throws IOException
    {
        final Catalog.ServedFolio folio = getCatalog().get(request.path[2]);
        if ( folio == null || request.path.length > 4 )
        {
            sendEmpty(exchange, 404);
            return;
        }
        final String user = userOf(request);
        if ( request.get("ticket") != null && user == null )
        {
            sendEmpty(exchange, 401);
        }
        else if ( action.isEmpty() && request.isGet() )
        {
            send(exchange, 200, XML_TYPE, folioXml(folio, user));
        }
        else if ( action.equals("manifest") && request.isGet() )
        {
            final int version = folio.getVersion();
            final StringBuilder xml = new StringBuilder("<manifest>");
            for (String section : folio.sections)
            {
                xml.append("<section name=\"").append(escape(section)).append("\" serverVersion=\"").append(version).append("\"/>");
            }
            for (Catalog.Part part : folio.parts)
            {
                xml.append("<article id=\"").append(escape(part.id))
                    .append("\" section=\"").append(escape(part.section))
                    .append("\" index=\"").append(part.index)
                    .append("\" serverVersion=\"").append(version)
                    .append("\" downloadSize=\"").append(part.zip.length)
                    .append("\" md5=\"").append(part.md5)
                    .append("\" downloadPriority=\"").append(part.index == 0 ? "high" : "medium")
                    .append("\"/>");
            }
            send(exchange, 200, XML_TYPE, xml.append("</manifest>").toString());
        }
        else if ( action.equals("verifyEntitlement") && request.isGet() )
        {
            if ( !folio.isFree() && getAccounts().entitlementType(user, folio.productId) == null )
            {
                sendEmpty(exchange, 403);
                return;
            }
            final String nonce = "nonce-" + Long.toHexString(_random.nextLong() & Long.MAX_VALUE);
            _nonces.put(nonce, folio.id);
            send(exchange, 200, XML_TYPE, "<verification downloadCompleteNonce=\"" + nonce + "\">" + folioXml(folio, user) + "</verification>");
        }
        else if ( action.equals("downloadComplete") && request.isPost() )
        {
            final String nonce = request.get("nonce");
            sendEmpty(exchange, nonce != null && _nonces.remove(nonce, folio.id) ? 200 : 403);
        }
        else
        {
            sendEmpty(exchange, 404);
        }
    }

    /**
     * GET /edge/folios/{folioId}/parts/{partId} (with Range) and
     * /edge/folios/{folioId}/preview/{portrait|landscape}.
     */
    private void edge(HttpExchange exchange, Request request) throws IOException
    {
        final Catalog.ServedFolio folio = getCatalog().get(request.path[2]);
        final String kind = request.path[3];
        final String name = request.path[4];
        if ( folio != null && kind.equals("preview") && folio.preview != null
            && ((name.equals("portrait") && folio.portrait) || (name.equals("landscape") && folio.landscape)) )
        {
            send(exchange, 200, "image/png", folio.preview);
            return;
        }
        final Catalog.Part part = folio != null && kind.equals("parts") ? folio.getPart(name) : null;
        if ( part == null )
        {
            sendEmpty(exchange, 404);
            return;
        }

        final byte[] zip = part.zip;
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if ( matcher == null || !matcher.matches() )
        {
            send(exchange, 200, ZIP_TYPE, zip);
            return;
        }
        final long first = Long.parseLong(matcher.group(1));
        if ( first >= zip.length )
        {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
            sendEmpty(exchange, 416);
            return;
        }
        final long last = matcher.group(2).isEmpty() ? zip.length - 1 : Math.min(Long.parseLong(matcher.group(2)), zip.length - 1);
        final byte[] body = new byte[(int) (last - first + 1)];
        System.arraycopy(zip, (int) first, body, 0, body.length);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + zip.length);
        send(exchange, 206, ZIP_TYPE, body);
    }

    /**
     * /entitlement/authenticate, registerDevice, entitlements and receipts.
     */
    private void entitlement(HttpExchange exchange, Request request, String action) throws IOException
    {
        final String user = userOf(request);
        if ( action.equals("authenticate") && request.isGet() )
        {
            final String tokenUser = getAccounts().userOf(request.get("token"));
            if ( tokenUser == null )
            {
                send(exchange, 401, XML_TYPE, "<result errorCode=\"INVALID_CREDENTIALS\"/>");
                return;
            }
            send(exchange, 200, XML_TYPE, "<result><ticket>" + escape(request.get("token")) + "</ticket><userName>"
                + escape(tokenUser) + "</userName></result>");
        }
        else if ( request.get("ticket") != null && user == null )
        {
            send(exchange, 401, XML_TYPE, "<result errorCode=\"INVALID_TICKET\"/>");
        }
        else if ( action.equals("registerDevice") && request.isPost() )
        {
            sendEmpty(exchange, 200);
        }
        else if ( action.equals("entitlements") && request.isGet() )
        {
            final List<String> productIds = request.all("productId");
            final StringBuilder xml = new StringBuilder("<result>");
            for (Accounts.Entitlement entitlement : getAccounts().entitlementsOf(user))
            {
                if ( productIds.isEmpty() || productIds.contains(entitlement.productId) )
                {
                    xml.append("<entitlement productId=\"").append(escape(entitlement.productId))
                        .append("\" type=\"").append(escape(entitlement.type))
                        .append("\" subscriberId=\"\" subscriberType=\"\"/>");
                }
            }
            send(exchange, 200, XML_TYPE, xml.append("</result>").toString());
        }
        else if ( action.equals("receipts") && request.isPost() )
        {
            // No paid store issued the receipt, so it buys nothing.
            _receipts.add(request.single());
            send(exchange, 403, XML_TYPE, "<result errorCode=\"INVALID_PURCHASE\"/>");
        }
        else
        {
            sendEmpty(exchange, 404);
        }
    }

    /**
     * /direct/SignInWithCredentials: version 1 GET with emailAddress and password parameters,
     * version 2 POST with the credentials XML body.
     */
    private void signIn(HttpExchange exchange, Request request) throws IOException
    {
        String userName = request.get("emailAddress");
        String password = request.get("password");
        if ( request.isPost() )
        {
            try
            {
                final Element credentials = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.body)).getDocumentElement();
                final Element userElement = Catalog.child(credentials, "emailAddress");
                final Element passwordElement = Catalog.child(credentials, "password");
                userName = userElement == null ? null : userElement.getTextContent();
                password = passwordElement == null ? null : passwordElement.getTextContent();
            }
            catch (Exception e)
            {
                send(exchange, 400, XML_TYPE, "<result httpResponseCode=\"400\" errorCode=\"InvalidRequest\"/>");
                return;
            }
        }
        if ( userName == null || password == null )
        {
            send(exchange, 400, XML_TYPE, "<result httpResponseCode=\"400\" errorCode=\"InvalidRequest\"/>");
            return;
        }
        final String ticket = getAccounts().signIn(userName, password);
        if ( ticket == null )
        {
            send(exchange, 401, XML_TYPE, "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
            return;
        }
        send(exchange, 200, XML_TYPE, "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + escape(ticket) + "</authToken></result>");
    }

    private String userOf(Request request)
    {
        return getAccounts().userOf(request.get("ticket"));
    }

    /**
     * The folio element of the list, metadata and verification answers. A signed-in user's
     * entitlement to a paid folio is marked with its type.
     */
    private String folioXml(Catalog.ServedFolio folio, String user)
    {
        final int version = folio.getVersion();
        final Map<String, String> attributes = new LinkedHashMap<String, String>(folio.attributes);
        attributes.put("serverVersion", String.valueOf(version));
        attributes.put("downloadSize", String.valueOf(folio.getDownloadSize()));
        if ( folio.portrait )
        {
            attributes.put("portraitPreviewVersion", String.valueOf(version));
        }
        if ( folio.landscape )
        {
            attributes.put("landscapePreviewVersion", String.valueOf(version));
        }
        final String entitlementType = folio.isFree() || user == null ? null : getAccounts().entitlementType(user, folio.productId);
        if ( entitlementType != null )
        {
            attributes.put("entitlementType", entitlementType);
        }
        final StringBuilder xml = new StringBuilder("<folio");
        for (Map.Entry<String, String> attribute : attributes.entrySet())
        {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        return xml.append("/>").toString();
    }

    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void sendEmpty(HttpExchange exchange, int status) throws IOException
    {
        send(exchange, status, null, (byte[]) null);
    }

    private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        send(exchange, status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Records the request with its status, then answers it.
     */
    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        _requests.add(_request.get() + " -> " + status);
        if ( contentType != null )
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        final boolean empty = body == null || status == 204 || status == 304 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if ( !empty )
        {
            final OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /**
     * A request's path segments (decoded, without the empty first one) and its parameters: the
     * query, plus a form body for POST.
     */
    private static final class Request
    {
        final String method;
        final String[] path;
        final byte[] body;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

        Request(HttpExchange exchange) throws IOException
        {
            method = exchange.getRequestMethod();
            final String rawPath = exchange.getRequestURI().getPath();
            path = rawPath.replaceAll("^/+|/+$", "").split("/+");
            final InputStream in = exchange.getRequestBody();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            body = bytes.toByteArray();
            addParams(exchange.getRequestURI().getRawQuery());
            final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if ( contentType != null && contentType.startsWith("application/x-www-form-urlencoded") )
            {
                addParams(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void addParams(String encoded)
        {
            if ( encoded == null || encoded.isEmpty() )
            {
                return;
            }
            for (String pair : encoded.split("&"))
            {
                final int equals = pair.indexOf('=');
                final String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                final String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
            }
        }

        boolean isGet()
        {
            return method.equals("GET");
        }

        boolean isPost()
        {
            return method.equals("POST");
        }

        /**
         * The first value of the parameter; null when absent or empty.
         */
        String get(String name)
        {
            final List<String> values = params.get(name);
            return values == null || values.get(0).isEmpty() ? null : values.get(0);
        }

        List<String> all(String name)
        {
            final List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        Map<String, String> single()
        {
            final Map<String, String> single = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> param : params.entrySet())
            {
                single.put(param.getKey(), param.getValue().get(0));
            }
            return Collections.unmodifiableMap(single);
        }
    }
}
