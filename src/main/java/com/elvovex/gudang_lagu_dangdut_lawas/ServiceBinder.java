package com.elvovex.gudang_lagu_dangdut_lawas;

import android.os.Binder;

/**
 * The binder a local service hands its clients, through which they reach the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the object given to the constructor, so all clients share one service.
     */
    public T getService() {
        return service;
    }
}
