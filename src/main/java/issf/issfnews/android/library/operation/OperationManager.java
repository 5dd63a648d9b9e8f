package issf.issfnews.android.library.operation;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.signal.collection.SignalingHashMap;
import issf.issfnews.android.signal.collection.SignalingMap;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps track of the operations that are currently registered, keyed by their id,
 * and assigns a generated id to operations that are registered without one.
 */

@Singleton
public class OperationManager {

	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();

	private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	BackgroundExecutor _executor;

	private FutureTask<String> _uuidRequest = null;

	/**
	 * Ids look like "Native-" followed by a random 36-character UUID string.
	 */
	private Callable<String> _uuidCallable = new Callable<String>() {

		@Override
		public String call() throws Exception {
			return "Native-" + UUID.randomUUID();
		}
	};

	@Inject
	public OperationManager(BackgroundExecutor executor) {
		_executor = executor;

		// pre-fetch the next id so that its asynchronously fetched and ready to go

		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);
	}

	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		_readLock.lock();
		try {
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}

	void registerOperation(Operation<?> operation) {
		_writeLock.lock();
		try {
			/*
			 * If a UUID was not provided for the Operation, then we will 
			 * generate one for easy tracking and management
			 */
			if (operation.getId() == null) {
				try {
					operation.setId(generateOperationId());
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e,
							"Unexpected InterruptionException when generating Operation ID");
				} catch (ExecutionException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e,
							"Unexpected ExecutionException when generating Operation ID");
				}
			}

			// Operations are keyed by id, so registering a second operation with the same id
			// replaces the first in the map.
			_currentOperations.put(operation.getId(), operation);

		} finally {
			_writeLock.unlock();
		}
	}

	void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		try {

			_currentOperations.remove(operation.getId());
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Runs only under the write lock in registerOperation, so swapping _uuidRequest cannot race
	 * with another registration.
	 */
	private String generateOperationId() throws InterruptedException, ExecutionException {
		try {
			return _uuidRequest.get();
		} finally {
			// The future is replaced even when get() throws, so one failed generation does not
			// poison later requests.
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);
		}
	}
}
