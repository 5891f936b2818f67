/*
 * Records what androidx.webkit gives each WebView, namely message listeners with their origin
 * rules and document-start scripts, and feeds posted messages to those listeners.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

/**
 * Stand-in for the support-library glue of the device's installed Android System WebView, which
 * androidx.webkit loads by this name. It reports WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT,
 * keeps each WebView's message listeners and document-start scripts, and delivers page messages.
 */
public final class SupportLibReflectionUtil {

    /** What one WebView was given: listeners and their origin rules by JS object name, scripts. */
    public static final class Glue {
        public final Map<String, InvocationHandler> listeners = new HashMap<>();
        public final Map<String, List<String>> originRules = new HashMap<>();
        public final List<String> scripts = new ArrayList<>();
    }

    private static final Map<WebView, Glue> VIEWS = new WeakHashMap<>();

    public static Glue of(WebView view) {
        return VIEWS.computeIfAbsent(view, v -> new Glue());
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    // Only these two features are reported; an installed WebView reports many
                    // more.
                    return new String[] {Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT};
                case "createWebView":
                    Glue glue = of((WebView) args[0]);
                    return (InvocationHandler) (p, m, a) -> {
                        if (m.getName().equals("addWebMessageListener")) {
                            glue.listeners.put((String) a[0], (InvocationHandler) a[2]);
                            glue.originRules.put((String) a[0], Arrays.asList((String[]) a[1]));
                        } else if (m.getName().equals("addDocumentStartJavaScript")) {
                            glue.scripts.add((String) a[0]);
                            return (InvocationHandler) (handler, remove, none) -> {
                                glue.scripts.remove((String) a[0]);
                                return null;
                            };
                        }
                        return null;
                    };
                default:
                    // Other factory methods return null here, where the real glue answers them.
                    return null;
            }
        };
    }

    /** Delivers text as the page's {@code name.postMessage(text)} would, from its first allowed origin. */
    public static void postMessage(WebView view, String name, String text, boolean isMainFrame) {
        Glue glue = of(view);
        InvocationHandler message = (p, m, a) -> m.getName().equals("getData") ? text : new InvocationHandler[0];
        InvocationHandler reply = (p, m, a) -> m.getName().equals("getOrCreatePeer") ? ((Callable<?>) a[0]).call() : null;
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, glue.listeners.get(name))
                .onPostMessage(view, message, Uri.parse(glue.originRules.get(name).get(0)), isMainFrame, reply);
    }
}
