/*
 * Downloads every uninstalled part of a section as a persisted operation, and signals listeners
 * once no high-priority part is left. preDownloadSection persists the operation, records the
 * section's server version as installed, fills the queue with uninstalled parts that are not
 * already active, and decides whether a done signal is owed. notifyOthersPartDone fires that
 * signal once neither the active set nor the queue head holds a high-priority part.
 * reprioritizeArticle suspends other active parts, rebuilds the queue and resumes with one
 * download at a time. When both _activeDownloads and _downloadQueue are locked, the active set is
 * always locked first.
 */
package issf.issfnews.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.model.OtherFolioPart;
import issf.issfnews.android.model.vo.DownloadPriority;
import issf.issfnews.android.persistence.ModelObjectCache;
import issf.issfnews.android.persistence.Persistable;
import issf.issfnews.android.persistence.PostConstruct;
import issf.issfnews.android.signal.SignalFactory;

import java.sql.SQLException;

/**
 * SectionDownload represents a download operation for a section.
 * 
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct
{

	@Override
	protected void notifyOthersPartDone()
	{
		// Clearing the flag before dispatching makes the signal fire at most once for each
		// preDownloadSection run that set it.
		if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart())
		{
			_shouldNotifyHighPriorityDone = false;
			_highPriorityDoneSignal.dispatch(null);
		}
	}

	SectionDownload() {}

	/**
	 * Moves the given article to the front of the download, suspending the other active downloads.
	 * 
	 * @return false if the folio is not viewable, true otherwise
	 */
	boolean reprioritizeArticle(Article article)
	{
		boolean didExecuteReprioritize = true;
		// A folio that is not viewable changes nothing and returns false. An article that is
		// already installed, or already at the head of the queue, also changes nothing but returns
		// true.
		if (!_getSection().getFolio().isViewable())
		{
			didExecuteReprioritize = false;
		}
		else if (!article.isInstalled() && _downloadQueue.peek() != article)
		{
			_prioritizedArticle = article;
			synchronized (_activeDownloads)
			{
				boolean prioritizedArticleIsNotCancelledOrPaused = false;
				// Every active part other than a live download of the article itself has its
				// operation suspended. Parts with no operation are simply dropped when the set is
				// cleared.
				for (FolioPart part : _activeDownloads)
				{
					Operation currentOp = part.getCurrentStateChangingOperation();
					if (part.equals(article) && currentOp != null && !currentOp.isCancelled() && !currentOp.isSuspended())
					{
						prioritizedArticleIsNotCancelledOrPaused = true;

					}
					else if (currentOp != null)
					{
						currentOp.suspend();
					}
				}
				_activeDownloads.clear();
				if (prioritizedArticleIsNotCancelledOrPaused)
				{
					// The article's operation was found to be neither cancelled nor suspended, but
					// it may still be inactive, so it is resumed before it becomes the only active
					// download.
					if (!article.getCurrentStateChangingOperation().isActive())
					{
						article.getCurrentStateChangingOperation().resume();
					}
					_activeDownloads.add(article);
				}
			}

			synchronized (_activeDownloads)
			{
				synchronized (_downloadQueue)
				{
					// The queue is refilled while paused with every uninstalled part outside the
					// active set. Suspended parts therefore return to it, and so does the article
					// if it was not kept active.
					setState(OperationState.PAUSED);
					_downloadQueue.clear();
					for (FolioPart part : getSection().getPartsMap().values())
					{
						if (!part.isInstalled() && !_activeDownloads.contains(part))
						{
							_downloadQueue.add(part);
						}
					}
				}
			}
			// From here on only one part downloads at a time when resume restarts the work.
			NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
			resume();
		}
		return didExecuteReprioritize;
	}

	/************************************************************************
	 * Persistence functionality: all of the persisted fields are stored in
	 * the super class [BaseSectionDownload].
	 * 
	 ************************************************************************/

	/**
	 * Internal reference to this instance's data access object.
	 */
	private static Dao<SectionDownload, String> _dao = null;

	/**
	 * Register this instance with the database cache
	 */
	@Override
	public void postConstruct()
	{
		// Only an instance that already has an id is put in the DAO's object cache. A failure
		// there is logged, and post-construction continues.
		if (getId() != null)
		{
			try
			{
				ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
				cache.silentPut(SectionDownload.class, getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
			}
		}
		super.postConstruct();

		// The signal is created only after the base class's postConstruct, so
		// getPriorityDownloadDoneSignal returns null until postConstruct has run.
		_highPriorityDoneSignal = _signalFactory.createSignal();
	}

	/**
	 * @return - a signal that is dispatched once no high priority part is
	 *         left to download.
	 */
	public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal()
	{
		return _highPriorityDoneSignal;
	}

	private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;

	/**
	 * @return the instance of {@link Dao} that this model's {@link Persistable}
	 *         instance uses to persist itself.
	 */
	public static Dao<SectionDownload, String> getDao() throws SQLException
	{
		// The DAO is created on first call and then shared by every SectionDownload.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionDownload.class);
		}
		return _dao;
	}

	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected void preDownloadSection()
	{
		try
		{
			// If persist throws, the installed version and the queue are left unchanged, and the
			// error is only logged.
			persist();
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
			synchronized (_activeDownloads)
			{
				synchronized (_downloadQueue)
				{
					_downloadQueue.clear();
					for (FolioPart part : getSection().getPartsMap().values())
					{
						if (!part.isInstalled() && !_activeDownloads.contains(part))
						{
							_downloadQueue.add(part);
						}
					}
					// The flag is set only when a high-priority part is active or next in line,
					// for example an OtherFolioPart at the queue head. Otherwise no done signal is
					// sent for this run.
					_shouldNotifyHighPriorityDone = hasHighPriorityPart();
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	private boolean _shouldNotifyHighPriorityDone = false;

	private boolean hasHighPriorityPart()
	{
		boolean isHighPriorityPartActive = false;
		synchronized (_activeDownloads)
		{
			for (FolioPart part : _activeDownloads)
			{
				if (isHighPriorityPart(part))
				{
					isHighPriorityPartActive = true;
					break;
				}
			}
		}

		// Only the head of the queue is checked. A HIGH part waiting behind a normal-priority head
		// gives false.
		if (!isHighPriorityPartActive)
		{
			synchronized (_downloadQueue)
			{
				FolioPart nextPart = (FolioPart) _getDownloadQueue().peek();
				isHighPriorityPartActive = (nextPart != null) && isHighPriorityPart(nextPart);
			}
		}
		return isHighPriorityPartActive;
	}

	private boolean isHighPriorityPart(FolioPart<?> part)
	{
		// A part counts as high priority if it has HIGH priority, is any OtherFolioPart, or is the
		// article at index 0.
		return part.getDownloadPriority().equals(DownloadPriority.HIGH) //
				|| part instanceof OtherFolioPart //
				|| (part instanceof Article && ((Article) part).getIndex() == 0);
	}

}
