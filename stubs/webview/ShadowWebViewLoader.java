/*
 * Stand-in for the device's WebView package (not the real one): under Robolectric
 * WebView.getWebViewClassLoader() returns null, so this shadow answers with the class loader that
 * holds the provider stand-in org.chromium.support_lib_glue.SupportLibReflectionUtil. Every other
 * WebView call keeps Robolectric's own shadow.
 */
package webview;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewLoader extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return org.chromium.support_lib_glue.SupportLibReflectionUtil.class.getClassLoader();
    }
}
