package issf.issfnews.android.library.operation;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.model.ScrollPosition;
import issf.issfnews.android.signal.ChangeSignalMessage;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * A parse operation designed for folios with many articles. Role is to fully
 * parse a folio through its article manifests, but making sure to parse and install them in
 * prioritized order - from current article outwards, reprioritizing when the current
 * article changes.
 */
public class FolioParse extends Operation<FolioParse.Progress>
{
	
	// ************************************************************************
	// Types
	// ************************************************************************

	/**
	 * Progress reported after each article has been parsed.
	 */
	public static final class Progress {
		
		private Article _article;
		
		Progress(Article article)
		{
			_article = article;
		}
		
	}	
	
	// ************************************************************************
	// Fields
	// ************************************************************************

	private final Folio _folio;
	
	@Inject OperationFactory _operationFactory;

	private final Object _lock = new Object();
	
	// flag used to indicate if handler has intercepted a change to the folio's current article and an update
	// needs to take place 
	private boolean _needToReprioritize = false;

	// the target index of the currently activated article. used during prioritization
	private volatile int _currentArticleIndex;
	
	// prioritized queue of articles which have not yet been parsed
	PriorityBlockingQueue<Article> _articleQueue = null;
	
	// Simple list of articles which have not yet been installed
	private Set<Article> _needToBeInstalled = Collections.synchronizedSet(
			new HashSet<Article>());

	// ************************************************************************
	// Private handlers
	// ************************************************************************
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler =
			new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
	{

		@Override
		public void onDispatch(
				ChangeSignalMessage<ScrollPosition> e) 
		{
			ScrollPosition position = e.getNewValue();
			int newArticleIndex = position.getFocusIndex();
			synchronized (_lock) {
				// we intercept changes to the folio's current article index
				// and set a flag to reorganize the article queue accordingly
				if (_currentArticleIndex != newArticleIndex) {
					_currentArticleIndex = newArticleIndex;
					_needToReprioritize = true;
				}
			}
		}
		
	};
	
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
			new Signal.Handler<List<PropertyChange<Article>>>()
	{

		@Override
		public void onDispatch(List<PropertyChange<Article>> list) 
		{
			
			for (PropertyChange<Article> change: list) {
				
				if (change.getPropertyName().equals("isInstalled")) {
					
					Article article = change.getChangedObject();
					
					if (article.isInstalled()) {
						
						if (article.getCurrentStateChangingOperation() != null) {
							// must wait for the operation to complete before
							// adding to queue for parsing
							PartDownload op = (PartDownload)
									article.getCurrentStateChangingOperation();
			
							op.getRemovedSignal().addOnce(_partDownloadDoneHandler);
							
						} else synchronized (_lock) {
						
							_articleQueue.add(article);
							removeSignalHandler(article);
							_lock.notify();
						
						}
						
					}
					
				}
				
			}
			
		}
		
	};
	
	private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler =
			new Signal.Handler<Operation<PartDownload.Progress>>()
	{

		@Override
		public void onDispatch(Operation<PartDownload.Progress> e) 
		{
			
			Article article = (Article) e.getOwner();
			if (article.isInstalled()) synchronized (_lock) {
			
				_articleQueue.add(article);
				removeSignalHandler(article);
				_lock.notify();
			
			}
			
		}
		
	};
	
	// ************************************************************************
	// Constructors
	// ************************************************************************	
	
	public FolioParse(Folio folio, int currentArticleIndex) {
		
		super(false);
		
		_isPausable = false;	
		_isCancelable = true;
		_isDeterminate = true;
		
		_folio = folio;
		_currentArticleIndex = currentArticleIndex;

		setOwner(_folio);
		
	}
	
	public String getFolioId() {
		
		return _folio.getId();
		
	}
	
	// ************************************************************************
	// Overrides
	// ************************************************************************		
	
	@Override
	public void doWork() throws Throwable
	{
		// cache issue bind state. this will influence our parse priority queue
		boolean folioIsRightBinding = _folio.isRightBinding();
		
		synchronized (_lock) {
		
			_articleQueue = buildPrioritizedArticleList(
					_folio.getArticles(), _currentArticleIndex,
							folioIsRightBinding);
			
		}
		
		// sanity check
		if (_articleQueue == null) {
			
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
					"Folio parse with no articles is meaningless. Aborting.");
			
			return;
			
		}
		
