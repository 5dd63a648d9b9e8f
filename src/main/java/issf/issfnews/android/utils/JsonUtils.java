/*
 * Injectable singleton with no fields or methods; Dagger creates it directly.
 */
package issf.issfnews.android.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {
    
    @Inject
    public JsonUtils() {}
}
