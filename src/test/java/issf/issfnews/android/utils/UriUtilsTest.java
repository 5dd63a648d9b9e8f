/*
 * combinePathParts joins two URL parts with exactly one slash, collapsing repeated slashes at the
 * seam and adding one where none is; an empty second part leaves the first unchanged.
 */
package issf.issfnews.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UriUtilsTest
{
    @Test
    public void combinePathPartsJoinsWithExactlyOneSlash()
    {
        assertEquals("http://h/log/logClientEvent", UriUtils.combinePathParts("http://h/log", "/logClientEvent"));
        assertEquals("http://h/log/loggingservice", UriUtils.combinePathParts("http://h/log/", "loggingservice"));
        assertEquals("http://h/a/b", UriUtils.combinePathParts("http://h/a//", "//b"));
        assertEquals("http://h/a", UriUtils.combinePathParts("http://h/a", ""));
    }
}
