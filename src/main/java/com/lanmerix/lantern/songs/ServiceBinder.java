/*
 * Returns the service object given at construction, so a client bound in the same process can call
 * the service directly.
 */
package com.lanmerix.lantern.songs;

import android.os.Binder;

/**
 * Hands a bound client in this process the service itself.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder( T service ) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
