// Stand-in for the WebView's ServiceWorkerController, whose getInstance throws under Robolectric:
// a controller that keeps the client Cordova's SystemWebViewClient sets, so no app setting changes.
package com.milavan.silicium;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController ONE = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() { return ONE; }
}
