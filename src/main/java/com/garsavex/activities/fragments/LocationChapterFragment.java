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
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Chapter;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Fragment that displays a location chapter.
 * 
 * This fragment needs the {@link com.garsavex.models.Chapter} with the key
 * {@link #INTENT_KEY_LOCATION_CHAPTER} as an extra in its
 * arguments.
 */
public class LocationChapterFragment extends AbstractFragment {

	/**
	 * The key for the {@link com.garsavex.models.Chapter} extra.
	 */
	public static final String INTENT_KEY_LOCATION_CHAPTER = "LocationChapterActivity_Chapter";
	
	/**
	 * The key for the {@link Boolean} if the chapter text is BASE64 encoded and deflated. 
	 */
	public static final String INTENT_KEY_BASE64_DEFLATE = "LocationChapterActivity_B64_Deflate"; 
	
	/**
	 * The static author-id for Wikipedia (id in the database).
	 */
	public static final int WIKIPEDIA_AUTHOR_ID = 10;
	
	/*
	 * See "clearCache()" javadoc for explanation.
	 */
	private static volatile boolean clearCache = false;
	
	/**
	 * Pixel size of R.dimen.padding_quarter, read in onCreateView and applied to all four sides of
	 * the page body by the padding getters once each page finishes loading.
	 */
	private float mDefaultPadding;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The return value is ignored because the fragment returns mContentView, so the super call
		// must be what inflates and assigns it before findViewById is used below.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// get needed values
		mDefaultPadding = getResources().getDimensionPixelSize(R.dimen.padding_quarter);
		// The chapter must be present in the arguments; a missing one fails at the first
		// dereference in decorateAuthorLogo.
		final Chapter chapter = (Chapter)getArguments().getSerializable(INTENT_KEY_LOCATION_CHAPTER);
		
		// logo then text
		decorateAuthorLogo(chapter);
		final WebView wvChapterContent = (WebView) findViewById(R.id.location_chapter_view__content);
		
		// clear the cache once if it was requested
		if(clearCache) {
			// The flag is reset before clearing, so a single clearCache() request clears the
			// WebView cache for exactly one view creation.
			setClearCache(false);
			wvChapterContent.clearCache(true);
		}
		
		wvChapterContent.getSettings().setDefaultFontSize(
				getResources().getInteger(R.integer.text_size_default_webview));
		wvChapterContent.getSettings().setAllowFileAccess(false);
		wvChapterContent.getSettings().setJavaScriptEnabled(true);
		wvChapterContent.setOnClickListener(this);
		wvChapterContent.setWebViewClient(new OfflineWebViewClient());
		// Starts as the stored text and is replaced only when decompression succeeds, so on
		// failure the raw, still encoded text is what gets loaded.
		String chapterText = chapter.getChapterText();
		
		// check if we need to uncompress the chapter text
		if (getArguments().getBoolean(INTENT_KEY_BASE64_DEFLATE, false)) {
			try {
				// Any failure here (bad base64, bad deflate data) is caught below: an error dialog
				// is shown and the page still loads with the undecoded text.
				chapterText = uncompressBase64Deflated(chapterText);
			} catch (Exception e) {
				TwLog.e(getClass(), "corrupt data, could not decompress chapter:"
						+ chapter, e);
				getDialogManager().showError(getString(R.string.common_corrupt_data));
			}
		}
		
		// A base URL on http rather than a file URL, combined with disabled file access, means
		// content cannot reach local files; page link taps go through OfflineWebViewClient.
		wvChapterContent.loadDataWithBaseURL("http://localhost/", chapterText,
				"text/html", "utf-8", null);
		return mContentView;
	}
	
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.location_chapter_layout;
	}

	/**
	 * Uncompresses a deflated string and returns it as a decoded string.
	 * Blocks until the string is uncompressed.
	 * 
	 * @param input
	 *            the deflated and base64 encoded input
	 * @return the uncompressed string
	 * @throws DataFormatException
	 *             if the input data could not be uncompressed
	 * @throws Base64DecoderException
	 *             if the input is not valid base64
	 */
	private String uncompressBase64Deflated(String input)
			throws DataFormatException, Base64DecoderException {
		// Decodes the whole input into memory at once; the inflated result is then collected into
		// a growing buffer in 1024 byte steps.
		byte[] bytesDeflated = Base64.decode(input);
		final Inflater inflater = new Inflater();
		inflater.setInput(bytesDeflated);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		// Loops until the deflate stream reports its end.
		while (!inflater.finished()) {
			final int read = inflater.inflate(buffer, 0, buffer.length);
			if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				throw new DataFormatException("incomplete deflate data");
			}
			baos.write(buffer, 0, read);
		}
		// Converts the bytes with the platform default charset, not the declared charset of the
		// content.
		return baos.toString();
	}
	
	/**
	 * Inflates the author-logo and text into the custom layout header
	 * based on the {@link com.garsavex.models.Chapter} author-id.
	 * @param chapter the chapter, never {@code null}
	 */
	private void decorateAuthorLogo(final Chapter chapter) {
		
		// get the elements
		ImageView ivAuthorLogo = (ImageView) findViewById(R.id.location_chapter_view__author_img);
		TextView tvAuthorText = (TextView) findViewById(R.id.location_chapter_view__by);
		
		// When the resource flag is off, the logo and byline are cleared and no click target or
		// URL tag is set.
		if(getResources().getBoolean(R.bool.showEssentialsAndFeedsAuthor)) {
			// set the logo
			int logoId = DecorationHelper.authorImageResourceForAuthorId(chapter.getAuthorId());
			LinearLayout llAuthorContainer = (LinearLayout) findViewById(R.id.location_chapter_author_container);
			llAuthorContainer.setBackgroundColor(getPrimaryColor());
			// R.drawable.empty stands for "no logo for this author", in which case the whole
			// author bar is hidden.
			if(logoId != R.drawable.empty) {
				ivAuthorLogo.setImageResource(logoId);
			} else {
				llAuthorContainer.setVisibility(View.GONE);
			}
			
			// set click-listener for opening the chapter url
			ivAuthorLogo.setOnClickListener(this);
			// A null or unparsable chapter URL only logs a warning; the logo then has no Uri tag
			// and onClick passes it to the parent class.
			try{
				ivAuthorLogo.setTag(Uri.parse(chapter.getUrl()));
			}catch(Exception e){
				TwLog.w(getClass(), "chapter has no real url:"+chapter.getUrl(), e);
			}
			
			// Only the Wikipedia author gets the Creative Commons license line; other authors keep
			// whatever text the layout sets.
			if(chapter.getAuthorId() == WIKIPEDIA_AUTHOR_ID) {
				tvAuthorText.setText(R.string.common_license_creative_commons);
			}
			
		} else {
			// clear the logo and the text
			ivAuthorLogo.setImageDrawable(null);
			tvAuthorText.setText("");
		}
		
	}
	
	/**
	 * Opens the given url with implicit intents.
	 * @param uri the url, never {@code null}
	 */
	private void openLink(Uri uri) {
		final Intent goOut = new Intent(Intent.ACTION_VIEW);
		goOut.setData(uri);
		startActivity(goOut);
		
	}
	
	/**
	 * Handles the clicking on the author-logo.
	 */
	@Override
	public void onClick(final View v) {
		// Only views tagged with a Uri (the author logo) open a link; all other clicks, including
		// those on the WebView, go to the parent class.
		if (v.getTag() instanceof Uri) {
			try{
				// Catches a failed startActivity, for example when no app can handle the URI.
				openLink((Uri) v.getTag());
			}catch(Exception e){
				TwLog.w(getClass(), "chapter has no real url:"+v.getTag(), e);
			}
		} else {
			super.onClick(v);
		}
	}
	
	private final class OfflineWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// The page can finish loading after the view or fragment has gone; injecting the
			// script then would call getResources-backed state on a detached fragment.
			if(isViewDestroyed() || !isAdded()){
				return;
			}
			// The padding is injected as inline style on the body, for example 4px on each side
			// when padding_quarter is 4; values are pixel sizes from the resources.
			String js = "javascript:(function(){ document.body.style.padding = '" + getPaddingTop() + "px "
					+ getPaddingRight() + "px " + getPaddingBottom() + "px " + getPaddingLeft() + "px'})();";
			view.loadUrl(js);
		}
		
		/**
		 * API21+
		 */
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			if(isViewDestroyed()){
				return false;
			}
			// This overload is only called on API 21+, so the check always passes there; every
			// link opens outside the WebView.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try{
					openLink(request.getUrl());
				}catch(Exception e){
					TwLog.w(getClass(), "could not open url:"+request.getUrl(), e);
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, request);
			
		}

		/**
		 * Deprecated since API21
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if(isViewDestroyed()){
				return false;
			}
			// Every navigation, not just external links, is sent to an outside app and blocked
			// inside the WebView.
			try{
				openLink(Uri.parse(url));
			}catch(Exception e){
				TwLog.w(getClass(), "could not open url:"+url, e);
			}
			return true;
		}
	}
	
	protected float getPaddingTop(){
		return mDefaultPadding;
	}
	
	protected float getPaddingBottom(){
		return mDefaultPadding;
	}
	
	protected float getPaddingLeft(){
		return mDefaultPadding;
	}
	
	protected float getPaddingRight(){
		return mDefaultPadding;
	}
	
	/**
	 * Synchronized setter for the clearCache flag.
	 * 
	 * @param b
	 *            the new value for clearCache, use with care!
	 */
	private static synchronized void setClearCache(boolean b) {
		// Writes the volatile flag; synchronization makes the set and the reset in onCreateView
		// not interleave.
		clearCache = b;
	}
	
	/**
	 * Triggers the flag to clear the web view cache the next time the view is created.
	 */
	public static void clearCache() {
		setClearCache(true);
	}
}
