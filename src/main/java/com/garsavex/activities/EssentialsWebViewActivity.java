/*
 * Opens the web view screen with EssentialsWebViewFragment as its page, by overriding only the
 * fragment class that WebViewActivity asks for.
 */
package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.EssentialsWebViewFragment;

/**
 * A WebViewActivity (title from "webview_title") whose page is EssentialsWebViewFragment, which
 * also reads the "cutoff_length" extra.
 */
public class EssentialsWebViewActivity extends WebViewActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return EssentialsWebViewFragment.class;
	}
}
