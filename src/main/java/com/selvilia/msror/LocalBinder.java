/*
 * Holds the service through a WeakReference, so getService returns null once the service has been
 * collected.
 */
package com.selvilia.msror;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that hands a client in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }

    public T getService() {
        return service.get();
    }
}
