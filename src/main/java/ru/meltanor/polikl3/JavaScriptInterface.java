/*
 * Bridge object that MeltaNor and ScaleActivity register on their WebViews under the name
 * "Android", so page scripts can start outside intents, switch to ScaleActivity, step back in
 * history or end the process. Each method takes the string a script passes and acts through the
 * Context given at construction, which is the activity owning that WebView.
 */
package ru.meltanor.polikl3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    Context mContext;

    JavaScriptInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void OpenGooglePlay(String StrFromJS) {
        Intent intent = new Intent(Intent.ACTION_VIEW); 
        intent.setData(Uri.parse(StrFromJS));
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void showApp(String StrFromJS) {

        // The prefix picks the action: "send:" shares fixed text, "scalebrows:" opens
        // ScaleActivity, and anything else is viewed as a URI.
        if (StrFromJS.startsWith("send:")) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "это здорово!!!");
            sendIntent.setType("text/plain");
            mContext.startActivity(sendIntent);

        } else if (StrFromJS.startsWith("scalebrows:")) {
            MeltaNor.llink = StrFromJS.substring(11);
            Intent intent = new Intent(mContext, ScaleActivity.class);
            mContext.startActivity(intent);
        } else {
            // and start an ACTION_VIEW intent with the url
            Uri app = Uri.parse(StrFromJS);
            Intent appIntent = new Intent(Intent.ACTION_VIEW, app);
            mContext.startActivity(appIntent);
        }

    }
    
    @JavascriptInterface
    public void Backward(String StrFromJS){
        // Bridge methods run on a background bridge thread, so the WebView calls are posted to run
        // on the view's own thread.
        MeltaNor.ReadBrowser.post(new Runnable() {
            public void run() {
                if (MeltaNor.ReadBrowser.canGoBack()) {
                    MeltaNor.ReadBrowser.goBack();
                }
            }
        });
    }
    
    @JavascriptInterface
    public void CloseApp(String StrFromJS){
        System.exit(0);
    }    
}
