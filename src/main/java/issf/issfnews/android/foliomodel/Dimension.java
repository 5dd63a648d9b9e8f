package issf.issfnews.android.foliomodel;

/**
 * An immutable width and height in pixels. A size that is not known has a width or height of 0
 * or less.
 */
public class Dimension
{
    public final int width;
    public final int height;

    public Dimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * True when the size is not known.
     */
    public boolean isNull()
    {
        return width <= 0 || height <= 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Dimension))
        {
            return false;
        }
        Dimension other = (Dimension) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode()
    {
        return width * 31 + height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
