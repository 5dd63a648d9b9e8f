/*
 * Parses one bridge message into its action, path and data; the constructor throws if any of them
 * is missing.
 */
package issf.issfnews.android.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
    private final static Pattern _pathPattern = Pattern.compile("\\.");
    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject dataObject) throws JSONException {
        action = dataObject.getString("action");
        path = dataObject.getString("path");
        data = dataObject.getJSONObject("data");
    }

    public String getDestination() {
        //noinspection ConstantConditions
        String[] pathParts  = _pathPattern.split(path);
        // Returns the text before the first dot, e.g. "dialogService.open" gives "dialogService";
        // a path without dots is returned whole.
        return pathParts[0];
    }
}
