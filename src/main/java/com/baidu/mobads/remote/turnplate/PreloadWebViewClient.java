/*
 * WebView client for the side bar preload. It sets the static TurnplateIcon.moreReady flag both
 * when the page finishes and when loading reports an error, so readiness is signalled either way.
 * Page start is only logged.
 */
package com.baidu.mobads.remote.turnplate;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobads.remote.util.AdLogger;

class PreloadWebViewClient extends WebViewClient {

    final TurnplateIcon icon;

    PreloadWebViewClient(TurnplateIcon icon) {
        this.icon = icon;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AdLogger.log("TurnplateIcon.preloadSideBar onPageFinished");
        TurnplateIcon.moreReady = true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AdLogger.log("TurnplateIcon.preloadSideBar onPageStarted");
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AdLogger.log("TurnplateIcon.preloadSideBar onReceivedError");
        TurnplateIcon.moreReady = true;
    }
}
