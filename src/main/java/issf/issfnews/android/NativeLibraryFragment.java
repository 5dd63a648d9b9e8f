/*
 * Shows the library as a grid of folio covers, with a progress bar, an options menu and an
 * optional info footer, and drives library updates, sign-in, sign-out and subscription through
 * LibraryModel. Its constructor injects its fields from the application graph. onCreate subscribes
 * handlers to model, network and authentication signals, and onDestroy removes the same handlers.
 * The handlers never touch views directly; they post each view change through runOnUiThread.
 * updateLibrary runs from onResume, on reconnection, and after sign-in or subscription completes.
 * When the library is empty on a metered connection, it first asks the user through a dialog.
 */
package issf.issfnews.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;

import issf.issfnews.android.analytics.TrackerServiceUtils;
import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.auth.ISignInHandler;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.library.CoverAdapter;
import issf.issfnews.android.library.CoverGridView;
import issf.issfnews.android.library.LibraryInfoView;
import issf.issfnews.android.library.PreviewCachingStrategy;
import issf.issfnews.android.library.PreviewCachingStrategyFactory;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.model.LibraryViewModel;
import issf.issfnews.android.library.operation.LibraryUpdate;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.OperationState;
import issf.issfnews.android.library.operation.SignIn;
import issf.issfnews.android.library.operation.SignOut;
import issf.issfnews.android.library.operation.Subscribe;
import issf.issfnews.android.library.operation.exceptions.DistributionException;
import issf.issfnews.android.library.operation.exceptions.PurchasingException;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.library.settings.SettingsActivity;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.placeholder.SdcardBrowserActivity;
import issf.issfnews.android.purchasing.PurchasingService;
import issf.issfnews.android.purchasing.PurchasingServiceFactory;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.AlertUtils;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.PdfUtils;
import issf.issfnews.android.utils.PreferencesService;
import issf.issfnews.android.utils.UriUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Implements ISignInHandler through signIn. That method starts the model's sign-in and refreshes
 * the library once the sign-in completes.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler {

	/**
	 * Filled by the constructor's inject call. These fields are package-visible so the injection
	 * adapter can assign them directly.
	 */
	@Inject
	PreviewCachingStrategyFactory _cachingStrategyFactory;
	
	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	LibraryViewModel _libraryViewModel;
	
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	
	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	SettingsService _settingsService;
	
	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;
	
	@Inject
	FolioPreviewProvider _previewProvider;
	
	@Inject
	AuthenticationProvider _authenticationProvider;
	
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	NetworkUtils _networkUtils;
	
	@Inject
	BitmapFactory _bitmapFactory;
	
	@Inject 
	ThreadUtils _threadUtils;
	
	@Inject
	PreferencesService _preferencesService;

	@Inject
	TrackerServiceUtils _trackerServiceUtils;
	
	@Inject	
	AlertUtils _alertUtils;

	private ProgressBar _progressBar;
	private CoverGridView _gridView;
	private LibraryInfoView _libraryInfoView;

	/**
	 * Created in onStart from the grid and dropped in onStop. It observes the adapter's data and
	 * the grid's scrolling only between those two calls.
	 */
	private PreviewCachingStrategy _cachingStrategy = null;
	/**
	 * Set true on each onStart and cleared only when a LibraryUpdate completes. While it is true,
	 * a network reconnect triggers another update.
	 */
	private boolean _libraryUpdateNeeded = true;
	/**
	 * Becomes true once onCreateOptionsMenu has run. workaroundMenuPrerendering invalidates the
	 * menu only after that point.
	 */
	private boolean _optionsMenuCreated = false;
	/**
	 * Non-null while the metered-network dialog is showing. updateLibrary checks it so that a
	 * second dialog is not opened.
	 */
	private AlertDialog _meteredAlertDialog = null;
	
	private MenuItem _searchItem;
	private SearchView _searchView;
	
	// toggle this to enable/disable filtering
	private final boolean _folioFilterOn = false;
	
    /**
     * Reacts to model property changes by name. When the current state-changing operation is a
     * LibraryUpdate, SignOut or Subscribe, it shows the progress bar and registers a one-shot
     * handler that hides the bar when the work is done. A Subscribe also gets the handler that
     * alerts on purchasing errors. A SignIn, any other type, or a null operation fails every
     * instanceof test and leaves the bar as it is.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
            	if(change.getPropertyName().equals("currentStateChangingOperation")) {
            		Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
            		if(currentStateChangingOperation instanceof LibraryUpdate || currentStateChangingOperation instanceof SignOut || currentStateChangingOperation instanceof Subscribe) {  
                        currentStateChangingOperation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
                        runOnUiThread(new Runnable() {
							public void run() {
								_progressBar.setVisibility(View.VISIBLE);
							}
						});
            		}

            		
            		if(currentStateChangingOperation instanceof Subscribe){
            			((Subscribe)currentStateChangingOperation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);

            		}
            	}
            	
            	// A change in subscription status changes whether the subscribe item should be
            	// visible, so the menu is rebuilt.
            	if(change.getPropertyName().equals("isCurrentlySubscribed")){
            		workaroundMenuPrerendering();
            	}
            }
		};
    };
    
    /**
     * Runs once when a Subscribe's work is done. Only a PurchasingException leads to an alert, and
     * alert shows nothing for a message id of 0.
     */
    private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>(){
    	public void onDispatch(Operation<Void> subscribe){
    		Throwable throwable = subscribe.getThrowable();
    		if (throwable instanceof PurchasingException){
    			alert(((PurchasingException)throwable).getAlertMessageId());
    		}
    	}
    };
    
    private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
    	public void onDispatch(NetworkInfo networkInfo) {
            // Updates only when an update is still owed, the network is connected, and no
            // state-changing operation is running, so a reconnect during an update does not start
            // a second one. A null NetworkInfo counts as disconnected.
            if(_libraryUpdateNeeded && networkInfo != null && networkInfo.isConnected() && _libraryModel.getCurrentStateChangingOperation() == null){
                updateLibrary();
            }
    	}
    };
    
    /**
     * Completion handler shared by the operations picked out in _libraryChangeHandler. A
     * LibraryUpdate in the COMPLETED state marks the library as current. A LibraryUpdate in any
     * other state whose throwable is a DistributionException with
     * ViewerExceptionCode.INVALID_TICKET signs the user out.
     */
    private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {
		public void onDispatch(Operation<Void> operation) {
		    if(operation instanceof LibraryUpdate) {
		        if(operation.getState() == OperationState.COMPLETED) {
		            _libraryUpdateNeeded = false;
		        } else {
					Throwable throwable = operation.getThrowable();

					if (throwable instanceof DistributionException && ((DistributionException)throwable).getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
					{
                        _libraryModel.signOut();
					}
		        }
		    }
            // Runs for every operation type and outcome, so the progress bar is hidden and the
            // footer refreshed whether the operation completed or not.
            runOnUiThread(new Runnable() {
				public void run() {
					_progressBar.setVisibility(View.INVISIBLE);
					setupLibraryInfoView();
				}
			});
		};
    };
    
        /**
     * Handler for changes in authentication. Refreshes the menu and updates the
     * library info view on the UI thread.
     */
    private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() 
    {
        // The authenticated flag is not read here; setupLibraryInfoView asks the authentication
        // provider itself.
        @Override
        public void onDispatch(Boolean __authenticated) 
        {
        	workaroundMenuPrerendering();            	
        	runOnUiThread(new Runnable() 
            {
				public void run() {
					setupLibraryInfoView();
				}
			});
           
        }
    };
    
    /**
     * Handler for changes in the subscription.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		// Registered on the same changed signal as _libraryChangeHandler. It scans each change
		// list for the subscription property.
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
            	
	            if(change.getPropertyName().equals("isCurrentlySubscribed")){
	            	workaroundMenuPrerendering();
	            }

           }
		}
    };
    
    /**
     * Handler for changes after finishing sign in.
     */
    private Signal.Handler<Operation<Void>> _signInFinishedHandler =new Signal.Handler<Operation<Void>>(){

		// Fires once, when the SignIn operation's removed signal dispatches. Only the COMPLETED
		// state leads to a library update, so a sign-in in any other state leaves the library
		// untouched.
		@Override
		public void onDispatch(Operation<Void> signInOperation) {
			if (OperationState.COMPLETED.equals(signInOperation.getState())){
				updateLibrary();
			}
		}
    };

	/**
	 * Handler for changes after finishing a subscription.
	 */
	private Signal.Handler<Operation<Void>> _subscribeFinishedHandler =new Signal.Handler<Operation<Void>>(){

		// Same rule for a Subscribe: only a completed subscription refreshes the library.
		@Override
		public void onDispatch(Operation<Void> subscribe) {
			if (OperationState.COMPLETED.equals(subscribe.getState())){
				updateLibrary();
			}
		}
	};
       
	/**
	 * Fields are injected here, so they are ready before onCreate. setRetainInstance keeps this
	 * instance, with its injected fields and signal subscriptions, across configuration changes.
	 * As a result, onCreate and onDestroy run once for the fragment rather than once per activity
	 * recreation.
	 */
	public NativeLibraryFragment(){
		MainApplication.getApplication().getApplicationGraph().inject(this);
	    setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	    // The changed signal receives two separate handlers. Each one is removed in onDestroy.
	    _libraryModel.getChangedSignal().add(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
        _libraryModel.getChangedSignal().add(_subscribedChangeHandler);
	}

	/**
	 * Removes exactly the four handlers added in onCreate, so the model, network and
	 * authentication signals stop holding references to this fragment.
	 */
	@Override
	public void onDestroy(){
	    super.onDestroy();
        _libraryModel.getChangedSignal().remove(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
        _libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
	}
	
	/**
	 * Builds the view tree. The progress bar spins indeterminately until a handler hides it. The
	 * grid gets a CoverAdapter over the view model's displayable folios, and an asynchronous
	 * refresh of that list is requested before the adapter is attached.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// generate root view
		View root = inflater.inflate(R.layout.native_library_fragment, container, false);		
		
		_progressBar = (ProgressBar) root.findViewById(R.id.progressbar);
		_progressBar.setIndeterminate(true);
		
		_gridView = (CoverGridView) root.findViewById(R.id.native_folio_grid_ref);

		// When this setting is off, _libraryInfoView stays null. This is why setupLibraryInfoView
		// checks the same setting before using the view.
		if (_settingsService.isAdobeContentViewer()){
			inflater.inflate(R.layout.native_library_footer, (FrameLayout)root.findViewById(R.id.native_library_grid_container));
			_libraryInfoView = (LibraryInfoView) root.findViewById(R.id.native_library_info_footer);
			_libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
			setupLibraryInfoView();
		}

		CoverAdapter coverAdapter = new CoverAdapter(
				this.getActivity(), 
				_libraryViewModel, 
				_previewProvider, 
				_libraryViewModel.getDisplayableFolios());
		_libraryViewModel.updateDisplayableFoliosAsync();
		_gridView.setAdapter(coverAdapter);
		
		return root;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		// Each start owes an update again, so a later reconnect can refresh the library even if an
		// earlier update completed.
		_libraryUpdateNeeded = true;
		
        // A fresh caching strategy is made on each start and wired in as both data observer and
        // scroll listener. onStop unwires both before dropping it.
        _cachingStrategy = _cachingStrategyFactory.create(_gridView);
        _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(_cachingStrategy);
	}
	
	public void onResume(){
	    super.onResume();
	    
	    // The prompt appears only when the setting is explicitly true and the telemetry preference
	    // has never been stored. A null setting, or a stored answer of either value, skips it.
	    Boolean showOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
	    
	    if(showOptIn!=null && showOptIn && _preferencesService.getBoolean(R.string.pref_telemetry) == null){
	    	_trackerServiceUtils.showEnableUsageTrackerPrompt(this.getActivity());
	    }
	    
		// Runs on every resume, which can show again the metered dialog that onStop dismissed.
		updateLibrary();
	}
	
    public void onStop() {
        super.onStop();
        
        // Unregisters the same strategy instance that onStart registered, then releases preview
        // caching and bitmap memory while the fragment is stopped. It also dismisses the metered
        // dialog and clears the field, so the next updateLibrary may ask again.
        _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(null);
        _cachingStrategy = null;

        _previewProvider.stopCachingAndClearMemoryCache();
        _bitmapFactory.releaseResources(false);

        if(_meteredAlertDialog != null){
            _meteredAlertDialog.dismiss();
            _meteredAlertDialog = null;
        }
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.library_menu, menu);
		
		// Remove sign in and sign out options when no integrator id but an account id is set
		if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId")) && !Strings.isNullOrEmpty(_settingsService.getString("AccountId")))
		{
			menu.removeItem(R.id.sign_in_menu_button);
		}
		
		// remove the subscribe button if Amazon subscription is NOT configured
		if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription"))){
			menu.removeItem(R.id.subscribe);
		}
		
		// remove the privacy policy if no valid url is set
		String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl"); 
		if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl))
		{
			menu.removeItem(R.id.privacy_policy);
		}

		menu.removeItem(R.id.library_menu_refresh);
		menu.removeItem(R.id.library_menu_sdcard);
		menu.removeItem(R.id.library_menu_engrave_render);
		menu.removeItem(R.id.library_menu_mupdf);

		// With the filter flag off, the search item is removed and setupSearchView is not called.
		if (_folioFilterOn) {
			_searchItem = menu.findItem(R.id.library_menu_search);
			setupSearchView();
		} else {
			menu.removeItem(R.id.library_menu_search);
		}
		
		// From here on, workaroundMenuPrerendering may invalidate the menu; before this there is
		// no menu to rebuild.
		_optionsMenuCreated = true;
	}
	
	/**
	 * Runs after each invalidateOptionsMenu, so item titles and visibility follow the model state
	 * at that moment. The null checks cover items that onCreateOptionsMenu removed. For example,
	 * with no IntegratorId but an AccountId set, the sign-in item is absent and no title is set.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
    
	    MenuItem authenticationItem = menu.findItem(R.id.sign_in_menu_button);
	    if(authenticationItem != null) {
	        if (_libraryModel.isSignedIn()) {
	            authenticationItem.setTitle(getResources().getString(R.string.sign_out));
	        } else {
	            authenticationItem.setTitle(getResources().getString(R.string.sign_in));
	        }
	    }
	    
	    MenuItem subscribeItem = menu.findItem(R.id.subscribe);
	    if(subscribeItem !=null){
	    	if (_libraryModel.isCurrentlySubscribed())
	    		subscribeItem.setVisible(false);
	    	else
	    		subscribeItem.setVisible(true);
	    }
	    
	    
	}
	
	/**
	 * The sign-in item toggles: when the user is signed in, it signs out directly through the
	 * model; otherwise it asks the hosting activity for the sign-in screen. Every branch falls
	 * through to the superclass result.
	 */
	public boolean onOptionsItemSelected(MenuItem item)	{
	    if (item.getItemId() == R.id.sign_in_menu_button) {
	        if (_libraryModel.isSignedIn()) {
	            _libraryModel.signOut();
	        } else {
	        	showAuthentication();
	        }
	    } else if (item.getItemId() == R.id.subscribe) {
	    	showSubscription();
	    } else if (item.getItemId() == R.id.privacy_policy){
	    	Uri policyUri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
			_externalIntentHandler.handleUriWithAnalytics(
				policyUri,
				null,
				OverlayType.APPLICATION);
	    } else if (item.getItemId() == R.id.library_menu_about) {
	    	showAboutDialog();
	    } else if (item.getItemId() == R.id.library_menu_sdcard) {
			startActivityForResult(new Intent(getActivity(), SdcardBrowserActivity.class), 0);
		} else if(item.getItemId() == R.id.library_menu_refresh) {
			updateLibrary();
		}
		else if(item.getItemId() == R.id.library_menu_engrave_render) {
			// These flags are static fields on PdfUtils, so flipping one affects the whole
			// process.
			PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
		}
		else if(item.getItemId() == R.id.library_menu_mupdf) {
			PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
		}
		else if (item.getItemId()==R.id.show_settings){
			Intent settings = new Intent(getActivity(), SettingsActivity.class);
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing settings activity forward instead
			// of stacking another instance.
			settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(settings, 0);
		}

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing when the host is another activity or the fragment is detached, because null
	 * also fails the instanceof test.
	 */
	public void showAuthentication(){
        if (getActivity() instanceof LibraryActivity){
        	((LibraryActivity)getActivity()).showAuthentication();
        }
	}
	
	/**
	 * The purchase runs on the background executor, off the calling thread. An ERROR response is
	 * only logged, any other response is handed to subscribe, and any exception is logged rather
	 * than propagated.
	 */
	public void showSubscription(){
		final LibraryActivity activity =(LibraryActivity)getActivity();
		
		_executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
					PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(
							activity,
							productId,
							"");
					if (response.response == PurchasingService.Response.ERROR){
						DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
					}
					else{
						subscribe(productId, response);
					}
				} catch (Exception e) {
					DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
				}
			}
		});

	}

	/**
	 * Builds the message as the app name, a blank line, then the marketing version if present.
	 * Next comes the client version in parentheses, or the viewer version prefixed with v when the
	 * client version is empty; a client version of 1.2 gives "(1.2)" on its own line. The dialog
	 * attaches to MainApplication's current activity, and it is only logged if there is none.
	 */
	private void showAboutDialog()
	{
		String message = getResources().getString(R.string.app_name) + "\n\n";
		
		String version = _deviceUtils.getMarketingVersion();
		if (!Strings.isNullOrEmpty(version)){
			message = message + version;
		}

		String clientVersion = _deviceUtils.getClientVersion();
		if (!clientVersion.isEmpty()){
			message = message + "\n(" + clientVersion + ")";
		}
		else{
			message = message + "\n(" + "v" + MainApplication.VIEWER_VERSION.toCompactString() + ")";
		}
		
		if (_settingsService.isAdobeContentViewer()) {
			message = message + "\n\n" + getResources().getString(R.string.adobe_content_viewer);
		}
		
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null)
		{
			new AlertDialog.Builder(currentActivity)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
		}
		else
		{
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
		}
	}
	
	/**
	 * Captures the activity on the calling thread and shows the dialog later on the UI thread. A
	 * message id of 0 shows nothing.
	 */
	private void alert(final int messageId){
	    final Activity activity = getActivity();
	    runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			    if(messageId != 0){
	                new AlertDialog.Builder(activity)
	                .setMessage(messageId)
	                .setPositiveButton(R.string.ok, null)
	                .show();
			    }
				
			}
		});
	}
	
	/**
	 * Posts the invalidation to the UI thread. It is skipped before the menu exists, or when the
	 * fragment is detached and getActivity returns null.
	 */
	private void workaroundMenuPrerendering(){
		if (_optionsMenuCreated) {
	        runOnUiThread(new Runnable() {
	            public void run() {
	    	        if(getActivity() != null){
        	            getActivity().invalidateOptionsMenu();
	    	        }
	            }
	        });
	    }
	}
	
    /**
     * The link acv:signIn opens sign-in in the host activity. Any other string is parsed as a URI
     * and opened with an ACTION_VIEW intent.
     */
    private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() 
    {
        public void onClick(String link) 
        {
        	if(link.equals("acv:signIn"))
        	{
        		showAuthentication();
        	}
        	else
        	{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
        	}
        }
    };
    
    /**
     * Shows the footer only to a user who is not authenticated and has an empty library, and hides
     * it once either condition changes. It does nothing outside the content-viewer configuration,
     * because the footer was never inflated there.
     */
    private void setupLibraryInfoView()
    {
    	if(_settingsService.isAdobeContentViewer())
    	{
	    	if(_authenticationProvider.isAuthenticated() || !_libraryModel.getFolios().isEmpty())
	        {
	        	_libraryInfoView.setVisibility(View.INVISIBLE);
	        }
	        else
	        {
	        	_libraryInfoView.setVisibility(View.VISIBLE);
	        }
    	}
    }
        
    /**
     * Every hop to the UI thread in this class goes through this wrapper around ThreadUtils.
     */
    private void runOnUiThread(Runnable r) {
        _threadUtils.runOnUiThread(r);
    }
    
    /**
     * A null not-metered preference counts as false, so the user is asked until they pick the
     * always option. The dialog path is taken only for an empty library on a metered network. For
     * example, with three folios already present, or on an unmetered connection, update runs at
     * once without asking.
     */
    private void updateLibrary() {
    	final Boolean notMeteredPreference = _preferencesService.getBoolean(R.string.pref_not_metered);
    	final boolean meteredSetting = notMeteredPreference != null ? notMeteredPreference : false;
    	final boolean isLibraryEmpty = (_libraryModel.getFolios().size() == 0);
    	
    	// if library is empty and a metered connection is present only ask the user once what to do
    	if(isLibraryEmpty && _networkUtils.isNetworkMetered() && !meteredSetting){
    		// The field marks a dialog as showing. Every button clears it, and so does onStop,
    		// which dismisses the dialog; onResume then asks again.
    		if(_meteredAlertDialog==null){

    			// The dialog is built on the UI thread, and the field is set only there, once show
    			// returns.
    			runOnUiThread(new Runnable(){
					public void run(){

						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
						dialogBuilder.setTitle(R.string.metered_alert_title);
						dialogBuilder.setMessage(R.string.metered_alert_message);
						// Back cannot dismiss the dialog, so the field is cleared only through a
						// button or onStop.
						dialogBuilder.setCancelable(false);

						// The positive button updates this one time, the neutral button also
						// stores the not-metered preference so later calls skip the dialog, and
						// the negative button closes it without updating.
						dialogBuilder.setPositiveButton(R.string.metered_alert_ask_every_time, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								_libraryModel.update();
								_meteredAlertDialog=null;
								dialog.dismiss();
							}
						});

						dialogBuilder.setNeutralButton(R.string.metered_alert_always, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								_preferencesService.setBoolean(R.string.pref_not_metered, true);
								_libraryModel.update();
								_meteredAlertDialog=null;
								dialog.dismiss();
							}
						});

						dialogBuilder.setNegativeButton(R.string.metered_alert_do_not, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								_meteredAlertDialog=null;
								dialog.dismiss();
							}
						});

						_meteredAlertDialog = dialogBuilder.show();

					}

    			});
    		}
    	}	
    	else{
			_libraryModel.update();
    	}
    }

	private void setupSearchView(){
		// When the item has no action view, no listeners are installed.
		_searchView = (SearchView) _searchItem.getActionView();
		if (_searchView!=null){
			_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View view, boolean hasFocus){
					// collapse the search view and reset the query when it loses focus while empty
					if (!hasFocus){
						if (_searchView.getQuery() == null || _searchView.getQuery().length()==0){
							_searchItem.collapseActionView();
							_searchView.setQuery("", false);
						}
					}
					
				}

			});

			// Both typing and submitting apply the filter; submitting also hides the soft
			// keyboard.
			_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

				@Override
				public boolean onQueryTextChange(String text) {
					// inform the adapter on every change
					informAdapterToProcessFilter(text);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					// inform the adapter that the user entered something
					informAdapterToProcessFilter(query);
					
					// hide input method
					InputMethodManager imm = (InputMethodManager) MainApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
					
					return true;
				}
			});
		}
	}

	/**
	 * Stores the constraint on the view model and also runs the adapter's filter. A
	 * HeaderViewListAdapter wrapper is unwrapped first so the CoverAdapter beneath it is reached;
	 * any other adapter type is left alone.
	 */
	private void informAdapterToProcessFilter(String filter){
		_libraryViewModel.setFilterConstraint(filter);

		ListAdapter adapter = _gridView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter){
			adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		}

		if (adapter instanceof CoverAdapter){
			// cast the adapter and inform it that it has to filter
			((CoverAdapter)adapter).getFilter().filter(filter);
		}
	}
    /**
     * Returns the model's SignIn operation, or null when the model starts none. Only a started
     * operation gets the one-shot handler that refreshes the library after a completed sign-in.
     */
    @Override
    public SignIn signIn(String username, String password)
    {
    	SignIn signInOperation = _libraryModel.signIn(username, password);
        if(signInOperation != null){
        	signInOperation.getRemovedSignal().addOnce(_signInFinishedHandler);
        }
        else{
        	signInOperation = null;
        }
        return signInOperation;
    }
    
    /**
     * When the model returns null, the same call is retried once the current state-changing
     * operation's removed signal fires. That retry may itself defer again. The null return means
     * no operation started now, and showSubscription ignores the returned value.
     */
    private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse purchaseResponse){
    	Subscribe subscribeOperation = _libraryModel.subscribe(productId, purchaseResponse);
		if(subscribeOperation != null){
			subscribeOperation.getRemovedSignal().addOnce(_subscribeFinishedHandler);
		}
		else {
			// retry once the currently running operation has been removed
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler(){

				@Override
				public void onDispatch(Object operation) {
					subscribe(productId, purchaseResponse);
				}
				
			});
			subscribeOperation = null;
		}
    	
    	return subscribeOperation;
    }
}
