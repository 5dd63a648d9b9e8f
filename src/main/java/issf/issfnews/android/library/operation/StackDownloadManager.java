/*
 * Runs folio downloads as a stack so that only the head downloads. monitor pushes each newly
 * active download on top and pauses the previous head; when the head finishes, _doneHandler pops
 * it and resumes or starts the next, dropping entries that fail to start. Handlers shared by every
 * download keep one notification (id 0) up to date through a single Notification.Builder. For the
 * SAMSUNG marketplace they send a progress broadcast in place of the progress notification.
 * Lifecycle callbacks record the resumed activity, so the last pushed download can auto-open its
 * folio in LibraryActivity. The deque and the auto-open state are guarded by synchronizing on
 * _downloadDeque.
 */
package issf.issfnews.android.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.library.FolioOpenController;
import issf.issfnews.android.library.model.Marketplace;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.NotificationHelper;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

/**
 * The NewApi lint check is off for the whole class; only the build calls below are guarded by an
 * SDK_INT check.
 */
@SuppressLint("NewApi")
public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager
{
	private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;

	@Inject BackgroundExecutor _executor;
	@Inject FolioOpenController _folioOpenController;
    @Inject NotificationHelper _notificationHelper;
	@Inject FolioPreviewProvider _folioPreviewProvider;
	@Inject BitmapFactory _bitmapFactory;
    @Inject SettingsService _settingsService;
    /**
     * Single builder for notification id 0. monitor replaces it for each new active download, and
     * the handlers change it in place, so settings carry over from one update to the next.
     */
    private Notification.Builder _notificationBuilder = null;
	/**
	 * Last posted level in tenths of a percent (0..1000); -1 makes the next sendNotification post.
	 * It is also the progress reported when a download pauses or stops.
	 */
	private int _notificationProgress = -1;
	/**
	 * Folio the notification currently shows, compared by reference in informOfArchive and in the
	 * paused branch of the state handler.
	 */
	private Folio _notificationFolio = null;

	/**
	 * The head is the running download and entries behind it are paused. The deque doubles as the
	 * lock for itself, _currentActivity and _mostRecentlyDownloaded.
	 */
	private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
	/**
	 * Owner of the last download pushed on top; only this folio may auto-open. It is cleared on
	 * every activity pause or resume and right before opening.
	 */
	private OperationOwner _mostRecentlyDownloaded = null;
	/**
	 * Non-null only between a resume and a pause, so auto-open needs LibraryActivity in the
	 * foreground.
	 */
	private Activity _currentActivity = null;
	private Resources _resources;
	private Context _context;
	
	/**
	 * The application context must be a MainApplication: the constructor injects its own fields
	 * from that graph and registers for lifecycle callbacks. The current activity is seeded from
	 * MainApplication because callbacks arrive only for later transitions.
	 */
	@Inject
	public StackDownloadManager(Context application)
	{
		((MainApplication) application.getApplicationContext()).getApplicationGraph().inject(this);
		((MainApplication) application.getApplicationContext()).registerActivityLifecycleCallbacks(this);
		_currentActivity = MainApplication.getCurrentActivity();
		_resources = application.getResources();
		_context = application;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		// Clearing the candidate on pause, and on resume, drops any pending auto-open when the
		// user moves between screens.
		synchronized(_downloadDeque) {
			_currentActivity = null;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		synchronized(_downloadDeque) {
			_currentActivity = activity;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
		
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		
	}

	/**
	 * Both the isViewable change and a COMPLETED result call this; clearing
	 * _mostRecentlyDownloaded before opening makes the second call do nothing.
	 */
	private void tryOpenFolio(final Folio folio)
	{
		// If the folio is the most recently downloaded one and there's an open
		// library activity then open the folio.
		if (folio.equals(_mostRecentlyDownloaded) && _currentActivity instanceof LibraryActivity)
		{
			// A null current operation counts as not native, so the folio is not opened.
			if (_folioOpenController.canAutoOpenFolio(folio) && isOperationStartedFromNative(folio
					.getCurrentStateChangingOperation()))
			{
				_mostRecentlyDownloaded = null;
				_folioOpenController.openFolio(folio);
			}
		}
	}

	/**
	 * Operations started from native code have ids prefixed with "Native-".
	 */
	private boolean isOperationStartedFromNative(final Operation<?> operation)
	{
		return operation != null && operation.getId() != null && operation.getId().startsWith("Native-");
	}

	/**
	 * Pauses the download being displaced from the head and detaches its done, progress and change
	 * handlers first; the state change handler stays attached. A null head, meaning an empty
	 * stack, returns false.
	 */
	private boolean internalPause(final BaseFolioDownload<?> donor)
	{
		boolean success = false;

		if (donor != null)
		{
			donor.trackPausedByAnotherDownload();
			removeSignalHandlers(donor);
			success  = donor.pause();
		}

		return success;
	}

	/**
	 * Handlers are attached before resume or start so no early signal is missed. A paused download
	 * is resumed, a cancelled one is refused, and any other is started on _executor. On failure
	 * the handlers come off again and false is returned, which makes the done handler's loop drop
	 * the entry; null also returns false.
	 */
	private boolean internalStart(final BaseFolioDownload<?> recipient)
	{
		boolean success = false;

		if (recipient != null)
		{
			addSignalHandlers(recipient);

			if (recipient.isPaused())
			{
				success = recipient.resume();
			}
			else if (recipient.isCancelled())
			{
				// Canceled operations cannot be started.
				success = false; // report failure so it is dropped from the stack.
			}
			else
			{
				try
				{
					recipient.start(_executor);
					success = true;
				}
				catch(Operation.DoubleStartException e)
				{
					// A double start counts as failure, so the entry is detached and later
					// dropped.
					DpsLog.w(LOG_CAT, e, "Unexpected double start");
				}
			}

			if (!success)
			{
				// Failed to start.
				removeSignalHandlers(recipient);
			}
		}

		return success;
	}

	/**
	 * The owner is cast to Folio, so every stacked download must be owned by a Folio.
	 */
	private void addSignalHandlers(final BaseFolioDownload<?> recipient)
	{
		recipient.getWorkDoneSignal().add(_doneHandler);
		recipient.getProgressSignal().add(_progressHandler);
		((Folio) recipient.getOwner()).getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers(final BaseFolioDownload<?> recipient)
	{
		recipient.getWorkDoneSignal().remove(_doneHandler);
		recipient.getProgressSignal().remove(_progressHandler);
		((Folio) recipient.getOwner()).getChangedSignal().remove(_changeHandler);
	}

	/**
	 * Done downloads are ignored. Every other download keeps the state change handler, so a later
	 * explicit start can reorder the stack, but only an already active one is pushed now.
	 */
	@Override
	public void monitor(final BaseFolioDownload<?> folioDownload)
	{
		if (!folioDownload.isDone())
		{
			DpsLog.d(LOG_CAT,"[FolioDownload - %9s] start to monitor Folio=[%s]",
					folioDownload.getState(), folioDownload.getFolioName());
	
			folioDownload.getStateChangeSignal().add(_stateChangeHandler);
			if (folioDownload.isActive())
			{
				synchronized(_downloadDeque)
				{
					// Pausing the current head first keeps at most one download running; the -1
					// makes the next sendNotification post.
					internalPause(_downloadDeque.peek());
					_notificationProgress = -1;
					Folio folio = folioDownload.getFolio();
					_notificationFolio = folio;
                    _notificationBuilder = _notificationHelper.getNewBuilder();
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " +folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.app_downloading));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);

					_notificationBuilder.setSmallIcon(R.drawable.ic_statusbar_download);

					// Level in tenths of a percent: 250 of 1000 bytes gives 250.0, cast to 250.
					// States ordered before DOWNLOADING draw an indeterminate bar.
					sendNotification(folio, (int) (folioDownload.getProgress().getBytesDownloaded()*1000.0/folioDownload
							.getProgress().getTotalBytes()),
							folioDownload.getProgress().getState().ordinal()
									< FolioDownloadProgress.State.DOWNLOADING.ordinal());
					// The download is already active, so handlers are attached directly instead of
					// through internalStart.
					_downloadDeque.addFirst(folioDownload);
					addSignalHandlers(folioDownload);
					_mostRecentlyDownloaded = folioDownload.getOwner();
				}
			}
		}
	}

	@Override
	public void informOfArchive(final Folio folio)
	{
		// A folio archived while on the notification removes it.
		if (folio == _notificationFolio)
		{
            _notificationHelper.managerCancel(0);
		}
	}

	@Override
	public void clearDownloadQueueExceptTop()
	{
		synchronized(_downloadDeque)
		{
			// Removes entries from the tail until the head is the only one left; the loop ends on
			// an empty deque or when first and last are the same entry. Removed downloads lose
			// their handlers but are not paused or cancelled here.
			while(_downloadDeque.peekFirst() != null
					&& _downloadDeque.peekFirst() != _downloadDeque.peekLast())
			{
				BaseFolioDownload<?> lastValue = _downloadDeque.removeLast();
				removeSignalHandlers(lastValue);
			}
		}
	}



	/**
	 * Watches each stacked download's folio. Only an isViewable change triggers auto-open, which
	 * can happen before the download completes.
	 */
	final private Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
	{
		@Override
		public void onDispatch(final List<PropertyChange<Folio>> m)
		{
			for (final PropertyChange<Folio> c : m)
			{
				if (c.getPropertyName().equals("isViewable"))
				{
					final Folio folio = c.getChangedObject();
					DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
					tryOpenFolio(folio);
				}
			}
		}
	};

	/**
	 * Runs when the running download reaches a final state. Outside SAMSUNG, COMPLETED turns the
	 * notification into a tap-to-open, auto-cancelling one, and any other final state removes it.
	 * The head is then popped and the next entry started, and a completed folio is offered for
	 * auto-open.
	 */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> m)
		{
			OperationState state = m.getState();
			Throwable throwable = m.getThrowable();
			String folioName = ((BaseFolioDownload<?>) m).getFolioName();
			
			if (m.getState().equals(OperationState.COMPLETED))
			{
				Folio folio = (Folio) m.getOwner();
					
				Intent intent;
                if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG))
                    {
				intent = new Intent(_context,FolioActivity.class);
				// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused
				// with its folioId extra replaced, so the tap opens the latest folio.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("folioId", folio.getId());

                _notificationBuilder.setSmallIcon(R.drawable.ic_statusbar_complete);
                _notificationBuilder.setContentText(_resources.getString(R.string.app_download_complete));
                _notificationBuilder.setProgress(0, 0, false);
                _notificationBuilder.setContentInfo(null);
                _notificationBuilder.setOngoing(false);
                _notificationBuilder.setTicker(_resources.getString(R.string.app_download_complete));
                _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                _notificationBuilder.setAutoCancel(true);

				// build() is available from JELLY_BEAN; older releases use the deprecated
				// getNotification().
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				{
                    _notificationHelper.managerNotify(0, _notificationBuilder.build());
				}
				else
				{
					//noinspection deprecation
                    _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
				}
                    }
// Reports full progress (1000 becomes 100.0); outside SAMSUNG sendSamsungBroadcast sends nothing.
sendSamsungBroadcast((BaseFolioDownload<?>) m, 1000);

			}
			else
			{
                _notificationHelper.managerCancel(0);
				// Reports the last posted level, so a stopped download broadcasts where it left
				// off.
				sendSamsungBroadcast((BaseFolioDownload<?>) m, _notificationProgress);
			}
			
			if (throwable == null)
			{
				DpsLog.d(LOG_CAT,"[FolioDownload - %9s] Folio=[%s]", state, folioName);
			}
			else
			{
				DpsLog.d(LOG_CAT, throwable,"[FolioDownload - %9s] Folio=[%s]", state, folioName);
			}

			synchronized(_downloadDeque)
			{
				// Only the head advances the stack; any other finished download leaves it as it
				// is.
				if (m.equals(_downloadDeque.peek()))
				{
					BaseFolioDownload<?> operation = _downloadDeque.poll(); // remove 'at head' because m is the operation that completed.
					removeSignalHandlers(operation);

					// wake up next operation
					do
					{
						// If the head fails to start, poll discards it and the new head is tried.
						// Example: with [B cancelled, C paused] left after A, B is dropped and C
						// resumes. On an empty deque internalStart(null) is false and poll returns
						// null, which ends the loop.
						operation = _downloadDeque.peek();
					}
					while(!internalStart(operation)
							&& _downloadDeque.poll() != null); // Wake up operations, dropping the ones we fail to wake up.
				}
			}

			// Runs after the next download has been started.
			if (state.equals(OperationState.COMPLETED))
			{
				Folio folio = (Folio) m.getOwner();
				DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
				tryOpenFolio(folio);
			}
		}
	};
	
	/**
	 * One instance serves every download, so _lastProgress is shared across them; the notification
	 * is refreshed only when the level changes.
	 */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		private int _lastProgress = -1;

		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation)
		{
			FolioDownloadProgress progress = operation.getProgress();


			// For example, 3,500,000 of 10,000,000 bytes gives 350.
			int progressLevel = (int) (progress.getBytesDownloaded() * 1000.0 / progress.getTotalBytes());
			if (progressLevel != _lastProgress)
			{
				_lastProgress = progressLevel;
	
				Folio folio = (Folio) operation.getOwner();

				Intent intent;
				// Once the folio can be read mid-download, tapping the notification opens
				// FolioActivity; otherwise the downloading look is applied again.
				if (folio != null && folio.isViewable())
				{
					intent = new Intent(_context, FolioActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("folioId", folio.getId());
                    _notificationBuilder.setTicker(_resources.getString(R.string.app_tap_to_read));
                    _notificationBuilder.setContentText(_resources.getString(R.string.app_tap_to_read));

                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

				}
				else
				{
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.app_downloading));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);

                    _notificationBuilder.setSmallIcon(R.drawable.ic_statusbar_download);

				}
                // Integer division by 10: 999 shows "99%".
                _notificationBuilder.setContentInfo(progressLevel/10 + "%");
		
			sendNotification((Folio) operation.getOwner(), progressLevel, progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
			// A pause on another thread may have removed the notification just before this
			// posted it again: it is removed once more.
			if (operation.isPaused())
			{
				_notificationHelper.managerCancel(0);
			}
		}

		}
	};
	
	/**
	 * Stays on each monitored download until the download is done, then removes itself. An active
	 * operation that is not the head was started directly: the head is paused, the operation moved
	 * to the top and made the auto-open candidate. A paused operation whose folio is on the
	 * notification cancels it.
	 */
	@SuppressWarnings("unchecked")
	private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation)
		{
			if (operation.isDone())
			{
				operation.getStateChangeSignal().remove(this);
			}
			else
			{
				OperationState state = operation.getState();
				String folioName = ((BaseFolioDownload<?>) operation).getFolioName();
				if (operation.isActive())
				{
					synchronized(_downloadDeque)
					{
						// Read before the reorder; this is the download to pause.
						BaseFolioDownload<?> declined = _downloadDeque.peek();

						if (operation.equals(_downloadDeque.peek()))
						{
							DpsLog.d(LOG_CAT,"[FolioDownload - %9s] Folio=[%s]", state, folioName);
						}
						else
						{
							// We're trying to start an operation that isn't at the current head of the stack. So unwind the stack until this
							// one is sitting at the head of the stack.
							DpsLog.d(LOG_CAT,"[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);

							// Remove declined operation
							internalPause(declined);

							// if candidate is in queue somewhere remove it.
							if (_downloadDeque.contains(operation))
							{
								// Removing it first keeps each download in the deque only once.
								_downloadDeque.remove(operation);
							}

							// Put candidate at top of stack.
							_downloadDeque.addFirst((BaseFolioDownload<?>) operation);

							// The builder is still null if monitor never pushed a download, so one
							// is created here for later updates.
							if (_notificationBuilder == null)
							{
								_notificationBuilder = _notificationHelper.getNewBuilder();
								_notificationBuilder.setSmallIcon(R.drawable.ic_statusbar_download);
							}

							// Begin watching candidate
							addSignalHandlers((BaseFolioDownload<?>) operation);

							// Track most recently downloaded for auto open.
							_mostRecentlyDownloaded = operation.getOwner();
						}
					}
				}
				else if (operation.isPaused())
				{
					DpsLog.d(DpsLogCategory.DOWNLOAD,"[FolioDownload - %9s] Folio=[%s]", state, folioName);
					// Only a pause of the folio on the notification clears it and reports the last
					// level.
					if (_notificationFolio == operation.getOwner())
					{
                        _notificationHelper.managerCancel(0);
						sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
					}
				}
			}
		}
	};

	/**
	 * Locks the manager itself, not the deque. A level equal to the last posted is skipped.
	 * Otherwise the title follows a change of folio, and outside SAMSUNG the raw level is
	 * recorded, clamped to 0..1000 and posted: 1200 is recorded as 1200 but drawn as 1000.
	 */
	private synchronized void sendNotification(Folio folio, int progressLevel, final boolean indeterminate)
	{
		if (progressLevel != _notificationProgress)
		{
			if (_notificationFolio != folio)
			{
				_notificationFolio = folio;
                _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
			}

            if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG))
            {
			_notificationProgress = progressLevel;
			progressLevel = Math.min(1000, Math.max(0, progressLevel));

				_notificationBuilder.setProgress(1000, progressLevel, indeterminate);

                android.graphics.Bitmap icon = android.graphics.BitmapFactory.decodeResource(_resources,
                        R.drawable.book_load_default);
                _notificationBuilder.setLargeIcon(icon);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
                _notificationHelper.managerNotify(0, _notificationBuilder.build());
			} 
			else
			{
				//noinspection deprecation
                _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
			}

            }
			// The operation may be null; sendSamsungBroadcast then sends nothing.
			sendSamsungBroadcast((BaseFolioDownload<?>)_notificationFolio.getCurrentStateChangingOperation(), progressLevel);
		}
	}
	
	
	/**
	 * Sends only for a non-null operation in the SAMSUNG marketplace. Progress goes out as a
	 * percent: 1000 becomes 100.0 and 355 becomes 35.5.
	 */
	private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> operation, int progressLeval)
    {
        if (operation != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG))
		{
			Folio folio = operation.getFolio();

			Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
			intent.putExtra("productId", folio.getProductId());
			intent.putExtra("state", operation.getState().toString());
			intent.putExtra("progress", progressLeval / 10.0);
			MainApplication.getAppContext().sendBroadcast(intent);
		}
	}
}
