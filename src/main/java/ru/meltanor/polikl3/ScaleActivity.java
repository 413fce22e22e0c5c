/*
 * Second activity that shows the address held in MeltaNor.llink in its own static WebView, with
 * zoom, JavaScript and the "Android" bridge. Its WebViewClient sorts each clicked link three ways:
 * links containing the file marker go to DownloadManager and land in the public Downloads folder,
 * links on llink's https host stay in the WebView, and all others open in an outside app. As in
 * MeltaNor, the WebView is detached on configuration change, re-attached by initUI, and its
 * history saved into the instance bundle. Leaving the activity, by the back key with no history or
 * by the close button, also ends the process.
 */
package ru.meltanor.polikl3;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

public class ScaleActivity extends Activity {

    public static WebView ScaleBrowser;
    public static FrameLayout webViewPlaceholderScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scale);
        initUI();
    }

    protected void initUI() {

        webViewPlaceholderScale = findViewById(R.id.webViewPlaceholderScale);

        // Initialize the WebView if necessary
        if (ScaleBrowser == null || ScaleBrowser.getContext() != this) {

            ScaleBrowser = new WebView(this);

            ScaleBrowser.addJavascriptInterface(new JavaScriptInterface(this), "Android");

            // Loading starts before the client and settings are set; the reload at the end repeats
            // it once they are in place.
            ScaleBrowser.loadUrl(MeltaNor.llink);
            ScaleBrowser.setWebViewClient(new ScaleBrowserClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(getApplicationContext(), "error code:" + errorCode + " - " + description, Toast.LENGTH_SHORT).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Uri source = Uri.parse(url);

                    if (url.contains("t8.ru/file")) {

                        // Takes the file name from the URL, using the Word MIME type to pick an
                        // extension when the URL gives none.
                        String fileName = URLUtil.guessFileName(url, null, "application/msword");

                        DownloadManager.Request request = new DownloadManager.Request(source);
                        request.setDescription("Загружаем прейскурант");
                        request.setTitle("Загрузка прейскуранта");

                        // Guards calls that older API levels do not have.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        }
                        // enqueue returns at once; the system download service does the transfer
                        // and shows the completion notice.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        manager.enqueue(request);
                    } else if (url.startsWith("https://" + Uri.parse(MeltaNor.llink).getHost() + "/")) {
                        ScaleBrowser.loadUrl(url);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, source));
                    }
                    // True in every branch, so the WebView itself never follows a link; downloads
                    // and outside links leave the current page in place.
                    return true;
                }

            });

            // true also clears disk-cached files, so the reload below fetches the page fresh.
            ScaleBrowser.clearCache(true);

            WebSettings webSettingsScale = ScaleBrowser.getSettings();
            webSettingsScale.setJavaScriptEnabled(true);

            ScaleBrowser.getSettings().setBuiltInZoomControls(true);
            ScaleBrowser.getSettings().setSupportZoom(true);

            ScaleBrowser.reload();
        }

        // Attach the browser to the view
        webViewPlaceholderScale.addView(ScaleBrowser);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Detach the browser from the old layout
        if (ScaleBrowser != null) {
            webViewPlaceholderScale.removeView(ScaleBrowser);
        }

        setContentView(R.layout.activity_scale);
        initUI();
    }

    @Override
    public void onBackPressed() {

        // With no history left, back ends the whole process, including MeltaNor and its static
        // WebView.
        if (ScaleBrowser.canGoBack()) {
            ScaleBrowser.goBack();
        } else {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (ScaleBrowser != null) {
            ScaleBrowser.saveState(outState);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (ScaleBrowser != null) {
            ScaleBrowser.restoreState(savedInstanceState);
        }

    }

    private class ScaleBrowserClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Keeps every link inside the same WebView.
            view.loadUrl(url);

            return true;

        }

    }

    /**
     * Same exit as the back key with no history: finish, then end the process.
     */
    public void closebuttonclick(View view) {
        finish();

        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
