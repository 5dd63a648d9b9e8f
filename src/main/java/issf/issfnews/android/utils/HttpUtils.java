package issf.issfnews.android.utils;

import com.google.common.base.Strings;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils {

    @Inject HttpUrlConnectionFactory _httpFactory;
    
    @Inject
    public HttpUtils() {}

    /**
     * Tests an HTTP status code to see if it is considered to be a successful request.
     * @param status HTTP status code to test
     * @return true if the response code represents a successful request, otherwise false
     */
    public static boolean isHttpSuccessful(int status) {
        // Only 2xx counts as success: 204 is a success, 304 is not.
        return status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE;
    }
    
    /**
     * Tests an HTTP status code to see if it is considered to be an error.
     * @param status HTTP status code to test
     * @return true if the response code represents an error, otherwise false
     */
    public static boolean isHttpError(int status) {
        // Only 4xx and 5xx count as errors; 1xx and 3xx are neither success nor error.
        return status >= HttpURLConnection.HTTP_BAD_REQUEST && status < 600;
    }

    /**
     * Tests an HTTP status code to see if it supports the use of {@code Range} headers.
     * @param status HTTP status code to test
     * @return true if the response code supports byte-ranges, otherwise false
     */
    public static boolean canSupportRange(int status) {
        // Only 206 confirms a byte range. A 200 after a Range request means the whole body was
        // sent.
        return status == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Creates an {@code HttpURLConnection} for the endpoint with optional query parameters and supports
     * the resuming of downloading a file starting with the given byte position.  A {@code Range} header
     * is always added.
     * @param endpoint URL to access
     * @param queryParams optional query string parameters
     * @param fileOffset byte position to resume downloading file
     * @return an HTTP connection for the given endpoint
     */
    public HttpURLConnection createConnection(String endpoint, List<NameValuePair> queryParams, long fileOffset) {
        // Open ranges are enabled, so a Range header is always sent, even "bytes=0-" when the
        // offset is 0.
        return createConnection(endpoint, queryParams, null, null, null, "GET", fileOffset, true);
    }

    /**
     * Creates an {@code HttpURLConnection} for the endpoint with optional query parameters.
     * @param endpoint URL to access
     * @param queryParams optional query string parameters
     * @return an HTTP connection for the given endpoint
     */
    public HttpURLConnection createConnection(String endpoint, List<NameValuePair> queryParams) {
        // The list goes in as form parameters; for a non-POST method the overload below moves them
        // back into the query string.
        return createConnection(endpoint, null, queryParams, "GET");
    }

    /**
     * Creates an {@code HttpURLConnection} for the endpoint with query parameters and optional form data. If there are
     * headers, add them to the connection.
     * @param endpoint URL to access
     * @param queryParams query string parameters
     * @param formParams optional form data
     * @param headers optional headers
     * @param method HTTP method to use (e.g. GET/POST/PUT/DELETE)
     * @return an HTTP connection for the given endpoint
     */
    public HttpURLConnection createConnection(String endpoint, List<NameValuePair> queryParams, List<NameValuePair> formParams,
            List<Header> headers, String method) {
        return createConnection(endpoint, queryParams, formParams, headers, method, 0);
    }
    
    /**
     * Creates an {@code HttpURLConnection} for the endpoint with query parameters and optional form data.
     * @param endpoint URL to access
     * @param queryParams query string parameters
     * @param formParams optional form data
     * @param method HTTP method to use (e.g. GET/POST/PUT/DELETE)
     * @return an HTTP connection for the given endpoint
     */
    public HttpURLConnection createConnection(String endpoint, List<NameValuePair> queryParams, List<NameValuePair> formParams,
            String method) {
        return createConnection(endpoint, queryParams, formParams, method, 0);
    }

    /**
     * Creates an {@code HttpURLConnection} for the endpoint with query parameters and optional form data and supports
     * the resuming of downloading a file starting with the given byte position.
     * @param endpoint URL to access
     * @param queryParams optional query string parameters
     * @param formParams optional form data
     * @param method HTTP method to use (e.g. GET/POST/PUT/DELETE)
     * @param fileOffset byte position to resume downloading file, if 0 or negative it will be ignored
     * @return an HTTP connection for the given endpoint
     */
    public HttpURLConnection createConnection(String endpoint, List<NameValuePair> queryParams, List<NameValuePair> formParams,
            String method, long fileOffset) {
        return createConnection(endpoint, queryParams, formParams, null, method, fileOffset);
    }

    /**
     * Creates an {@code HttpURLConnection} for the endpoint with query parameters, optional form data, and optional headers.
     * Supports the resuming of downloading a file starting with the given byte position.
     * @param endpoint URL to access
     * @param queryParams optional query string parameters
     * @param formParams optional form data
     * @param headers optional headers to add to the connection
     * @param method HTTP method to use (e.g. GET/POST/PUT/DELETE)
     * @param fileOffset byte position to resume downloading file, if 0 or negative it will be ignored
     * @return an HTTP connection for the given endpoint
     */
    public HttpURLConnection createConnection(String endpoint, List<NameValuePair> queryParams, List<NameValuePair> formParams,
            List<Header> headers, String method, long fileOffset) {
        HttpURLConnection connection;
        
        // Put form parameters into the query string unless it's a POST; for a POST
        // they go into the body of the request.
        if (!(method.equals("POST")) && formParams != null && !formParams.isEmpty()) {
            List<NameValuePair> combinedParams = new ArrayList<NameValuePair>();
            combinedParams.addAll(formParams);
            if (queryParams != null) {
                combinedParams.addAll(queryParams);
            }
            // Form parameters come before query parameters in the combined query. The empty body
            // means nothing is written.
            connection = createConnection(endpoint, combinedParams, "", headers, method, fileOffset);
        } else {
            // With no form parameters, encodeUrlParameters(null) returns "", so no body is
            // written.
            connection = createConnection(endpoint, queryParams, encodeUrlParameters(formParams), headers, method, fileOffset);
        }
        
        return connection;
    }

    /**
     * Creates an {@code HttpURLConnection} for the endpoint.
     * @param endpoint URL to access
     * @param queryParams query string parameters
     * @param body data to send over HTTP
     * @param filters optional headers to add to the connection
     * @param method HTTP method to use (e.g. GET/POST/PUT/DELETE)
     * @return an HTTP connection for the given endpoint
     */
    public HttpURLConnection createConnection(String endpoint, List<NameValuePair> queryParams, String body,
            List<Header> filters, String method, long fileOffset) {
        return createConnection(endpoint, queryParams, body, filters, "application/x-www-form-urlencoded", method, fileOffset);
    }

    /**
     * Creates an {@code HttpURLConnection} for the endpoint with the MIME type given in contentType.
     * @param endpoint URL to access
     * @param queryParams query string parameters
     * @param body data to send over HTTP
     * @param filters optional headers to add to the connection
     * @param contentType MIME type of the HTTP body
     * @param method HTTP method to use (e.g. GET/POST/PUT/DELETE)
     * @return an HTTP connection for the given endpoint
     */
    public HttpURLConnection createConnection(String endpoint, List<NameValuePair> queryParams, String body,
            List<Header> filters, String contentType, String method, long fileOffset) {
        return createConnection(endpoint, queryParams, body, filters, contentType, method, fileOffset, false);
    }
    
    private HttpURLConnection createConnection(String endpoint, List<NameValuePair> queryParams, String body,
            List<Header> filters, String contentType, String method, long fileOffset, boolean enableOpenRanges) {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", endpoint);
        String queryString = encodeUrlParameters(queryParams);
        // "?" is appended only for a non-empty query string.
        String finalUrl = endpoint + (queryString == null || queryString.isEmpty() ? "" : "?" + queryString);
        // The factory may return null; null is then returned without any setup.
        HttpURLConnection connection = _httpFactory.createConnection(finalUrl);
        OutputStream outputStream = null;
        
        if (connection != null) {
            try {
                // 10 seconds to connect and 60 seconds between reads, both in milliseconds.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod(method);
                // An offset of 5000 sends "Range: bytes=5000-". Without open ranges, an offset of
                // 0 or less sends no Range header.
                if (fileOffset > 0 || enableOpenRanges) {
                    // "Range: bytes=N-" requests the content from byte offset N to the end.
                    connection.addRequestProperty("Range", "bytes=" + fileOffset + "-");
                }

                if (filters != null) {
                    for (Header filter : filters) {
                        // addRequestProperty keeps earlier values, so a repeated header name adds
                        // a value instead of replacing it.
                        connection.addRequestProperty(filter.getName(), filter.getValue());
                    }
                }

                if (!Strings.isNullOrEmpty(body)) {
                    if (Strings.isNullOrEmpty(contentType)) {
                        contentType = "application/x-www-form-urlencoded";
                    }
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    // Counts the bytes of body.getBytes(), the same default-charset bytes written
                    // below, so the length matches what is sent.
                    connection.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));
                    // getOutputStream connects, so every request property must be set before this
                    // line.
                    outputStream = connection.getOutputStream();
                    outputStream.write(body.getBytes());
                    // On success the stream is left open, and the caller goes on to read the
                    // response.
                    outputStream.flush();
                }
            }
            catch (IOException e) {
                // The connection is still returned after an IOException, so callers must check the
                // response.
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch (IOException e1) {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e1);
                    }
                }
            }
        }
        return connection;
    }

    public String encodeUrlParameters(List<NameValuePair> params) {
        // A null list gives "". UTF-8 form encoding turns [a=1, b="x y"] into "a=1&b=x+y".
        return params != null ? URLEncodedUtils.format(params, "utf-8") : "";
    }
}
