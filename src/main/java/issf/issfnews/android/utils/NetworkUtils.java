/*
 * Tracks the device's active network and tells listeners when it changes. Callbacks registered on
 * the application call monitorNetworkState when an activity resumes and stopMonitoringNetworkState
 * when it pauses. Those two methods keep a count, and the connectivity broadcast receiver stays
 * registered only while that count is above zero. Each broadcast, or a direct updateNetworkInfo
 * call, compares the new NetworkInfo with the cached one. Only when something differs does it
 * update the cached info and connected flag, log them and dispatch on the change signal. The
 * instance lock guards the count and the cached state.
 */
package issf.issfnews.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {

	private ConnectivityManager _connectivityManager;

	private boolean _isConnected = false;

	private NetworkInfo _networkInfo = null;

	/**
	 * Number of monitorNetworkState calls not yet matched by a stop; the receiver is registered
	 * exactly while this is positive.
	 */
	private int _monitorCount = 0;

	/**
	 * On each connectivity broadcast, reads the active network and hands it to the synchronized
	 * comparison.
	 */
	private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();

			updateNetworkInfo(networkInfo);
		}
	};

	/**
	 * Read from MainApplication when the instance is built, so that context must already exist;
	 * the receiver is registered and unregistered through it.
	 */
	Context _context = MainApplication.getAppContext();

	private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

	@Inject
	public NetworkUtils(SignalFactory signalFactory,
			ConnectivityManager connectivityManager, Application app) {
		// Each resume adds one to the monitor count and each pause removes one. The receiver
		// therefore stays registered while some resumed activity has not yet paused.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			
			@Override
			public void onActivityStopped(Activity activity) {
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				monitorNetworkState();
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				stopMonitoringNetworkState();
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
			}
			
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
		});
				
		_networkChangedSignal = signalFactory.createSignal();
		_connectivityManager = connectivityManager;
	}

	public synchronized void monitorNetworkState() {
		// Only the first caller registers the receiver. The immediate update loads the current
		// state, so isOnline is correct before any broadcast arrives.
		if (0 == _monitorCount) {
			_context.registerReceiver(_connectivityReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			updateNetworkInfo();			
		}
		_monitorCount++;
	}

	public synchronized void stopMonitoringNetworkState() {
		// Unregisters only on the call that takes the count from one to zero. Extra stops at zero
		// do nothing, so the count never goes negative.
		if (1 == _monitorCount) {
			_context.unregisterReceiver(_connectivityReceiver);
		}
		if (0 < _monitorCount) {
			_monitorCount--;
		}
	}

	public void updateNetworkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication
				.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		updateNetworkInfo(networkInfo);
	}

	synchronized void updateNetworkInfo(NetworkInfo networkInfo) {

		// Fetched here only if none was injected. isNetworkMetered also reads this field.
		if (null == _connectivityManager) {
			_connectivityManager = (ConnectivityManager) _context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		boolean correctInformation = false;
		// Example: the cache holds null and a connected Wi-Fi info arrives. The infos differ, so
		// the new one is stored, _isConnected becomes true and the info is dispatched. The same
		// info arriving again changes nothing and dispatches nothing.
		if (!areNetworkInfosEqual(this._networkInfo, networkInfo)) {
			this._networkInfo = networkInfo;
			this._isConnected = null != this._networkInfo
					&& this._networkInfo.isConnected();
			correctInformation = true;
		} else if (null != this._networkInfo
				&& this._networkInfo.isConnected() != this._isConnected) {
			// Here the infos match field by field, but the cached flag disagrees with the stored
			// info's isConnected. Only the flag is refreshed, and listeners are still notified.
			this._isConnected = this._networkInfo.isConnected();
			correctInformation = true;
		}

		if (correctInformation) {
			if (null != _networkInfo) {
				DpsLog.d(DpsLogCategory.UTILS,
						"Network: %s",
						MoreObjects
								.toStringHelper(_networkInfo)
								.add("type", _networkInfo.getTypeName())
								.add("subtype", _networkInfo.getSubtypeName())
								.add("extra", _networkInfo.getExtraInfo())
								.add("state", _networkInfo.getState())
								.add("detailedState",
										_networkInfo.getDetailedState())
								.add("isAvailable", _networkInfo.isAvailable())
								.add("isFailover", _networkInfo.isFailover())
								.add("isRoaming", _networkInfo.isRoaming())
								.add("reason", _networkInfo.getReason())
								.add("isMetered",
										ConnectivityManagerCompat
												.isActiveNetworkMetered(_connectivityManager))
								.toString());
			} else {
				DpsLog.d(DpsLogCategory.UTILS, "Network: none");
			}
			// Listeners receive null when no network is active.
			this._networkChangedSignal.dispatch(this._networkInfo);
		}
	}

	/**
	 * Returns the cached flag, not a fresh query. It stays false until some update has run.
	 */
	public synchronized boolean isOnline() {
		return this._isConnected;
	}

	public synchronized NetworkInfo getNetworkInfo() {
		return this._networkInfo;
	}

	public Signal<NetworkInfo> getNetworkChangedSignal() {
		return this._networkChangedSignal;
	}

	public boolean isNetworkMetered() {
		return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
	}

	/**
	 * The same reference, including both null, counts as equal, and exactly one null counts as
	 * unequal. isConnected is not compared itself, but NetworkInfo derives it from the compared
	 * state.
	 */
	boolean areNetworkInfosEqual(NetworkInfo oi, NetworkInfo ni) {
		if (oi == ni) {
			return true;
		}

		if (null == oi || null == ni) {
			return false;
		}

		return Objects.equal(oi.getType(), ni.getType())
				&& Objects.equal(oi.getSubtype(), ni.getSubtype())
				&& Objects.equal(oi.getState(), ni.getState())
				&& Objects.equal(oi.getDetailedState(), ni.getDetailedState())
				&& Objects.equal(oi.isAvailable(), ni.isAvailable())
				&& Objects.equal(oi.isFailover(), ni.isFailover())
				&& Objects.equal(oi.isRoaming(), ni.isRoaming())
				&& Objects.equal(oi.getExtraInfo(), ni.getExtraInfo())
				&& Objects.equal(oi.getReason(), ni.getReason());
	}
}
