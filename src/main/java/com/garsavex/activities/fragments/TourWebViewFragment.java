/*
 * Shows a web page with a full-screen loading overlay. It installs a WebViewClient that shows the
 * overlay when a page starts and hides it when the page finishes or either error callback fires,
 * so a failed load does not leave the overlay up. The same quarter padding is applied on every
 * side.
 */
package com.garsavex.activities.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.garsavex.R;

public class TourWebViewFragment extends WebViewFragment {

    private View mLoadingOverlay;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The overlay must exist in tour_webview_layout. It is looked up after super has run, and
        // the client installed below references it.
        mLoadingOverlay = findViewById(R.id.LoadingOverlay_FullScreen);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoadingOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoadingOverlay.setVisibility(View.GONE);
            }

            // This older callback is used on API levels before 23 and the request-based one on 23
            // and later. Both hide the overlay.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mLoadingOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                mLoadingOverlay.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected float getPaddingTop() {
        // The same quarter-padding dimension, in pixels, is returned for all four sides.
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    @Override
    protected float getPaddingBottom() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    @Override
    protected float getPaddingLeft() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    @Override
    protected float getPaddingRight() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }
    
    @Override
    protected int getContentViewResourceId() {
        return R.layout.tour_webview_layout;
    }
}
