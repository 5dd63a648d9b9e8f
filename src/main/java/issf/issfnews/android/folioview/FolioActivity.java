/*
 * Shows one folio full screen. It finds the folio either by id in the library or by reading a
 * manifest from a directory URI given in the intent extras, then checks which orientations the
 * folio supports. It stops early when the activity is only being started to force a rotation.
 * Otherwise it builds the view controller, wires tap handling and navigation signals, and starts a
 * background parse at the first visible article. The pending parse operation is shared between the
 * UI thread and the parse-completion handler under one lock. Teardown in onDestroy mirrors
 * onCreate and depends on how far onCreate got. onResume and onConfigurationChanged recreate the
 * activity when the orientation it was laid out for no longer matches the device.
 */
package issf.issfnews.android.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.content.ContentFactory;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.RendererFactory;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.parser.FolioReaderException;
import issf.issfnews.android.foliomodel.parser.FolioXmlReader;
import issf.issfnews.android.folioview.controller.FolioViewController;
import issf.issfnews.android.folioview.controller.HudViewController;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.folioview.controller.ViewControllerFactory;
import issf.issfnews.android.folioview.gesture.FolioViewGestureDetector;
import issf.issfnews.android.folioview.gesture.FolioViewGestureListener;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.folioview.view.FolioDrawerLayout;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.image.BitmapPool;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.FolioParse;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.ContentImpl;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.model.ScrollPosition;
import issf.issfnews.android.pdf.PdfManager;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.DpsActivity;
import issf.issfnews.android.utils.ModificationKey;
import issf.issfnews.android.utils.StorageLocation;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * Responsible for displaying a FolioModel.
 */
public class FolioActivity extends DpsActivity {

	@Inject DeviceUtils _deviceUtils;
	@Inject NavigationController _navigationController;	

	@Inject ContentFactory _contentFactory;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject LibraryModel _libraryModel;
	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject FolioViewModel _viewModel;
	@Inject RendererFactory _rendererFactory;
	@Inject BitmapFactory _bitmapFactory;
	@Inject BitmapPool _bitmapPool;
	@Inject PdfManager _pdfManager;
	@Inject MediaPlaybackManager _mediaPlaybackManager;

	@Inject PersistenceManager _persistenceManager;
	@Inject ThreadUtils _threadUtils;
	@Inject StorageUtils _storageUtils;

	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewGestureListener _gestureListener;

	/**
	 * Stays null when onCreate returned early, whether for a missing folio, no supported
	 * orientation, or a rotation-only start. onCreateOptionsMenu and onDestroy check for that.
	 */
	private FolioViewController _folioViewController;
	private FolioParse _folioParseOperation;
	/**
	 * Guards _folioParseOperation. onCreate and onDestroy touch it on the UI thread, while the
	 * completion handler runs on whatever thread dispatches the work-done signal.
	 */
	private final Object _folioParseOperationLock = new Object();

