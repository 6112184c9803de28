package com.mivira.musik80s90s;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
