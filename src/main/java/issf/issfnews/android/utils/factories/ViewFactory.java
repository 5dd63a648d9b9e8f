/*
 * Creates the folio views for a given Context. The 2D scroll view and the folio drawer are
 * inflated from layouts, and the article view is constructed directly. The drawer's
 * table-of-contents list is linked back to that drawer before the drawer is returned.
 */
package issf.issfnews.android.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import issf.issfnews.android.R;
import issf.issfnews.android.folioview.toc.TocListView;
import issf.issfnews.android.folioview.view.ArticleView;
import issf.issfnews.android.folioview.view.FolioDrawerLayout;
import issf.issfnews.android.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class that can be used to create the scroll, article and folio views.
 * 
 */
@Singleton
public class ViewFactory
{
	@Inject
	public ViewFactory()
	{
	}

	public ScrollView2D createScrollView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null parent inflates the view without attaching it, so the caller must add it to a
		// view hierarchy.
		ScrollView2D view = (ScrollView2D) inflater.inflate(R.layout.scroll_view_2d, null);
		return view;
	}

	public ArticleView createArticleView(Context context)
	{
		return new ArticleView(context);
	}

	public FolioDrawerLayout createFolioView(Context context)
	{
		// Dynamically inflate the user interface
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FolioDrawerLayout result = (FolioDrawerLayout)inflater.inflate(R.layout.folio_drawer, null);
		// The cast requires folio_drawer to hold a TocListView under this id.
		TocListView toc = (TocListView)result.findViewById(R.id.toc_list_view);
		toc.setDrawerLayout(result);
		return result;
	}
}
