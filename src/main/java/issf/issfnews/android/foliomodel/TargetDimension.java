/*
 * Stores a screen size as wide and narrow sides, so 1024x768 and 768x1024 compare equal; the
 * constructor rejects negatives or a narrow side larger than the wide one, and fromString parses
 * "WxH" text in either order.
 */
package issf.issfnews.android.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Dimensions of a target window, independent of orientation
 */ 
public class TargetDimension implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Compiled lazily on the first fromString call and reused after that.
     */
    private static Pattern _dimensionParsePattern = null;

    public TargetDimension(int wideDim, int narrowDim)
    {
        if ((wideDim < 0) || (narrowDim < 0) || (wideDim < narrowDim)) {
            throw new IllegalArgumentException("Invalid target dimensions");
        }
        wideDimension = wideDim;
        narrowDimension = narrowDim;
    }

    /**
     * The dimension along the wide axis, in pixels.
     */
    public final int wideDimension;
    /**
     * The dimension along the narrow axis, in pixels.
     */
    public final int narrowDimension;

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof TargetDimension) {
            TargetDimension other = (TargetDimension) o;
            result = (other == this) || 
                     ((this.wideDimension == other.wideDimension) && 
                      (this.narrowDimension == other.narrowDimension));
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        // Equal objects share wide and narrow values, so they hash alike; for example, 1024x768
        // gives 1024*37+768 = 38656.
        return this.wideDimension * 37 + this.narrowDimension;
    }
    
    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Prints the wide side first, so a parsed "768x1024" prints back as "1024x768".
        return String.format("%dx%d",this.wideDimension,this.narrowDimension);
    }

    public static TargetDimension fromString(String str) {
        TargetDimension result = null;

        if (_dimensionParsePattern == null) {
            _dimensionParsePattern = Pattern.compile("x");
        }
        // Null or empty input yields 0x0 instead of an error.
        if ((str != null) && (!str.isEmpty())) {
            String[] parts = _dimensionParsePattern.split(str);
            // Splitting "1024x768" gives two parts, while "1024" or "1x2x3" gives one or three and
            // throws; text parts such as the empty first part of "x768" make parseInt throw
            // NumberFormatException.
            if (parts.length == 2) {
                int width = Integer.parseInt(parts[0]);
                int height = Integer.parseInt(parts[1]);
                // The larger value is always the wide dimension
                if (width >= height) {
                    result = new TargetDimension(width, height);
                } else {
                    result = new TargetDimension(height, width);
                }
            } else {
                throw new IllegalArgumentException(
                        "Parameter needs to include exactly two numbers separated by an 'x'");
            }
        } else {
            result = new TargetDimension(0, 0);
        }

        return result;
    }
}
