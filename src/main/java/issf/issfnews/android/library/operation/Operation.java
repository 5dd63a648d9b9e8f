/*
 * Base class for a persistable background task driven by OperationState values. start submits the
 * object to an executor. run moves it from INITIALIZED to ACTIVE, calls the subclass doWork, moves
 * it from ACTIVE to COMPLETED and maps thrown exceptions to SUSPENDED, CANCELLED or FAILED;
 * triggerCompletion then fires the work-done signal and unregisters it from owner and manager.
 * pause, resume, cancel and suspend change the state from other threads, and doWork notices only
 * when it calls checkForInterruption, which blocks on this object's monitor while PAUSED and
 * throws otherwise. postConstruct needs the injected fields and creates the signals the other
 * methods dispatch.
 */
package issf.issfnews.android.library.operation;

import com.j256.ormlite.field.DatabaseField;

import issf.issfnews.android.ViewerExceptionCode;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.operation.exceptions.OperationException;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Section;
import issf.issfnews.android.persistence.PostConstruct;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ModificationKey;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Operation represents a generic task that can be queued, started and
 * controlled using pause, resume, and cancel functionality.
 */
public class Operation<T> implements PostConstruct, Runnable
{
	/**
	 * Thrown by start when the operation was started and has not yet been completed.
	 */
	public static class DoubleStartException extends Exception
	{
		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String string)
		{
			super(string);
		}
	};

	/**
	 * Raised by checkForInterruption(true) on a pause; being a CancellationException, it is
	 * handled by run as a cancel.
	 */
	public static class PausedException extends CancellationException
	{
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Caught in run ahead of the general CancellationException handler, so suspension ends in
	 * SUSPENDED rather than CANCELLED.
	 */
	public static class SuspensionException extends CancellationException
	{
		private static final long serialVersionUID = 1L;
	}

	@Inject
	BackgroundExecutor _executor;
	@Inject
	OperationManager _operationManager;

	/**
	 * Assigned only through setOwner with a non-null value; triggerCompletion dereferences it when
	 * removing the operation, so an owner has to be set before that point.
	 */
	protected OperationOwner _owner;

	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	@Inject
	SignalFactory _signalFactory;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;

	/**
	 * Counted down once per completion; a second countdown without the fresh latch that resume
	 * creates raises DOUBLE_COMPLETION.
	 */
	private CountDownLatch _latch = new CountDownLatch(1);

	/**
	 * True from start until triggerCompletion resets it, so only the first completion after a
	 * start dispatches work-done, and resume can restart a finished operation.
	 */
	protected AtomicBoolean _started = new AtomicBoolean(false);

	private boolean _hasPostConstructed = false;

	@DatabaseField(id = true, columnName = "id")
	private String _id = null;
	private Object _stateLock = new Object();

	@DatabaseField(columnName = "state")
	private OperationState _state = OperationState.INITIALIZED;

	private Throwable _throwable = null;
	protected T _progress = null;

	@DatabaseField(columnName = "isCancelable")
	protected boolean _isCancelable = false;

	@DatabaseField(columnName = "isPausable")
	protected boolean _isPausable = false;

	@DatabaseField(columnName = "isDeterminate")
	protected boolean _isDeterminate = false;

	/**
	 * When true, a failure runs cleanUp and removes the operation; when false, the failed
	 * operation stays registered so it can be resumed.
	 */
	@DatabaseField(columnName = "isFailureTerminal")
	protected boolean _isFailureTerminal = true;

	protected ModificationKey _key = null;

	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();
	protected final Object _isFailureTerminalLock = new Object();

	@DatabaseField(columnName = "isStateChanging")
	private boolean _isStateChanging;

	/**
	 * Looks the id up in each DAO for the owner's kind in fixed order and returns the first hit:
	 * download, update, then archive for a Folio; download, then update for a Section. A miss is
	 * logged and yields null, and any other owner type, including null, returns null without
	 * logging.
	 */
	public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException
	{
		Operation<?> op = null;
		if (owner instanceof Folio)
		{
			op = FolioDownload.getDao().queryForId(id);
			if (op != null)
				return op;

			op = FolioUpdate.getDao().queryForId(id);

			if (op != null)
				return op;

			op = FolioArchive.getDao().queryForId(id);

			if (op != null)
				return op;

			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
		}
		else if (owner instanceof Section)
		{
			op = SectionDownload.getDao().queryForId(id);
			if (op != null)
				return op;
			op = SectionUpdate.getDao().queryForId(id);
			if (op != null)
				return op;
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
		}
		return null;
	}

	public Operation()
	{
	}

	protected Operation(boolean isStateChanging)
	{
		_isStateChanging = isStateChanging;
	}

	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;

		// An operation already ACTIVE here, for example one whose state column was read back as
		// ACTIVE, is demoted to PAUSED so it runs again only through resume. The signals do not
		// exist yet, so this assignment notifies nobody.
		if (isActive())
			_state = OperationState.PAUSED;

		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();

		_operationManager.registerOperation(this);
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	public void setOwner(OperationOwner owner)
	{
		if (owner != null)
		{
			_owner = owner;
			_owner.registerOperation(this);
		}

	}

	/*
	 * Launch this operation on the provided executor
	 */
	public void start(Executor executor) throws DoubleStartException
	{
		// getAndSet makes the check and the flag update one atomic step, so of two concurrent
		// callers exactly one reaches execute.
		if (_started.getAndSet(true))
		{
			throw new DoubleStartException("An Operation can't be started more than once");
		}

		executor.execute(this);
	}

	@Override
	public void run()
	{
		Thread t = Thread.currentThread();
		String name = t.getName();
		// Names the worker thread after the class and the identity hash in hex, such as
		// LoadPreview@ followed by that hash, and restores the old name at the end.
		t.setName(this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));

		// Set again because run may be invoked without start, and triggerCompletion counts down
		// the latch only while this flag is true.
		_started.set(true);

		try
		{
			// The swap fails when the state left INITIALIZED before the thread ran. PAUSED blocks
			// until resumed, CANCELLED or SUSPENDED throws, and ACTIVE, as set by resume before it
			// starts the task, passes straight through.
			if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
			{
				checkForInterruption();
			}

			doWork();

			// If doWork returned while paused, checkForInterruption waits for resume and the
			// second attempt records COMPLETED; a cancel or suspend seen here throws instead.
			if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
			{
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		}
		catch (SuspensionException r)
		{
			setState(OperationState.SUSPENDED);
		}
		catch (CancellationException r)
		{
			// Also reached by PausedException, so a pause raised out of doWork ends as CANCELLED.
			setState(OperationState.CANCELLED);
		}
		catch (Throwable th)
		{// Catch any Exception or Error
			DpsLog.e(DpsLogCategory.OPERATIONS, th);
			synchronized (_throwableLock)
			{
				_throwable = th;
			}
			setState(OperationState.FAILED);
			if (isFailureTerminal())
			{
				cleanUp();
			}
		}

		try
		{
			// Runs on every exit path, failures included; an OperationException from a repeated
			// completion is only logged.
			triggerCompletion(false);
		}
		catch (OperationException e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		t.setName(name);
	}

	/*
	 * This is called at the end of the Operation (by run or cancel) If force is
	 * set to false, then the requirement that started must be true.
	 * 
	 * If force is set to true, then the started check is removed
	 * 
	 * force should be set to true when the slave threads are notified in
	 * Operation.cancel so that this can remove the Operation soon after the
	 * cancellation occurs
	 */
	protected void triggerCompletion(boolean force) throws OperationException
	{
		// Only the caller that flips _started from true to false counts down the latch and fires
		// work-done; later callers, such as a forced completion after run already finished, skip
		// this block.
		if (_started.getAndSet(false))
		{
			if (_latch.getCount() == 0)
			{
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION,
				        "triggerCompletion has already been called!");
			}
			_latch.countDown();
			_workDoneSignal.dispatch(this);
		}

		// Only remove the Operation from the Actions and
		// call removedSignal if the state is not Failed
		// or FailureTerminates is set
		if (force || (this.getState() != OperationState.FAILED || this.isFailureTerminal()))
		{
			// Example: a FAILED operation with _isFailureTerminal false and force false stays
			// registered with owner and manager, while cancel passes force true to remove it
			// anyway.
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch(this);
		}

	}

	/*
	 * To be overridden by subclasses
	 */
	protected void doWork() throws Throwable
	{
	};

	/**
	 * Synchronized on this so waitForResume can wait on the monitor. CANCELLED runs cleanUp and
	 * throws CancellationException, and SUSPENDED throws SuspensionException. PAUSED either throws
	 * PausedException or blocks; if the wait ends through cancel or suspend, the
	 * InterruptedException becomes the matching exception.
	 */
	protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException
	{
		if (wasInterrupted()) // If caught Cancel Immediately
		{
			if (!isPaused())
			{
				if (isCancelled())
				{
					cleanUp();
					throw new CancellationException();
				}
				throw new SuspensionException();
			}
			else // interrupt is a pause
			{
				try
				{
					if (throwOnPause)
					{
						throw new PausedException();
					}
					else
					{
						waitForResume();
					}
				}
				catch (InterruptedException e)
				{
					if (isCancelled())
					{
						cleanUp();
						throw new CancellationException();
					}
					if (isSuspended())
					{
						throw new SuspensionException();
					}
					throw e;
				}
			}
		}
	}

	protected void checkForInterruption() throws InterruptedException
	{
		checkForInterruption(false);
	}

	protected boolean wasInterrupted()
	{
		synchronized (_stateLock)
		{
			return (_state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED);
		}
	}

	/**
	 * The caller must hold this object's monitor, as checkForInterruption does, or wait fails. The
	 * loop re-checks the state after every wake-up, so a spurious wake-up keeps it waiting while
	 * still PAUSED.
	 */
	protected void waitForResume() throws InterruptedException
	{
		while (getState() == OperationState.PAUSED)
		{
			this.wait();
			synchronized (_stateLock)
			{
				if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED)
				{// If cancelled or suspended in the meantime
					throw new InterruptedException("Operation was halted via cancel or suspend");
				}
			}
		}
	}

	/*
	 * Sets the progress to the given value, then signals any listeners
	 */
	protected void updateProgress(T progress)
	{
		synchronized (_progressLock)
		{
			setProgress(progress);
			// The null check covers calls made before postConstruct creates the signal.
			if (_progressSignal != null)
			{
				_progressSignal.dispatch(this);
			}
		}
	}

	/*
	 * Set the progress to the given value
	 */
	protected void setProgress(T progress)
	{
		synchronized (_progressLock)
		{
			_progress = progress;
		}
	}

	protected void cleanUp()
	{
	};

	/*
	 * Sets the state to update if it is currently set to expected. Returns
	 * false if the current state was not expected
	 */
	public boolean compareAndSetState(OperationState expected, OperationState update)
	{
		synchronized (_stateLock)
		{
			if (_state.equals(expected))
			{
				setState(update);
				return true;
			}
			return false;
		}
	}

	/*
	 * Pause the operation if it is pausable
	 */
	public boolean pause()
	{
		// Only sets the state; a running doWork sees the pause at its next checkForInterruption
		// call. Returns true if already paused, and false when not pausable or when the state is
		// neither ACTIVE nor INITIALIZED.
		synchronized (_stateLock)
		{
			if (_state.equals(OperationState.PAUSED))
			{
				return true;
			}

			if (_isPausable)
			{
				if (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))
				{
					setState(OperationState.PAUSED);
					return true;
				}
			}
			return false;
		}
	}

	/*
	 * Resume the operation if it is paused
	 * 
	 * If the operation has not been started then start it
	 */
	public boolean resume()
	{
		boolean resumed = false;

		// This monitor is taken before _stateLock, the same order checkForInterruption uses, and
		// holding it lets notifyAll wake a thread blocked in waitForResume.
		synchronized (this)
		{
			synchronized (_stateLock)
			{
				if (_state.equals(OperationState.PAUSED))
				{
					setState(OperationState.ACTIVE);
					this.notifyAll();
					resumed = true;
				}
			}
		}
		// Not started covers both a never-started operation and one whose earlier run already
		// reached triggerCompletion. It is set ACTIVE, its throwable and latch are reset, and it
		// is resubmitted to the injected executor.
		if (!_started.get())
		{
			try
			{
				this.setState(OperationState.ACTIVE);
				_throwable = null;
				_latch = new CountDownLatch(1);
				this.start(_executor);
				resumed = true;
			}
			catch (DoubleStartException r)
			{
				DpsLog.w(DpsLogCategory.OPERATIONS, r,
				        "Tried to start this operation [%s], but it was already started.", this);
			}
		}
		return resumed;
	}

	/*
	 * Cancels the operation by setting the state to cancelled and waking any
	 * waiting thread
	 */
	public boolean cancel()
	{
		if (!_isCancelable)
		{
			return false;
		}

		boolean failed = false;
		boolean canceled = false;

		synchronized (_stateLock)
		{
			failed = (_state == OperationState.FAILED);
			canceled = (_state == OperationState.CANCELLED);

			this.setState(OperationState.CANCELLED);
		}

		// A running operation that has not failed is only woken, and its own thread throws from
		// checkForInterruption and completes itself; an already cancelled one is just woken again.
		// A never-started or failed operation has no thread to do that, so it is cleaned up and
		// force-removed here.
		if ((_started.get() && !failed) || canceled)
		{
			synchronized (this)
			{
				this.notifyAll();
			}
		}
		else
		{
			this.cleanUp();
			try
			{
				this.triggerCompletion(true);
			}
			catch (OperationException e)
			{
				DpsLog.e(DpsLogCategory.OPERATIONS, e);
			}
		}

		return true;
	}

	/*
	 * Suspends the Operation by setting the state to suspended, waking any
	 * waiting thread and triggering completion
	 */
	public boolean suspend()
	{
		// Sets SUSPENDED regardless of the current state and always returns true. The forced
		// completion runs on the executor rather than the caller's thread and removes the
		// operation from owner and manager even if the worker never reaches checkForInterruption.
		this.setState(OperationState.SUSPENDED);
		synchronized (this)
		{
			this.notifyAll();
		}
		_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Operation.this.triggerCompletion(true);
					}
					catch (OperationException e)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			});
		return true;
	}

	/*
	 * Getters, setters
	 */

	public String getId()
	{
		synchronized (_idLock)
		{
			return _id;
		}
	}

	public void setId(String id)
	{
		synchronized (_idLock)
		{
			_id = id;
		}
	}

	public OperationOwner getOwner()
	{
		return _owner;
	}

	public OperationState getState()
	{
		synchronized (_stateLock)
		{
			return _state;
		}
	}

	/**
	 * Returns the previous state; listeners are notified only when the value actually changes and
	 * only once postConstruct has created the signal.
	 */
	protected OperationState setState(OperationState state)
	{
		synchronized (_stateLock)
		{
			OperationState oldState = _state;

			if (!_state.equals(state))
			{
				_state = state;
				if (_stateChangeSignal != null)
				{
					_stateChangeSignal.dispatch(this);
				}
			}

			return oldState;
		}
	}

	public boolean isActive()
	{
		return this.getState() == OperationState.ACTIVE;
	}

	public boolean isCancelled()
	{
		return this.getState() == OperationState.CANCELLED;
	}

	public boolean isPaused()
	{
		return this.getState() == OperationState.PAUSED;
	}

	public boolean isSuspended()
	{
		return this.getState() == OperationState.SUSPENDED;
	}

	public boolean isDone()
	{
		// Relies on the declaration order of OperationState: COMPLETED and every constant declared
		// after it count as done.
		return this.getState().compareTo(OperationState.COMPLETED) >= 0;
	}

	public boolean isCancelable()
	{
		return _isCancelable;
	}

	public boolean isPausable()
	{
		return _isPausable;
	}

	public boolean isDeterminate()
	{
		return _isDeterminate;
	}

	public boolean isFailureTerminal()
	{
		synchronized (_isFailureTerminalLock)
		{
			return _isFailureTerminal;
		}
	}

	public T getProgress()
	{
		synchronized (_progressLock)
		{
			return _progress;
		}
	}

	public Throwable getThrowable()
	{
		synchronized (_throwableLock)
		{
			return _throwable;
		}
	}

	public boolean isStateChanging()
	{
		return _isStateChanging;
	}

	/*
	 * Signals for progress and work done
	 */

	public Signal<Operation<T>> getWorkDoneSignal()
	{
		return _workDoneSignal;
	}

	public Signal<Operation<T>> getStateChangeSignal()
	{
		return _stateChangeSignal;
	}

	public Signal<Operation<T>> getRemovedSignal()
	{
		return _removedSignal;
	}

	public Signal<Operation<T>> getProgressSignal()
	{
		return _progressSignal;
	}

	public void provideKey(ModificationKey key)
	{
		_key = key;
	}

}
