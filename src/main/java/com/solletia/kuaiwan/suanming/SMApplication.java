/*
 * Starts and binds the notification service through an implicit intent limited to this package,
 * and keeps the bound service instance for the rest of the app. bindNTFService first starts the
 * service, then binds it unless a binding is already in place. The connection callback stores the
 * service and hands it the handler given to SetDefaulthandler, so that handler must be set before
 * the connection arrives for the service to receive it. unBinderService undoes the binding, and
 * the disconnect callback clears the flag so that a later bind call works again.
 */
package com.solletia.kuaiwan.suanming;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.solletia.kuaiwan.suanming.service.NotificationService;

public class SMApplication extends Application {
	private boolean isBound = false;
	private NotificationService notificationService;
	Handler defaultHandler;

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public void bindNTFService() {
		// Starting the service before binding it keeps it running after unbind, because a service
		// that is only bound is destroyed when its last client unbinds.
		startService(new Intent("com.solletia.kuaiwan.suanming.service.NotificationService").setPackage(getPackageName()));
		if (!isBound) {
			// The flag first records whether bindService accepted the request, which stops
			// repeated calls from binding twice. onServiceConnected sets it again once the
			// connection exists.
			isBound = getApplicationContext().bindService(new Intent("com.solletia.kuaiwan.suanming.service.NotificationService").setPackage(getPackageName()), conn,
					Context.BIND_AUTO_CREATE);
		}
	}
	
	public NotificationService getNTFService() {
		return notificationService;
	}
	
	public void SetDefaulthandler(Handler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}
	public ServiceConnection getServiceConnection() {
		return conn;
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isBound = true;
			// The cast throws ClassCastException if the service returns any other kind of binder.
			notificationService = ((NotificationService.NotificationBinder) service).getNotificationService();
			notificationService.setDefaultHandler(defaultHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The stale service reference is kept. Its updates are stopped so it stops working
			// after the connection is lost.
			isBound = false;
			if (notificationService != null) {
				notificationService.stopUpdate();
			}
		}
	};
	
	public void unBinderService() {
		if (isBound) {
			// If unbindService throws, the exception is only printed and isBound stays true.
			try {
				getApplicationContext().unbindService(conn);
				isBound = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
