/*
 * Hosts the web view fragment and takes the screen title from the webview_title extra.
 * TextUtils.isEmpty is true for both null and empty strings, so a missing or empty title keeps the
 * default.
 */
package com.garsavex.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.WebViewFragment;

public class WebViewActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("webview_title");

		if (TextUtils.isEmpty(title)) {
			return;
		}

		setTitle(title);
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return WebViewFragment.class;
	}
}
