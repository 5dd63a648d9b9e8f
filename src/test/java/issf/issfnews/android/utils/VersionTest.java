/*
 * Tests Version's parsing, printing, equality and order. Components missing from a string or a
 * constructor count as zero, so 2, 2.0 and 2.0.0 are equal with equal hash codes. Comparison is
 * numeric component by component, and toCompactString drops a zero third component.
 */
package issf.issfnews.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void parsesWhatItWritesAndFillsMissingComponentsWithZero()
    {
        Version version = new Version(32, 4, 0);
        assertEquals(version, Version.fromString(version.toString()));
        assertEquals(new Version(31, 3), Version.fromString("31.3.0"));
        assertEquals(new Version(2, 0, 0), Version.fromString("2"));
        assertEquals(new Version(2, 0).hashCode(), Version.fromString("2.0.0").hashCode());
        assertEquals("32.4", version.toCompactString());
        assertEquals("32.4.1", new Version(32, 4, 1).toCompactString());
    }

    @Test
    public void ordersNumericallyComponentByComponent()
    {
        assertTrue(new Version(31, 10).compareTo(new Version(31, 9)) > 0);
        // The first component decides, since 9 < 10; compared as text, "9.99.99" would sort after
        // "10.0".
        assertTrue(new Version(9, 99, 99).compareTo(new Version(10, 0)) < 0);
        assertTrue(new Version(31, 3, 1).compareTo(new Version(31, 3)) > 0);
        assertEquals(0, new Version(1, 7).compareTo(new Version(1, 7, 0)));
    }

    @Test(expected = NumberFormatException.class)
    public void refusesWhatIsNoVersion()
    {
        // "x" is not a number, so parsing throws rather than filling in zero.
        Version.fromString("1.x");
    }
}
