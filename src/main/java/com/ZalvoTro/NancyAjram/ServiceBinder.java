/*
 * A client in the same process casts the IBinder it receives to this class and calls getService to
 * reach the service object directly.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; it works only inside this process.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
