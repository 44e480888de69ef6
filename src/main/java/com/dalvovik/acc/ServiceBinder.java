package com.dalvovik.acc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; gives them the service it was made for.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so a client holding the binder does not keep the service alive; get() can return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
