package issf.issfnews.android.library.model;

import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.operation.LibraryUpdate;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.library.operation.OperationOwner;
import issf.issfnews.android.library.operation.SignIn;
import issf.issfnews.android.library.operation.SignOut;
import issf.issfnews.android.library.operation.Subscribe;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.model.Subscription;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.purchasing.PurchasingService;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.signal.collection.SignalingHashMap;
import issf.issfnews.android.signal.collection.SignalingMap;
import issf.issfnews.android.utils.AssetUtils;
import issf.issfnews.android.utils.ModificationKey;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared model holding the library's Folios, Subscriptions and running Operations. At most one
 * state changing Operation runs at a time, and only it holds the ModificationKey that the mutating
 * methods demand.
 */
@Singleton
public class LibraryModel implements OperationOwner
{
	@Inject SettingsService _settingsService;
	@Inject PersistenceManager _persistenceManager;
	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject SignalFactory _signalFactory;
	@Inject FolioFactory _folioFactory;
	@Inject AssetUtils _assetUtils;
	
	// The ModificationKey restricts access to the ability to change
	// the model. It is handed to the current state changing Operation
	// and replaced with a new key when that Operation completes
	protected ModificationKey _modificationKey = new ModificationKey();
	
	// A map to all the current Operations.
	// Operations are added to the map when they are registered
	// with the LibraryModel and are removed from the map when they complete
	// and return control back to the LibraryModel
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	
	// Reference to the Operation that currently holds the ModificationKey,
	// null when no state changing Operation is running
	protected Operation<?> _currentStateChangingOperation = null;
	
	// Flag set to true once _getFolios has loaded the Folios on this instance
	// of the LibraryModel (cleared again if the load fails)
	private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
	
