/*
 * Intercepts WebView navigation, turning print:, share: and link: URLs into calls on Main. When
 * link is true, every other URL goes to Main.StartUrl instead of loading in place; when it is
 * false, the WebView loads it itself. After each page load finishes, the hosting activity is asked
 * to dismiss its splash screen if it implements MainHost.
 */
package ru.velletra;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import core.MainHost;

public class MyWebViewClient extends WebViewClient {
    public Context context;
    public Activity activity;
    public Main MainFunction;
    public boolean link;

    public MyWebViewClient(Context context, Activity act, Main mainFunction, Boolean link) {
        this.context = context;
        this.link = link;
        this.activity = act;
        this.MainFunction = mainFunction;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView WebView, String url) {

        // Prefix checks run in order and each returns true, so the WebView never navigates to
        // these URLs.
        if (url.startsWith("print:")) {

            MainFunction.createWebPrint();
            return true;
        }

        if (url.startsWith("share:")) {

            // replace removes the prefix text wherever it occurs; "share:page" gives "page".
            String newUrl = url.replace("share:", "");
            MainFunction.sendLink(newUrl);
            return  true;
        }

        if (url.startsWith("link:")) {


            String urlNew = url.replace("link:", "");
            MainFunction.StartUrl(urlNew);
            return true;
        }


        if (!link) {
            // Returning false lets the WebView load the URL itself.
            return false;
        }

        MainFunction.StartUrl(url);

        return true;

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs after every finished page load, not only the first, so dismissSplash can be called
        // repeatedly.
        if (activity instanceof MainHost) ((MainHost) activity).dismissSplash();
    }

}
