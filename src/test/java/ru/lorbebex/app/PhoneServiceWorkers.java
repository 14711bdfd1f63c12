package ru.lorbebex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the phone's WebView provider: Robolectric has none, and the Bridge asks it for a controller. */
@Implements(ServiceWorkerController.class)
public class PhoneServiceWorkers {
    @Implementation protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            // Null settings and an ignored client: only a non-null controller is needed here.
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
