package com.hg.livewf.oauth;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hg.livewf.PrefManager;

/**
 * Instagram's implicit OAuth flow: the login page is shown in a WebView, and the token comes back in
 * the fragment of the callback URL. The token is kept in PrefManager, "None" meaning none.
 */
public class InstagramApp {

    public interface OAuthAuthenticationListener {
        void onSuccess();

        void onFail(String error);
    }

    /**
     * Base address of the Instagram API. The system property "instagram.api.url" points it at
     * another server, such as the replacement in stubs/.
     */
    public static String apiUrl() {
        return System.getProperty("instagram.api.url", "https://api.instagram.com");
    }

    private final Context context;
    private final String clientId;
    private final String callbackUrl;
    private final PrefManager prefManager;
    private OAuthAuthenticationListener listener;
    private Dialog dialog;

    public InstagramApp(Context context, String clientId, String callbackUrl) {
        this.context = context;
        this.clientId = clientId;
        this.callbackUrl = callbackUrl;
        prefManager = new PrefManager(context);
    }

    public void setListener(OAuthAuthenticationListener listener) {
        this.listener = listener;
    }

    public boolean hasAccessToken() {
        return prefManager.hasAccessToken();
    }

    public void resetAccessToken() {
        prefManager.storeAccessToken("None");
    }

    public void authorize() {
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(callbackUrl)) {
                    return false;
                }
                dialog.dismiss();
                onRedirect(url);
                return true;
            }
        });
        webView.loadUrl(apiUrl() + "/oauth/authorize/?client_id=" + clientId + "&redirect_uri=" + callbackUrl
                + "&response_type=token");
        dialog = new Dialog(context);
        dialog.setContentView(webView);
        dialog.show();
    }

    /**
     * The callback URL carries #access_token=... on success, or ?error=...&error_description=...
     */
    private void onRedirect(String url) {
        Uri uri = Uri.parse(url);
        Uri parameters = uri.getFragment() != null ? Uri.parse("?" + uri.getFragment()) : uri;
        String accessToken = parameters.getQueryParameter("access_token");
        if (accessToken != null && !accessToken.isEmpty()) {
            prefManager.storeAccessToken(accessToken);
            listener.onSuccess();
            Intent intent = new Intent("changeServiceState");
            intent.putExtra("infoTextState", 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            String error = parameters.getQueryParameter("error_description");
            listener.onFail(error != null ? error : parameters.getQueryParameter("error"));
        }
    }
}
