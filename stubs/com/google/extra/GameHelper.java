/*
 * Stand-in for the game shell's web-page helper (com.google.extra, not served by any registry): it
 * shows the given page in a dialog holding a WebView, on the context it was initialised with.
 */
package com.google.extra;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

public class GameHelper {
    private static final GameHelper INSTANCE = new GameHelper();

    public Context context;
    public Dialog pageDialog;

    public static GameHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void openDialogWebView(String url, String title, String extra) {
        WebView webView = new WebView(context);
        webView.loadUrl(url);
        pageDialog = new Dialog(context);
        pageDialog.setTitle(title);
        pageDialog.setContentView(webView);
        pageDialog.show();
    }

    public void openUserAgreement(String url) {
        openDialogWebView(url, "《用户协议》", "");
    }
}
