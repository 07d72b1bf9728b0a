/*
 * Stands in for the AdvancedWebView class of the WebView helper library of the same package: a
 * small replacement of the library, written from this project's callers only (WebViewController,
 * res/layout/webview.xml).
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * WebView that reports page events to a {@link Listener}: page started, finished, main-frame load
 * errors, downloads, and navigations that leave the host of the current page. Such a navigation is
 * reported with onExternalPageRequest; an http(s) page is still loaded in the view, any other scheme
 * (mailto:, tel:, intent:, ...), which a WebView cannot show, is left to the listener.
 */
public class AdvancedWebView extends WebView {

    /**
     * Callbacks, all run on the main thread.
     */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        /**
         * @param errorCode one of the WebViewClient.ERROR_* codes
         */
        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    private WeakReference<Activity> mActivity = null;
    private Listener mListener = null;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @param activity the activity showing the view; no callback is made once it is destroyed
     * @param listener receives the page events, null for none
     */
    public void setListener(Activity activity, Listener listener) {
        mActivity = (activity != null) ? new WeakReference<Activity>(activity) : null;
        mListener = listener;
    }

    private void init() {
        setWebViewClient(new ListenerWebViewClient());
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Listener listener = getActiveListener();
                if (listener != null) {
                    String suggestedFilename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    listener.onDownloadRequested(url, suggestedFilename, mimeType, contentLength, contentDisposition, userAgent);
                }
            }
        });
    }

    /**
     * The listener, or null when there is none or its activity is gone.
     */
    private Listener getActiveListener() {
        if (mActivity != null) {
            Activity activity = mActivity.get();
            if (activity == null || activity.isDestroyed()) {
                return null;
            }
        }
        return mListener;
    }

    /**
     * True when url points to another host than the page now shown.
     */
    private static boolean isOtherHost(String currentUrl, String url) {
        if (currentUrl == null) {
            return false;
        }
        String currentHost = Uri.parse(currentUrl).getHost();
        String host = Uri.parse(url).getHost();
        if (currentHost == null) {
            return false;
        }
        return host == null || !currentHost.equalsIgnoreCase(host);
    }

    private class ListenerWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Listener listener = getActiveListener();
            if (listener != null) {
                listener.onPageStarted(url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Listener listener = getActiveListener();
            if (listener != null) {
                listener.onPageFinished(url);
            }
        }

        /**
         * On recent systems the default WebViewClient calls this form for main-frame errors only,
         * so errors of images or scripts inside a page are not reported.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Listener listener = getActiveListener();
            if (listener != null) {
                listener.onPageError(errorCode, description, failingUrl);
            }
        }

        /**
         * On recent systems the default WebViewClient forwards the request form here.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || !isOtherHost(view.getUrl(), url)) {
                return false;
            }

            Listener listener = getActiveListener();
            if (listener != null) {
                listener.onExternalPageRequest(url);
            }
            // http(s) pages of other hosts still load here; other schemes cannot be shown.
            return !(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
        }
    }
}
