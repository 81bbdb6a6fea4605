/*
 * Passes a service through a bind call as one final field, set once in the constructor and read
 * directly by the client.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so get() may return null once the
 * service is gone.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
