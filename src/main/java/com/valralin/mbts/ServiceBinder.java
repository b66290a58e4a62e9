package com.valralin.mbts;

import android.os.Binder;

/** Hands a bound client the service itself. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the very object given to the constructor; this works for callers in the same
     * process.
     */
    public T getService() {
        return service;
    }
}
