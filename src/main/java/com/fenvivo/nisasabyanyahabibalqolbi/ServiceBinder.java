package com.fenvivo.nisasabyanyahabibalqolbi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its client in the same process. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
