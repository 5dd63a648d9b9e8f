package issf.issfnews.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.model.Section;
import issf.issfnews.android.persistence.ModelObjectCache;

import java.io.File;
import java.sql.SQLException;

/**
 * Brings a downloaded folio to the server's current version: each section that is new or has a
 * newer server version is run through a SectionUpdate. The parts a section update replaces are
 * deleted once it has ended; a failed section update keeps them, since its resume goes on with
 * the same parts.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
    private static Dao<FolioUpdate, String> _dao = null;

    public static Dao<FolioUpdate, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    FolioUpdate()
    {
    }

    /**
     * Ensures that this object gets cached mapped against its ID in OrmLite's object cache upon
     * restore.
     */
    @Override
    public void postConstruct()
    {
        if (getId() != null)
        {
            try
            {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        return !section.isInstalled() || section.canUpdate();
    }

    @Override
    protected void downloadSection(Section section)
    {
        Operation operation = _operationFactory.createSectionUpdate(section);
        watchOperation(section);
        try
        {
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    /**
     * Once a section update has completed or been cancelled, the parts it replaced are removed
     * from the database and their files deleted (an other part's files sit in its TEMP_BACKUP
     * directory, which is its root by then).
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
    {
        OperationState state = operation.getState();
        if (state != OperationState.COMPLETED && state != OperationState.CANCELLED)
        {
            return;
        }

        SectionUpdate.SectionBackupInfo backupInfo = ((SectionUpdate) operation).getSectionBackupInfo();
        for (FolioPart<?> part : backupInfo.getOrphanedParts())
        {
            File root = part.getRoot();
            if (root != null && root.exists())
            {
                _fileUtils.recursiveDelete(root, null);
            }
            try
            {
                part.unpersist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove the replaced part [%s]", part);
            }
        }
    }

    /**
     * The tracker service records downloads only; an update is not tracked.
     */
    @Override
    protected void trackStartResume()
    {
    }

    @Override
    protected void trackComplete()
    {
    }

    @Override
    protected void trackPaused()
    {
    }

    @Override
    protected void trackFailure(Throwable e)
    {
    }

    @Override
    protected void trackRecoverableError(Throwable e)
    {
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
    }

    @Override
    protected void trackCancel()
    {
    }
}
