package issf.issfnews.android.distribution;

import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import issf.issfnews.android.ViewerExceptionCode;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.library.operation.exceptions.DistributionException;
import issf.issfnews.android.library.operation.exceptions.ManifestRetrievalFailedException;
import issf.issfnews.android.library.operation.exceptions.MetadataRetrievalFailedException;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.utils.HttpUtils;
import issf.issfnews.android.utils.UriUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the distribution service: folio list, folio metadata and manifest, the download checks,
 * part downloads and preview images.
 *
 * <p><b>Wire format.</b> O = setting Endpoints/FulfillmentOrigin, G = setting
 * Endpoints/FulfillmentEdge. {folioId} and {partId} are URL-encoded path segments. Answers are XML;
 * unknown elements and attributes are ignored.
 * <ul>
 * <li><b>Folio list</b> ({@link #getFolios}): {@code GET O/folios}, query accountId (setting
 * AccountId, when set), renditions (the supported renditions as "WxH,WxH", when set) and ticket
 * (EntitlementService.getToken, when signed in), header If-Modified-Since with the Last-Modified
 * value of the last 2xx answer, when the library holds one. 200: {@code <folios>} holding one
 * {@code <folio>} per folio rendition, plus the header Last-Modified, which is sent back verbatim
 * next time. 304: unchanged, no body. 401: the ticket has expired. The client keeps one rendition
 * per issueId (per issueId + "_" + subpath for stage folios), chosen by targetDimensions, and
 * removes folios missing from the list. With a ticket the server may mark the folios the user is
 * entitled to with entitlementType (and subscriberId, subscriberType).</li>
 * <li><b>One product</b> ({@link #getFolio}): as the list, plus query productId, without
 * If-Modified-Since. 200: {@code <folios>} with the renditions whose productId matches; an empty
 * list means the product is no longer offered.</li>
 * <li><b>Metadata</b> ({@link #retrieveMetadata}): {@code GET O/folios/{folioId}}. 200: one
 * {@code <folio>} root; its id must be {folioId}.</li>
 * <li><b>Manifest</b> ({@link #retrieveManifest}): {@code GET O/folios/{folioId}/manifest}. 200:
 * {@code <manifest>} with {@code <section name="s1" serverVersion="1"/>} per section
 * (SectionDescriptor.name, serverVersion, both required) and one
 * {@code <article id="a1" section="s1" index="0" serverVersion="1" downloadSize="4321" md5="0cc1.." downloadPriority="high"/>}
 * per part (ArticleDescriptor.id, section, index, serverVersion, downloadSize, md5,
 * downloadPriority). id is the part id used in the part URL; section names one of the listed
 * sections; index is an article's place in the reading order, and a part without index is a
 * non-article part (Folio makes it an OtherFolioPart, e.g. shared resources); downloadSize is the
 * zip's length in bytes; md5 is the lowercase hex MD5 of the zip (not checked for stage folios);
 * downloadPriority is low, medium or high. The answer becomes a FolioDescriptor with id {folioId}
 * and these two lists.</li>
 * <li><b>Download allowed</b> ({@link #verifyDownloadAllowed}): {@code GET O/downloadAllowed},
 * query accountId (when set). 2xx: downloads are allowed, body ignored. Any other answer: the
 * publisher is out of downloads.</li>
 * <li><b>Entitlement verification</b> ({@link #verifyEntitlement}):
 * {@code GET O/folios/{folioId}/verifyEntitlement}, query appId, appVersion, uuid
 * (DeviceUtils.getApplicationId, getMarketingVersion, getDeviceId) and ticket (when signed in).
 * 2xx: {@code <verification downloadCompleteNonce="n-1"><folio id="{folioId}" .../></verification>};
 * the nonce is required and comes back with download-complete; the {@code <folio>} child is
 * optional and is applied to the folio before the space and format checks (e.g. entitlementType,
 * downloadSize, formatVersion). Any other status (e.g. 403 not entitled, 401 expired ticket): the
 * download is refused.</li>
 * <li><b>Download complete</b> ({@link #sendDownloadComplete}):
 * {@code POST O/folios/{folioId}/downloadComplete}, form parameter nonce. 2xx: accepted, body
 * ignored. Anything else: the folio is not marked installed.</li>
 * <li><b>Part</b> ({@link #getConnectionForPartDownload}):
 * {@code GET G/folios/{folioId}/parts/{partId}}, always with the header Range: bytes={offset}-
 * (bytes=0- too). 206 with the bytes from offset (and Content-Range), or 200 with the whole zip;
 * 416 when offset is at or past the end. Content-Type must be one of the two zip types that
 * PartDownload checks for. The zip holds Folio.xml at its root.</li>
 * <li><b>Preview</b> ({@link #getLibraryPreviewURL}):
 * {@code G/folios/{folioId}/preview/portrait} and {@code .../preview/landscape}, fetched with a
 * plain GET by the image loader; the answer is a PNG or JPEG image.</li>
 * </ul>
 *
 * <p><b>{@code <folio>} attributes</b>, each filling the FolioDescriptor field of the same name
 * (absent means null, which leaves a known folio's value unchanged): id (required); productId
 * (store product id; empty or absent: not sold); isFree (true|false); issueId (shared by the
 * renditions of one issue); serverVersion (int); formatVersion and targetViewerVersion
 * ("major.minor[.revision]"; downloads need formatVersion 1.7 or later, and a targetViewerVersion
 * above MainApplication.VIEWER_VERSION makes the folio incompatible); targetDimensions ("WxH", e.g.
 * 1024x768); orientation (always|portrait|landscape|never); isRightBinding (true|false); date,
 * coverDate and lastUpdated (ISO 8601, e.g. 2024-01-01T00:00:00Z); magazineTitle; folioNumber;
 * description; issueTitle; filter; subpath (non-empty marks a stage folio); downloadSize (bytes);
 * hasSections (true|false); distributionState (disabled|test|production); portraitPreviewVersion
 * and landscapePreviewVersion (int); entitlementType (receipt|subscription|integrator|promotion|
 * free); subscriberId; subscriberType. In the list, the product answer and the metadata, id,
 * isFree, issueId, serverVersion, formatVersion, targetViewerVersion and targetDimensions must be
 * given. Empty typed values count as absent; a malformed one rejects the whole answer.
 */
@Singleton
public class DistributionService
{
    /**
     * Answer of the folio list and product requests.
     */
    public static class GetFoliosResponse
    {
        /**
         * The HTTP status; -1 until one is received.
         */
        public int responseCode = -1;
        /**
         * Null unless a 2xx answer was parsed.
         */
        public List<FolioDescriptor> descriptors = null;
        /**
         * The Last-Modified header of a 2xx answer.
         */
        public String lastModified = null;
        /**
         * True on 401.
         */
        public boolean ticketIsExpired = false;

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                .add("responseCode", responseCode)
                .add("descriptors", descriptors == null ? null : descriptors.size())
                .add("lastModified", lastModified)
                .add("ticketIsExpired", ticketIsExpired)
                .toString();
        }
    }

    private final HttpUtils _httpUtils;
    private final SettingsService _settingsService;
    private final EntitlementService _entitlementService;
    private final DistributionParser _parser;

    @Inject
    public DistributionService(HttpUtils httpUtils,
                               SettingsService settingsService,
                               EntitlementService entitlementService,
                               DistributionParser parser)
    {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _entitlementService = entitlementService;
        _parser = parser;
    }

    public boolean isAuthenticated()
    {
        return _entitlementService.isAuthenticated();
    }

    /**
     * Returns null when no answer was received.
     */
    public GetFoliosResponse getFolios(String lastModifiedDate, String supportedRenditions)
    {
        return requestFolios(lastModifiedDate, supportedRenditions, null);
    }

    /**
     * Returns null when no answer was received.
     */
    public GetFoliosResponse getFolio(String productId)
    {
        return requestFolios(null, _settingsService.getSupportedRenditionsAsServerString(), productId);
    }

    /**
     * False on any answer but 2xx, and when no answer was received.
     */
    public boolean verifyDownloadAllowed()
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        addIfNotEmpty(params, "accountId", _settingsService.getString("AccountId"));

        boolean allowed = false;
        HttpURLConnection connection = null;
        try
        {
            connection = _httpUtils.createConnection(getOriginUrl("/downloadAllowed"), params);
            if ( connection != null )
            {
                connection.connect();
                final int responseCode = connection.getResponseCode();
                allowed = HttpUtils.isHttpSuccessful(responseCode);
                if ( !allowed )
                {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download check answered %d.", responseCode);
                }
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Download check failed.");
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
        return allowed;
    }

    /**
     * Null when the download is refused or no valid answer was received. The descriptor of the
     * answer is never null: without a folio element it holds only the folio's id.
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio)
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        _entitlementService.addDeviceParams(params, true);

        EntitlementVerificationResponse response = null;
        HttpURLConnection connection = null;
        try
        {
            connection = _httpUtils.createConnection(getOriginUrl(getFolioPath(folio) + "/verifyEntitlement"), params);
            if ( connection != null )
            {
                connection.connect();
                final int responseCode = connection.getResponseCode();
                if ( HttpUtils.isHttpSuccessful(responseCode) )
                {
                    response = _parser.parseVerification(connection.getInputStream());
                    if ( response.folioDescriptor == null )
                    {
                        response.folioDescriptor = new FolioDescriptor();
                        response.folioDescriptor.id = folio.getId();
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Entitlement verification of %s answered %d.", folio.getId(), responseCode);
                }
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Entitlement verification of %s failed.", folio.getId());
        }
        catch (DistributionParserException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Entitlement verification of %s could not be read.", folio.getId());
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
        return response;
    }

    public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException
    {
        HttpURLConnection connection = null;
        try
        {
            connection = _httpUtils.createConnection(getOriginUrl(getFolioPath(folio) + "/manifest"), null);
            if ( connection == null )
            {
                throw new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
            }
            connection.connect();
            final int responseCode = connection.getResponseCode();
            if ( !HttpUtils.isHttpSuccessful(responseCode) )
            {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, "Manifest of %s answered %d.", folio.getId(), responseCode);
                throw new ManifestRetrievalFailedException(ViewerExceptionCode.BAD_RESPONSE);
            }
            final FolioDescriptor descriptor = _parser.parseManifest(connection.getInputStream());
            descriptor.id = folio.getId();
            return descriptor;
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Manifest of %s failed.", folio.getId());
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        }
        catch (DistributionParserException e)
        {
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException
    {
        HttpURLConnection connection = null;
        try
        {
            connection = _httpUtils.createConnection(getOriginUrl(getFolioPath(folio)), null);
            if ( connection == null )
            {
                throw new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
            }
            connection.connect();
            final int responseCode = connection.getResponseCode();
            if ( !HttpUtils.isHttpSuccessful(responseCode) )
            {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, "Metadata of %s answered %d.", folio.getId(), responseCode);
                throw new MetadataRetrievalFailedException(ViewerExceptionCode.BAD_RESPONSE);
            }
            return _parser.parseFolio(connection.getInputStream());
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Metadata of %s failed.", folio.getId());
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        }
        catch (DistributionParserException e)
        {
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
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
     * True only on a 2xx answer.
     */
    public boolean sendDownloadComplete(Folio folio, String nonce)
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        addIfNotEmpty(params, "nonce", nonce);

        boolean accepted = false;
        HttpURLConnection connection = null;
        try
        {
            connection = _httpUtils.createConnection(getOriginUrl(getFolioPath(folio) + "/downloadComplete"), null, params, "POST");
            if ( connection != null )
            {
                connection.connect();
                final int responseCode = connection.getResponseCode();
                accepted = HttpUtils.isHttpSuccessful(responseCode);
                if ( !accepted )
                {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download complete of %s answered %d.", folio.getId(), responseCode);
                }
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Download complete of %s failed.", folio.getId());
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
        return accepted;
    }

    /**
     * The connection is returned unconnected, with the header Range: bytes={byteOffset}-.
     */
    public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long byteOffset) throws DistributionException, IOException
    {
        final String url = getEdgeUrl(getFolioPath(part.getFolio()) + "/parts/" + Uri.encode(part.getId()));
        final HttpURLConnection connection = _httpUtils.createConnection(url, null, byteOffset);
        if ( connection == null )
        {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "No connection for " + part + ". ", null, null, 0);
        }
        return connection;
    }

    public String getLibraryPreviewURL(Folio folio, Orientation orientation)
    {
        return getEdgeUrl(getFolioPath(folio) + "/preview/" + orientation.name().toLowerCase(Locale.US));
    }

    /**
     * The connection to the preview image, unconnected; null when none could be made.
     */
    public HttpURLConnection getConnectionForLibraryPreview(Folio folio, Orientation orientation)
    {
        return _httpUtils.createConnection(getLibraryPreviewURL(folio, orientation), null);
    }

    /**
     * GET O/folios, for the whole list or (with productId) one product.
     */
    private GetFoliosResponse requestFolios(String lastModifiedDate, String supportedRenditions, String productId)
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        addIfNotEmpty(params, "accountId", _settingsService.getString("AccountId"));
        addIfNotEmpty(params, "renditions", supportedRenditions);
        addIfNotEmpty(params, "productId", productId);
        addIfNotEmpty(params, "ticket", _entitlementService.getToken());

        final List<Header> headers = new ArrayList<Header>();
        if ( !Strings.isNullOrEmpty(lastModifiedDate) )
        {
            headers.add(new BasicHeader("If-Modified-Since", lastModifiedDate));
        }

        GetFoliosResponse response = null;
        HttpURLConnection connection = null;
        try
        {
            connection = _httpUtils.createConnection(getOriginUrl("/folios"), params, null, headers, "GET");
            if ( connection != null )
            {
                connection.connect();
                response = new GetFoliosResponse();
                response.responseCode = connection.getResponseCode();
                if ( HttpUtils.isHttpSuccessful(response.responseCode) )
                {
                    response.lastModified = connection.getHeaderField("Last-Modified");
                    response.descriptors = _parser.parseFolios(connection.getInputStream());
                }
                else if ( response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED )
                {
                    response.ticketIsExpired = true;
                }
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Folio list request failed.");
            response = null;
        }
        catch (DistributionParserException e)
        {
            // The status is kept and the descriptors stay null, which callers report as a failure.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Folio list could not be read.");
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
        return response;
    }

    private String getFolioPath(Folio folio)
    {
        return "/folios/" + Uri.encode(folio.getId());
    }

    private String getOriginUrl(String path)
    {
        return UriUtils.combinePathParts(Strings.nullToEmpty(_settingsService.getString("Endpoints/FulfillmentOrigin")), path);
    }

    private String getEdgeUrl(String path)
    {
        return UriUtils.combinePathParts(Strings.nullToEmpty(_settingsService.getString("Endpoints/FulfillmentEdge")), path);
    }

    private static void addIfNotEmpty(List<NameValuePair> params, String name, String value)
    {
        if ( !Strings.isNullOrEmpty(value) )
        {
            params.add(new BasicNameValuePair(name, value));
        }
    }
}
