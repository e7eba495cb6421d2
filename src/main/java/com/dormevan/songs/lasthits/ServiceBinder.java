package com.dormevan.songs.lasthits;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, so that a client in the same process can reach
 * the service itself.
 *
 * @param <T> the type the service is handed out as.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    /**
     * @param service the service this binder gives out.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * @return the bound service.
     */
    public T getService() {
        return service;
    }
}
