/*
 * Shows the help-centre page in a full-screen WebView with JavaScript and DOM storage on. The URL
 * is the one ZendeskManager read in init.
 */
package com.quanevo.bfg.placeholder.support.Zendesk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanevo.bfg.placeholder.support.Zendesk.ZendeskManager;

/**
 * The support screen: the help centre's page in a WebView.
 */
public class ZendeskActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(ZendeskManager.getInstance().getHelpCenterUrl());
	}
}
