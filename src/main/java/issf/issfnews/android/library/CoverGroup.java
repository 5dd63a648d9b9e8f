/*
 * Lays out one row of equal-width cover views, with a horizontal gap on both outer sides and
 * between covers. onMeasure sizes each cover from the width it is given and passes that width to
 * the preview provider. It sets the row height to the tallest cover plus the vertical spacing.
 * onLayout then places the covers left to right, bottom-aligned above that spacing, using the
 * cover width stored by onMeasure, so measuring must come first.
 */
package issf.issfnews.android.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import issf.issfnews.android.R;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

public class CoverGroup extends ViewGroup
{
	private List<CoverView> 		_coverViews;
	private FolioPreviewProvider 	_previewProvider;
	private int 					_numColumns;
	private Dimension 				_coverDimension = new Dimension(0, 0);
	private final int 				_horizontalSpacing;
	private final int 				_verticalSpacing;
	/**
	 * Both outer paddings equal the horizontal spacing.
	 */
	private final int 				_paddingLeft;
	private final int 				_paddingRight;

	private int 					_coverWidth = 0;

	public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, FolioPreviewProvider previewProvider)
	{
		super(context);

		_numColumns = numColumns;

		// One cover view per column, inflated without a parent and added as a child in column
		// order, so index i in _coverViews is column i.
		_coverViews = new ArrayList<>(_numColumns);
		_previewProvider = previewProvider;

		_horizontalSpacing = horizontalSpacing;
		_verticalSpacing = verticalSpacing;

		_paddingLeft = _horizontalSpacing;
		_paddingRight = _horizontalSpacing;

		for(int i = 0; i < numColumns; i++)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			CoverView coverView = (CoverView)inflater.inflate(R.layout.cover_view, null);
			coverView.setLoadPriorityGenerator(loadPriorityGenerator);
			_coverViews.add(coverView);
			addView(coverView);
		}
	}

	public CoverView getCoverView(int col)
	{
		return _coverViews.get(col);
	}

	public int getNumColumns()
	{
		return _numColumns;
	}

	public int getCoverWidth()
	{
		return _coverWidth;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// point to layout a cover view at
		int x = _paddingLeft;

		for(int i = 0; i < _numColumns; i++)
		{
			CoverView coverView = getCoverView(i);
			coverView.layout(
					x, getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing,
					x + coverView.getMeasuredWidth(), getMeasuredHeight() - _verticalSpacing
            );
			// Steps by one column width plus one gap; with a width of 320 and spacing of 10, the
			// covers start at x = 10, 340 and 670.
			x += _coverWidth + _horizontalSpacing;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int requestedWidth = View.MeasureSpec.getSize(widthMeasureSpec);

		// get the column width of each cover
		_coverWidth = (requestedWidth - _horizontalSpacing * (_numColumns - 1) - _paddingLeft - _paddingRight) / _numColumns;

		// tell the preview provider which width to cache previews at
		if (_coverDimension.width != _coverWidth)
		{
			_previewProvider.setPortraitWidthToCache(_coverWidth);
		}

		int maxHeight = 0;

		for(int i = 0; i < _numColumns; i++)
		{
			CoverView coverView = getCoverView(i);

			coverView.setCoverWidth(_coverWidth);
            // Makes the cover measure again even when the spec matches the last one, since
            // setCoverWidth was just called on it.
            coverView.forceLayout();

			// Exact width and unspecified height, so each cover picks its own height for that
			// width.
			coverView.measure(View.MeasureSpec.makeMeasureSpec(_coverWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			// keep track of the biggest height so that measured height contains the tallest cover view
			if(coverView.getMeasuredHeight() > maxHeight)
			{
				maxHeight = coverView.getMeasuredHeight();
			}
		}

		// "fill parent" for width, and the tallest cover plus vertical spacing for height
		setMeasuredDimension(requestedWidth, _verticalSpacing + maxHeight);
	}
}
