/*
 * Passes a bound local service to its clients without keeping it alive, because the binder holds
 * it only weakly.
 */
package com.tordenor.kitkatsukhmansong;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** What a local service hands to the clients that bind it: a weak reference to itself. */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients check the result before
     * using it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
