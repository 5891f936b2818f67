/*
 * Drives MainActivity under Robolectric and checks how it answers messages its page posts to the
 * ElokoNative listener: printing, keeping the screen on, rejecting malformed or foreign messages,
 * and handling back. start() builds a fresh activity for each test and empties the static JOBS
 * list that the print spooler fills. post() delivers a message as if it came from the main frame.
 * Results are read back from Robolectric shadows of the view, the window and toasts.
 */
package com.melleto.app;

import static com.melleto.app.stubs.PrintSpooler.JOBS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.print.PrintAttributes;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView view;

    @Before
    public void start() {
        // JOBS is static and PrintSpooler.print only ever adds to it, so it is cleared before each
        // activity is built to keep job counts per test.
        JOBS.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.getBridge().getWebView();
    }

    /** Posts a message as the app's page does, through ElokoNative in the main frame. */
    private void post(String message) {
        SupportLibReflectionUtil.postMessage(view, "ElokoNative", message, true);
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startsOnTheBridgeWithTheShellScript() throws Exception {
        assertEquals("https://localhost", shadowOf(view).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().acceptCookie());
        SupportLibReflectionUtil.Glue glue = SupportLibReflectionUtil.of(view);
        assertEquals(Collections.singletonList("https://localhost"), glue.originRules.get("ElokoNative"));
        // The asset is read relative to the working directory, and its whole text must equal one
        // registered document-start script.
        assertTrue(glue.scripts.contains(Files.readString(Paths.get("src/main/assets/shell.js"))));
    }

    @Test
    public void printsThePageOnA4OrOnTheTicketSize() {
        post("{\"type\":\"print-page\",\"id\":\"a\"}");
        // The size is in millimetres: 80 mm is 80 / 25.4 × 1000 = 3149.6 mils, rounded to 3150,
        // and 200 mm is 7874.0, which gives 7874.
        post("{\"type\":\"print-page\",\"id\":\"b\",\"size\":{\"width\":80,\"height\":200}}");
        assertEquals(2, JOBS.size());
        assertEquals(activity.getString(R.string.app_name), JOBS.get(0).first);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, JOBS.get(0).second.getMediaSize());
        PrintAttributes.MediaSize ticket = JOBS.get(1).second.getMediaSize();
        assertEquals("Ticket 80 mm", ticket.getLabel(activity.getPackageManager()));
        assertEquals(3150, ticket.getWidthMils());
        assertEquals(7874, ticket.getHeightMils());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, JOBS.get(1).second.getMinMargins());
        // Only the last evaluated call is checked: the page is told that request "b" is done, and
        // the && guard keeps this harmless on a page without __evoPrintDone.
        assertEquals("window.__evoPrintDone&&window.__evoPrintDone(\"b\")", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void printsGivenHtmlOnceFromAnOffscreenView() {
        post("{\"type\":\"print-html\",\"id\":\"t\",\"base\":\"https://localhost/\",\"html\":\"<p>Ticket</p>\"}");
        // Reads the private fields printer and offscreen by reflection, so renaming either one
        // breaks this test.
        WebView offscreen = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "printer"), "offscreen");
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(offscreen).getLastLoadDataWithBaseURL();
        assertEquals("https://localhost/", load.baseUrl);
        assertEquals("<p>Ticket</p>", load.data);
        assertFalse(offscreen.getSettings().getJavaScriptEnabled());
        assertTrue(JOBS.isEmpty());
        shadowOf(offscreen).getWebViewClient().onPageFinished(offscreen, load.baseUrl);
        // A second load-finished signal for the same page must not print again; the single job
        // asserted below shows it is ignored.
        shadowOf(offscreen).getWebViewClient().onPageFinished(offscreen, load.baseUrl);
        assertEquals(1, JOBS.size());
        assertEquals("window.__evoPrintDone&&window.__evoPrintDone(\"t\")", shadowOf(view).getLastEvaluatedJavascript());
        assertTrue(shadowOf(offscreen).wasDestroyCalled());
    }

    @Test
    public void keepsTheScreenOnUntilReleased() {
        post("{\"type\":\"keep-awake\",\"on\":true}");
        assertTrue(keepsScreenOn());
        post("{\"type\":\"keep-awake\",\"on\":false}");
        assertFalse(keepsScreenOn());
    }

    @Test
    public void reportsMessagesWithoutTheirFieldsAndDropsOthers() {
        // A print-page message without an id is malformed and is answered with a toast.
        post("{\"type\":\"print-page\"}");
        assertEquals("Action non comprise par l'application.", ShadowToast.getTextOfLatestToast());
        // Passing false for the main-frame flag drops this message even though its fields are
        // complete.
        SupportLibReflectionUtil.postMessage(view, "ElokoNative", "{\"type\":\"keep-awake\",\"on\":true}", false);
        post("{\"type\":\"autre\",\"on\":true}");
        assertFalse(keepsScreenOn());
        assertTrue(JOBS.isEmpty());
        // One toast in all shows that the subframe message and the unknown type were dropped
        // without a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backClosesADialogThenGoesBackThenAsksBeforeQuitting() {
        ShadowWebView shadow = shadowOf(view);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Each back press asks the page by evaluating JavaScript and waits for its answer; "true"
        // means the page handled it, which is why goBack is counted only once below.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadow.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history, the first press only shows the prompt; the next press, with the clock
        // unchanged, finishes the activity.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("Appuyez encore pour quitter", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
