package issf.issfnews.android.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class UriUtils
{
    private UriUtils()
    {
    }

    /**
     * True for a non-empty string that parses as a URI with a scheme.
     */
    public static boolean isUriValid(String uri)
    {
        if (uri == null || uri.trim().isEmpty())
        {
            return false;
        }
        try
        {
            return stringToJavaUri(uri).getScheme() != null;
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    /**
     * True for a string that parses as a file: URI.
     */
    public static boolean isFileUriValid(String uri)
    {
        return isUriValid(uri) && isFileUri(Uri.parse(uri.trim()));
    }

    public static URI stringToJavaUri(String uri) throws URISyntaxException
    {
        return new URI(uri.trim());
    }

    public static boolean isHttpUri(Uri uri)
    {
        if (uri == null || uri.getScheme() == null)
        {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ENGLISH);
        return scheme.equals("http") || scheme.equals("https");
    }

    public static boolean isFileUri(Uri uri)
    {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The MIME type that the extension of the URI's path names, or null.
     */
    public static String getMimeType(Uri uri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension == null || extension.isEmpty())
        {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }

    /**
     * False when the URI can't be reached now: a null URI, or a remote one while offline.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
    {
        if (uri == null)
        {
            return false;
        }
        return !isHttpUri(uri) || networkUtils.isOnline();
    }

    /**
     * Joins a base and a path part with exactly one slash between them. An empty part gives the
     * base unchanged.
     */
    public static String combinePathParts(String base, String part)
    {
        if (part == null || part.isEmpty())
        {
            return base;
        }
        int end = base.length();
        while (end > 0 && base.charAt(end - 1) == '/')
        {
            end--;
        }
        int start = 0;
        while (start < part.length() && part.charAt(start) == '/')
        {
            start++;
        }
        return base.substring(0, end) + "/" + part.substring(start);
    }
}
