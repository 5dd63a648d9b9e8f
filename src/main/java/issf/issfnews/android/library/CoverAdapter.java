/*
 * Adapts a flat list of folios to a ListView whose rows each show _numColumns covers side by side.
 * The row count, the items and the views are all computed from the flat list as row index times
 * column count. A CoverGroup row is reused only when its column count still matches. The list is
 * replaced on the UI thread from the view model's changed signal, and the filter only asks the
 * view model to recompute, so new data reaches the adapter only through that signal.
 */
package issf.issfnews.android.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import issf.issfnews.android.library.model.LibraryViewModel;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.library.preview.PreviewLoadPriority;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.signal.Signal;

import java.util.List;

public class CoverAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Handed to every CoverGroup built here.
	 */
	FolioPreviewProvider 		_previewProvider;
	private final Activity	    _activity;
	private CoverFilter         _coverFilter    = null;
	private List<Folio>         _folioList      = null;

    private LibraryViewModel    _libraryViewModel;

    /**
     * Starts at 1, and setNumColumns rejects zero and negative values, so the divisions and
     * multiplications below never use zero.
     */
    private int                 _numColumns     = 1;
    private int                 _horizontalSpacing;
    private int                 _verticalSpacing;

    /**
     * Replaces the folio list with the view model's displayable folios whenever its changed signal
     * fires.
     */
    private final Signal.Handler<Void> _changeHandler;

    /**
     * One generator, using the IN_VIEW load reason, shared by the cover views of every group this
     * adapter builds.
     */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator  _loadPriorityGenerator;

	public CoverAdapter(final Activity activity, final LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> folioList)
	{
        this._previewProvider = previewProvider;
        this._activity = activity;
		this._folioList = folioList;
        this._libraryViewModel = libraryViewModel;

        _changeHandler = new Signal.Handler<Void>()
        {
            @Override
            public void onDispatch(Void none)
            {
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };

        libraryViewModel.getChangedSignal().add(_changeHandler);

        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
	}

	public void setNumColumns(int numColumns)
	{
		if(numColumns > 0 && this._numColumns != numColumns)
		{
			this._numColumns = numColumns;
			// A new column count changes both the row count and the contents of every row, so the
			// list is redrawn.
			notifyDataSetChanged();
		}
	}

	public void setSpacing(int horizontalSpacing, int verticalSpacing)
	{
		// Does not notify the list; the new spacing reaches only CoverGroups created after this
		// call.
		this._verticalSpacing = verticalSpacing;
		this._horizontalSpacing = horizontalSpacing;
	}

	@Override
	public int getCount()
	{
        // Rows are rounded up so a partial last row still counts. For example, 7 folios in 3
        // columns give 7 / 3 = 2.33, so 3 rows. A null list gives 0.
        return (int)Math.ceil((_folioList == null ? 0d : ((double)_folioList.size())) / _numColumns);
	}

    @Override
	public int getViewTypeCount()
	{
		// Every row is a CoverGroup. A reused group with the wrong column count is replaced in
		// getView rather than told apart by view type.
		return 1;
	}

	@Override
	public Object getItem(int position)
	{
        // Returns the slice of folios in that row. With 3 columns and 7 folios, position 2 gives
        // fromIndex 6 and toIndex min(9, 7) = 7, a one-folio list.
        int fromIndex = position * _numColumns;
        int toIndex = Math.min(fromIndex + _numColumns, _folioList.size());

        // return a list of folios for the requested position
        return _folioList == null ? null : _folioList.subList(fromIndex, toIndex);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // the "prototype" cover group.  Non-null if the view passed in has as
        // many columns as the cover group we need.
        CoverGroup prototypeGroup = (convertView instanceof CoverGroup
                && ((CoverGroup)convertView).getNumColumns() == _numColumns)
                ? (CoverGroup)convertView
                : null;

        CoverGroup coverGroup = null;
        if(prototypeGroup == null)
        {
           coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
        }
        else
        {
            coverGroup = prototypeGroup;
        }

        // for each column, either construct a new view or reuse an old one.
        // if folios run out then set the view's data to null.
        for(int i = 0; i < _numColumns; i++)
        {
            // Index of this cell in the flat list. In the 3-column, 7-folio example, row 2 column
            // 1 gives 7, which is past the end, so that cover view is given null.
            int folioPos = _numColumns * position + i;
            CoverView coverView = coverGroup.getCoverView(i);

            if(folioPos < _folioList.size())
            {
                coverView.setFolio(_folioList == null ? null : _folioList.get(folioPos));
            }
            else
            {
                coverView.setFolio(null);
            }
        }

        return coverGroup;
    }

    private void setFolioList(List<Folio> folioList)
    {
        // Copied to a final local so the runnable can read it; the swap runs on the UI thread
        // because this data backs the list view.
        final List<Folio> newList = folioList;

        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null list is ignored, and a list equal element by element to the current one
                // causes no redraw.
                if(newList != null && !newList.equals(_folioList))
                {
                     _folioList = newList;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public Filter getFilter()
    {
        // Created on first request and reused for every later getFilter call.
        if(_coverFilter == null)
        {
            _coverFilter = new CoverFilter();
        }

        return _coverFilter;
    }

	private class CoverFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence)
        {
            // Runs on the Filter's worker thread and returns no results. publishResults is empty,
            // so a changed list reaches the adapter only through the view model's changed signal.
            _libraryViewModel.updateDisplayableFolios();
            return null;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults)
        {
        }
    }
}
