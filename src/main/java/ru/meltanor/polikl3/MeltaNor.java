/*
 * Main activity that hosts one static WebView showing the bundled Book.htm page, with JavaScript
 * and the "Android" bridge enabled. Because the WebView lives in a static field, it is built only
 * once and outlives activity instances; initUI attaches it to the current placeholder, and
 * onConfigurationChanged detaches it before swapping layouts. The options menu drives text search,
 * with the Find dialog starting a search and forward and backward stepping through matches. The
 * WebViewClient keeps asset pages inside the WebView and hands tel, mailto and other links to
 * outside apps, while llink carries the address that ScaleActivity opens.
 */
package ru.meltanor.polikl3;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MeltaNor extends AppCompatActivity {

    /**
     * Written by the Find dialog each time a search starts.
     */
    public static String findText;
    public static WebView ReadBrowser;
    Menu menu;
    public static FrameLayout mWebViewPlaceholder;

    /**
     * Address ScaleActivity loads; JavaScriptInterface.showApp replaces it when a script sends a
     * "scalebrows:" link.
     */
    public static String llink = "https://clinic.example/";

    public String versionName = "1.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_volgo_book);
        setTitle("");
        initUI();

    }

    protected void initUI() {

        mWebViewPlaceholder = findViewById(R.id.webViewPlaceholder);

        // Initialize the WebView if necessary
        if (ReadBrowser == null) {
            // Built with this activity as context; since the field is static, a later instance of
            // the activity skips this block and reuses the page already loaded.
            ReadBrowser = new WebView(this);
            ReadBrowser.setInitialScale(100);
            ReadBrowser.getSettings().setBuiltInZoomControls(true);
            ReadBrowser.getSettings().setDisplayZoomControls(false);

            // The bridge keeps this activity as the context it starts intents from.
            ReadBrowser.addJavascriptInterface(new JavaScriptInterface(this), "Android");

            ReadBrowser.setWebViewClient(new ReadBrowserClient());

            WebSettings webSettings = ReadBrowser.getSettings();
            webSettings.setJavaScriptEnabled(true);

            ReadBrowser.loadUrl("file:///android_asset/Book.htm");
        }
        // Attach the browser to the view
        mWebViewPlaceholder.addView(ReadBrowser);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Detach the browser from the old layout
        if (ReadBrowser != null) {
            // A View can have only one parent, so it must leave the old placeholder before initUI
            // adds it to the new one; adding it while still attached would throw.
            mWebViewPlaceholder.removeView(ReadBrowser);
        }

        setContentView(R.layout.activity_volgo_book);
        initUI();
    }

    @Override
    public void onBackPressed() {
        
        // super is never called, so with no page history the back key does nothing and never
        // leaves this activity; the menu's exit item is the way out.
        if (ReadBrowser.canGoBack()) {
            ReadBrowser.goBack();
        }        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (ReadBrowser != null) {
            // The WebView's history goes into the activity's bundle and is read back in
            // onRestoreInstanceState.
            ReadBrowser.saveState(outState);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (ReadBrowser != null) {
            ReadBrowser.restoreState(savedInstanceState);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_volgo_book, menu);

        MenuItem item_forward = menu.findItem(R.id.action_forward);
        MenuItem item_find = menu.findItem(R.id.action_find);
        MenuItem item_backward = menu.findItem(R.id.action_backward);

        item_forward.setVisible(true);
        item_find.setVisible(true);
        item_backward.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_forward:
                // Moves to the next match of the last findAll; false below moves to the previous
                // one.
                ReadBrowser.findNext(true);
                return true;

            case R.id.action_backward:
                ReadBrowser.findNext(false);
                return true;

            case R.id.action_find:
                Intent intent = new Intent(this, Find.class);
                startActivity(intent);
                return true;

            case R.id.action_about:
                Intent intent1 = new Intent(this, AboutActivity.class);
                startActivity(intent1);
                return true;

            case R.id.action_exit:
                finish();
                // finish alone would leave the process, and with it the static WebView, alive;
                // killing the process ends both.
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class ReadBrowserClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // indexOf rather than a prefix test, so a URL with "tel:" anywhere in it opens the
            // dialer.
            if (url.indexOf("tel:") > -1) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } else if (url.startsWith("mailto:")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            } else if (url.startsWith("file:///android_asset/")) {
                // Only bundled asset pages are loaded inside this WebView.
                view.loadUrl(url);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            // Returning true on every branch means the WebView never follows a link by itself;
            // only the explicit loadUrl above navigates.
            return true;

        }

    }

}
