/*
 * Hosts the Capacitor bridge's web view and connects page messages to native printing, file saving
 * and screen wake control. onCreate builds the printer and file helpers around the bridge web view
 * and enables cookies. installShell then registers a message listener and a document-start script,
 * both limited to the app's own origin, and reloads the page so the script runs. Main-frame
 * messages are parsed as JSON and dispatched on their "type" field. Back presses first try to
 * close an open page dialog, then walk web history, and exit only on a second press within two
 * seconds.
 */
package com.melleto.app;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Shell Android : charge le SPA local et branche les services natifs. */
public class MainActivity extends BridgeActivity {

    private ShellPrinter printer;
    private ShellFiles files;
    /**
     * Elapsed-realtime milliseconds of the last back press that showed the exit toast; zero until
     * the first one.
     */
    private long lastBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a bridge there is no web view, so helpers, cookies and the back callback are all
        // left unset.
        if (getBridge() == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        printer = new ShellPrinter(this, webView);
        files = new ShellFiles(this);

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled only for this web view, not globally.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        installShell(webView);

        // Retour : ferme d'abord un dialogue ouvert, puis remonte l'historique.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MainActivity.this.onBack();
            }
        });
    }

    @Override
    public void onPause() {
        // Writes in-memory cookies to storage before the activity may be stopped, so they persist
        // across process death.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    private void installShell(WebView webView) {
        // Both features depend on the installed WebView version. If either is missing, no listener
        // or script is installed, so print, file and keep-awake messages never reach native code.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Toast.makeText(this, "Mettez à jour « Android System WebView » pour pouvoir imprimer.", Toast.LENGTH_LONG).show();
            return;
        }
        Uri origin = Uri.parse(getBridge().getAppUrl());
        Set<String> allowed = Collections.singleton(
                origin.getScheme() + "://" + origin.getEncodedAuthority());
        WebViewCompat.addWebMessageListener(webView, "ElokoNative", allowed,
                (view, message, source, isMainFrame, reply) -> {
                    // Posts from iframes and messages without text data are dropped.
                    if (isMainFrame && message.getData() != null) {
                        onMessage(message.getData());
                    }
                });
        // readAsset throws IllegalStateException if shell.js is absent, which aborts onCreate.
        WebViewCompat.addDocumentStartJavaScript(webView, readAsset("shell.js"), allowed);
        // Recharge le SPA pour que le script de démarrage s'applique.
        webView.loadUrl(getBridge().getAppUrl());
    }

    private void onMessage(String data) {
        try {
            JSONObject message = new JSONObject(data);
            // A missing type yields "", which, like any unknown type, matches no case and is
            // ignored silently.
            switch (message.optString("type")) {
                case "print-page":
                    // getString throws JSONException when a required field is missing; a null size
                    // falls back to A4 in ShellPrinter.
                    printer.printPage(message.getString("id"), message.optJSONObject("size"));
                    break;
                case "print-html":
                    printer.printHtml(message.getString("id"), message.getString("base"),
                            message.getString("html"), message.optJSONObject("size"));
                    break;
                case "file":
                    files.save(message.getString("name"), message.getString("mime"),
                            message.getString("data"));
                    break;
                case "keep-awake":
                    if (message.optBoolean("on")) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    break;
            }
        } catch (JSONException e) {
            // Reached for malformed JSON as well as for missing required fields.
            Toast.makeText(this, "Action non comprise par l'application.", Toast.LENGTH_SHORT).show();
        }
    }

    private void onBack() {
        WebView webView = getBridge().getWebView();
        String closeDialog = "(function(){if(!document.querySelector('[role=dialog],[role=alertdialog]'))return false;"
                + "(document.activeElement||document.body).dispatchEvent(new KeyboardEvent('keydown',"
                + "{key:'Escape',code:'Escape',bubbles:true}));return true;})()";
        // The script returns true only when a dialog element exists, after dispatching Escape from
        // the focused element so the page's own handlers close it. The result arrives
        // JSON-encoded, hence the comparison with the string "true".
        webView.evaluateJavascript(closeDialog, value -> {
            if ("true".equals(value)) {
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (SystemClock.elapsedRealtime() - lastBack < 2000) {
                finish();
            } else {
                lastBack = SystemClock.elapsedRealtime();
                Toast.makeText(this, "Appuyez encore pour quitter", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies the asset in 4096-byte chunks and decodes the bytes as UTF-8, turning a missing asset
     * into an unchecked exception.
     */
    private String readAsset(String name) {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Ressource manquante : " + name, e);
        }
    }
}
