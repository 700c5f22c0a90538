/*
 * Displays web content in a WebView. When the WEBDOC extra holds a non-empty URL, that page is
 * loaded; otherwise the HTML string in the webContent extra is shown. The screen title comes from
 * the activityLabel extra and is reused in onResume to name the screen for reporting.
 */
package com.syrefen.dentaltown;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at WEBDOC, or else the HTML handed in as webContent, titled with activityLabel.
 */
public class DTWebViewActivity extends DT_Activity {

    public static final String WEBDOC = "com.syrefen.dentaltown.WEBDOC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_web_view);
        setTitle(getIntent().getStringExtra("activityLabel"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra(WEBDOC);
        // An empty string counts as no URL, so both null and "" fall through to the inline HTML.
        if (url != null && !url.isEmpty())
            webView.loadUrl(url);
        else
            webView.loadDataWithBaseURL(null, getIntent().getStringExtra("webContent"), "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).sendGAScreenName("Web View - " + getTitle());
    }
}
