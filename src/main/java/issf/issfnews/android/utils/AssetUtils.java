/*
 * Checks the app's bundled assets for an HTML entry page. One method looks in the banner folder
 * and the other in the library folder; each returns true only when that folder directly lists
 * index.html. Both use the Context given at construction, and both log and return false when
 * listing the folder fails.
 */
package issf.issfnews.android.utils;

import android.content.Context;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class to evaluate assets.
 */
@Singleton
public class AssetUtils {

    private Context _context;
    
    /**
     * Constructor. Dependencies injected.
     * @param context the context whose assets are evaluated
     */
    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    public boolean evaluateBannerAvailability() {
        boolean value = false;

        try
        {
            // AssetManager.list returns bare entry names, so only an index.html directly inside
            // banner counts, not one in a subfolder.
            String[] bannerList = _context.getAssets().list("banner");          

            for (String file: bannerList)
            {
                if ("index.html".equals(file))
                {
                    value = true;
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // A listing failure is treated the same as a missing page: the method returns false.
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }

        return value;
    }
    
    public boolean isHtmlLibraryAvailable()
    {
        boolean value = false;
        try
        {
            String[] libraryList = _context.getAssets().list("library");         
            // This is the same test as the banner check, done as a list lookup instead of a loop;
            // for example, ["index.html", "app.js"] gives true.
            value = Arrays.asList(libraryList).contains("index.html");
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }
        
        return value;
    }
}
