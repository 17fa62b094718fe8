/*
 * Turns navigations to three fixed callback URLs in ad HTML into controller calls: click, close at
 * the current playback position, and a numbered choice event. Every branch casts the sink to
 * AdController, so it must be one. Any other URL returns false, so the WebView loads it normally.
 */
package ads.controller;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import shared.AdError2;
import shared.AdErrorCode;

public final class AdWebViewClient extends WebViewClient {
    public final HtmlBinder.AdEventSink clickListener;

    public AdWebViewClient(HtmlBinder.AdEventSink clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        try {
            if (url.equals("https://callback.example/click")) {
                ((AdController) clickListener).onClick();
                return true;
            } else if (url.equals("https://callback.example/closeDeprecated")) {
                AdController ctrl = (AdController) this.clickListener;
                ctrl.close(ctrl.adView != null ? ctrl.adView.getPositionMs() : 0);
                return true;
            } else if (url.startsWith("https://callback.example/choice")) {
                int extra;
                try {
                    // The suffix after the prefix is the choice number, so a URL ending in choice3
                    // gives 3. An empty or non-numeric suffix is reported as an HTML content error
                    // and sends -1.
                    extra = Integer.parseInt(url.replace("https://callback.example/choice", ""));
                } catch (Throwable err) {
                    AdController ctrl = (AdController) this.clickListener;
                    int pos = ctrl.adView != null ? ctrl.adView.getPositionMs() : 0;
                    AdError2 error = new AdError2(AdErrorCode.HTML_CONTENT_ERROR, null, err, null);
                    ctrl.handleError(error, pos);
                    extra = -1;
                }

                ((AdController) this.clickListener).reportChannelEvent(extra);
                return true;
            } else {
                return false;
            }
        } catch (Throwable err) {
            AdErrorReporter.report(err);
            // The navigation is still consumed after an error.
            return true;
        }
    }
}
