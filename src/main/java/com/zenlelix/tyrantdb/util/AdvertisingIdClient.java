/*
 * Confirms that the Play services package is installed, then binds its advertising-id service and
 * waits up to 5 s for the binder. The binder reaches this thread through a queue that the
 * connection callback fills. One raw transaction follows, and the id string is read from the
 * reply. Every exit after binding starts recycles both parcels and unbinds the connection.
 */
package com.zenlelix.tyrantdb.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service over its binder,
 * without the Play services library. It waits for the service, so it must not run on the main
 * thread.
 */
public class AdvertisingIdClient {

	/**
	 * Carries only the id string read from the reply, which is null if the service wrote a null
	 * string.
	 */
	public static final class AdInfo {
		private final String id;

		AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Returns null when Play services is not installed, can't be bound or gives no answer within
	 * 5 seconds.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) {
		try {
			// The package lookup fails fast: with no Play services installed, nothing is bound and
			// no parcels are taken.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		// The queue hands the binder from onServiceConnected to this thread; poll with a timeout
		// lets the wait end when no connection comes.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>();
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service != null) {
					// A null binder is not queued, so the caller waits out the full 5 s and then
					// gets null.
					binders.offer(service);
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};

		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				return null;
			}
			IBinder binder = binders.poll(5, TimeUnit.SECONDS);
			if (binder == null) {
				return null;
			}
			// The request holds only the interface token. The call uses FIRST_CALL_TRANSACTION,
			// and readException turns an error header in the reply into a thrown exception before
			// the id string is read.
			data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
			return new AdInfo(reply.readString());
		} catch (InterruptedException | RemoteException | RuntimeException e) {
			return null;
		} finally {
			data.recycle();
			reply.recycle();
			// The unbind also runs when bindService returned false or the wait timed out; an
			// IllegalArgumentException for a connection that is not registered is ignored.
			try {
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
