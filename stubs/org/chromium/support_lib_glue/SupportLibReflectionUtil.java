/*
 * Stand-in for the system WebView provider (not the real one): the entry point that WebProxy
 * loads from the WebView class loader. Its factory lists PROXY_OVERRIDE and hands out a proxy
 * controller that records the override it is given (or its clearing) and then runs the callback
 * on the given executor.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Executor;

public final class SupportLibReflectionUtil {
    /** The last proxy rules set, or null once cleared; the bypass list set with them. */
    public static volatile String[][] rules;
    public static volatile String[] bypass;

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler controller = (proxy, method, args) -> {
            switch (method.getName()) {
                case "setProxyOverride":
                    rules = (String[][]) args[0];
                    bypass = (String[]) args[1];
                    ((Executor) args[3]).execute((Runnable) args[2]);
                    return null;
                case "clearProxyOverride":
                    rules = null;
                    bypass = null;
                    ((Executor) args[1]).execute((Runnable) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[]{"PROXY_OVERRIDE"};
                case "getProxyController": return controller;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
