/*
 * Routes every WebView request through an HTTP proxy, or removes that override, by calling the
 * WebView provider's support-library boundary interfaces directly. The first apply call loads the
 * factory from the WebView class loader by reflection and wraps it in a local dynamic proxy. It
 * then checks for PROXY_OVERRIDE and caches the controller, which later calls reuse.
 */
package com.calsaren.finance;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/* Sets or clears the WebView proxy override through the WebView support library boundary interfaces. */
public final class WebProxy {
    private ProxyControllerBoundaryInterface controller;

    /**
     * The handler comes from the WebView class loader, so it is wrapped in a
     * java.lang.reflect.Proxy to be usable as this class loader's interface type.
     */
    private <T> T bind(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    public void apply(String host, int port, Executor executor, Runnable callback) throws Exception {
        if (controller == null) {
            WebViewProviderFactoryBoundaryInterface factory =
                    bind(WebViewProviderFactoryBoundaryInterface.class, (InvocationHandler)
                            Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", true,
                                    WebView.getWebViewClassLoader())
                                    .getMethod("createWebViewProviderFactory").invoke(null));
            // When the feature is missing, controller stays null, so a later call checks again.
            if (!Arrays.asList(factory.getSupportedFeatures()).contains("PROXY_OVERRIDE"))
                throw new UnsupportedOperationException(
                        "پروکسی در WebView این گوشی پشتیبانی نمی\u200cشود؛ Android System WebView را به\u200cروز کنید یا از VPN گوشی استفاده کنید.");
            controller = bind(ProxyControllerBoundaryInterface.class, factory.getProxyController());
        }
        if (host.isEmpty()) controller.clearProxyOverride(callback, executor);
        else controller.setProxyOverride(
                new String[][]{{"*", "http://" + Rules.proxyHost(host) + ":" + port}},
                new String[]{"<-loopback>"}, callback, executor);
    }
}
