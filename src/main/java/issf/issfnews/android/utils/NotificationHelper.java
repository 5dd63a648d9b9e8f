/*
 * Wraps the system NotificationManager so callers can build notifications and post or cancel them
 * by integer id. The manager is fetched from the application context at construction, so that
 * context must already be set.
 */
package issf.issfnews.android.utils;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.content.Context;

import issf.issfnews.android.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {

	private NotificationManager _notificationManager=(NotificationManager)MainApplication.getAppContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
	
	@Inject
	public NotificationHelper() {}
	
	public Builder getNewBuilder(){
		Builder builder=new Builder(MainApplication.getAppContext());
		return builder;
	}

	public void managerNotify(int id, Notification notification){
		// Posting with an id that is already shown replaces that notification.
		_notificationManager.notify(id, notification);
	}
	
	public void managerCancel(int id){
		_notificationManager.cancel(id);
	}
}
