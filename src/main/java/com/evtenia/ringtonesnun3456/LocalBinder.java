package com.evtenia.ringtonesnun3456;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's own services to clients in the same process. It holds the
 * service weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // Callers must check get() for null: the reference clears once the service has been
        // collected.
        serviceReference = new WeakReference<T>(service);
    }
}
