package issf.issfnews.android.net;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory {
    
    @Inject
    public HttpUrlConnectionFactory() {
    }

    /**
     * Creates the HttpURLConnection specified with given url.
     * @param url The url to open a connection to.
     * @return The opened connection, or null if the url is malformed or the connection could not be opened.
     */
    public HttpURLConnection createConnection(String url) {
        // Both failure paths log and fall through, so callers get null rather than an exception
        // and must check for it.
        HttpURLConnection connection = null;
        try {
            URL uri = new URL(url);
            // openConnection does not connect yet; the caller still sets options and connects.
            connection = (HttpURLConnection) uri.openConnection();
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }
        
        return connection;
    }
    
}
