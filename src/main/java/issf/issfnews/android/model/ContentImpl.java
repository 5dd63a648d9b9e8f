/*
 * Base class for locally stored content that tracks install and version state, saves itself
 * through an ORMLite DAO supplied by subclasses, and publishes lists of property changes through a
 * signal. A read/write lock guards the fields. Mutators snapshot the derived
 * canDownload/canArchive/canUpdate flags, change state under the write lock, then compare the
 * flags again after unlocking and dispatch one combined list. Key-guarded setters need the current
 * ModificationKey, which is handed to a registering state-changing operation and replaced when
 * that operation completes. The _persisted flag marks unsaved changes, and postConstruct must run
 * after injection because it creates the signal.
 */
package issf.issfnews.android.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.persistence.ModelObjectCache;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.persistence.PostConstruct;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.signal.collection.SignalingHashMap;
import issf.issfnews.android.signal.collection.SignalingMap;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.ModificationKey;
import issf.issfnews.android.utils.StorageLocation;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@SuppressWarnings("serial")
public abstract class ContentImpl<T> implements Content<T>, PostConstruct {
	@Inject
	PersistenceManager _persistenceManager;
	@Inject
	SignalFactory _signalFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	FileUtils _fileUtils;
	@Inject
	StorageUtils _storageUtils;

	/**
	 * The key's type only separates the public creating constructor from the no-argument one; the
	 * instance itself is never read.
	 */
	public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

	protected static class NewInstanceKey {
	}

	// NoArgsConstructor
	ContentImpl() {
		// An instance built this way is treated as matching its stored row, so persist writes
		// nothing until a setter clears the flag. The operation-loaded flag stays false, so the
		// stored operation is fetched on first access.
		_persisted.set(true);
	}

	/**
	 * A fresh instance gets a random UUID as its id and starts unpersisted, so the first persist
	 * creates its row.
	 */
	public ContentImpl(NewInstanceKey key) {
		// Our unique and /internal/ id
		_localStorageId = UUID.randomUUID().toString();
		/*
		 * Technically this shouldn't need to be loaded since we are fresh but it is for lazy loading clarity
		 */
		_haveLoadedCurrentStateChangingOperation.set(true);
		_persisted.set(false);
	}

	/**
	 * validateKey compares by reference, so only this exact object passes. operationComplete swaps
	 * in a new instance, so any old copy stops working.
	 */
	protected ModificationKey modificationKey = new ModificationKey();

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	// Map of the Operations associated with this
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

	/**
	 * A value of -1 means no known server version; markForDeletion sets it, and canUpdate refuses
	 * while it holds.
	 */
	@DatabaseField(columnName = "currentServerVersion")
	protected int _currentServerVersion = -1;

	/**
	 * A value of -1 means never installed. canDownload requires -1, and canUpdate requires a value
	 * above -1.
	 */
	@DatabaseField(columnName = "installedVersion")
	protected int _installedVersion = -1;

	@DatabaseField(columnName = "isInstalled")
	protected boolean _isInstalled = false;

	@DatabaseField(columnName = "shouldPersist")
	protected boolean _shouldPersist = true;

	/**
	 * This flag is false until the stored operation reference has been resolved into a full
	 * Operation. The lazy load guards it by synchronizing on this object.
	 */
	private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

	/**
	 * As a foreign field, a row load fills in only the operation's id. The lazy loader replaces
	 * that placeholder with the full operation.
	 */
	@DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
	protected Operation<?> _currentStateChangingOperation = null;// Default id to 'null'

	@DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
	protected File _tempFile = null;

	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;

