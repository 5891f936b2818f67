package com.melleto.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** Imprime la page courante du SPA ou du HTML fourni par la page. */
class ShellPrinter {

    private final Activity activity;
    private final WebView main;
    // Garde une référence à la webview hors écran pendant l'impression.
    private WebView offscreen;

    ShellPrinter(Activity activity, WebView main) {
        this.activity = activity;
        this.main = main;
    }

    void printPage(String id, JSONObject size) {
        print(main, id, size);
    }

    void printHtml(String id, String base, String html, JSONObject size) {
        // Le HTML reçu est seulement rendu pour l'impression, sans JavaScript.
        WebView view = new WebView(activity);
        view.getSettings().setJavaScriptEnabled(false);
        view.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire more than once for one load. This flag makes sure only one
            // print job starts.
            private boolean started;

            @Override
            public void onPageFinished(WebView loaded, String url) {
                if (!started) {
                    started = true;
                    print(loaded, id, size);
                }
            }
        });
        offscreen = view;
        view.loadDataWithBaseURL(base, html, "text/html", "utf-8", null);
    }

    private void print(WebView view, String id, JSONObject size) {
        // The job is named after the app label.
        String name = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        PrintAttributes.Builder attributes = new PrintAttributes.Builder();
        // A missing size, or any dimension that is zero or less, falls back to A4.
        double width = size == null ? 0 : size.optDouble("width", 0);
        double height = size == null ? 0 : size.optDouble("height", 0);
        if (width > 0 && height > 0) {
            // Format ticket sur mesure (mm convertis en millièmes de pouce), sans marges.
            attributes.setMediaSize(new PrintAttributes.MediaSize("page", "Ticket " + Math.round(width) + " mm",
                    (int) Math.round((width / 25.4) * 1000), (int) Math.round((height / 25.4) * 1000)));
            attributes.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        } else {
            attributes.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        }

        // The adapter comes from the view being printed, which is the SPA itself or the offscreen
        // view.
        PrintDocumentAdapter inner = view.createPrintDocumentAdapter(name);
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

        // Délègue à l'adaptateur de la webview et prévient la page à la fin de l'impression.
        manager.print(name, new PrintDocumentAdapter() {
            @Override public void onStart() { inner.onStart(); }

            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                           CancellationSignal signal, LayoutResultCallback callback,
                                           Bundle extras) {
                inner.onLayout(oldAttributes, newAttributes, signal, callback, extras);
            }

            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                          CancellationSignal signal, WriteResultCallback callback) {
                inner.onWrite(pages, destination, signal, callback);
            }

            // Runs whether the job printed or was cancelled. The page is always notified through
            // the main view, even for offscreen HTML. The id is quoted as a JS string literal, and
            // nothing happens if the page defined no callback.
            // An offscreen view is destroyed once its adapter is done.
            @Override public void onFinish() {
                inner.onFinish();
                if (view != main) view.destroy();
                main.evaluateJavascript("window.__evoPrintDone&&window.__evoPrintDone("
                        + JSONObject.quote(id) + ")", null);
            }
        }, attributes.build());
    }
}
