/*
 * Drives the app's screens under Robolectric and checks, through shadows, what the main reading
 * screen, its JavaScript bridge, its toolbar menu and the site screen do. Each test begins in
 * start(), which clears the static WebView fields, builds the main activity, drains the main
 * looper and takes the page shadow and the bridge registered as "Android". Launches are checked by
 * popping the next started intent, and open() builds the launched screen from that same intent, so
 * it must follow the action that started it. Because the screens share their WebViews through
 * static fields, a test can swap one in or null one out and watch the effect.
 */
package ru.meltanor.polikl3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    ActivityController<MeltaNor> controller;
    MeltaNor activity;
    ShadowWebView page;
    JavaScriptInterface bridge;
    /**
     * Records, in call order, each string passed to findAll and each direction passed to findNext
     * on the WebView that recordSearches installs.
     */
    final List<Object> searches = new ArrayList<>();

    @Before
    public void start() {
        // The WebViews are static and outlive each activity, so they are cleared first; otherwise
        // a test could start with the previous test's browser.
        MeltaNor.ReadBrowser = null;
        ScaleActivity.ScaleBrowser = null;
        controller = Robolectric.buildActivity(MeltaNor.class).setup();
        activity = controller.get();
        // Runs work posted to the main looper during setup before the WebView shadow and bridge
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        page = shadowOf(MeltaNor.ReadBrowser);
        // The bridge is the object the activity registered on its WebView under the name Android;
        // it is null if none was registered, which the first test rules out.
        bridge = (JavaScriptInterface) page.getJavascriptInterface("Android");
    }

    Menu menu() {
        // Reads the menu from the support Toolbar used as the action bar, so menu actions are
        // fired by id rather than by clicks.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    Intent assertStarted(String action, String data) {
        // Pops the next started intent and checks its action and data URI; with nothing started
        // this throws a NullPointerException. The intent is returned so callers can check extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
        return intent;
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // Builds and sets up the screen from the intent the main activity last started, so it gets
        // that intent's data and extras; the intent is consumed.
        return Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup();
    }

    static View shown(Activity screen, int text) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the resource string, ignoring
        // case; the first match is returned, and no match throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(views, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    static void assertClosed(Activity screen) {
        // A screen counts as closed only when it both finishes and kills its own process, which
        // ShadowProcess records instead of ending the test JVM.
        assertTrue(screen.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    ActivityController<ScaleActivity> openSite() {
        // Opens the site screen the way page scripts do: the bridge keeps the URL after the
        // scalebrows: prefix in MeltaNor.llink and starts ScaleActivity, which open() then builds.
        bridge.showApp("scalebrows:https://clinic.example/price");
        assertEquals("https://clinic.example/price", MeltaNor.llink);
        return open(ScaleActivity.class);
    }

    void recordSearches() {
        // Replaces the shared reading WebView with one that only records find calls and reports
        // zero matches, so actions that search through MeltaNor.ReadBrowser can be observed.
        MeltaNor.ReadBrowser = new WebView(activity) {
            @Override
            public int findAll(String find) {
                searches.add(find);
                return 0;
            }

            @Override
            public void findNext(boolean forward) {
                searches.add(forward);
            }
        };
    }

    @Test
    public void mainScreenShowsTheBookWithTheBridgeAndMenu() {
        assertEquals("file:///android_asset/Book.htm", page.getLastLoadedUrl());
        assertTrue(MeltaNor.ReadBrowser.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        // The WebView must be added into the placeholder container, the same container the
        // rotation test checks after a configuration change.
        assertSame(activity.findViewById(R.id.webViewPlaceholder), MeltaNor.ReadBrowser.getParent());
        // Five items match the five menu actions the other tests fire.
        assertEquals(5, menu().size());
    }

    @Test
    public void pageLinksDialMailLoadTheBookInPlaceAndOpenSitesOutside() {
        // The client decides by URL: tel and mailto start dial and send-to intents, asset URLs
        // load in the same view, and web URLs go to an outside viewer.
        WebViewClient client = page.getWebViewClient();
        client.shouldOverrideUrlLoading(MeltaNor.ReadBrowser, "tel:+71234567890");
        assertStarted(Intent.ACTION_DIAL, "tel:+71234567890");
        client.shouldOverrideUrlLoading(MeltaNor.ReadBrowser, "mailto:info@clinic.example");
        assertStarted(Intent.ACTION_SENDTO, "mailto:info@clinic.example");
        client.shouldOverrideUrlLoading(MeltaNor.ReadBrowser, "file:///android_asset/Book.htm#price");
        assertEquals("file:///android_asset/Book.htm#price", page.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(MeltaNor.ReadBrowser, "https://clinic.example/doctors");
        assertStarted(Intent.ACTION_VIEW, "https://clinic.example/doctors");
        // The outside https link must not have replaced the last in-place load.
        assertEquals("file:///android_asset/Book.htm#price", page.getLastLoadedUrl());
    }

    @Test
    public void backAndTheBridgeGoBackOnlyWhenThePageCan() {
        // Worked count: from the third entry the bridge goes back once (count 1) and the first
        // back press reaches the first entry (count 2); the second press and the last bridge call
        // find no history, so the count stays 2 and the activity must not finish.
        page.pushEntryToHistory("file:///android_asset/Book.htm");
        page.pushEntryToHistory("file:///android_asset/Book.htm#price");
        page.pushEntryToHistory("file:///android_asset/Book.htm#doctors");
        bridge.Backward("");
        // Bridge calls are expected to post their work to the main thread, so the looper is
        // drained before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.getGoBackInvocations());
        activity.onBackPressed();
        activity.onBackPressed();
        bridge.Backward("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void findSearchesTheTrimmedTextAndCloses() {
        recordSearches();
        menu().performIdentifierAction(R.id.action_find, 0);
        Find find = open(Find.class).get();
        assertEquals(find.getString(R.string.title_Find), find.getTitle());
        ((TextView) find.findViewById(R.id.findText)).setText("  терапевт ");
        // Clicking the find button must trim the text, search it once in the shared WebView, store
        // it in MeltaNor.findText and finish.
        shown(find, R.string.find).performClick();
        // A second Find screen, built without an intent, shows that cancel finishes without
        // searching: the list still holds only one entry.
        Find cancelled = Robolectric.buildActivity(Find.class).setup().get();
        shown(cancelled, R.string.cancel).performClick();
        assertEquals(Arrays.asList("терапевт"), searches);
        assertEquals("терапевт", MeltaNor.findText);
        assertTrue(find.isFinishing() && cancelled.isFinishing());
    }

    @Test
    public void forwardAndBackwardGoToTheNextAndPreviousMatch() {
        recordSearches();
        // Next and previous map to findNext(true) and findNext(false), in that order, and leave
        // the main screen open.
        menu().performIdentifierAction(R.id.action_forward, 0);
        menu().performIdentifierAction(R.id.action_backward, 0);
        assertEquals(Arrays.asList(true, false), searches);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        menu().performIdentifierAction(R.id.action_about, 0);
        TextView about = (TextView) shown(open(AboutActivity.class).get(), R.string.about);
        // The about text must end with the main activity's versionName.
        assertTrue(about.getText().toString().endsWith(activity.versionName));
    }

    @Test
    public void exitFinishesAndEndsTheProcess() {
        // Exit must both finish and kill the process; see assertClosed.
        menu().performIdentifierAction(R.id.action_exit, 0);
        assertClosed(activity);
    }

    @Test
    public void bridgeOpensTheStoreSharesAndViews() {
        // The store link is passed through unchanged as a view intent.
        bridge.OpenGooglePlay("market://details?id=ru.meltanor.polikl3");
        assertStarted(Intent.ACTION_VIEW, "market://details?id=ru.meltanor.polikl3");
        bridge.showApp("send:");
        // The send: prefix starts a send intent with no data and a fixed text extra, and exactly
        // one intent, as the null check after it shows.
        assertEquals("это здорово!!!", assertStarted(Intent.ACTION_SEND, null).getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other URL given to showApp opens in an outside viewer.
        bridge.showApp("http://clinic.example/");
        assertStarted(Intent.ACTION_VIEW, "http://clinic.example/");
    }

    @Test
    public void siteLoadsItsLinkDownloadsPriceListsOpensOtherSitesOutsideAndShowsErrors() {
        ScaleActivity site = openSite().get();
        WebView view = ScaleActivity.ScaleBrowser;
        ShadowWebView browser = shadowOf(view);
        WebViewClient client = browser.getWebViewClient();
        // The site screen loads the link the bridge stored, with JavaScript and built-in zoom
        // enabled.
        assertEquals("https://clinic.example/price", browser.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled() && view.getSettings().getBuiltInZoomControls());

        // A .doc link is not loaded but queued with DownloadManager, titled, described and saved
        // under the public Download folder by its file name, while the page stays where it was.
        client.shouldOverrideUrlLoading(view, "http://t8.ru/file/price.doc");
        ShadowDownloadManager downloads = shadowOf(site.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("http://t8.ru/file/price.doc", request.getUri().toString());
        assertEquals("Загрузка прейскуранта", request.getTitle());
        assertEquals("Загружаем прейскурант", request.getDescription());
        assertTrue(request.getDestination().getPath().endsWith("/Download/price.doc"));
        assertEquals("https://clinic.example/price", browser.getLastLoadedUrl());

        // An https link on the site's host loads in place and queues no download; its http form
        // and another host both go to an outside viewer.
        client.shouldOverrideUrlLoading(view, "https://clinic.example/doctors");
        assertEquals("https://clinic.example/doctors", browser.getLastLoadedUrl());
        assertEquals(1, downloads.getRequestCount());
        for (String other : new String[] {"http://clinic.example/", "https://clinic.example.org/"}) {
            client.shouldOverrideUrlLoading(view, other);
            assertEquals(other, shadowOf(site).getNextStartedActivity().getDataString());
        }
        assertEquals("https://clinic.example/doctors", browser.getLastLoadedUrl());

        // Load errors appear as a toast of the form error code:<code> - <description>; -2 and
        // net::ERR_NAME_NOT_RESOLVED give the text asserted below.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "http://clinic.example/");
        assertEquals("error code:-2 - net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());

        ((JavaScriptInterface) browser.getJavascriptInterface("Android")).showApp("scalebrows:https://clinic.example/news");
        // The site screen registers the same bridge, so it can open another site screen, which
        // loads the new link.
        Robolectric.buildActivity(ScaleActivity.class, shadowOf(site).getNextStartedActivity()).setup();
        assertEquals("https://clinic.example/news", shadowOf(ScaleActivity.ScaleBrowser).getLastLoadedUrl());
    }

    @Test
    public void siteBackGoesBackWhenItCanElseCloses() {
        ScaleActivity site = openSite().get();
        ShadowWebView browser = shadowOf(ScaleActivity.ScaleBrowser);
        // With two history entries, one back press goes back; the next finds no history and closes
        // the screen and its process.
        browser.pushEntryToHistory("http://clinic.example/price");
        browser.pushEntryToHistory("http://clinic.example/doctors");
        site.onBackPressed();
        assertEquals(1, browser.getGoBackInvocations());
        assertFalse(site.isFinishing());
        site.onBackPressed();
        assertClosed(site);
    }

    @Test
    public void siteCloseButtonCloses() {
        ScaleActivity site = openSite().get();
        // The close button ends the site screen the same way as the last back press.
        shown(site, R.string.close).performClick();
        assertClosed(site);
    }

    Bundle rotate(ActivityController<?> screen, int placeholder, WebView browser) {
        // Gives the WebView history, moves the live activity to landscape, checks that the same
        // WebView object now sits in the given placeholder, then saves state for a later rebuild.
        shadowOf(browser).pushEntryToHistory("http://clinic.example/");
        shadowOf(browser).pushEntryToHistory("http://clinic.example/doctors");
        Configuration landscape = new Configuration(screen.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric keeps the activity if it handles the change itself and recreates it
        // otherwise; either way screen.get() returns the current instance.
        screen.configurationChange(landscape);
        assertSame(screen.get().findViewById(placeholder), browser.getParent());
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        return state;
    }

    @Test
    public void rotationMovesTheSameWebViewsAndSavedStateKeepsHistory() {
        Bundle state = rotate(controller, R.id.webViewPlaceholder, MeltaNor.ReadBrowser);
        // Nulling the field makes the rebuilt activity create a fresh WebView, so canGoBack
        // depends on history restored from the saved bundle.
        MeltaNor.ReadBrowser = null;
        Robolectric.buildActivity(MeltaNor.class).setup(state);
        assertTrue(MeltaNor.ReadBrowser.canGoBack());

        // Same check for the site screen, with its own placeholder and static field.
        state = rotate(openSite(), R.id.webViewPlaceholderScale, ScaleActivity.ScaleBrowser);
        ScaleActivity.ScaleBrowser = null;
        Robolectric.buildActivity(ScaleActivity.class).setup(state);
        assertTrue(ScaleActivity.ScaleBrowser.canGoBack());
    }
}