	// Flag set to true once _getSubscriptions has loaded the Subscriptions on this instance
	// of the LibraryModel (cleared again if the load fails)
	protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);
	
	// The list of Folios loaded from the persistence layer
	private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
	
	// The list of Subscriptions loaded from the persistence layer
	private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
	
	/**
	 * Last-Modified string from the server. It is null until an Operation holding the current key
	 * sets it.
	 */
	private String _serverLastModifiedDate = null;
	
	// Reference to the first Subscription with an endDate of null
	// which is considered 'currently active'
	private Subscription _activeSubscription = null;
	
	// The AuthenticationProvider received from an injection parameter
	final AuthenticationProvider _authenticationProvider;
	
	/**
	 * Returns the same live map on every call, not a copy. If loading throws, the map is returned
	 * as it stands.
	 */
	public SignalingMap<String, Folio> getFolios()
	{
		SignalingHashMap<String, Folio> folios = _folios;
		try
		{
			folios = _getFolios();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}
		return folios;
	}
	
	/**
	 * internal accessor to the list of Folios for this library
	 * <p>loads the data from the database on the first call and returns
	 * that cached data on subsequent calls</p>
	 * @return the list of Folios for this library
	 * @throws SQLException
	 */
	private SignalingHashMap<String, Folio> _getFolios() throws SQLException
	{
		// Locking on the flag makes a second caller wait until the first load has filled the map.
		// Without it, that caller could see the flag already true and read a half-filled map.
		synchronized (_haveLoadedFolios)
		{
			if (!_haveLoadedFolios.getAndSet(true))
			{
				synchronized (this)
				{
					try
					{
						for (Folio folio : Folio.getDao())
						{
							// Only Folios that should persist, or that have an installed version
							// above -1, enter the map. The rest are unpersisted and dropped.
							if (folio.shouldPersist() || folio.getInstalledVersion() > -1)
								_folios.put(folio.getId(), folio);
							else
								folio.unpersist();
						}
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
						_haveLoadedFolios.set(false);
					}
				}
			}
		}
		return _folios;
	}
	
	public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions()
	{
		return _getSubscriptions();
	}

	/**
	 * internal accessor to the list of Subscriptions for this library
	 * <p>loads the data from the database on the first call and returns
	 * that cached data on subsequent calls</p>
	 * @return the list of Subscriptions for this library
	 */
	private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions()
	{
		// Same pattern as _getFolios: a concurrent first caller waits here until the map is
		// filled.
		synchronized (_haveLoadedSubscriptions)
		{
			if (!_haveLoadedSubscriptions.getAndSet(true))
			{
				try
				{
					synchronized (this)
					{
						for (Subscription subscription : Subscription.getDao())
						{
							_subscriptions.put(subscription.getHashKey(), subscription);
						}
						// refreshIsCurrentlySubscribed calls back into _getSubscriptions. The flag
						// is already true and both locks are reentrant, so that call returns the
						// map without reloading.
						refreshIsCurrentlySubscribed();
					}
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
					_haveLoadedSubscriptions.set(false);
				}
			}
		}
		return _subscriptions;
	}
	
	// Signal dispatched when a property of the LibraryModel changes
	private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
	public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal()
	{
		return _changedSignal;
	}
	
	@Inject
	public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider)
	{
		_changedSignal = signalFactory.createSignal();
		_authenticationProvider = authenticationProvider;
		// Field initializers run before this body, so the handler is already set here.
		// _changedSignal is assigned first so the handler has a signal to dispatch on.
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
	}
	
	/**
	 * Callback to add a list of Folios to the internal map
	 * @param modificationKey
	 * @param folios
	 */
	public void addFolios(ModificationKey modificationKey, List<Folio> folios)
	{
		if (!validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		try
		{
			// The id map is built outside the lock so only putAll runs under it. Folios sharing an
			// id collapse to the last one in the list.
			HashMap<String, Folio> foliosMap = new HashMap<String, Folio>();
			for(Folio folio : folios)
			{
				foliosMap.put(folio.getId(), folio);
			}
			SignalingHashMap<String, Folio> currentFolios = _getFolios();
			synchronized (this)
			{
				currentFolios.putAll(foliosMap);
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}
	}

	/**
	 * Callback to remove a list of Folios from the internal map
	 * <p>without the library's key, every Folio in a non-empty list
	 * must accept the key instead</p>
	 * @param modificationKey
	 * @param folios
	 */
	public void removeFolios(ModificationKey modificationKey, List<Folio> folios)
	{
		// With a wrong key and an empty list, the loop never runs, isValid stays false, and the
		// call throws.
		boolean isValid = validateKey(modificationKey);
		if (!isValid)
		{
			for (Folio folio : folios)
			{
				isValid = folio.validateKey(modificationKey);
				// The first Folio that rejects the key rejects the whole call.
				if (!isValid) break;
			}
		}
		
		if (!isValid)
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		try
		{
			List<String> folioIds = new ArrayList<String>();
			for(Folio folio : folios)
			{
				folioIds.add(folio.getId());
			}
			SignalingHashMap<String, Folio> currentFolios = _getFolios();
			synchronized (this)
			{
				currentFolios.removeAll(folioIds);
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}
	}

	/**
	 * Callback to add a list of Subscriptions to the internal map
	 * @param modificationKey
	 * @param subscriptions
	 */
	public void addSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions)
	{
		if (!validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		Map<Subscription.SubscriptionHashKey, Subscription> subscriptionsMap = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
		for(Subscription subscription : subscriptions)
		{
			// Subscriptions sharing a hash key collapse to the last one in the list.
			subscriptionsMap.put(subscription.getHashKey(), subscription);
		}
		SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> currentSubscriptions = _getSubscriptions();
		synchronized (this)
		{
			currentSubscriptions.putAll(subscriptionsMap);
			// Refreshing under the same lock keeps _activeSubscription in step with the map just
			// changed.
			refreshIsCurrentlySubscribed();
		}
	}
	
	/**
	 * Callback to remove a list of Subscriptions from the internal map
	 * @param modificationKey
	 * @param subscriptions
	 */
	public void removeSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions)
	{
		if (!validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		List<Subscription.SubscriptionHashKey> subscriptionHashKeys = new ArrayList<Subscription.SubscriptionHashKey>();
		for(Subscription subscription : subscriptions)
		{
			subscriptionHashKeys.add(subscription.getHashKey());
		}
		SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> currentSubscriptions = _getSubscriptions();
		synchronized (this)
		{
			currentSubscriptions.removeAll(subscriptionHashKeys);
			refreshIsCurrentlySubscribed();
		}
	}
	
	/**
	 * updates the current library and catalog of issues
	 * @return The LibraryUpdate Operation
	 */
	public LibraryUpdate update()
	{
		// Returns null without starting anything while any state changing Operation is current.
		if (getCurrentStateChangingOperation() == null)
		{
			LibraryUpdate libraryUpdate = _operationFactory.createUpdate(this);
			try
			{
				libraryUpdate.start(_executor);
				return libraryUpdate;
			}
			catch (Operation.DoubleStartException e)
			{
				// this condition should never be reached
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
		return null;
	}
	
	/**
	 * starts the SignIn Operation
	 * @param username
	 * @param password
	 * @return The SignIn Operation
	 */
	public SignIn signIn(String username, String password)
	{
		if (getCurrentStateChangingOperation() == null)
		{
			final SignIn signInOperation = _operationFactory.createSignIn(username, password, null);
			try
			{
				signInOperation.start(_executor);
				return signInOperation;
			}
			catch (Operation.DoubleStartException e)
			{
				// this condition should never be reached
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
		return null;
	}
	
	/**
	 * Starts the SignOut Operation
	 * <p>if a LibraryUpdate is running it is cancelled and the sign out
	 * is started once it has been removed</p>
	 * @return the SignOut Operation, or null if it was not started right away
	 */
	public SignOut signOut()
	{
		// Returns null when a LibraryUpdate is running, because the sign out starts later from
		// _chainedSignOutHandler. If some other state changing Operation is running, nothing is
		// started at all.
		SignOut signOutOperation = null;
		Operation<?> changingOperation = getCurrentStateChangingOperation();
		
		if (changingOperation == null)
		{
			signOutOperation = _signOut();
		}
		else if (changingOperation instanceof LibraryUpdate)
		{
			LibraryUpdate libraryUpdate = (LibraryUpdate)changingOperation;
			// The handler is added before cancel() so a removal during cancel is not missed.
			// addOnce keeps it to a single sign out.
			libraryUpdate.getRemovedSignal().addOnce(_chainedSignOutHandler);
			libraryUpdate.cancel();
		}
		
		return signOutOperation;
	}
	
	/**
	 * The internal SignOut method
	 * @return The SignOut Operation
	 */
	private SignOut _signOut()
	{
		if (getCurrentStateChangingOperation() == null)
		{
			final SignOut signOutOperation = _operationFactory.createSignOut();
			try
			{
				signOutOperation.start(_executor);
				return signOutOperation;
			}
			catch (Operation.DoubleStartException e)
			{
				// this condition should never be reached
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
		return null;
	}
	
	/**
	 * The callback for the removed Signal of a LibraryUpdate that was
	 * cancelled by a call to signOut; starts the chained sign out
	 */
	private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> sender)
		{
			// _signOut checks again. If another state changing Operation registered in the
			// meantime, no sign out starts and nothing reports it.
			_signOut();
		}
	};

	/**
	 * Starts the Subscribe Operation
	 * @param subscriptionId the id of the subscription being purchased
	 * @param purchaseResponse the purchase response
	 * @return the Subscribe Operation
	 */
	public Subscribe subscribe(String subscriptionId, PurchasingService.PurchaseResponse purchaseResponse)
	{
		if (getCurrentStateChangingOperation() == null)
		{
			final Subscribe subscribeOperation = _operationFactory.createSubscribe(this, subscriptionId, purchaseResponse);
			try
			{
				subscribeOperation.start(_executor);
			}
			catch (Operation.DoubleStartException e)
			{
				// this condition should never be reached
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
			return subscribeOperation;
		}
		return null;
	}

	/**
	 * Method to check the validity of a modification key
	 * @param modificationKey
	 * @return true if it's valid false if it's not
	 */
	public synchronized boolean validateKey(ModificationKey modificationKey)
	{
		// This is an identity check. Each completed state changing Operation gets a fresh key, so
		// keys handed out earlier stop matching.
		return modificationKey == _modificationKey;
	}
	
	/**
	 * Gives access to the currently stateChanging operation
	 * @return The current state changing operation
	 */
	public synchronized Operation<?> getCurrentStateChangingOperation()
	{
		return _currentStateChangingOperation;
	}
	
	/*
		OperationOwner Interface Methods
		Used to hand control of the LibraryModel to the Operation
	 */
	
	@Override
	public synchronized void registerOperation(Operation<?> operation)
	{
		List<PropertyChange<LibraryModel>> changeList = null;
		
		// a state changing Operation becomes the current state changing Operation
		// and receives the ModificationKey; only one may exist at a time
		if (operation.isStateChanging())
		{
			// Only one state changing Operation may be registered at a time. A second one is
			// refused until operationComplete clears the first.
			if (_currentStateChangingOperation != null)
				throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
			
			_currentStateChangingOperation = operation;
			// The Operation receives the key before the change is dispatched, so listeners already
			// see an Operation that can modify the model.
			_currentStateChangingOperation.provideKey(_modificationKey);
			changeList = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
		}
		
		// Every Operation is tracked by id. Registering another one with the same id replaces the
		// earlier entry.
		_currentOperations.put(operation.getId(), operation);
		
		if (changeList != null)
		{
			_changedSignal.dispatch(changeList);
		}
	}

	@Override
	public synchronized void operationComplete(Operation<?> operation)
	{
		_currentOperations.remove(operation.getId());
		
		if (_currentStateChangingOperation == operation)
		{
			_currentStateChangingOperation = null;
			// Replacing the key invalidates the one held by the finished Operation, so it can no
			// longer modify the model.
			_modificationKey = new ModificationKey();
			List<PropertyChange<LibraryModel>> changeList = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
			_changedSignal.dispatch(changeList);
		}
	}

	
	public synchronized String getServerLastModifiedDate()
	{
		return _serverLastModifiedDate;
	}
	
	/**
	 * Set the Last-Modified Date string given to us by the server
	 * @param modificationKey
	 * @param lastModifiedDate
	 */
	public void setServerLastModifiedDate(ModificationKey modificationKey, String lastModifiedDate)
	{
		if (!validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		synchronized (this)
		{
			_serverLastModifiedDate = lastModifiedDate;
		}
	}
	
	/**
	 * Method to determine if we are currently signed in
	 * It asks the AuthenticationProvider interface object if 
	 * 		the user is signed in
	 * 
	 * @return If the user is signed in
	 * 
	 */
	public boolean isSignedIn()
	{
		return _authenticationProvider.isAuthenticated();
	}
	
	/**
	 * Method to determine if we are currently subscribed
	 * It loads the Subscriptions if needed and checks
	 * 		for an active Subscription
	 * 
	 * @return If the user is subscribed.
	 * 
	 */
	public boolean isCurrentlySubscribed()
	{
		// Loading the Subscriptions, if not yet done, also sets _activeSubscription.
		_getSubscriptions();
		
		return _activeSubscription != null;
	}

	/**
     * Method to verify that the LibraryModel is currently subscribed
     *      this is done by checking the Subscriptions map for a subscription without
     *      an end date.  If found it is set as the _activeSubscription and the change
     *      is broadcast on the _changedSignal.
     */
	private void refreshIsCurrentlySubscribed()
	{
		// load up the Subscriptions data
		SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
		
		boolean didChange = false;
		boolean newValue = false;
		
		// Iterate our Subscription Data
		synchronized (this)
		{
			// The first Subscription with a null end date in HashMap iteration order wins. With
			// several such Subscriptions, which one becomes active is not fixed.
			for (Subscription subscription : subscriptions.values())
			{
				// Active subscriptions have null EndDates
				if (subscription.getEndDate() == null) newValue = true; else continue;
				
				// if it's the same as the previous one we're ok
				if (_activeSubscription == subscription) break;

				// If there's a new one unset the change signal Listener
				if (_activeSubscription != null)
					_activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
				
				// Reset the value
				_activeSubscription = subscription;
				// Listening on the active Subscription lets an endDate change, such as expiry,
				// trigger a new check.
				_activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
				didChange = true;
				
				break;
			}
			
			// No Subscription has a null end date, so any previously active one is cleared.
			if (!newValue && _activeSubscription != null)
			{
				// we need to unset the once active Subscription
				didChange = true;
				_activeSubscription = null;
			}
		}
		
		// and broadcast any changes;
		if (didChange) 
		{
            // The old value is sent as the negation of the new one.
            _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !newValue, newValue));
		}
	}
	
	/**
	 * The Handler reference to the subscription changed signal
	 * When a Subscription changes 'endDate' (e.g. expires) we refresh
	 * the Subscription Status
	 */
	private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>()
	{
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> changes)
        {
            for (PropertyChange<Subscription> change : changes)
            {   
                // Only endDate changes matter. Each endDate entry in the list triggers its own
                // refresh.
                if (change.getPropertyName().equals("endDate"))
                {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
	};
    
    /**
     * The Handler reference to the AuthenticationProvider Signal
     * When the Authentication Status changes we broadcast the
     * isSignedIn property change on the _changedSignal
     */
    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>()
    {
        @Override
        public void onDispatch(Boolean isSignedIn)
        {   
        	// The old value is taken to be the opposite of the new one, for example false to true
        	// on sign in.
        	_changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !isSignedIn, isSignedIn));
        }
    };
    
    /**
     * calls persist on all Folios and Subscriptions
     */
    public void persist()
    {
    	try
		{
    		// Subscriptions are persisted before Folios, and both maps are loaded first if not yet
    		// loaded.
    		SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
    		for (Subscription subscription : subscriptions.values()) subscription.persist();
    		SignalingHashMap<String, Folio> folios = _getFolios();
    		for (Folio folio : folios.values()) folio.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
		}
    }
}
