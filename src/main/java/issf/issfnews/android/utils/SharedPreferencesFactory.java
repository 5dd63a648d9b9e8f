/*
 * Opens SharedPreferences on the application context from MainApplication.getAppContext(), so
 * callers get named or default preferences through an injected singleton without holding a
 * context.
 */
package issf.issfnews.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import issf.issfnews.android.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {

	@Inject
	public SharedPreferencesFactory() {
	}
	
	public SharedPreferences getSharedPreferences(String name, int options) {
		return MainApplication.getAppContext().getSharedPreferences(name, options);
	}
	
	public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
	}
	
}
