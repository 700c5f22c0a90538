/*
 * Opens the remote document whose URL is in the WEBDOC extra, in a WebView with pinch zoom.
 * Responses that the WebView turns into downloads are sent as an ACTION_VIEW intent, with their
 * URL and MIME type, to whatever app handles them. Without a URL the screen shows a message and
 * closes. WEBDOC has the same value as DTWebViewActivity.WEBDOC, so callers can fill the extra
 * with either constant.
 */
package com.syrefen.dentaltown;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows the remote document named by WEBDOC. Pages load in the WebView; a file the WebView can
 * only download (a PDF or Word résumé) is handed to a viewer app.
 */
public class DocumentWebViewActivity extends DT_Activity {

    public static final String WEBDOC = "com.syrefen.dentaltown.WEBDOC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_web_view);
        setTitle("Document");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    // If no installed app handles this MIME type, startActivity throws
                    // ActivityNotFoundException, which is turned into a message instead of a
                    // crash.
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimetype));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(DocumentWebViewActivity.this, "No app found to open this document.", Toast.LENGTH_LONG).show();
                }
            }
        });

        String url = getIntent().getStringExtra(WEBDOC);
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "Unable to open the document.", Toast.LENGTH_LONG).show();
            finish();
            // The return keeps loadUrl from running on an activity that is already finishing.
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts as back, returning to whichever screen opened the document.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).sendGAScreenName("Document Viewer");
    }
}
