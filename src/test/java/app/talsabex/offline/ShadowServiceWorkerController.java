/*
 * Gives Robolectric a ServiceWorkerController: getInstance always returns one shared instance.
 * That instance has null settings and a client setter that discards its argument, so the bridge's
 * call to set its client succeeds and does nothing.
 */
package app.talsabex.offline;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part: Robolectric has no ServiceWorkerController, and the bridge sets its client on
 * one as it starts.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
