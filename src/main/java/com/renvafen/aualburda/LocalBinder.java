package com.renvafen.aualburda;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so every reader must check for it.
     */
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