		try {
		
			// Add handler to capture scroll position changes
			_folio.getScrollPositionChangedSignal().add(_folioChangeHandler);
			
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
					"LazyFolios: Starting parse of %d articles, current article index = %d",
							_articleQueue.size(), _currentArticleIndex);
	
			// set once the queue has run dry and we had to wait for installations
			boolean hasWaited = false;
			
			// exit loop when no articles remain to be parsed or installed
			while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty()) {
				
				checkForInterruption(true);
				
				synchronized (_lock) {
					
					if (this._needToReprioritize) {
						
						this._needToReprioritize = false;
						
						// only reprioritize before the queue has ever run dry
						if (hasWaited || _articleQueue.size() <= 1) {
							
							continue;
							
						}
						
						DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
								"LazyFolios: Reprioritizing parse of %d articles, current article index = %d",
										_articleQueue.size(), _currentArticleIndex);
						
						_articleQueue = reprioritizeArticleList(_articleQueue,
								_currentArticleIndex, folioIsRightBinding);
						
					}
					
				}
					
				Article pendingArticle = _articleQueue.poll();
				
				// end of queue, wait till queue isn't empty or wait has been canceled
				if (pendingArticle == null) {
					
					synchronized (_lock) {
	
						while (_articleQueue.size() == 0
								&& getState().equals(OperationState.ACTIVE)) {
	
							_lock.wait();
							
						}
						
						hasWaited = true;
						
					}
					
					continue;
				
				}
				
				if (!pendingArticle.isArticleManifestLoaded()) {
	
					if (pendingArticle.isInstalled()
							&& pendingArticle.isNewStateChangingOperationAllowed()) {
						
						parseArticle(pendingArticle);
						continue;				
						
					}	
					
					addSignalHandler(pendingArticle);
	
					if (pendingArticle.isInstalled()
							&& pendingArticle.isNewStateChangingOperationAllowed()) {
						
						removeSignalHandler(pendingArticle);
						parseArticle(pendingArticle);
						continue;				
						
					}	
					
					if (pendingArticle.isInstalled()) {
						
						// already installed, so no install change will come; wait for
						// the running operation to complete before adding to queue
						PartDownload op = (PartDownload)
								pendingArticle.getCurrentStateChangingOperation();
						
						if (op != null) {
							
							op.getRemovedSignal().addOnce(_partDownloadDoneHandler);
							
						}
						
						// the operation may have been removed before the handler was added
						if (pendingArticle.isNewStateChangingOperationAllowed()) {
							
							removeSignalHandler(pendingArticle);
							parseArticle(pendingArticle);
							
						}
						
					}
	
				}
				
			}
						
		}
		
		catch (Throwable e) {
			
			if (e instanceof CancellationException) {
			
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
				
			}
			
			else if (e instanceof SuspensionException) {
			
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
				
			}
			
			throw e;
			
		}

		finally {
			
			_folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
			
			synchronized (_lock) {
				
				// remove any remaining listeners
				
				for (Article article: _needToBeInstalled) {
					
					article.getChangedSignal().remove(_changeHandler);
					
				}
				
				_needToBeInstalled.clear();
				
			}
			
		}
				
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
		
	}
	
	@Override
	public boolean cancel() {
		
		if (super.cancel()) {
			
			synchronized (_lock) {
				
				_lock.notify();
				
			}
			
			return true;
			
		}
		
		return false;
		
	}
	
	@Override
	public boolean suspend() {
		
		if (super.suspend()) {
			
			synchronized (_lock) {
				
				_lock.notify();
				
			}
			
			return true;
			
		}
		
		return false;
		
	}
	
	// ************************************************************************
	// Methods
	// ************************************************************************	
	
	private void parseArticle(Article article) throws Throwable
	{
				
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
				"LazyFolios: About to parse %d (%s)",
						article.getIndex(), article.getId());
		
		ArticleParse parseOp = _operationFactory.createArticleParse(
				article, _folio.isRightBinding());
		
		parseOp.run();
		
		Throwable t = parseOp.getThrowable();
		
		if (t != null) {
			
			throw t;
			
		}
		
		// sanity check, article orientations must match the folio's supported orientations
		
		if (_folio.getSupportedOrientations() != article.getOrientations()) {
			
			throw new IllegalStateException("Folio contains articles that do not " +
					"support all of the folio's orientations!");
		}
		
		updateProgress(new Progress(article));
		
	}	
	
	private void addSignalHandler(Article article) {
		
		_needToBeInstalled.add(article);
		article.getChangedSignal().add(_changeHandler);
		
	}
	
	private void removeSignalHandler(Article article) {
		
		_needToBeInstalled.remove(article);
		article.getChangedSignal().remove(_changeHandler);
		
	}
	
	// ************************************************************************
	// Static methods
	// ************************************************************************	

	static PriorityBlockingQueue<Article> buildPrioritizedArticleList(
			SignalingList<Article> articles, int initialArticleIndex,
					boolean isRightBinding)
	{
		
		int len = articles.size();
		
		// sanity check
		if (len < 1) {
			
			return null;
			
		}
		
		// clamp the start index to the list bounds
		int startIndex = Math.max(0, (Math.min(initialArticleIndex, len - 1)));
		WindowThenRemainderOrder order = new WindowThenRemainderOrder(
				startIndex, isRightBinding);
		
		// build the queue
		PriorityBlockingQueue<Article> queue = new PriorityBlockingQueue<Article>(
				len, order);
		
		for (int i = 0; i < len; i++) {
			
			queue.add(articles.get(i));
			
		}
		
		return queue;
		
	}
	
	static PriorityBlockingQueue<Article> reprioritizeArticleList(
			PriorityBlockingQueue<Article> queue, int initialArticleIndex,
					boolean isRightBinding)
	{

		int len = queue.size();
		
		WindowThenRemainderOrder order = new WindowThenRemainderOrder(
				initialArticleIndex, isRightBinding);
		
		PriorityBlockingQueue<Article> reordered = new PriorityBlockingQueue<Article>(
				len, order);
		
		queue.drainTo(reordered);

		return reordered;
		
	}
	
	// ************************************************************************
	// Inner classes
	// ************************************************************************	
	
	private static final class WindowThenRemainderOrder implements Comparator<Article> {

		final int _initialArticleIndex;
		final boolean _isRightToLeft;
		
		WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft) {
			
			_initialArticleIndex = initialArticleIndex;
			_isRightToLeft = isRightToLeft;
			
		}
		
		@Override
		public int compare(Article article1, Article article2) 
		{
			
			int articleIndex1 = article1.getIndex();
			int articleIndex2 = article2.getIndex();			
			
			if (articleIndex1 == _initialArticleIndex) return -1;
			if (articleIndex2 == _initialArticleIndex) return 1;
			
			int distance1 = Math.abs(articleIndex1 - _initialArticleIndex);
			int distance2 = Math.abs(articleIndex2 - _initialArticleIndex);
			
			boolean inWindow1 = distance1 <= 3;
			boolean inWindow2 = distance2 <= 3;
			
			boolean after1 = articleIndex1 > _initialArticleIndex;
			boolean after2 = articleIndex2 > _initialArticleIndex;
			
			if (_initialArticleIndex > 0) {
				
				// if both are in window on the same side, whichever is closer has higher priority;
				// on opposite sides, reading direction decides
				// if only one is in window, it takes precedence
				
				if (inWindow1 && inWindow2) {
					
					if (after1 == after2) return distance1 < distance2 ? -1 : 1;
					if (_isRightToLeft) return after1 ? 1 : -1;
					return after1 ? -1 : 1;
					
				}
				
				if (inWindow1) return -1;
				if (inWindow2) return 1;
				
			}
			
			// outside the window, articles after the initial article come first
			if (after1 && !after2) return -1;
			
			if (!after1 && after2) return 1;
			
			// on the same side, closer goes first in left binding, farther in right binding
			
			if (_isRightToLeft) return distance1 < distance2 ? 1 : -1;
			
			return distance1 < distance2 ? -1 : 1;
			
		}
		
	}
	
}
