/*
 * Checks how MainActivity saves a file message whose data is Base64. On current Android it inserts
 * a Downloads entry, writes the decoded bytes, shows a toast and opens the file, or shares it
 * through a chooser when nothing can view it. On Android 9 it serves the file from its cache
 * through a FileProvider instead. start() routes writes to the first inserted Downloads URI into
 * written. export() posts the message and returns the intent the activity started.
 */
package com.melleto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellFilesTest {

    /**
     * Robolectric's resolver numbers inserts from 1, so the activity's first insert into external
     * Downloads comes back as this URI.
     */
    private static final Uri DOWNLOAD = Uri.parse("content://media/external/downloads/1");
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getContentResolver()).registerOutputStream(DOWNLOAD, written);
    }

    /** Posts an export as the app's page does; "JVBERi0=" is "%PDF-" in Base64. */
    private Intent export(String data) {
        SupportLibReflectionUtil.postMessage(activity.getBridge().getWebView(), "ElokoNative",
                "{\"type\":\"file\",\"name\":\"reçu 1/2.pdf\",\"mime\":\"application/pdf\",\"data\":\"" + data + "\"}", true);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void savesToDownloadsThenOpensIt() {
        Intent open = export("JVBERi0=");
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // "reçu 1/2.pdf" becomes "re_u_1_2.pdf": the ç, the space and the slash each turn into an
        // underscore, while letters, digits and the dot stay.
        assertEquals("re_u_1_2.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("%PDF-", written.toString());
        assertEquals("Enregistré dans Téléchargements : re_u_1_2.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(DOWNLOAD, open.getData());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sharesWhenNoAppViewsTheType() {
        // With activity checking on, starting an intent that nothing resolves throws; only the
        // chooser is registered, so opening the PDF fails and the activity falls back to sharing.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        // The chooser carries the ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent share = export("JVBERi0=").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(DOWNLOAD, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reportsDataThatIsNotBase64() {
        // A character after the "=" padding makes the data invalid, and the activity reports
        // failure instead of saving.
        export("JVBERi0=A");
        assertEquals("Impossible d'enregistrer le fichier.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(sdk = 28)
    public void sharesFromTheCacheOnAndroid9() throws Exception {
        Uri file = export("JVBERi0=").getData();
        assertEquals("com.melleto.app.fileprovider", file.getAuthority());
        try (InputStream read = activity.getContentResolver().openInputStream(file)) {
            assertArrayEquals("%PDF-".getBytes(StandardCharsets.US_ASCII), read.readAllBytes());
        }
    }
}
