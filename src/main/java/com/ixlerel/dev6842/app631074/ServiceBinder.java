/*
 * Holds the service in a WeakReference, so the binder does not keep the service alive, and
 * serviceRef.get() can return null once the service is collected.
 */
package com.ixlerel.dev6842.app631074;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands the bound service itself to clients in this process.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
