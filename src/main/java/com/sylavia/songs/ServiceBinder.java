package com.sylavia.songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service itself, weakly, so that a
 * client that outlives the service does not keep it.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		this.serviceReference = new WeakReference<>(service);
	}
}
