/*
 * Writes base64 data sent by the page to a file and hands it to another app. save sanitizes the
 * name, decodes the data, then chooses storage by Android version: MediaStore Downloads on Android
 * 10 and later, otherwise the app cache exposed through FileProvider. The resulting content URI
 * goes to open, which tries a viewer and falls back to a share chooser. Decoding and storage
 * failures end in a toast rather than an exception.
 */
package com.melleto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Enregistre les exports de l'application puis les ouvre ou les partage. */
class ShellFiles {

    private final Activity activity;

    ShellFiles(Activity activity) {
        this.activity = activity;
    }

    void save(String name, String mime, String data) {
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // e.g. "reçu n°5/A.pdf" gives "re_u_n_5_A.pdf". Removing slashes keeps the cache file
        // inside the cache directory.
        String safeName = name.replaceAll("[^A-Za-z0-9._-]", "_");
        try {
            // Invalid base64 throws IllegalArgumentException, which the catch below handles.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            Uri file = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? toDownloads(safeName, mime, bytes)
                    : toCache(safeName, bytes);
            open(file, mime);
        } catch (IOException | IllegalArgumentException e) {
            Toast.makeText(activity, "Impossible d'enregistrer le fichier.",
                    Toast.LENGTH_LONG).show();
        }
    }

    // Android 10 et plus : enregistre dans Téléchargements via MediaStore.
    private Uri toDownloads(String name, String mime, byte[] bytes) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // insert returns null when the row cannot be created; this is turned into an IOException
        // so save shows its toast.
        Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore");
        }
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
            // openOutputStream may return null, which is treated as the same storage failure.
            if (output == null) {
                throw new IOException("MediaStore");
            }
            output.write(bytes);
        }
        Toast.makeText(activity, "Enregistré dans Téléchargements : " + name,
                Toast.LENGTH_SHORT).show();
        return uri;
    }

    // Repli pour Android 9 et moins : partage temporaire protégé par FileProvider.
    private Uri toCache(String name, byte[] bytes) throws IOException {
        // A file with the same sanitized name replaces the earlier one in the cache.
        File file = new File(activity.getCacheDir(), name);
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        // The authority must match a FileProvider declared with a path covering the cache
        // directory, otherwise getUriForFile throws IllegalArgumentException, which save catches.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    private void open(Uri file, String mime) {
        // The read grant lets the receiving app open the content URI without storage permissions.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(file, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(open);
        } catch (ActivityNotFoundException e) {
            // Used when no installed app handles ACTION_VIEW for this MIME type.
            Intent share = new Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, file)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(share, "Partager le fichier"));
        }
    }
}
