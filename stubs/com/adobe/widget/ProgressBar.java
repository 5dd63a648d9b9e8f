// Stand-in for the maker's progress bar widget (com.adobe.widget.ProgressBar), which can't be had
// here. It is a plain android.widget.ProgressBar that takes its look from the app's ProgressBar
// attributes (R.styleable.ProgressBar), by default from the theme's progressBarStyle.
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import issf.issfnews.android.R;

/**
 * Builds a platform progress bar, then reads the app's ProgressBar attributes, with the theme's
 * progressBarStyle as the default style. It applies any drawables and interpolator found, and sets
 * sizes, limits and progress, keeping the current value wherever an attribute is absent.
 */
public class ProgressBar extends android.widget.ProgressBar
{
    public ProgressBar(Context context)
    {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyleAttr, 0);
        try
        {
            final Drawable progressDrawable = a.getDrawable(R.styleable.ProgressBar_progressDrawable);
            if (progressDrawable != null)
            {
                setProgressDrawable(progressDrawable);
            }
            final Drawable indeterminateDrawable = a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable);
            if (indeterminateDrawable != null)
            {
                setIndeterminateDrawable(indeterminateDrawable);
            }
            final int interpolator = a.getResourceId(R.styleable.ProgressBar_interpolator, 0);
            if (interpolator != 0)
            {
                setInterpolator(context, interpolator);
            }
            setMinWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, getMinWidth()));
            setMaxWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, getMaxWidth()));
            setMinHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, getMinHeight()));
            setMaxHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, getMaxHeight()));
            setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
            setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
            setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
            setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
        }
        finally
        {
            a.recycle();
        }
    }
}