	/**
	 * Fires once per parse, because it is attached with addOnce. It clears the shared reference
	 * under the lock so that a later onDestroy will not cancel an operation that has already
	 * finished. A parse failure ends the activity through postParseError.
	 */
	private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler =
		new Signal.Handler<Operation<FolioParse.Progress>>() {
			@Override
			public void onDispatch(final Operation<FolioParse.Progress> op) {
				String folioId = null;
				synchronized(_folioParseOperationLock) {
					if (_folioParseOperation != null) {
						folioId = _folioParseOperation.getFolioId();
					}
					_folioParseOperation = null;
				}

				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!",
				         ((folioId != null) ? folioId : "<unknown>"));

				Throwable throwable = op.getThrowable();
				if (throwable != null) {
					postParseError(throwable);
				}
			}
	};

	private HudViewController _hudController;
	private MenuItem _backButton = null;

	/**
	 * True when the device has to turn before the folio can be shown. This instance is then
	 * abandoned without building views or adding the navigation handlers, and onDestroy reads this
	 * flag to skip removing handlers that were never added.
	 */
	private boolean _activityNeedsRotation = false;
	private FolioDrawerLayout _contentView = null;

	/**
	 * Shows the back menu item once the navigation controller saves a reading position. The work
	 * is posted to the UI thread because the signal may arrive on another thread. The null check
	 * covers a signal that arrives before onCreateOptionsMenu has created the item.
	 */
	private final Signal.Handler<Void> _backStackSavedHandler =
		new Signal.Handler<Void>() {
			@Override
			public void onDispatch(final Void nothing) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ((_backButton != null) && !_backButton.isVisible()) {
							_backButton.setVisible(true);
						}
					}
				});
			}
		}
	;

	/**
	 * After navigating back, hides the back item if no earlier position remains, and restarts the
	 * HUD timer.
	 */
	private final Signal.Handler<Void> _navigatedBackHandler =
		new Signal.Handler<Void>() {
			@Override
			public void onDispatch(final Void nothing) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!_navigationController.canGoToPreviousReadingPosition()) {
							_backButton.setVisible(false);
						}
						_hudController.startHudTimer();
					}
				});
			}
		}
	;

	/**
	 * Created in onCreate after the folio is validated, so it stays null if onCreate finished the
	 * activity before that point.
	 */
	private Signal.Handler<Void> _storageChangedHandler = null;

	public FolioActivity() {
		// Inject all our fields
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		Folio folio = getFolioFromExtras(extras);
		// A folio that cannot be found, or is not marked viewable, ends the activity before any
		// handlers or controllers exist.
		if ((folio == null) || !folio.isViewable()) {
			DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
			finish();
			return;
		}

		_viewModel.setCurrentFolio(folio);

		// If the storage location is removed while the activity is running, we need to handle it.
		_storageChangedHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void arg) {
				Folio currentFolio = _viewModel.getCurrentFolio();
				if (currentFolio != null) {
					// The folio is closed if the volume it is stored on disappears or becomes
					// read-only.
					StorageLocation storageLocation = _storageUtils.getLocation(currentFolio.getVolumeId());
					if ((storageLocation == null) || !storageLocation.canWrite()) {
						DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Storage location removed");
						finish();
					}
				}
			}
		};

		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

		_hudController = _controllerFactory.createHudViewController(this, folio);
		// The HUD controller is created before the orientation checks, so onResume and
		// onWindowFocusChanged can use it even when this instance exits early for a rotation.
		_hudController.hideHud();

		SupportedOrientations supportedOrientation = _viewModel.getOrientationToRequest();

		if (supportedOrientation == SupportedOrientations.NONE) {
			// The article in the folio do not support any orientation
			DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.folio_not_supported_text));
			finish();
			return;
		}

		// Request the appropriate device orientation based on the folio's supported orientations
		Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();
		// Example: a PORTRAIT_ONLY folio opened while the device reports LANDSCAPE sets the flag
		// to true. Any supported value other than the two single-orientation ones leaves it false.
		if (supportedOrientation == SupportedOrientations.PORTRAIT_ONLY) {
			// we want portrait, but the device was in landscape.  this activity will need a rotation
			_activityNeedsRotation = (deviceOrientation == Orientation.LANDSCAPE);
		} else if (supportedOrientation == SupportedOrientations.LANDSCAPE_ONLY) {
			// we want landscape, but the device was in portrait.  this activity will need a rotation
			_activityNeedsRotation = (deviceOrientation == Orientation.PORTRAIT);
		}

		_deviceUtils.setRequestedOrientation(this, supportedOrientation, true);

		// Returning here skips the content view, the navigation handlers and the background parse.
		// The activity is expected to be recreated in the requested orientation.
		if (_activityNeedsRotation) {
			/*
			 * This activity isn't going to be used.  It's only being started to cause a
			 * rotation.  Don't bother starting all of the stuff that made this page expensive
			 * to load.
			 */
			return;
		}

        // The volume keys control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start the folio and listen for navigation events
		_navigationController.setCurrentFolio(folio);
		_navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
		_navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

		_folioViewController = _controllerFactory.createFolioController(folio, this);
		_contentView = (FolioDrawerLayout) _folioViewController.getView();
		setContentView(_contentView);
		// Records the orientation this layout was built for. shouldRecreate compares it with the
		// device orientation to decide whether to rebuild the activity.
		_viewModel.setCurrentOrientation(deviceOrientation);

		// Handle taps that the content views leave unhandled.
		_gestureListener.setRoot(_contentView);
		// A single tap that no content view handled first hides the soft keyboard and drops focus,
		// then toggles the HUD. Double taps return false, so they stay unhandled here.
		_gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				View focusedView = getCurrentFocus();
				if (focusedView != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
					focusedView.clearFocus();
				}

				// Show/hide the HUD.
				boolean handled = false;
				if (_hudController != null) {
					if (_hudController.hudIsVisible()) {
						_hudController.hideHud();

					} else {
						_hudController.showHud();
					}
					handled = true;
				}
				return handled;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
		});

		// Kick off the lazy folio parsing on a background thread, starting at the
		// article that is shown first.
        final String folioId = folio.getId();
        // Picks the first article to parse. Example: a right-binding folio with 10 articles at
        // BEGINNING starts at index 9, and a left-binding one starts at 0. Any other saved
        // position starts at its focus index.
        int articleIndex = 0;
        ScrollPosition scrollPosition = folio.getScrollPosition();
		if (scrollPosition.equals(ScrollPosition.BEGINNING)) {
			if (folio.isRightBinding()) {
				articleIndex = folio.getArticles().size() - 1;
			}
		} else {
            articleIndex = folio.getScrollPosition().getFocusIndex();
		}
        // Any earlier parse is cancelled before it is replaced, so at most one parse is referenced
        // at a time. The handler is attached before start so that it cannot miss a parse that
        // completes immediately.
        synchronized(_folioParseOperationLock) {
        	if (_folioParseOperation != null) {
        		_folioParseOperation.cancel();
        		_folioParseOperation = null;
        	}

        	_folioParseOperation = _operationFactory.createFolioParse(folio, articleIndex);
        	_folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);
        	DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
			try {
				// A DoubleStartException is only logged, and the operation stays referenced so
				// that onDestroy can still cancel it.
				_folioParseOperation.start(_executor);
			} catch (Operation.DoubleStartException ex) {
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, ex);
			}
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		_hudController.hideHud();

		// Catches orientation changes that happened while the activity was in the background.
		if (shouldRecreate()) {
			recreateActivity();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches not consumed by child views go to the shared gesture detector, which routes
    	// unhandled taps to the listener set up in onCreate.
    	return _gestureDetector.onTouchEvent(event);
    }

	/**
	 * Gets a folio from the intent extras, either from the library or by parsing its Folio.xml
	 * @param extras
	 * @return folio
	 */
	private Folio getFolioFromExtras(Bundle extras) {
		Folio folio = null;

		if (extras == null) {
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");
		} else {

			String folioId = extras.getString("folioId");
			if (folioId != null) {
				folio = _libraryModel.getFolios().get(folioId);
			} else {
				Object dirValue = extras.get("folio_dir");
				if (dirValue == null) {
					DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
				} else {
					Object schemeValue = extras.get("folio_scheme");
					String scheme = (schemeValue instanceof String) ? (String)schemeValue : "file";

					Object manifestValue = extras.get("folio_manifest");
					String manifest = (manifestValue instanceof String) ? (String)manifestValue
							: "Folio.xml";

					Uri folioDir = (dirValue instanceof Uri) ? (Uri)dirValue :
							Uri.parse(scheme + "://" + dirValue.toString());
					Uri folioUri = Uri.withAppendedPath(folioDir, manifest);

					Context context = getApplicationContext();
					try {
						InputStream manifestStream = context.getContentResolver().openInputStream(folioUri);
						folio = _folioXmlReader.readTopLevelFolioXml(manifestStream, folioDir);

						// Some magic to make the folio viewable and installed.
						try {
							// Set all of the folio and part's installed and viewable flags to true
							Class<ContentImpl> contentImplClass = ContentImpl.class;
							// The setters below require the folio's own ModificationKey, which is
							// read from ContentImpl's private field by reflection. Marking the
							// folio viewable is what lets it pass the check in onCreate. If any
							// step throws, the partly prepared folio is discarded.
							Field keyField = contentImplClass.getDeclaredField("modificationKey");
							keyField.setAccessible(true);
							ModificationKey key = (ModificationKey)keyField.get(folio);
							folio.setInstalled(key, true);
							folio.setViewable(key, true);
							folio.setVolumeId(key, "internal");
							for (String partId : folio.getPartsMap().keySet()) {
								FolioPart part = (FolioPart)folio.getPartsMap().get(partId);
								part.setInstalled(key, true);
							}
						} catch (Exception exception) {
							DpsLog.e(DpsLogCategory.FOLIO_VIEW, exception);
							folio = null;
						}

					} catch (FolioReaderException e) {
						DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
					} catch (FileNotFoundException e) {
						DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
					}
				}
			}
		}

		return folio;
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The window is made fullscreen only while the HUD is hidden.
		if (hasFocus && !_hudController.hudIsVisible()) {
			// Keep the window fullscreen while the HUD is hidden
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Persist the current folio
		final Folio folio = _viewModel.getCurrentFolio();
		if (folio != null) {
			// Persisting runs on the background executor to keep database work off the UI thread.
			// A failed write is only logged.
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL,
							"Persisting folio model for folio view: id = %s",
							folio.getId());
					try {
						folio.persist();
					} catch (final SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release everything when finishing or when being recreated for a configuration change.
		if (isFinishing() || isChangingConfigurations()) {
			synchronized(_folioParseOperationLock) {
				if (_folioParseOperation != null) {
					_folioParseOperation.cancel();
					_folioParseOperation = null;
				}
			}

			if (_folioViewController != null) {
				_folioViewController.onDestroy();
				_folioViewController = null;
			}

			_rendererFactory.releaseResources();

			// Release the bitmap resources
			_bitmapFactory.releaseResources(false);

			_viewModel.setCurrentFolio(null);
			_viewModel.setCurrentOrientation(null);

			// The navigation handlers were added only when onCreate went past the rotation check.
			if (!_activityNeedsRotation) {
				//Disconnect signals
				_navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
				_navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);
			}

			_storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
		}
	}

	// region Overridden Methods

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu is inflated only when the full folio view was built. The About item is removed,
		// so its case in onOptionsItemSelected cannot be reached from this menu.
		if (_folioViewController != null) {
			getMenuInflater().inflate(R.menu.folio_menu, menu);
			menu.removeItem(R.id.folio_menu_about);

			_backButton = menu.findItem(R.id.folio_menu_back);
			_backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns to the library, back returns to the last saved reading position, and the
		// table of contents toggles the side drawer. Any other item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			_navigationController.gotoLibrary();
			return true;
		case R.id.folio_menu_about:
			showAboutDialog();
			return true;
		case R.id.folio_menu_back:
			_navigationController.goToLastSavedPosition();
			return true;
		case R.id.folio_menu_toc:
			toggleToc();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()",
                getClass().getSimpleName(), Integer.toHexString(hashCode()));

		final Bundle extras = intent.getExtras();
		final Folio folio = getFolioFromExtras(extras);

		// If there's a folio from the extras that's different than the current folio,
		// or the extras say this should be a brand-new activity, then we will
		// recreate the activity so that it gets freshly laid out, etc.
		boolean isResetActivity = extras.getBoolean("isResetActivity");
		// The folio is compared by reference. setIntent comes before recreate so that the new
		// instance's onCreate reads the new extras.
		if (((folio != null) && (folio != _viewModel.getCurrentFolio())) || isResetActivity) {
			setIntent(intent);
			recreate();
		}
	}

	// endregion Overridden Methods

	// region Private Methods
	private void postParseError(final Throwable throwable) {
		// Unable to parse the folio.xml file so just finish the activity.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.folio_not_supported_text));
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()",
                getClass().getSimpleName(),
                Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);

        // A configuration change that leaves the displayed orientation out of step with the device
        // rebuilds the activity.
        if(shouldRecreate()) {
            recreateActivity();
        }
    }

	/**
	 * Opens or closes the left drawer that holds the table of contents, and always hides the HUD
	 * so that it does not cover the drawer.
	 */
	private void toggleToc() {
		// open the drawer
		if (_contentView != null) {
			if (_contentView.isDrawerOpen(Gravity.LEFT)) {
				_contentView.closeDrawer(Gravity.LEFT);
			} else {
				_contentView.openDrawer(Gravity.LEFT);
			}
		}
		_hudController.hideHud();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// The hardware menu key is consumed to toggle the table of contents instead of opening the
		// options menu. Every other key goes to the superclass.
		switch(keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// Toggle the table of contents
				toggleToc();
				break;

			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}

		return handled;
	}

	private void showAboutDialog() {
		// Builds a message from the folio's storage id and the storage id of the article at the
		// current focus index. The dialog is shown on the application's current activity, which
		// may not be this one.
		final Folio folio = _viewModel.getCurrentFolio();
		if (folio != null) {
			final ScrollPosition sp = folio.getScrollPosition();
			final List<Article> articles = folio.getArticles();
			String message = "Folio ID: " + folio.getLocalStorageId() + "\n";
			message += "Article ID: " + articles.get(sp.getFocusIndex()).getLocalStorageId();
			Activity currentActivity = MainApplication.getCurrentActivity();
			if (currentActivity != null) {
				new AlertDialog.Builder(currentActivity)
						.setMessage(message)
						.setPositiveButton(R.string.folio_about_ok_text, null)
						.show();
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
			}
		}
	}

	// True if the orientation the folio is displayed in matches the current device orientation.
	private boolean isDisplayedFolioOrientationMatchDeviceOrientation(){
		Orientation folioOrientationSupported = _viewModel.getCurrentOrientation();
		Orientation deviceOrientation  = _deviceUtils.getCurrentOrientation();

		// For example, a folio laid out in PORTRAIT while the device reports LANDSCAPE gives
		// false. If the stored orientation was never set or has been cleared, it is null and never
		// matches.
		return (deviceOrientation == folioOrientationSupported);
	}

	// We don't want to recreate the FolioActivity while the keyguard is shown
	private boolean isActivityPaused(){
		// inKeyguardRestrictedInputMode is true while the lock screen is up. Recreating then would
		// lay the folio out for whatever orientation the lock screen forces.
		KeyguardManager myKM = (KeyguardManager) MainApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
		return myKM.inKeyguardRestrictedInputMode();
	}
	
	private boolean shouldRecreate(){
		// Only recreate while the screen is on
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Example: screen on, no lock screen, folio shown in PORTRAIT and device in LANDSCAPE
		// gives true. With the screen off the result is false even when the orientations differ.
		return !isActivityPaused()
				&& pm.isScreenOn()
				&& !isDisplayedFolioOrientationMatchDeviceOrientation();
	}
	
	private void recreateActivity(){
        // Posting to the UI thread instead of calling recreate directly lets the current lifecycle
        // callback finish before the activity is torn down.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 1L, false);
	}

	// endregion Private Methods
}