	/**
	 * This flag is true while the stored row matches memory. Setters clear it and persist sets it
	 * again.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);

	/**
	 * Once unpersist sets this flag, persist never writes this object again.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	private boolean _hasPostConstructed = false;

	/**
	 * The signal is created here rather than in a constructor because _signalFactory is only set
	 * by injection. This must run before any mutator dispatches.
	 */
	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		this._changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		// Returns true only until postConstruct has run once, so a second call is skipped.
		return !_hasPostConstructed;
	}

	// SQL Stuff
	@DatabaseField(columnName = "localStorageId", id = true)
	protected String _localStorageId;

	@DatabaseField(columnName = "volumeId")
	protected String _volumeId;

	/**
	 * Registers this instance in the DAO's object cache under its id, so id lookups return this
	 * same object. A SQLException from getInternalDao is only logged.
	 */
	@SuppressWarnings("unchecked")
	protected void addToCache(Class<T> tClass) {
		try {
			((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(tClass, _localStorageId, (T) this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
		}
	}

	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

	// Operation related methods
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		// Returns the live map, not a copy; the lock only covers reading the reference.
		_readLock.lock();
		try {
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}

	public Operation<?> getCurrentStateChangingOperation() {
		return _getCurrentStateChangingOperation();
	}

	// Lazily loads the state changing operation from the database on first access
	protected Operation<?> _getCurrentStateChangingOperation() {
		// Synchronizing on the flag makes the load run once. getAndSet marks it loaded even when
		// there is no stored operation; a failed load clears it again, so the next call retries.
		// The call is reentrant from inside the write lock.
		synchronized (_haveLoadedCurrentStateChangingOperation) {
			if (!this._haveLoadedCurrentStateChangingOperation.getAndSet(true) && this._currentStateChangingOperation != null) {
				try {
					// Replaces the id-only placeholder with the full operation. A null result
					// means none is stored any more, so the field becomes null.
					this._currentStateChangingOperation = Operation.getOperationById(this, this._currentStateChangingOperation.getId());
					// If we have one since it was loaded
					if (this._currentStateChangingOperation != null) {
						this._currentStateChangingOperation.setOwner(this);
						// The loaded operation is added to the current operations so it sits
						// alongside operations registered in this session.
						this._currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
					this._haveLoadedCurrentStateChangingOperation.set(false);
				}

			}
		}
		this._readLock.lock();
		try {
			return this._currentStateChangingOperation;
		} finally {
			this._readLock.unlock();
		}
	}

	@Override
	public void registerOperation(final Operation<?> operation) {
		// The changes list stays null unless the state-changing operation is actually set. A plain
		// operation is only added to the map, with no signal.
		List<PropertyChange<T>> changes = null;
		this._writeLock.lock();
		Queue<Object> originalProperties = null;
		try {
			// Derived flags are recorded before any change so the values compared after unlocking
			// reflect this call.
			originalProperties = getCalculatedPropertyValues();
			if (operation.isStateChanging()) {
				Operation<?> current = this._getCurrentStateChangingOperation();
				// A second state-changing operation is rejected only when the current one differs
				// and both have different non-null ids. For example, current id "a" with new id
				// "b" throws, while "a" with "a" is accepted as a re-registration.
				if (current != null && !current.equals(operation) && current.getId() != null && !current.getId().equals(operation.getId()))
					throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
				if (this._getCurrentStateChangingOperation() != operation) {
					_currentStateChangingOperation = operation;
					this._persisted.set(false);
					changes = PropertyChange.createList(this, "currentStateChangingOperation", null, this._getCurrentStateChangingOperation());
				}
				// The key is handed over even on re-registration, so the operation can call the
				// key-guarded setters.
				operation.provideKey(this.modificationKey);
				if (changes != null) {
					// Persisting runs on the executor. Because persist takes the read lock, it
					// waits until this write lock is released.
					this.backgroundPersist();
				}
			}
			_currentOperations.put(operation.getId(), operation);
		} finally {
			this._writeLock.unlock();
			// Derived flags are recomputed and the signal is dispatched only after unlocking.
			if (changes != null) {
				changes.addAll(getCalculatedChanges(originalProperties));
				this._changedSignal.dispatch(changes);
			}
		}
	}

	/**
	 * Wraps persist in a FutureTask with a null result and hands it to the executor. Failures are
	 * logged, and nothing waits on the future.
	 */
	void backgroundPersist() {
		FutureTask<Void> persistingFuture = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				try {
					ContentImpl.this.persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
				}
			}
		}, null);
		this._executor.execute(persistingFuture);
	}

	@Override
	public void operationComplete(final Operation<?> operation) {
		List<PropertyChange<T>> changes = null;
		this._writeLock.lock();
		Queue<Object> originalProperties = null;
		try {
			originalProperties = getCalculatedPropertyValues();
			_currentOperations.remove(operation.getId());
			// Only the current state-changing operation, matched by reference, clears the field
			// and rotates the key. Holders of the old key lose modification rights.
			if (this._getCurrentStateChangingOperation() == operation) {
				_currentStateChangingOperation = null;
				this._persisted.set(false);
				modificationKey = new ModificationKey();
				changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
			}
		} finally {
			this._writeLock.unlock();
			if (changes != null) {
				changes.addAll(getCalculatedChanges(originalProperties));
				this._changedSignal.dispatch(changes);
			}
		}
		// Unlike registerOperation, this persists synchronously on the calling thread after
		// dispatching.
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
		}
	}

	public int getCurrentServerVersion() {
		this._readLock.lock();
		try {
			return _currentServerVersion;
		} finally {
			this._readLock.unlock();
		}
	}

	public void markForDeletion(ModificationKey key) {
		if (!this.validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		this._writeLock.lock();

		// The old version is read after taking the write lock. A change list is dispatched even
		// when the version was already -1.
		int oldVersion = _currentServerVersion;
		Queue<Object> originalProperties = null;
		try {
			originalProperties = getCalculatedPropertyValues();
			_currentServerVersion = -1;
			this._persisted.set(false);
		} finally {
			this._writeLock.unlock();
			List<PropertyChange<T>> changes = PropertyChange.createList(this, "currentServerVersion", oldVersion,
					_currentServerVersion);
			changes.addAll(getCalculatedChanges(originalProperties));
			this._changedSignal.dispatch(changes);
		}
	}

	public int getInstalledVersion() {
		_readLock.lock();
		try {
			return _installedVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isInstalled() {
		_readLock.lock();
		try {
			return _isInstalled;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean shouldPersist() {
		_readLock.lock();
		try {
			return _shouldPersist;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean canDownload() {

		boolean ret = false;
		// The operation check runs before taking the read lock because it may load from the
		// database. Example: not installed, version -1, and no pending operation gives true.
		boolean opAllowed = this.isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			if (opAllowed && !_isInstalled && _installedVersion == -1)
				ret = true;
		} finally {
			_readLock.unlock();
		}
		return ret;
	}

	public boolean canArchive() {

		boolean ret = false;
		boolean opAllowed = this.isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			// Archiving needs only an installed item and no pending state-changing operation.
			if (opAllowed && _isInstalled) {
				ret = true;
			}
		} finally {
			_readLock.unlock();
		}
		return ret;
	}

	public boolean canUpdate() {
		boolean ret = false;
		boolean opAllowed = this.isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			// Example: installed 3 and server 4 gives true. Server -1, or installed equal to
			// server, gives false.
			if (opAllowed && _installedVersion > -1 && _currentServerVersion != -1 && _installedVersion != _currentServerVersion) {
				ret = true;
			}
		} finally {
			_readLock.unlock();
		}
		return ret;
	}

	public void setInstalledVersion(ModificationKey key, int installedVersion) {
		if (!this.validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			// When the value is unchanged, nothing is marked dirty and no signal is sent.
			if (_installedVersion != installedVersion) {
				Queue<Object> originalProperties = getCalculatedPropertyValues();
				changes.add(new PropertyChange<T>(getTyped(), "installedVersion", _installedVersion, installedVersion));
				_installedVersion = installedVersion;
				this._persisted.set(false);
				changes.addAll(getCalculatedChanges(originalProperties));
			}
		} finally {
			_writeLock.unlock();
			if (changes.size() > 0)
				this._changedSignal.dispatch(changes);
		}
	}

	public void setInstalled(ModificationKey key, boolean isInstalled) {
		if (!this.validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		// The comparison and the derived-flag snapshot happen before the write lock is taken.
		if (_isInstalled != isInstalled) {
			List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
			Queue<Object> calculatedValuesBefore = getCalculatedPropertyValues();
			changes.add(new PropertyChange<T>(getTyped(), "isInstalled", _isInstalled, isInstalled));
			_writeLock.lock();
			try {
				_isInstalled = isInstalled;
				this._persisted.set(false);
			} finally {
				_writeLock.unlock();
				changes.addAll(getCalculatedChanges(calculatedValuesBefore));
				if (changes.size() > 0)
					this._changedSignal.dispatch(changes);

			}
		}
	}

	public void setShouldPersist(ModificationKey key, boolean shouldPersist) {
		if (!this.validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		// This change is only marked for saving and is never signalled.
		if (_shouldPersist != shouldPersist) {
			_writeLock.lock();
			try {
				_shouldPersist = shouldPersist;
				this._persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}
	}

	public File getTempFile(ModificationKey key) throws IOException {
		_writeLock.lock();
		try {
			if (!this.validateKey(key))
				throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

			// The temp file is created in the app cache directory with the id as its name prefix.
			// It is recreated if it was deleted, and otherwise reused.
			if (this._tempFile == null || !this._tempFile.exists()) {
				File cacheDir = MainApplication.getAppContext().getCacheDir();
				this._tempFile = File.createTempFile(this._localStorageId, "temp_folio", cacheDir);
				this._persisted.set(false);
			}

			return this._tempFile;
		} finally {
			_writeLock.unlock();
		}
	}

	public File getRoot() {
		// The write lock is used because _root may be assigned here.
		this._writeLock.lock();
		try {
			if (_root == null) {
				// With no volume, the path under the selected location is returned but not cached,
				// so a later volume assignment can take effect. The method returns null when the
				// location or its file is missing.
				if (_volumeId == null) {
					// No volume yet, so fall back to the selected storage location
					StorageLocation currentLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
					if (currentLocation != null) {
						File base = currentLocation.getFile();
						if (base != null) {
							File folderRoot = _fileUtils.createFile(base, this.getLocalStorageId());
							return folderRoot;
						}
					}
				} else {
					StorageLocation currentLocation = _storageUtils.getLocation(_volumeId);
					if (currentLocation != null) {
						File base = currentLocation.getFile();
						if (base != null) {
							File folderRoot = _fileUtils.createFile(base, this.getLocalStorageId());
							// A root built from an assigned volume is cached and marked for
							// saving.
							_root = folderRoot;
							this._persisted.set(false);
							return _root;
						}
					}
				}

			} else
				return _root;

		} finally {
			this._writeLock.unlock();
		}
		return null;
	}

	@Override
	public String getLocalStorageId() {
		this._readLock.lock();
		try {
			return this._localStorageId;
		} finally {
			this._readLock.unlock();
		}
	}

	public void setVolumeId(ModificationKey key, String volumeId) {
		if (!this.validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		_writeLock.lock();
		try {
			// Guava's Objects.equal treats two nulls as equal and accepts a null argument.
			if (!Objects.equal(volumeId, _volumeId)) {
				_volumeId = volumeId;
				this._persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	public String getVolumeId() {
		_readLock.lock();
		try {
			return _volumeId;
		} finally {
			_readLock.unlock();
		}
	}

	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		// This is null until postConstruct has run.
		return _changedSignal;
	}

	public boolean isNewStateChangingOperationAllowed() {
		return (_getCurrentStateChangingOperation() == null);
	}

	/**
	 * The order download, archive, update must match the order in which getCalculatedChanges
	 * removes values.
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		Queue<Object> retQueue = new LinkedList<Object>();
		retQueue.add(this.canDownload());
		retQueue.add(this.canArchive());
		retQueue.add(this.canUpdate());
		return retQueue;
	}

	/**
	 * Consumes the queue of three snapshot values, recomputes each flag, and adds a change only
	 * where a flag differs. Example: a snapshot of true,false,false followed by install gives
	 * canDownload true to false and canArchive false to true. It throws if a value is missing.
	 */
	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValue) {
		List<PropertyChange<T>> retChanges = new ArrayList<PropertyChange<T>>();
		if (oldValue.peek() == null)
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		Object canDownloadOld = oldValue.remove();
		if (((Boolean) canDownloadOld) != this.canDownload()) {
			retChanges.add(new PropertyChange<T>(getTyped(), "canDownload", canDownloadOld, this.canDownload()));
		}
		if (oldValue.peek() == null)
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		Object canArchiveOld = oldValue.remove();
		if (((Boolean) canArchiveOld) != this.canArchive()) {
			retChanges.add(new PropertyChange<T>(getTyped(), "canArchive", canArchiveOld, this.canArchive()));
		}
		if (oldValue.peek() == null)
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		Object canUpdateOld = oldValue.remove();
		if (((Boolean) canUpdateOld) != this.canUpdate()) {
			retChanges.add(new PropertyChange<T>(getTyped(), "canUpdate", canUpdateOld, this.canUpdate()));
		}
		return retChanges;
	}

	/**
	 * These overloads turn null lazily loaded wrappers into the field defaults: false, -1 and -1.
	 */
	protected boolean safeAssign(Boolean lazilyLoadedValue) {
		return (lazilyLoadedValue != null) ? lazilyLoadedValue : false;
	}

	protected int safeAssign(Integer lazilyLoadedValue) {
		return (lazilyLoadedValue != null) ? lazilyLoadedValue : -1;
	}

	protected long safeAssign(Long lazilyLoadedValue) {
		return (lazilyLoadedValue != null) ? lazilyLoadedValue : -1;
	}

	public boolean validateKey(ModificationKey key) {
		this._readLock.lock();
		try {
			if (key == this.modificationKey)
				return true;
			else
				return false;
		} finally {
			this._readLock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	private T getTyped() {
		// The cast is unchecked and assumes each subclass uses its own type as T.
		return (T) ContentImpl.this;
	}

	protected abstract Dao<T, String> getInternalDao() throws SQLException;

	public void persist() throws SQLException {
		this._readLock.lock();
		try {
			// getAndSet marks the object saved before the write, so concurrent calls write at most
			// once. The read lock keeps setters out during the write.
			if (!this._persisted.getAndSet(true))
				if (!_unpersisted.get()) {
					Dao<T, String> dao = getInternalDao();
					dao.createOrUpdate(getTyped());
				}
		} finally {
			this._readLock.unlock();
		}
	}

	public void unpersist() throws SQLException {
		this._writeLock.lock();
		try {
			// The row is deleted only once. Setting _persisted also makes later persist calls do
			// nothing.
			if (!this._unpersisted.getAndSet(true)) {
				Dao<T, String> dao = getInternalDao();
				dao.delete(getTyped());
				this._persisted.set(true);
			}
		} finally {
			this._writeLock.unlock();
		}
	}
}
