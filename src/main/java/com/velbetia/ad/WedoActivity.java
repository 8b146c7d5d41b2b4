/*
 * Shows a web ad full-screen: a WebView with JavaScript on loads the URL passed in the includeUrl
 * extra.
 */
package com.velbetia.ad;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页广告：在 WebView 中显示 includeUrl，页面内的链接也在其中打开
 */
public class WedoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// A WebView with no client would hand tapped links to an external browser, so a plain
		// client is set to keep them here.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("includeUrl"));
	}
}
