/*
 * Text view that loads its typeface from an asset font named in layout XML and reads three text
 * colors (default, highlight, dark) from attributes, falling back to app or platform color
 * resources when they are unset. Both constructors run processAttributes, which sets the typeface,
 * stores the colors and applies the default color. After that, the three setters can switch the
 * text color between those stored values at any time.
 */
package issf.issfnews.android.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import issf.issfnews.android.R;

public class CoverTextView extends TextView {

    /**
     * Resolved color values, filled once by processAttributes; each setter below only reapplies
     * one of them.
     */
    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    public CoverTextView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        processAttributes( context, attrs );
    }

    public CoverTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        processAttributes( context, attrs );
    }

    private void processAttributes( Context context, AttributeSet attrs ) {
        //@formatter:off
        Resources r = context.getResources();;
        // The TypedArray has to be recycled once every attribute is read, which is the last step
        // of this method.
        TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.CoverTextView );
        
        // The font name; Roboto-Regular is used when it is absent. The name
        // resolves under assets, so "Roboto-Regular" loads fonts/Roboto-Regular.ttf.
        String font = a.getString( R.styleable.CoverTextView_font );
        if ( font == null ) font = "Roboto-Regular";
   
        Typeface tf =        
            Typeface.createFromAsset( 
                    context.getAssets(), 
                    "fonts/" + font + ".ttf" );
        
        if ( tf != null )
            setTypeface( tf );
        
        // Each color attribute is read as a resource id with a fallback id, then resolved to a
        // color value through Resources.
        _defaultColor = 
                r.getColor(
                    a.getResourceId( R.styleable.CoverTextView_defaultColor, 
                            R.color.cover_text_default ));
        
        _highlightColor = 
                r.getColor(
                    a.getResourceId( R.styleable.CoverTextView_highlightColor, 
                            android.R.color.holo_blue_bright ));
        
        _darkColor =
                r.getColor(
                    a.getResourceId( R.styleable.CoverTextView_darkColor, 
                            R.color.cover_text_dark ));
        
        // Applies the default color right away, so the view starts in that state before any setter
        // is called.
        setDefaultColor();
        
        a.recycle();

        //@formatter:on
    }

    public void setDefaultColor() {
        setTextColor( _defaultColor );
    }

    public void setHighlightColor() {
        setTextColor( _highlightColor );
    }

    public void setDarkColor() {
        setTextColor( _darkColor );
    }
}
