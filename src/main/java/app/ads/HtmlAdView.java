/*
 * Shows an HTML ad inside a transparent, JavaScript-enabled WebView. loadHtml stores the base URL
 * and listener, then hands this view to DownloadManager as the download target; the view supplies
 * the request URL through getRequestUrl and turns the fetched bytes into a string through
 * decodeBytes. The result callback passes that string to onHtmlLoaded, which injects it with
 * loadDataWithBaseURL and reports success, or reports failure when it is null. destroy cancels a
 * download still in flight before tearing down the WebView.
 */
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

import java.util.concurrent.Future;

import loader.Charsets;
import loader.DownloadManager;
import loader.ErrorCode;
import loader.ErrorLogger;
import render.Renderer;

/**
 * HTML 광고 전용 미니 {@link WebView}.
 *
 * <ul>
 *   <li>JavaScript 활성화 + 뷰 배경 투명.</li>
 *   <li>{@link DownloadManager#load} 를 통해 HTML 본문을 비동기로
 *       받아오고, 완료되면 {@code loadDataWithBaseURL} 로 주입.</li>
 * </ul>
 */
public final class HtmlAdView
    extends WebView
    implements DownloadManager.HtmlContent
{
    /**
     * Serves both as the URL reported by getRequestUrl and as the base for resolving relative
     * links in the injected HTML; loadHtml sets it.
     */
    private String baseUrl;
    private Renderer.LoadListener listener;

    // 진행 중인 HTML 로드 작업
    private Future loadTask;

    public HtmlAdView(Context context) {
        super(context);

        getSettings().setJavaScriptEnabled(true);
        // Fully transparent, so whatever lies behind the view shows around the HTML.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * A null html, such as a decodeBytes failure produces, skips loading and reports failure; with
     * a null listener the outcome is dropped.
     */
    private void onHtmlLoaded(String html) {
        if (html != null) {
            loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
            if (listener != null)
                listener.onSuccess();
        } else {
            if (listener != null)
                listener.onFailure();
        }
    }

    @Override
    public String decodeBytes(byte[] bytes) {
        if (bytes == null)
            return null;

        String contents;

        try {
            contents = new String(bytes, Charsets.getCharset());
        } catch (UnsupportedOperationException ex) {
            contents = null;
            ErrorLogger.logError(ErrorCode.ERR_FAILED_TO_PARSE, ex);
        }

        return contents;
    }

    @Override
    public void destroy() {
        if (loadTask != null) {
            // Passing true lets a download that is already running be interrupted, not only one
            // still waiting to start.
            loadTask.cancel(true);
        }

        super.destroy();
    }

    //
    //  Public interface
    //

    public void loadHtml(
        String baseUrl,
        final Renderer.LoadListener listener
    ) {
        this.baseUrl = baseUrl;
        this.listener = listener;

        DownloadManager.WebViewTarget
            target = new DownloadManager.WebViewTarget(this);

        this.loadTask =
            DownloadManager.getInstance().load(
                target,
                new DownloadManager.ResultCallback() {
                    @Override
                    public void onResult(Object result, Exception e) {
                        onLoadResult((String) result, e);
                    }

                    public void onLoadResult(String result, Exception e) {
                        onHtmlLoaded(result);
                    }
                }
            );
    }

    //
    //  DownloadManager.HtmlContent interface
    //

    @Override
    public String getRequestUrl() { return baseUrl; }

    @Override
    protected void onDetachedFromWindow() {
        // WebView 내부에서 발생하는 IllegalArgumentException 은 기록만 하고 무시
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException ex) {
            ErrorLogger.logMessage("AndroidSDK internal error", ex);
        }
    }

}
