/*
 * Records each print job and runs its adapter at once.
 */
package com.melleto.app.stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's print spooler behind {@link PrintManager#print}: it keeps each job (name,
 * attributes) and runs its adapter through start, layout, write and finish.
 */
@Implements(PrintManager.class)
public class PrintSpooler {

    public static final List<Pair<String, PrintAttributes>> JOBS = new ArrayList<>();

    /**
     * The real PrintManager.print spools through the system print UI and returns a PrintJob; this
     * runs synchronously and returns null.
     */
    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        JOBS.add(Pair.create(name, attributes));
        CancellationSignal signal = new CancellationSignal();
        adapter.onStart();
        adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try (ParcelFileDescriptor output = ParcelFileDescriptor.open(File.createTempFile("print", ".pdf"),
                        ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, output, signal,
                            new PrintDocumentAdapter.WriteResultCallback() { });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }, null);
        adapter.onFinish();
        return null;
    }
}
