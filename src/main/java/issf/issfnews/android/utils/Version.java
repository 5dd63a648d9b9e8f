package issf.issfnews.android.utils;

import java.io.Serializable;

/**
 * A "major.minor.revision" version number. A component that is not given counts as 0, so 31.3
 * and 31.3.0 are equal. Ordered numerically, component by component.
 */
public class Version implements Comparable<Version>, Serializable
{
    private static final long serialVersionUID = 1L;

    private final int _major;
    private final int _minor;
    private final int _revision;

    public Version(int major, int minor)
    {
        this(major, minor, 0);
    }

    public Version(int major, int minor, int revision)
    {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    /**
     * Parses "major[.minor[.revision]]", the form that toString writes.
     *
     * @throws NumberFormatException if a component is not a number or there are more than three.
     */
    public static Version fromString(String version)
    {
        String[] parts = version.trim().split("\\.");
        if (parts.length > 3)
        {
            throw new NumberFormatException("Not a version: " + version);
        }
        int[] components = new int[3];
        for (int i = 0; i < parts.length; i++)
        {
            components[i] = Integer.parseInt(parts[i].trim());
        }
        return new Version(components[0], components[1], components[2]);
    }

    @Override
    public int compareTo(Version another)
    {
        if (_major != another._major)
        {
            return _major < another._major ? -1 : 1;
        }
        if (_minor != another._minor)
        {
            return _minor < another._minor ? -1 : 1;
        }
        if (_revision != another._revision)
        {
            return _revision < another._revision ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return (_major * 31 + _minor) * 31 + _revision;
    }

    @Override
    public String toString()
    {
        return _major + "." + _minor + "." + _revision;
    }

    /**
     * The short form shown to the user: trailing zero components are left out, the major number
     * always stays ("32.4", "32", "32.4.1").
     */
    public String toCompactString()
    {
        if (_revision != 0)
        {
            return toString();
        }
        return _minor != 0 ? _major + "." + _minor : String.valueOf(_major);
    }
}
