/*
 * Shows HTML in a WebView, taken from one of three sources named in the fragment arguments: inline
 * text, a raw resource, or a URL. onCreateView sets up the view and picks the source. Text and
 * resource HTML go through loadWithContent, which applies an optional needle/replacement
 * substitution before loading. A URL is loaded directly unless a substitution pair is given; in
 * that case it is fetched in the background and its text is loaded the same way. Link taps go
 * through a custom client that can send them to an external activity, and a static flag asks for a
 * one-time cache clear.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.TextRequest;
import com.garsavex.network.TextResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.concurrent.Callable;

import kotlinx.coroutines.Job;

public class WebViewFragment extends AbstractFragment {


    /**
     * Argument keys read in onCreateView: CONTENT_KEY wins over RESOURCE_HTML_KEY, which wins over
     * URL_KEY.
     */
    public static final String URL_KEY                   = "webview_url";
    public static final String TITLE_KEY                 = "webview_title";
    public static final String CONTENT_KEY               = "webview_content";
    public static final String RESOURCE_HTML_KEY         = "webview_resource_html";

    /**
     * Substitution applies only when both needle and replacement are non-empty, and it also
     * switches URL loading to a background fetch.
     */
    public static final String REPLACE_STRING_NEEDLE = "webview_replace_string_needle";
    public static final String REPLACE_STRING_REPLACEMENT = "webview_replace_string_replacement";

    /**
     * Read with a default of true, so links leave the WebView unless this is set to false.
     */
    public static final String KEY_USE_EXTERNAL_BROWSER = "KEY_USE_EXTERNAL_BROWSER";

    protected WebView mWebView;
    private boolean mUseExternalBrowser;

    private ViewGroup mFooterContainer;
    private String originalUrl;

    /**
     * Asset whose text is put in front of inline content when linkification is on.
     */
    public static final String LINKIFY_ALL_SCRIPT_FILENAME = "linkify_all.html";

    @Override
    protected int getContentViewResourceId() {
        return R.layout.webview_layout;
    }

    /**
     * Padding hooks for subclasses; if any of the four is non-zero, a script sets the body padding
     * after each page finishes.
     */
    protected float getPaddingTop() {
        return 0;
    }

    protected float getPaddingBottom() {
        return 0;
    }

    protected float getPaddingLeft() {
        return 0;
    }

    protected float getPaddingRight() {
        return 0;
    }

    /**
     * Applies the padding hooks once a page finishes and routes link navigation through openLink.
     */
    private final class OfflineWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Callbacks can still arrive after the view is torn down, when the fragment can no
            // longer be used.
            if (isViewDestroyed() || !isAdded()) {
                return;
            }

            float top = getPaddingTop();
            float bottom = getPaddingBottom();
            float left = getPaddingLeft();
            float right = getPaddingRight();

            // CSS shorthand order is top, right, bottom, left; top 8 and the rest 0 gives "8.0px
            // 0.0px 0.0px 0.0px", since floats print with a decimal.
            if (bottom != 0 || top != 0 || left != 0 || right != 0) {
                String jsStatement = "javascript:(function(){ document.body.style.padding = '" + getPaddingTop() + "px " +
                getPaddingRight() + "px " +
                getPaddingBottom() + "px " +
                getPaddingLeft() + "px'})();";
                view.loadUrl(jsStatement);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isViewDestroyed()) {
                return false;
            }

            // Links are diverted only once the WebView reports an original URL; otherwise false is
            // returned and the WebView loads the link itself.
            final String ou = mWebView.getOriginalUrl();

            boolean retVal = false;
            if (!isViewDestroyed() && isAdded() && ou!=null) {
                // A true result from openLink stops the WebView loading the link; false lets it
                // load in place.
                retVal=openLink(Uri.parse(fixUrl(url)));
            }

            return retVal;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (isViewDestroyed()) {
                return false;
            }

            // Takes the same path as the String overload, with the URL read from the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final String ou=mWebView.getOriginalUrl();

                boolean retVal = false;
                if (!isViewDestroyed() && isAdded() && ou != null) {
                    retVal = openLink(Uri.parse(fixUrl(request.getUrl().toString())));
                }

                return retVal;
            }

            return super.shouldOverrideUrlLoading(view,request);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        findViewById(R.id.PreviewRestrictionOverlay_FullScreen).setVisibility(View.GONE);

        mWebView = (WebView)findViewById(R.id.webview);
        // Pages in this view cannot load local files.
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.setOnClickListener(this);
        mWebView.setWebViewClient(new OfflineWebViewClient());
        mWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.text_size_default_webview));
        mWebView.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.WebViewBackgroundColor));

        // The flag is reset before clearing, so only the next view creation clears the cache.
        if (clearCache) {
            setClearCache(false);
            mWebView.clearCache(true);
        }

        mFooterContainer = (ViewGroup)findViewById(R.id.WebViewFragment_FooterContainer);

        originalUrl = fixUrl(getArguments().getString(URL_KEY,""));

        final String content = getArguments().getString(CONTENT_KEY);
        final int resourceId = getArguments().getInt(RESOURCE_HTML_KEY, 0);
        mUseExternalBrowser = getArguments().getBoolean(KEY_USE_EXTERNAL_BROWSER, true);
        if (content != null) {
            loadWithContent(stringToHtml(content), true);
        } else if (resourceId != 0) {
            // Raw resource HTML is loaded without linkification but still gets string
            // substitution.
            InputStream inputStream = getResources().openRawResource(resourceId);

            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));

                StringBuilder html=new StringBuilder();

                String str;
                // readLine drops line terminators and lines are joined with nothing between them,
                // so "a\nb" becomes "ab".
                while ((str = bufferedReader.readLine()) != null) {
                    html.append(str);
                }
                bufferedReader.close();

                loadWithContent(html.toString(), false);
            } catch (IOException e) {
                // On a read failure the error is only logged and the WebView stays empty.
                TwLog.e(getClass(), "error while reading a resource for webview", e);
            }
        } else {
            loadExternalUrl(originalUrl);
        }

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // A fetch still in flight is cancelled first, because its consumer calls loadWithContent,
        // which uses mWebView.
        if (mLoadExternalUrlTask != null) {
            mLoadExternalUrlTask.cancel((java.util.concurrent.CancellationException) null);
            mLoadExternalUrlTask = null;
        }
        mWebView=null;
        mFooterContainer = null;
        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void loadWithContent(final String content, boolean enableLinkification) {
        // Inline content runs with cookies and JavaScript on, which the linkify script relies on.
        CookieManager.getInstance().setAcceptCookie(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Substitution runs before the script is added, so the script text itself is never
        // changed.
        String preparedContent = replaceHtmlString(content);
        if (enableLinkification) {
            String linkifyScript = StorageHelper.readStringAsset(getResources().getAssets(), LINKIFY_ALL_SCRIPT_FILENAME);
            if (linkifyScript != null) {
                preparedContent = linkifyScript + preparedContent;
            } else {
                TwLog.e(this.getClass(), "Linkify script is missing in assets, linkification will not work! Please, check if you have valid html script in assets with name: " + LINKIFY_ALL_SCRIPT_FILENAME);
            }
        }

        // mBaseUrl resolves relative references: localhost by default, or the fetched page's URL
        // after a background fetch.
        mWebView.loadDataWithBaseURL(mBaseUrl, preparedContent, "text/html", "utf-8", null);
    }

    /**
     * Only newlines are converted; every other character passes through as markup.
     */
    protected String stringToHtml(final String input) {
        return input.replace("\n", "<br>");
    }

    private Job mLoadExternalUrlTask;
    private String mBaseUrl = "http://localhost/";

    @SuppressLint("SetJavaScriptEnabled")
    private void loadExternalUrl(final String url) {
        // With no substitution pair the page loads directly with JavaScript enabled, and no
        // waiting dialog is shown.
        if (!shouldReplaceString()) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(url);
            return;
        }

        showWaitingDialog();
        mLoadExternalUrlTask = Asyncer.doAsync(new Callable<String>() {
            @Override
            public String call() {
                TextResponse response = null;
                try {
                    // The fetch runs through Asyncer; a malformed URL is logged and results in an
                    // empty page.
                    response = NetworkManager.getInstance().execute(new TextRequest(url));
                } catch (MalformedURLException e) {
                    TwLog.e(WebViewFragment.class, "Could not parse URL: " + url, e);
                }
                return response != null ? response.getText() : "";
            }
        }, new Consumer<String>() {
            @Override
            public void consume(String text) {
                // Setting the base URL before loading makes relative links in the fetched text
                // resolve against the source page.
                dismissWaitingDialog();
                mBaseUrl = url;
                loadWithContent(text, false);
            }
        });
    }

    private boolean shouldReplaceString() {
        final String needle = getArguments().getString(REPLACE_STRING_NEEDLE);
        final String replacement = getArguments().getString(REPLACE_STRING_REPLACEMENT);
        // Both values must be non-empty; a needle with no replacement leaves loading unchanged.
        return !StringUtils.isEmptyString(needle) && !StringUtils.isEmptyString(replacement);
    }

    private String replaceHtmlString(String input) {

        final String needle = getArguments().getString(REPLACE_STRING_NEEDLE);
        final String replacement = getArguments().getString(REPLACE_STRING_REPLACEMENT);

        // Example: needle "foo" and replacement "bar" turn "a foo b" into "a bar b"; empty input
        // or an empty pair returns the input unchanged.
        if (StringUtils.isEmptyString(input) || StringUtils.isEmptyString(needle) || StringUtils.isEmptyString(replacement)) {
            return input;
        }

        return input.replace(needle, replacement);
    }

    private boolean openLink(final Uri uri) {

        // When external browsing is off the WebView handles the link itself.
        if (!mUseExternalBrowser) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
        return true;
    }

    private String fixUrl(String urlStr) {
        urlStr = urlStr.trim().replace("\r","").replace("\n","");
        if (!urlStr.startsWith("http") && !urlStr.startsWith("mailto:") && !urlStr.startsWith("tel:")) {
            urlStr = "http://" + urlStr;
        }
        return urlStr;
    }

    /**
     * Lets subclasses add footer views; returns null after onDestroyView.
     */
    protected ViewGroup getFooterContainer() {
        return mFooterContainer;
    }

    /**
     * Static and volatile, so one request covers the next view creation of any instance.
     */
    private static volatile boolean clearCache;

    /**
     * The cache is not cleared here; onCreateView clears it and resets the flag.
     */
    public static void clearCache() {
        setClearCache(true);
    }

    private static synchronized void setClearCache(boolean value) {
        clearCache = value;
    }
}
