/*
 * Brings an installed section in line with the server. Changed parts are replaced by new part
 * objects, parts the server no longer lists are orphaned, and new parts are queued. When the
 * operation is already ACTIVE, createQueuesAndProgress sorts parts into these groups and seeds
 * progress. The orphaned and new lists it fills are written by persist into one Base64 text column
 * and read back lazily the first time either list is requested. getSectionBackupInfo hands out
 * those same lists for restoring the section when an install or update fails.
 */
package issf.issfnews.android.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.model.OtherFolioPart;
import issf.issfnews.android.model.vo.ArticleInstallationDescriptor;
import issf.issfnews.android.persistence.ModelObjectCache;
import issf.issfnews.android.signal.collection.SignalingMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * SectionUpdate downloads new or changed parts of a section.
 * 
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{

	@Inject
	FolioFactory _folioFactory;

	SectionUpdate() {}

	/**
	 * Register this instance with the database cache
	 */
	@Override
	public void postConstruct()
	{
		// Only an instance that already has an id is registered in the DAO's object cache. A
		// failure there is logged, and the base post-construction still runs.
		if (getId() != null)
		{
			try
			{
				ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
				cache.silentPut(SectionUpdate.class, getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
			}
		}
		super.postConstruct();
	}

	/************************************************************************
	 * Persistence functionality.
	 * 
	 ************************************************************************/

	/**
	 * Internal reference to this instance's data access object.
	 */
	private static Dao<SectionUpdate, String> _dao = null;

	/**
	 * Serialized updated articles
	 */
	@DatabaseField(columnName = "serializedUpdatedParts")
	protected String _serializedUpdatedParts;

	/** True if the serialized data has been loaded */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);

	/** List of articles that are old and need to be orphaned */
	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();

	/** List of articles that are new and need to be downloaded */
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

	/**
	 * @return the instance of {@link Dao} that this model's persistable
	 *         instance uses to persist itself.
	 */
	public static Dao<SectionUpdate, String> getDao() throws SQLException
	{
		// The DAO is created on first call and shared by every SectionUpdate.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}
		return _dao;
	}

	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	/**
	 * Override persist so we can serialize the orphaned and new articles collections.
	 */
	@Override
	public void persist() throws SQLException
	{
		// The getters load any stored lists before the sizes are checked, so stored parts that
		// were never loaded still count. Serialization is skipped only when both lists are empty.
		if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0)
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(), getSection());
			ArrayList<Collection<FolioPart<?>>> collectionArray = new ArrayList<Collection<FolioPart<?>>>(2);
			// Orphaned parts go at index 0 and new parts at index 1. loadSerializedData reads them
			// back in that same order.
			collectionArray.add(0, _getOrphanedParts());
			collectionArray.add(1, _getNewParts());
			try
			{
				// If writing fails, the column keeps its previous value, and the row is still
				// persisted below.
				_serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(collectionArray);
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD,
						e,
						"There was a problem serializing the FolioPart collections for " + "sectionupdate [%s]",
						SectionUpdate.this);
			}
		}

		super.persist();
	}

	/**
	 * @return - the information for backing up the use if an install or update fails.
	 */
	public SectionBackupInfo getSectionBackupInfo()
	{
		// The info receives the live lists, not copies, so later additions to them are visible
		// through it.
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}

	@Override
	protected void createQueuesAndProgress()
	{
		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());

		// Unless the operation is ACTIVE, the base class builds the queue and progress. Only an
		// active update compares parts here.
		if (getState() != OperationState.ACTIVE)
		{
			super.createQueuesAndProgress();
		}
		else
		{

			long totalBytes = 0L, bytesDownloaded = 0L, bytesValidated = 0L, bytesExtracted = 0L;
			SignalingMap<?, FolioPart<?>> parts = getSection().getPartsMap();
			synchronized (_downloadQueue)
			{
				ArrayList<FolioPart<?>> oldArticles = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> newArticles = new ArrayList<FolioPart<?>>();
				for (FolioPart<?> part : parts.values())
				{
					// Example: take a 100-byte part that is installed and cannot update, a
					// 200-byte installed part that can update, and a 50-byte part with server
					// version -1. This gives totalBytes 300 and 100 each for bytes downloaded,
					// validated and extracted. The 50-byte part is orphaned and never counted.
					if (part.getCurrentServerVersion() == -1)
					{
						// no server version: the part gets orphaned
						oldArticles.add(part);
						continue;
					}
					totalBytes += part.getDownloadSize();

					if (part.isInstalled() && part.canUpdate() == false)
					{
						bytesDownloaded += part.getDownloadSize();
						bytesValidated += part.getDownloadSize();
						bytesExtracted += part.getDownloadSize();
					}
					else if (part.getInstalledVersion() > -1)
					{
						// modify
						Progress._partProgressMap.remove(part);
						FolioPart<?> newPart = null;
						// A part that was installed and can update is replaced by a new part of
						// the same kind, built from its installation descriptor. The old part
						// joins the orphaned list.
						ArticleInstallationDescriptor descriptor = part.createArticleInstallationDescriptor(false);
						if (part instanceof Article)
						{
							newPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
						}
						else if (part instanceof OtherFolioPart)
						{
							// move the old part's directory aside before creating its replacement
							backupOtherFolioPartDir(part);
							newPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
						}
						DpsLog.d(DpsLogCategory.DOWNLOAD,
								"FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
								part.getLocalStorageId(),
								newPart.getLocalStorageId());
						oldArticles.add(part);
						newArticles.add(newPart);
					}
					else
					{
						// A part that was never installed is queued as it is.
						newArticles.add(part);
					}
				}

				for (FolioPart<?> part : oldArticles)
				{
					// Each replaced or server-less part is orphaned, persisted, and dropped from
					// the per-part progress map. A database error is logged, and the loop
					// continues.
					part.orphan();
					try
					{
						part.persist();
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(part);
				}

				_getOrphanedParts().addAll(oldArticles);

				for (FolioPart<?> article : newArticles)
				{
					// install it
					article.associateSection(_getSection(), true);
					article.associateFolio(_getSection().getFolio());

					// add article to the download queue
					if (!_getDownloadQueue().contains(article) && !_activeDownloads.contains(article))
					{
						_getDownloadQueue().add(article);
					}

					try
					{
						article.persist();
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(article);
				}

				// New parts were associated with the folio above, so its article list is sorted
				// again by index, in the order given by the folio's binding direction.
				_getNewParts().addAll(newArticles);
				// re-sort the folio section articles
				Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection().getFolio()
						.isRightBinding()));
			}

			// Progress starts from the bytes of parts that need no work, so only replaced and new
			// parts remain to be counted.
			Progress p = new Progress(_getSection(), totalBytes);
			p._bytesDownloaded = bytesDownloaded;
			p._bytesValidated = bytesValidated;
			p._bytesExtracted = bytesExtracted;
			updateProgress(p);
		}
	}

	@Override
	protected void preDownloadSection()
	{
		try
		{
			// Persisting first stores the orphaned and new lists, then the section's installed
			// version is set to the server version. A SQLException skips that second step and is
			// only logged.
			persist();
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	/************************************************************************
	 * Private and protected methods.
	 * 
	 ************************************************************************/

	/**
	 * @return the orphaned parts
	 */
	private ArrayList<FolioPart<?>> _getOrphanedParts()
	{
		loadSerializedData();
		return _orphanedParts;
	}

	/**
	 * @return the new parts
	 */
	private ArrayList<FolioPart<?>> _getNewParts()
	{
		loadSerializedData();
		return _newParts;
	}

	/**
	 * Load the serialized lists of parts
	 */
	private void loadSerializedData()
	{
		// The AtomicBoolean is both the lock and the flag. getAndSet lets only the first caller
		// try to load, and a failed load is never retried.
		synchronized (_haveLoadedSerializedData)
		{
			if (!_haveLoadedSerializedData.getAndSet(true))
			{
				try
				{
					synchronized (_orphanedParts)
					{
						synchronized (_newParts)
						{
							// Stored data is read only into lists that are still empty, so parts
							// already gathered in memory are not overwritten.
							if (_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0 && _orphanedParts.size() == 0
									&& _newParts.size() == 0)
							{
								// Flag 0 selects Base64's default decoding.
								byte[] arrayData = Base64.decode(_serializedUpdatedParts, 0);
								ObjectInputStream istream = new ObjectInputStream(new ByteArrayInputStream(arrayData));

								// Each stored entry is resolved back to a part by its id through
								// FolioPart.queryForId.
								Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>()
								{
									@Override
									public FolioPart<?> queryForId(String id) throws SQLException
									{
										return FolioPart.queryForId(id);
									}
								};

								_persistenceUtils.readPersistedObjectCollection(istream, _orphanedParts, queryable);
								_persistenceUtils.readPersistedObjectCollection(istream, _newParts, queryable);
								istream.close();
							}
						}
					}
				}
				catch (SQLException e)
				{
					// After an error the lists may be left partly filled. The exception is only
					// logged as a warning.
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", SectionUpdate.this);
				}
				catch (IOException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", SectionUpdate.this);
				}
			}
		}
	}

	private void backupOtherFolioPartDir(FolioPart<?> part)
	{
		if (part instanceof OtherFolioPart)
		{
			File partRoot = part.getRoot();
			if (partRoot != null)
			{
				try
				{
					if (partRoot.isDirectory())
					{
						// The suffix is appended directly to the path, so /data/part becomes
						// /data/partTEMP_BACKUP.
						File newFilePath = new File(partRoot.getAbsolutePath() + "TEMP_BACKUP");
						DpsLog.d(DpsLogCategory.DOWNLOAD,
								"create new directory for non artilce. old filename=%s, new filename=%s",
								part.getRoot().getAbsolutePath(),
								newFilePath.getAbsolutePath());
						// Only a successful rename points the part's root at the new path. A
						// failed rename, a SecurityException or a NullPointerException is logged
						// and leaves the directory where it was.
						if (partRoot.renameTo(newFilePath))
						{
							((OtherFolioPart) part).setRoot(_key, newFilePath);
						}
						else
						{
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newFilePath.getAbsolutePath());
						}
					}
				}
				catch (SecurityException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD,
							"rename file [%s] to new file failed because of SecurityException",
							partRoot.getAbsolutePath());
				}
				catch (NullPointerException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD,
							"rename file [%s] to new file failed because of NullPointerException",
							partRoot.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Utility class that contains the backup for orphaned and new parts.
	 */
	public static class SectionBackupInfo
	{
		public ArrayList<FolioPart<?>> getOrphanedParts()
		{
			return _orphanedParts;
		}

		public ArrayList<FolioPart<?>> getNewParts()
		{
			return _newParts;
		}

		private ArrayList<FolioPart<?>> _orphanedParts;

		private ArrayList<FolioPart<?>> _newParts;

		SectionBackupInfo(ArrayList<FolioPart<?>> orphaned, ArrayList<FolioPart<?>> newParts)
		{
			_orphanedParts = orphaned;
			_newParts = newParts;
		}
	}
}
